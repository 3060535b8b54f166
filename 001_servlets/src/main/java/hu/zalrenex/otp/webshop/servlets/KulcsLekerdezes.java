/*
 * Asks the WebShop SOAP service either to generate a key or to report expiry data for a posId, and
 * shows the result on a fixed JSP. The result, and any error, travel to the page as request
 * attributes. When the answer contains a Base64 private key, createFile decodes it into a
 * timestamped .zip in the user.home directory and exposes the path, or an explanatory message, as
 * privateKeyPath. The page is always reached by a server-side forward, whether or not the call
 * failed.
 */
package hu.zalrenex.otp.webshop.servlets;

import hu.zalrenex.otp.webshop.webshopclient.OTPWebShopQuerySoapBindingStub;
import hu.zalrenex.otp.webshop.webshopclient.WebShopKulcsAdatokLista;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;

public class KulcsLekerdezes extends SimpleShop {

    /**
     * One shared instance that is only ever cloned before formatting, because SimpleDateFormat
     * keeps mutable state and this servlet serves concurrent requests.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final String RESOURCE_BUNDLE = "shopkulcslekerdezes.properties";

    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        this.category = Category.getInstance("ShopKulcsLekerdezes");
    }

    protected void initWebshopSoapBinding(OTPWebShopQuerySoapBindingStub webshopclient, String posId) {
        webshopclient.setCategory(this.category);
    }
    
    public String getPropertyFileName() {
        return RESOURCE_BUNDLE;
    }

    /**
     * Left-pads to minLength by inserting (minLength - length) pad characters in front. Example:
     * ("7", 3, '0') has length 1, and the inserts happen for i = 0 and 1, giving "007". An input
     * already at least minLength long, or a minLength of 0 or less, comes back unchanged.
     */
    public synchronized String lpad(String input, int minLength, char padChar) {
        StringBuffer str = new StringBuffer(input);
        int strLength = str.length();
        if (minLength > 0 && minLength > strLength) {
            for (int i = 0;i <= minLength;i++) {
                if (i < (minLength - strLength)) {
                    str.insert(0, padChar);
                }
            }
        }
        return str.toString();
    }

    public void process(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        try {

            String muvelet = getStringRequestAttribute(request, "muvelet");
            String posId = getStringRequestAttribute(request, "posId");

            String muveletKod;
            // Only the exact value "kulcsGen" selects key generation; anything else, including a
            // missing parameter, becomes an expiry query.
            if ("kulcsGen".equals(muvelet))
                muveletKod = "KULCSGENERALAS";
            else
                muveletKod = "LEJARAT_LEKERDEZES";

            System.out.println("Kulcs lekerdezes keres kuldes. Muvelet: " + muveletKod);

            // A null answer would throw on the next line and land in the catch as an exception
            // attribute.
            WebShopKulcsAdatokLista eredmeny = getWebshopSoapBinding(posId).kulcsLekerdezes(posId, muveletKod);
            
            request.setAttribute("kulcsAdatok", eredmeny);
            // The whole answer is exposed first; the file is written only when a non-empty key
            // string came back.
            if (eredmeny.getPrivateKey() != null && !"".equals(eredmeny.getPrivateKey())) {
                String filePath = createFile(posId, eredmeny.getPrivateKey());
                if (filePath != null)
                    request.setAttribute("privateKeyPath", filePath); 
            }
                        
        } catch (Exception e) {
            e.printStackTrace();
            request.setAttribute("exception", e);
        } finally {
            // Runs on success and on failure alike and always forwards server-side, ignoring
            // force_url_forward, so the request attributes set above reach the page.
            doForward("/shopkulcslekerdezes.jsp", null, true, request, response);
        }
    }

    /**
     * Returns the absolute path on success. If an IOException occurs, it returns a message naming
     * the target directory instead, so the caller always gets a non-null text for privateKeyPath.
     */
    private String createFile(String posId, String privateKey) {

        byte[] decodedByteArray;

        FileOutputStream out = null;
        String filePath = null;

        try {

            // The MIME decoder tolerates line breaks in the encoded text. Malformed input throws
            // IllegalArgumentException, which is not caught here and reaches process's catch.
            decodedByteArray = java.util.Base64.getMimeDecoder().decode(privateKey);

            // Example: posId "P1" gives "P1_" plus a 14-digit yyyyMMddHHmmss stamp plus ".zip".
            // With a null or empty posId only the stamp and ".zip" remain.
            String fileName =
                ((posId != null && !"".equals(posId)) ? posId + '_' : "") + ((SimpleDateFormat) SDF.clone()).format(new Date()) + ".zip";

            String baseDirName = System.getProperty("user.home");
            File file = new File(baseDirName, fileName);
            File baseDir = baseDirName != null ? new File(baseDirName) : new File("");
            // Writing goes ahead only if the file's canonical parent is exactly the home
            // directory. Otherwise an IOException is thrown and handled like any write error.
            if (!baseDir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                throw new IOException("Ervenytelen fajlnev: " + fileName);
            out = new FileOutputStream(file);
            out.write(decodedByteArray);

            filePath = file.getAbsolutePath();
            
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The fallback text is also what the page receives as privateKeyPath, so that value is not
        // always a path.
        if (filePath == null)
            filePath = "A fájlt nem sikerült kiírni a " + System.getProperty("user.home") + " könyvtárba.";

        return filePath; 
    }
}
