package hu.zalrenex.otp.workflow.example;

import hu.zalrenex.otp.workflow.wlpi.WAnswer;
import hu.zalrenex.otp.workflow.wlpi.WAnswerFactory;
import hu.zalrenex.otp.workflow.wlpi.WContext;
import hu.zalrenex.otp.workflow.wlpi.WResponse;
import hu.zalrenex.otp.workflow.wlpi.WResponseOfEJB;
import hu.zalrenex.otp.workflow.wlpi.WStarter;
import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfWrappedXMLEvent;
import hu.zalrenex.otp.workflow.wlpi.starters.WStarterOfXMLEvent;
import hu.zalrenex.otp.workflow.xml.XMLTools;

import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A munkafolyamat könyvtár példája: indítás Map-ből és válasz lekérdezése, szinkron indítás,
 * valamint indítás a WorkflowMapping.xml álneveivel.
 */
public class WorkflowExample {

	/** The smallest answer: the answer document's elements beside its message list, by name. */
	public static class ExampleAnswer extends WAnswer {
		private Hashtable values = new Hashtable();

		public void load(Document answer) {
			List elements = XMLTools.getChildElements(answer.getDocumentElement());
			for (int i = 0; i < elements.size(); i++) {
				Element element = (Element) elements.get(i);
				if (!"messagelist".equals(element.getTagName()))
					values.put(element.getTagName(), String.valueOf(XMLTools.getElementLongText(element)));
			}
		}

		public String toString() {
			return values.toString();
		}
	}

	public static class ExampleAnswerFactory implements WAnswerFactory {
		public WAnswer getAnswerInstance(String answerType) {
			return new ExampleAnswer();
		}
	}

	public static void main(String[] args) throws Exception {
		WContext context = new WContext("wlpiconnect", false);
		WAnswerFactory answerFactory = new ExampleAnswerFactory();
		WStarterOfXMLEvent starter = (WStarterOfXMLEvent) WStarter.getImplementation(context);

		Hashtable params = new Hashtable();
		params.put("UgyfelAzonosito", "12345");
		params.put("Osszeg", "150000");
		String instanceId = starter.startWorkflow("SZAMLANYITAS", params, null);
		print("Started " + instanceId, poll(context, new WResponseOfEJB(instanceId), answerFactory));

		WResponseOfEJB syncResponse = new WResponseOfEJB(null);
		starter.startWorkflowSync("EGYENLEGLEKERDEZES", params, null, syncResponse, answerFactory);
		print("Synchronous start", syncResponse);

		Hashtable aliasParams = new Hashtable();
		aliasParams.put("ugyfelNev", "Kiss Anna");
		aliasParams.put("osszeg", "2000000");
		String wrappedId = new WStarterOfWrappedXMLEvent(context).startWorkflow("Hiteligenyles", aliasParams);
		print("Started Hiteligenyles " + wrappedId, poll(context, new WResponseOfEJB(wrappedId), answerFactory));
	}

	/** Polls the answer until it is finished, at most for ten seconds. */
	private static WResponse poll(WContext context, WResponseOfEJB response, WAnswerFactory answerFactory)
			throws Exception {
		for (int i = 0; i < 40 && !response.acquire(context, answerFactory); i++)
			Thread.sleep(250);
		return response;
	}

	private static void print(String title, WResponse response) {
		System.out.println(title + ": finished " + response.isFinished() + ", successful " + response.isSuccessful()
				+ ", errors " + response.getErrors() + ", answer " + response.getAnswer());
	}
}
