/*
 * The stand-in servers for the tests: started once per JVM (outside the Android sandbox, see
 * StandInRunner) and stopped when the JVM ends.
 */
package standin;

public class Servers {

	private static StandInServer xmpp;
	private static HttpStandIn http;

	public static synchronized StandInServer up() throws Exception {
		if (xmpp == null) {
			xmpp = StandInServer.start();
			http = HttpStandIn.start();
			FaqFeedbackHandler faq = new FaqFeedbackHandler();
			http.handle("update.example", "/OtaApi/faq", faq);
			http.handle("update.example", "/OtaApi/feedback", faq);
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				http.stop();
				xmpp.stop();
			}));
		}
		return xmpp;
	}

	public static HttpStandIn http() {
		return http;
	}
}
