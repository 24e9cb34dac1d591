/*
 * Robolectric's runner for tests against the stand-in servers: the servers' classes (and the
 * libraries they run on) stay outside the Android sandbox, so they keep real time and one copy of
 * the servers serves every test of the JVM (see Servers). Each test gets a sandbox of its own, as
 * each start of the app gets a process of its own.
 */
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class StandInRunner extends RobolectricTestRunner {

	public StandInRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		for (String server : new String[] {"Servers", "StandInServer", "WatchIQs", "HttpStandIn", "SimulatedWatch",
				"PackSink", "FaqFeedbackHandler"}) {
			builder.doNotAcquireClass("standin." + server);
		}
		builder.doNotAcquireClass("standin.process." + method.getDeclaringClass().getName() + "." + method.getName());
		// HttpClient comes from its own jar, not from the few org.apache.http classes android-all has
		builder.doNotAcquirePackage("org.apache.http");
		return builder.doNotAcquirePackage("org.apache.vysper").doNotAcquirePackage("org.apache.mina")
				.doNotAcquirePackage("org.slf4j").build();
	}
}
