/*
 * The start command's entry (stubs/start.sh): starts the stand-in servers, then the app under
 * Robolectric from its launcher, and reads typed commands from standard input as the user's finger:
 *   tap <id name|text>      hold <id name|text>      hold row <n> (long presses)      row <n>
 *   type <id name> <text> (a text field, or a picker's field)      slide <id name> <value> (a seek bar)
 *   menu <title|id name|home>      back (the back key)      wait <seconds>      screen (also saves a PNG)
 *   quit
 * as the phone: scan <text> (a QR code before the camera), restart (the app's process is killed and the
 * app opened again), network on|off (the data connection), broadcast <action> (as am broadcast does);
 * and, as the watch's wearer: alert <imei> <type> (the simulated watch raises that alert), signal <imei>
 * <dBm> (the phone hears the watch's Bluetooth at that strength: walking away, or coming back) and
 * signal <imei> out (the watch goes out of range, and its Bluetooth link drops).
 * After each command it prints the screen: texts, and since the last look the toasts, notifications
 * and the activities of other apps the app started (action and data).
 */
package standin;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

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
		Map<String, BluetoothWatch> radios = new LinkedHashMap<>();
		for (SimulatedWatch watch : Servers.up().watches()) {
			radios.put(watch.getImei(), new BluetoothWatch(watch));
		}
		host.nearby.addAll(radios.values());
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
				case "hold":
					if (arg.matches("row \\d+")) {
						host.holdRow(Integer.parseInt(arg.substring(4)));
					} else {
						host.hold(arg);
					}
					break;
				case "slide": host.slide(arg.split("\\s+")[0], Integer.parseInt(arg.split("\\s+")[1])); break;
				case "scan": host.scan(arg); break;
				case "restart": host.restart(); break;
				case "network": host.network(arg.equals("on")); break;
				case "broadcast": host.broadcast(arg); break;
				case "menu": host.menu(arg); break;
				case "back": host.back(); break;
				case "wait": host.advance((long) (Double.parseDouble(arg) * 1000)); break;
				case "screen": System.out.println("saved " + host.png(shots)); break;
				case "alert":
					if (!Servers.up().watch(arg.split("\\s+")[0]).raiseAlert(Integer.parseInt(arg.split("\\s+")[1]))) {
						System.out.println("! the watch's state gives no such alert");
					}
					break;
				case "signal":
					if (arg.endsWith(" out")) {
						radios.get(arg.split("\\s+")[0]).outOfRange();
					} else {
						radios.get(arg.split("\\s+")[0]).signal(Integer.parseInt(arg.split("\\s+")[1]));
					}
					break;
				case "quit": return;
				case "": break;
				default: System.out.println("commands: tap, hold, type, slide, row, menu, back, wait, screen, scan, restart,"
						+ " network, broadcast, alert, signal, quit");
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
