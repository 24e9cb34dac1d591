/*
 * Stand-in for the Android system and the user's finger, for the start command and the tests: it
 * starts under Robolectric what the app starts (activities, services, bound services, results)
 * and carries out typed commands on the screen. It names no job and holds no app logic.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsSeekBar;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Host {

	private static class Record {
		ActivityController<? extends Activity> controller;
		Record parent;
		int requestCode = -1;
		Intent intent;
	}

	private final List<Record> stack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Activities of other apps (dialer, ...) the app started; the system hands them on and shows none. */
	private final List<Intent> outside = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	/** Devices near the phone (e.g. a watch's Bluetooth radio): each gets a turn whenever the host pumps. */
	public final List<Runnable> nearby = new ArrayList<>();
	private int toastsSeen;
	/** What the notifications showed at the last look, and how many of the outside activities it saw. */
	private final Map<String, String> notices = new HashMap<>();
	private int outsideSeen;
	private int shots;
	private boolean killed;
	private int bluetoothState = BluetoothAdapter.getDefaultAdapter().getState();

	public Host() {
		if (Boolean.getBoolean("standin.logcat")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		// The system keeps the network state as a sticky broadcast: a receiver registered for it gets it at once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The phone's external storage (where downloads go) is mounted.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The system's media player plays what the app gives it (e.g. its alarm sound), as a 3 s clip.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
				source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Starts the app as the launcher does. */
	public Host launch() {
		if (killed) {
			killed = false;
			app.onCreate();
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent, null, -1);
		pump();
		return this;
	}

	/**
	 * The app's process dies: its screens and services end, its sockets close and its static state is gone;
	 * the next launch starts the application anew.
	 */
	public void kill() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Record r = stack.get(i);
			if (!r.controller.get().isDestroyed()) {
				(i == stack.size() - 1 ? r.controller.pause().stop() : r.controller).destroy();
			}
		}
		stack.clear();
		for (ServiceController<? extends Service> sc : services.values()) {
			sc.destroy();
		}
		services.clear();
		killed = true;
		java.nio.file.Path classes = java.nio.file.Paths.get("target/classes");
		try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(classes.resolve(APP))) {
			for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
				String name = classes.relativize(file).toString();
				if (name.endsWith(".class")) {
					clearStatics(Class.forName(name.replace('/', '.').substring(0, name.length() - 6), false,
							app.getClassLoader()));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static final String APP = "com/zenrivo/watchcontrol";

	private static void clearStatics(Class<?> cls) throws Exception {
		for (java.lang.reflect.Field f : cls.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (!java.lang.reflect.Modifier.isStatic(mod) || java.lang.reflect.Modifier.isFinal(mod)
					|| f.getType().isPrimitive() || f.getType() == String.class) {
				continue;
			}
			f.setAccessible(true);
			Object value = f.get(null);
			if (value == null) {
				continue;
			}
			for (java.lang.reflect.Field inner : value.getClass().getDeclaredFields()) {
				if (!java.lang.reflect.Modifier.isStatic(inner.getModifiers())
						&& org.jivesoftware.smack.Connection.class.isAssignableFrom(inner.getType())) {
					inner.setAccessible(true);
					org.jivesoftware.smack.Connection c = (org.jivesoftware.smack.Connection) inner.get(value);
					if (c != null && c.isConnected()) {
						c.disconnect();
					}
				}
			}
			f.set(null, null);
		}
	}

	/** The app's process is killed and the app opened again from the launcher. */
	public void restart() {
		kill();
		launch();
	}

	/** The phone's data connection goes on or off; the system tells the apps by its sticky broadcast. */
	public void network(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true)
				: null);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
		pump();
	}

	/** Sends a broadcast to the app, as `am broadcast -a ACTION` does. */
	public void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		pump();
	}

	/** The activities of other apps that the app started, oldest first. */
	public List<Intent> outside() {
		pump();
		return new ArrayList<>(outside);
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Lets real time pass for background threads while the main looper follows it. */
	public void advance(long millis) {
		for (long t = 0; t < millis; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			pump();
			frame();
		}
	}

	private Bitmap frame;

	/** Draws the screen as the display does each frame, which runs the views' animations (e.g. a drawer sliding in). */
	private void frame() {
		Activity a = current();
		if (a == null || a.getWindow().getDecorView().getWidth() == 0) {
			return;
		}
		View decor = a.getWindow().getDecorView();
		if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
			frame = Bitmap.createBitmap(decor.getWidth(), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		}
		decor.draw(new Canvas(frame));
	}

	/** Waits (up to the limit) until the condition holds on the main thread. */
	public boolean waitFor(long maxMillis, java.util.function.BooleanSupplier condition) {
		for (long t = 0; t <= maxMillis; t += 50) {
			pump();
			if (condition.getAsBoolean()) {
				return true;
			}
			advance(50);
		}
		return false;
	}

	/** Runs what the app asked the system for: started activities and services, finished activities. */
	public void pump() {
		for (int round = 0; round < 20; round++) {
			reportTask();
			reportBluetooth();
			for (Runnable device : nearby) {
				device.run();
			}
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				startService(next);
				changed = true;
			}
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() == null && app.getPackageManager().resolveActivity(next, 0) == null) {
					outside.add(next);
					continue;
				}
				Record parent = null;
				int requestCode = -1;
				// The shadow keeps one queue of requests for results for the whole app: the screen on
				// top, which the user acts on, is the one that asked.
				ShadowActivity.IntentForResult pending = stack.isEmpty() ? null
						: shadowOf(current()).peekNextStartedActivityForResult();
				if (pending != null && pending.intent.filterEquals(next)) {
					shadowOf(current()).getNextStartedActivityForResult();
					parent = stack.get(stack.size() - 1);
					requestCode = pending.requestCode;
				}
				start(next, parent, requestCode);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Record r = stack.get(i);
				if (r.controller.get().isFinishing() || r.controller.get().isDestroyed()) {
					finish(r);
					changed = true;
				}
			}
			if (!changed) {
				break;
			}
		}
		reportTask();
	}

	/** The task list the system keeps: the app's task with its top screen, while it has one. */
	private void reportTask() {
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = current().getComponentName();
			task.baseActivity = stack.get(0).controller.get().getComponentName();
			task.numActivities = stack.size();
			tasks.add(task);
		}
		shadowOf((ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(tasks);
	}

	/** The system tells the apps when the phone's Bluetooth goes on or off. */
	private void reportBluetooth() {
		int state = BluetoothAdapter.getDefaultAdapter().getState();
		if (state != bluetoothState) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
					.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetoothState)
					.putExtra(BluetoothAdapter.EXTRA_STATE, state));
			bluetoothState = state;
		}
	}

	private void start(Intent intent, Record parent, int requestCode) {
		Class<? extends Activity> cls = classOf(intent.getComponent(), Activity.class);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).controller.get().getClass() == cls) {
					for (int j = stack.size() - 1; j > i; j--) {
						stack.get(j).controller.get().finish();
					}
					pump();
					stack.get(stack.size() - 1).controller.newIntent(intent);
					return;
				}
			}
		}
		if (!stack.isEmpty()) {
			Record top = stack.get(stack.size() - 1);
			if (top.controller.get().getClass() == cls
					&& (top.controller.get().getPackageManager().resolveActivity(intent, 0) != null)
					&& launchModeSingleTop(cls)) {
				top.controller.newIntent(intent);
				return;
			}
			top.controller.pause().stop();
		}
		Record r = new Record();
		r.parent = parent;
		r.requestCode = requestCode;
		r.intent = intent;
		r.controller = Robolectric.buildActivity(cls, intent);
		stack.add(r);
		r.controller.setup();
	}

	private boolean launchModeSingleTop(Class<?> cls) {
		try {
			return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode
					== android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (Exception e) {
			return false;
		}
	}

	private void finish(Record r) {
		boolean wasTop = stack.indexOf(r) == stack.size() - 1;
		stack.remove(r);
		Activity a = r.controller.get();
		if (!a.isDestroyed()) {
			// A screen under another one is already paused and stopped.
			(wasTop ? r.controller.pause().stop() : r.controller).destroy();
		}
		if (r.parent != null && r.requestCode >= 0 && stack.contains(r.parent)) {
			shadowOf(r.parent.controller.get()).receiveResult(r.intent, shadowOf(a).getResultCode(),
					shadowOf(a).getResultIntent());
		}
		if (wasTop && !stack.isEmpty()) {
			Record top = stack.get(stack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.restart().resume();
			}
		}
	}

	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> sc = services.get(name);
		if (sc == null) {
			sc = Robolectric.buildService(classOf(intent.getComponent(), Service.class), intent).create();
			services.put(name, sc);
		}
		sc.withIntent(intent).startCommand(0, 1);
	}

	/** Makes a bound service of the app answer bindService, as the system does. */
	public <T extends Service> T bindable(Class<T> cls) {
		ServiceController<T> sc = Robolectric.buildService(cls).create();
		IBinder binder = sc.get().onBind(new Intent(app, cls));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
		services.put(cls.getName(), sc);
		return sc.get();
	}

	@SuppressWarnings("unchecked")
	public <T> T service(Class<T> cls) {
		ServiceController<? extends Service> sc = services.get(cls.getName());
		return sc == null ? null : (T) sc.get();
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<? extends T> classOf(ComponentName component, Class<T> base) {
		try {
			return (Class<? extends T>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("no such " + base.getSimpleName() + ": " + component.getClassName(), e);
		}
	}

	// ---- the user's finger ----

	private View root() {
		if (current() == null) {
			throw new IllegalStateException("the app shows no screen");
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			return d.getWindow().getDecorView();
		}
		return current().getWindow().getDecorView();
	}

	/** Finds a shown view by its id name or its text. */
	public View find(String idOrText) {
		View v = null;
		// An id names one view; a text may also be another view's label ("location" vs "Location").
		for (boolean byId : new boolean[] {true, false}) {
			v = v != null ? v : find(root(), idOrText, byId);
			if (v == null && root() != current().getWindow().getDecorView()) {
				v = find(current().getWindow().getDecorView(), idOrText, byId);
			}
		}
		if (v == null) {
			throw new IllegalArgumentException("nothing shown is called " + idOrText + "\n" + screen());
		}
		return v;
	}

	private View find(View v, String idOrText, boolean byId) {
		if (!v.isShown()) {
			return null;
		}
		if (byId ? idOrText.equals(idName(v)) : (v instanceof TextView
				&& idOrText.equalsIgnoreCase(((TextView) v).getText().toString().trim()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), idOrText, byId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void tap(String idOrText) {
		View v = find(idOrText);
		View clickable = pressed(v, View::isClickable);
		if (clickable.getParent() instanceof AdapterView && !clickable.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) clickable.getParent();
			int position = list.getPositionForView(clickable);
			list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
		} else if (v instanceof CompoundButton) {
			v.performClick();
		} else {
			clickable.performClick();
		}
		pump();
	}

	/** The view a finger on v presses: v or its nearest parent that takes the press, or the list row v is in. */
	private static View pressed(View v, java.util.function.Predicate<View> takes) {
		while (!takes.test(v) && !(v.getParent() instanceof AdapterView) && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** A long press on a shown view (by id name or text); on a list row it is the list's long press. */
	public void hold(String idOrText) {
		hold(find(idOrText));
	}

	/** A long press on row N of the first list shown (a dialog's first). */
	public void holdRow(int index) {
		AdapterView<?> list = shownList();
		hold(list.getChildAt(index - list.getFirstVisiblePosition()));
	}

	private void hold(View v) {
		pressed(v, View::isLongClickable).performLongClick();
		pump();
	}

	/**
	 * Types into a text field, or into the field of a picker (number, time or date), which takes the
	 * value when its field loses focus, as the keyboard's Done makes it.
	 */
	public void type(String idOrText, String text) {
		View v = find(idOrText);
		EditText field = field(v);
		if (field == null) {
			throw new IllegalArgumentException(idOrText + " is no text field");
		}
		field.requestFocus();
		field.setText(text);
		if (field.getParent() instanceof NumberPicker) {
			field.clearFocus();
		}
		pump();
	}

	private static EditText field(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText found = field(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Sets a seek bar as a drag that ends at the value does: the bar tells its listener of the drag's
	 * start, of the value as the user's and of the drag's end.
	 */
	public void slide(String idName, int value) {
		View bar = find(idName);
		if (!(bar instanceof AbsSeekBar)) {
			throw new IllegalArgumentException(idName + " is no seek bar");
		}
		ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
		ReflectionHelpers.callInstanceMethod(ProgressBar.class, bar, "setProgressInternal",
				ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false));
		ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
		pump();
	}

	/** Holds a QR code of the text in front of the camera that the screen on top opened. */
	public void scan(String text) {
		try {
			CameraFrame.show(current(), text);
		} catch (com.google.zxing.WriterException e) {
			throw new IllegalArgumentException(e);
		}
		pump();
	}

	/** Picks row N of the first list shown (a dialog's first). */
	public void row(int index) {
		AdapterView<?> list = shownList();
		View child = list.getChildAt(index - list.getFirstVisiblePosition());
		list.performItemClick(child, index, list.getItemIdAtPosition(index));
		pump();
	}

	private AdapterView<?> shownList() {
		AdapterView<?> list = firstList(root());
		if (list == null) {
			list = firstList(current().getWindow().getDecorView());
		}
		if (list == null) {
			throw new IllegalArgumentException("no list shown");
		}
		return list;
	}

	private AdapterView<?> firstList(View v) {
		if (!v.isShown()) {
			return null;
		}
		if (v instanceof AdapterView) {
			return (AdapterView<?>) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> found = firstList(((ViewGroup) v).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Picks an options-menu item by title or id name; "home" is the action bar's home button. */
	public void menu(String titleOrId) {
		Activity a = current();
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		MenuItem chosen = null;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (titleOrId.equalsIgnoreCase(String.valueOf(item.getTitle())) || titleOrId.equals(idName(item.getItemId()))) {
				chosen = item;
			}
		}
		if (chosen == null && titleOrId.equals("home")) {
			chosen = ((MenuBuilder) menu).add(0, android.R.id.home, 0, "home");
		}
		if (chosen == null) {
			throw new IllegalArgumentException("no menu item " + titleOrId);
		}
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chosen);
		pump();
		// the display's frames (see advance) carry what the item set moving, e.g. a sliding drawer
		advance(500);
	}


	/** The back key, as the system sends it to the window on top (a dialog's or the screen's). */
	public void back() {
		View window = root();
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pump();
	}

	// ---- what the user sees ----

	public String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * The screen as text: activity, title, dialog, visible texts, and since the last look the toasts,
	 * the notifications posted or changed and the activities of other apps started.
	 */
	public String screen() {
		StringBuilder out = new StringBuilder();
		Activity a = current();
		out.append("activity: ").append(a == null ? "none" : a.getClass().getSimpleName());
		if (a != null && a.getActionBar() != null && a.getActionBar().isShowing()) {
			out.append("  title: ").append(a.getActionBar().getTitle());
		}
		out.append('\n');
		if (a != null) {
			texts(a.getWindow().getDecorView(), out);
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			out.append("dialog:\n");
			texts(d.getWindow().getDecorView(), out);
		}
		if (ShadowToast.shownToastCount() > toastsSeen) {
			out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		toastsSeen = ShadowToast.shownToastCount();
		for (StatusBarNotification posted : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications()) {
			Notification n = posted.getNotification();
			CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
			CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
			String shown = (title == null ? n.tickerText : title) + (text == null ? "" : ": " + text);
			if (!shown.equals(notices.put(posted.getKey(), shown))) {
				out.append("notification: ").append(shown).append('\n');
			}
		}
		for (; outsideSeen < outside.size(); outsideSeen++) {
			Intent sent = outside.get(outsideSeen);
			out.append("to another app: ").append(sent.getAction()).append(' ').append(sent.getDataString()).append('\n');
		}
		return out.toString();
	}

	private void texts(View v, StringBuilder out) {
		if (!v.isShown()) {
			return;
		}
		String id = idName(v);
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 || v instanceof EditText
				|| v instanceof CompoundButton) {
			out.append("  ");
			if (id != null) {
				out.append('[').append(id).append("] ");
			}
			if (v instanceof CompoundButton) {
				out.append(((CompoundButton) v).isChecked() ? "(on) " : "(off) ");
			}
			out.append(((TextView) v).getText()).append('\n');
		} else if (id != null && v.isClickable() && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
			out.append("  [").append(id).append("]\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Draws the screen (and a dialog on top) to a PNG in the given folder; returns the file. */
	public File png(File dir) throws Exception {
		View decor = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
			dv.draw(canvas);
		}
		dir.mkdirs();
		File png = new File(dir, String.format("screen-%03d.png", ++shots));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}

	private String idName(View v) {
		return idName(v.getId());
	}

	private String idName(int id) {
		if (id == View.NO_ID || (id >>> 24) != 0x7f) {
			return null;
		}
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}
}
