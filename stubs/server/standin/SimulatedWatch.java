/*
 * Stand-in for a child's smart watch on the XMPP network: it answers the packs the app sends to a
 * watch JID (activation, room join, locate, monitor, mode change, Bluetooth address, version,
 * self tests, firmware update) and the settings the server passes on from the watch_settings IQ.
 * Every answer is computed from the pack, from the watch's own state or from the data file
 * stubs/watches.properties. The wearer's side (SOS key, battery, SIM, safe areas) raises the
 * watch's alerts to its family through raiseAlert.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SimulatedWatch {

	public static final String DATA_FILE = "stubs/watches.properties";
	public static final String DOMAIN = "chat.server.example";
	/** Resource of the watch's own connection; the app needs one on firmware-update packs. */
	public static final String RESOURCE = "watch";
	private static final long REPLY_DELAY_MS = 300;
	/** Below this battery level the watch refuses a firmware update (pack 36868). */
	private static final int MIN_UPDATE_BATTERY = 20;
	/** How long the watch takes to restart into a new firmware image. */
	private static final long RESTART_MS = 2000;
	private static final String[] TEST_KEYS = {
		"bt_states", "gps_states", "gprs_states", "screen_states", "gsensor_states"
	};
	/** One thread for all replies, so a watch's packs arrive in the order it sends them. */
	private static final ScheduledExecutorService sReplies = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "simulated-watch");
		thread.setDaemon(true);
		return thread;
	});

	private final PackSink mSink;
	private final String mImei;
	private final String mNumber;
	private final String mModel;
	private final String mBluetoothName;
	private final String mBluetoothAddress;
	private final String mBleAddress;
	private final Properties mData;
	private String mVersion;
	private final int mBattery;

	private String mShownCode;
	private String mCodeJid;
	private boolean mOnNetwork = true;
	private String mCalledBack;
	private String mModeType = "0";
	private String mFollowJid;
	private long mSleepStart;
	private long mSleepEnd;
	private final Map<String, String> mSettings = new HashMap<String, String>();
	private final Map<String, String> mTestStates = new LinkedHashMap<String, String>();
	/** The safe areas the watch was given (geo_fence IQ), by name. */
	private final Map<String, Map<String, String>> mSafeAreas = new LinkedHashMap<String, Map<String, String>>();
	private int mRings;

	public static List<SimulatedWatch> loadAll(PackSink sink) {
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(DATA_FILE)) {
			data.load(new InputStreamReader(in, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read " + DATA_FILE, e);
		}
		List<SimulatedWatch> watches = new ArrayList<SimulatedWatch>();
		for (String imei : data.getProperty("watches", "").split(",")) {
			if (!imei.trim().isEmpty()) {
				watches.add(new SimulatedWatch(sink, data, imei.trim()));
			}
		}
		return watches;
	}

	private SimulatedWatch(PackSink sink, Properties data, String imei) {
		mSink = sink;
		mData = data;
		mImei = imei;
		mNumber = value("number");
		mVersion = value("version");
		mModel = value("model");
		mBattery = Integer.parseInt(value("battery"));
		mBluetoothName = value("btname");
		mBluetoothAddress = value("btaddress");
		mBleAddress = value("bleaddress");
		for (String key : new String[] {"location_frequency", "auto_answer", "mute_time", "auto_sleep_mode_data"}) {
			if (value(key) != null) {
				mSettings.put(key, value(key));
			}
		}
		for (String key : TEST_KEYS) {
			mTestStates.put(key, "1");
		}
	}

	private String value(String key) {
		return mData.getProperty(mImei + "." + key);
	}

	public String getImei() { return mImei; }
	public String getJid() { return mImei + "@" + DOMAIN; }
	public String getNumber() { return mNumber; }
	public synchronized String getVersion() { return mVersion; }
	public double getLatitude() { return Double.parseDouble(value("latitude")); }
	public double getLongitude() { return Double.parseDouble(value("longitude")); }
	/** "1" GPS, "2" cell: how the watch's fix was made. */
	public String getLocationMode() { return value("locationmode"); }
	public int getBattery() { return mBattery; }
	public String getBluetoothName() { return mBluetoothName; }
	public String getBluetoothAddress() { return mBluetoothAddress; }
	public String getBleAddress() { return mBleAddress; }

	/** Whether the watch is on the network; off it, it answers nothing and the server says it is offline. */
	public synchronized boolean isOnNetwork() { return mOnNetwork; }
	/** The watch leaves the network (e.g. switched off, no signal) or comes back (for tests). */
	public synchronized void setOnNetwork(boolean onNetwork) { mOnNetwork = onNetwork; }

	/** The number the watch last called back for listening in, or null. */
	public synchronized String getCalledBack() { return mCalledBack; }

	/** The activation code the watch shows on its screen, or null when it shows none. */
	public synchronized String getShownActivateCode() { return mShownCode; }
	/** How often the watch rang on the find-watch command (12289). */
	public synchronized int getRings() { return mRings; }

	/** The watch's current settings (keys of the watch_settings IQ). */
	public synchronized Map<String, String> getSettings() {
		return new HashMap<String, String>(mSettings);
	}

	/** The current mode as pack 4097 carries it: modetype, and connectjid or the sleep times. */
	public synchronized Map<String, String> getMode() {
		Map<String, String> mode = new HashMap<String, String>();
		if ("2".equals(mModeType) && System.currentTimeMillis() >= mSleepEnd) {
			mModeType = "0";
		}
		mode.put("modetype", mModeType);
		if ("1".equals(mModeType)) {
			mode.put("connectjid", mFollowJid);
		} else if ("2".equals(mModeType)) {
			int start = secondOfDay(mSleepStart);
			mode.put("starttime", Integer.toString(start));
			mode.put("endtime", Integer.toString(start + (int) ((mSleepEnd - mSleepStart) / 1000)));
			mode.put("curtime", Integer.toString(secondOfDay(System.currentTimeMillis())));
		}
		return mode;
	}

	/** A pack the app sent to this watch; answers, if the command has an answer, through the sink. */
	public synchronized void onPack(String fromFullJid, Map<String, String> pack) {
		if (!mOnNetwork) {
			return;
		}
		String user = bareJid(fromFullJid);
		String id = pack.get("sender");
		int command;
		try {
			command = Integer.parseInt(pack.get("command"));
		} catch (NumberFormatException e) {
			return;
		}
		Map<String, String> reply;
		switch (command) {
		case 40960: {
			// The watch shows the code; the user reads it there and types it into the app.
			String code = pack.get("activatecode");
			String connectJid = pack.get("connectjid");
			boolean shown = code != null && code.matches("[0-9]{4}")
					&& connectJid != null && !connectJid.isEmpty();
			if (shown) {
				mShownCode = code;
				mCodeJid = connectJid;
				System.out.println("[watch " + mImei + " screen] activation code " + code);
			}
			reply = reply(40961, id);
			reply.put("response", shown ? "1" : "0");
			break;
		}
		case 40962: {
			boolean joined = mCodeJid != null && mCodeJid.equals(pack.get("connectjid"));
			if (joined) {
				mShownCode = null;
				mCodeJid = null;
			}
			reply = reply(40963, id);
			reply.put("response", joined ? "1" : "0");
			reply.put("watchnumber", mNumber);
			break;
		}
		case 40964:
			if (mCodeJid != null && mCodeJid.equals(pack.get("connectjid"))) {
				mShownCode = null;
				mCodeJid = null;
			}
			return;
		case 16384:
			reply = reply(16385, id);
			if (value("latitude") == null || value("longitude") == null) {
				reply.put("response", "0");
				break;
			}
			reply.put("response", "1");
			reply.put("locationmode", value("locationmode"));
			reply.put("latitude", value("latitude"));
			reply.put("longitude", value("longitude"));
			reply.put("cellcount", value("cellcount"));
			reply.put("cellinfo", value("cellinfo"));
			reply.put("locationtimestamp", now());
			reply.put("batterypercent", Integer.toString(mBattery));
			if ("1".equals(value("locationmode"))) {
				reply.put("gpsfixtime", value("gpsfixtime"));
				reply.put("gpsinview", value("gpsinview"));
			}
			break;
		case 16386: {
			// The watch calls the given number back and says which number it calls.
			String number = pack.get("phonenumber");
			if (number == null || number.isEmpty()) {
				return;
			}
			mCalledBack = number;
			reply = reply(16393, id);
			reply.put("phonenumber", number);
			break;
		}
		case 4096:
			reply = changeMode(pack, id);
			break;
		case 4100:
			reply = reply(4101, id);
			// A phone on API 21+ ("3") connects over BLE, so it gets the BLE address.
			reply.put("bluetoothaddress", "3".equals(pack.get("ismtkplatform")) ? mBleAddress : mBluetoothAddress);
			reply.put("connectjid", pack.get("connectjid"));
			// The watch opens its Bluetooth for this user: it is in follow mode, followed by them.
			if (pack.get("connectjid") != null && !pack.get("connectjid").isEmpty()) {
				mModeType = "1";
				mFollowJid = pack.get("connectjid");
			}
			break;
		case 12300:
			reply = reply(12301, id);
			reply.put("watchversion", mVersion);
			reply.put("watchproject", mModel);
			reply.put("imei", mImei);
			if (value("dns_support") != null) {
				reply.put("dns_support", value("dns_support"));
			}
			break;
		case 32768:
			reply = reply(32769, id);
			reply.put("response", "1");
			for (String key : TEST_KEYS) {
				String state = pack.get(key);
				if ("1".equals(state) || "0".equals(state)) {
					mTestStates.put(key, state);
					reply.put(key, state);
				} else if (pack.containsKey("all_states")) {
					reply.put(key, mTestStates.get(key));
				}
			}
			break;
		case 36864:
			startUpdate(user, id, pack);
			return;
		case 12289:
			// Find watch: the watch rings; it has no answer.
			mRings++;
			System.out.println("[watch " + mImei + "] rings");
			return;
		default:
			// Other commands are not a watch's concern.
			return;
		}
		post(user, reply);
	}

	/**
	 * The watch_settings IQ set the server received for this watch: the watch applies each setting
	 * and confirms it to the user who set it (12297 frequency, 12303 auto answer, 12304 quiet
	 * time, 12293 auto sleep).
	 */
	public synchronized void onSettings(String fromFullJid, Map<String, String> settings) {
		String user = bareJid(fromFullJid);
		String frequency = settings.get("location_frequency");
		if (frequency != null) {
			boolean ok = frequency.matches("[1-4]");
			if (ok) {
				mSettings.put("location_frequency", frequency);
			}
			Map<String, String> reply = reply(12297, "3");
			reply.put("response", ok ? "1" : "0");
			reply.put("location_frequency", ok ? frequency : mSettings.get("location_frequency"));
			post(user, reply);
		}
		confirmSetting(user, settings, "auto_answer", 12303);
		confirmSetting(user, settings, "mute_time", 12304);
		confirmSetting(user, settings, "auto_sleep_mode_data", 12293);
	}

	/** The safe areas the server holds for this watch after a geo_fence IQ set. */
	public synchronized void onSafeAreas(Map<String, Map<String, String>> areas) {
		mSafeAreas.clear();
		mSafeAreas.putAll(areas);
	}

	/**
	 * The watch raises an alert (attention pack 24576, infotype = type) to its family, with the
	 * content its state gives: 0 low battery (its battery), 11 number changed (its SIM number),
	 * 2 arrived in / 3 out of a safe area (the first one it holds whose circle holds / does not
	 * hold its position); 1 charging, 5 SOS, 10 not worn, 12 online and 13 offline carry none.
	 * False when its state gives no such alert.
	 */
	public synchronized boolean raiseAlert(int type) {
		Map<String, String> pack = reply(24576, "6");
		pack.put("infotype", Integer.toString(type));
		pack.put("infotime", now());
		switch (type) {
		case 0:
			pack.put("batterypercent", Integer.toString(mBattery));
			break;
		case 2:
		case 3: {
			String name = null;
			for (Map<String, String> area : mSafeAreas.values()) {
				if (name == null && inside(area) == (type == 2)) {
					name = area.get("name");
				}
			}
			if (name == null) {
				return false;
			}
			pack.put("saveareaname", name);
			break;
		}
		case 11:
			pack.put("watchnumber", mNumber);
			break;
		case 1:
		case 5:
		case 10:
		case 12:
		case 13:
		case 15:
			break;
		default:
			return false;
		}
		post(mImei + "@conference." + DOMAIN, pack);
		return true;
	}

	private boolean inside(Map<String, String> area) {
		double lat = Math.toRadians(getLatitude());
		double areaLat = Math.toRadians(Double.parseDouble(area.get("latitude")));
		double dLon = Math.toRadians(getLongitude() - Double.parseDouble(area.get("longitude")));
		double metres = 6371000 * Math.acos(Math.min(1, Math.sin(lat) * Math.sin(areaLat)
				+ Math.cos(lat) * Math.cos(areaLat) * Math.cos(dLon)));
		return metres <= Double.parseDouble(area.get("radius"));
	}

	private void confirmSetting(String user, Map<String, String> settings, String key, int command) {
		String data = settings.get(key);
		if (data == null) {
			return;
		}
		mSettings.put(key, data);
		Map<String, String> reply = reply(command, "3");
		reply.put("response", "1");
		reply.put(key, data);
		post(user, reply);
	}

	private Map<String, String> changeMode(Map<String, String> pack, String id) {
		Map<String, String> reply = reply(4097, id);
		String mode = pack.get("modetype");
		boolean ok = "0".equals(mode);
		if ("1".equals(mode)) {
			String follower = pack.get("connectjid");
			ok = follower != null && !follower.isEmpty();
			if (ok) {
				mFollowJid = follower;
			}
		} else if ("2".equals(mode)) {
			try {
				long seconds = Long.parseLong(pack.get("sleeptime"));
				ok = seconds > 0;
				if (ok) {
					mSleepStart = System.currentTimeMillis();
					mSleepEnd = mSleepStart + seconds * 1000;
				}
			} catch (NumberFormatException e) {
				ok = false;
			}
		}
		if (ok) {
			mModeType = mode;
			reply.putAll(getMode());
		} else {
			reply.put("modetype", mode == null ? "0" : mode);
		}
		reply.put("response", ok ? "1" : "0");
		return reply;
	}

	/** Downloads the image from the given URLs and reports progress; on success restarts and runs the new version. */
	private void startUpdate(final String user, final String id, final Map<String, String> pack) {
		if (mBattery < MIN_UPDATE_BATTERY) {
			post(user, reply(36868, id));
			return;
		}
		Thread thread = new Thread("simulated-watch-update-" + mImei) {
			@Override
			public void run() {
				boolean done = false;
				int count = parseInt(pack.get("count"));
				for (int i = 0; i < count && !done; i++) {
					done = download(user, id, pack.get("url" + i), parseInt(pack.get("totalsize")));
				}
				if (!done) {
					post(user, reply(36870, id));
					return;
				}
				// The image is in: the watch restarts to install it, then reports its new version.
				post(user, reply(36869, id));
				try {
					Thread.sleep(RESTART_MS);
				} catch (InterruptedException e) {
					return;
				}
				Map<String, String> attention = reply(24576, "6");
				synchronized (SimulatedWatch.this) {
					mVersion = pack.get("watchversion");
					attention.put("watchversion", mVersion);
				}
				attention.put("infotype", "14");
				attention.put("infotime", now());
				post(user, attention);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private boolean download(String user, String id, String url, int totalSize) {
		if (url == null || totalSize <= 0) {
			return false;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.replace("&amp;", "&")).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != 200) {
				return false;
			}
			long read = 0;
			int reported = 0;
			byte[] buffer = new byte[4096];
			try (InputStream in = connection.getInputStream()) {
				for (int n; (n = in.read(buffer)) > 0; ) {
					read += n;
					int percent = (int) (Math.min(read, totalSize) * 100 / totalSize);
					if (percent >= reported + 25 && percent < 100) {
						reported = percent - percent % 25;
						sendProgress(user, id, reported);
					}
				}
			}
			if (read != totalSize) {
				return false;
			}
			sendProgress(user, id, 100);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void sendProgress(String user, String id, int percent) {
		Map<String, String> progress = reply(36867, id);
		progress.put("downloadpercent", Integer.toString(percent));
		post(user, progress);
	}

	private static Map<String, String> reply(int command, String id) {
		Map<String, String> reply = new LinkedHashMap<String, String>();
		reply.put("command", Integer.toString(command));
		reply.put("sender", id);
		reply.put("receiver", id);
		return reply;
	}

	/** Sends the pack from the watch's full JID after a short delay, as a watch on the network would. */
	private void post(final String to, final Map<String, String> pack) {
		final String from = getJid() + "/" + RESOURCE;
		sReplies.schedule(() -> {
			try {
				mSink.send(from, to, pack);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}, REPLY_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private static String bareJid(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static int secondOfDay(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND);
	}
}
