/*
 * Checked exception for workflow errors that carries an error code, an optional detail and a
 * numeric severity. The message is "code (detail)", or just the code when the detail is null. The
 * severity constants rise from message (0) through warning (50) to error (100). The two-argument
 * and wrapping constructors default to error.
 */
package hu.zalrenex.otp.workflow.exceptions;

public class GeneralWorkflowException
        extends Exception
{

    public static int ES_MESSAGE = 0;
    public static int ES_WARNING = 50;
    public static int ES_ERROR = 100;

    /**
     * This constructor ignores the nestedException
     */

    public GeneralWorkflowException(String pErrorCode, String pErrorDetail, int severity) {
        // Example: code "TIMEOUT" with detail "queue" gives the message "TIMEOUT (queue)". A null
        // detail gives just "TIMEOUT".
        super(pErrorDetail == null ? pErrorCode : (
                pErrorCode + " (" + pErrorDetail + ")"
                ));
        iSeverity = severity;
        init(pErrorCode, pErrorDetail);
    }
    public GeneralWorkflowException(String pErrorCode, String pErrorDetail)
    {
        super(pErrorDetail == null ? pErrorCode : (
                pErrorCode + " (" + pErrorDetail + ")"
                ));
        iSeverity = ES_ERROR;
        init(pErrorCode, pErrorDetail);
    }

    /**
     * Error code and detail stay null here, and the message is the wrapped throwable's own
     * message.
     */
    public GeneralWorkflowException(Throwable e) {
        super(e.getMessage());
        iSeverity = ES_ERROR;
        this.nestedException = e;
    }

    private Throwable nestedException = null;
    private int iSeverity;
    private String sErrorCode;
    private String sErrorDetail;

    /**
     * Replaces only the code and detail. The message fixed by the constructor is not rebuilt.
     */
    public void init(String sErrorCode, String pErrorDetail) {
        this.sErrorCode = sErrorCode;
        this.sErrorDetail = pErrorDetail;
    }

    public int getSeverity() {
        return iSeverity;
    }
    public void setSeverity(int severity) {
        iSeverity = severity;
    }

    public String getErrorCode()
    {
        return sErrorCode;
    }
    public String getErrorDetail() {
        return sErrorDetail;
    }

}
