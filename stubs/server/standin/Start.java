/*
 * The start command's entry (stubs/start.sh): starts the stand-in servers, then the app under
 * Robolectric from its launcher, and reads typed commands from standard input as the user's finger:
 *   tap <id name|text>      type <id name> <text>      row <n>      menu <title|id name|home>
 *   back      wait <seconds>      screen (also saves a PNG)      quit
 * and, as the watch's wearer: alert <imei> <type> (the simulated watch raises that alert).
 */
package standin;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.GraphicsMode;

@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	public static void main(String[] args) throws Exception {
		Servers.up();
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure f : result.getFailures()) {
			System.out.println("stopped: " + f.getTrace());
		}
		System.exit(0);
	}

	@Test
	public void session() throws Exception {
		Host host = new Host();
		host.bindable(Class.forName("com.zenrivo.watchcontrol.bluetoothle.BluetoothLeService")
				.asSubclass(android.app.Service.class));
		// Every watch of the data file lies next to the phone, its Bluetooth on; the phone has Bluetooth LE.
		java.util.Properties watches = new java.util.Properties();
		try (java.io.FileReader data = new java.io.FileReader(SimulatedWatch.DATA_FILE)) {
			watches.load(data);
		}
		for (String imei : watches.getProperty("watches").split(",")) {
			host.nearby.add(new BluetoothWatch(Servers.up().watch(imei.trim())));
		}
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		host.launch();
		File shots = new File(System.getProperty("screenshot.dir", "target/screenshots"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print(host.screen() + "> ");
		System.out.flush();
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			String[] words = line.split("\\s+", 2);
			String arg = words.length > 1 ? words[1] : "";
			try {
				switch (words[0]) {
				case "tap": host.tap(arg); break;
				case "type": host.type(arg.split("\\s+", 2)[0], arg.contains(" ") ? arg.split("\\s+", 2)[1] : ""); break;
				case "row": host.row(Integer.parseInt(arg)); break;
				case "menu": host.menu(arg); break;
				case "back": host.back(); break;
				case "wait": host.advance((long) (Double.parseDouble(arg) * 1000)); break;
				case "screen": System.out.println("saved " + host.png(shots)); break;
				case "alert":
					if (!Servers.up().watch(arg.split("\\s+")[0]).raiseAlert(Integer.parseInt(arg.split("\\s+")[1]))) {
						System.out.println("! the watch's state gives no such alert");
					}
					break;
				case "quit": return;
				case "": break;
				default: System.out.println("commands: tap, type, row, menu, back, wait, screen, alert, quit");
				}
			} catch (RuntimeException e) {
				System.out.println("! " + e.getMessage());
			}
			host.advance(200);
			System.out.print(host.screen() + "> ");
			System.out.flush();
		}
	}
}
