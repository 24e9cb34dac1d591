/*
 * Drives the main screen's locate tab against a watch that has already adopted a freshly
 * registered user, and checks what the user sees, what the app stores per watch and what reaches
 * the watch. Helpers on the user's other phone write the watch's card and short number over XMPP
 * before login, so the app finds them when it loads. Call and listen-in are checked through the
 * outgoing intents the host records. Sleep mode is checked through the countdown and the watch's
 * mode. Follow mode needs BLE enabled and a Bluetooth watch nearby before login. That setup is
 * done in `followNear`, which stores the watch's radio in a field for the follow tests.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.bluetoothle.BluetoothLeService;
import com.zenrivo.watchcontrol.muccontact.ShortNumber;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.BluetoothWatch;

/** Locate, call and listen in on the main screen's locate tab; follow and sleep modes. */
public class LocateJobsTest extends JobTest {

    /**
     * With an int argument, `text` reads a string resource; the String overload below reads a
     * TextView by id, and Java picks between them by argument type.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static SharedPreferences watchPrefs(String imei) {
        // The app keeps per-watch data in preferences named by the IMEI.
        return RuntimeEnvironment.getApplication().getSharedPreferences(imei, Context.MODE_MULTI_PROCESS);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    private boolean shown(String id) {
        try {
            return host.find(id) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Logs in and waits until the title tells whether the watch is online, as the user sees it. */
    private void loginAndSee(String phone, int state) {
        login(phone, "Secret12");
        // `String.valueOf` turns a null title into "null", so the wait keeps polling instead of
        // throwing before the action bar has a title.
        await(10000, () -> String.valueOf(host.current().getActionBar().getTitle()).endsWith(text(state)));
    }

    /** Another phone of the user sets something on the watch, as binding or the settings do. */
    private static void setElsewhere(String phone, String imei, IQ set) throws Exception {
        // Logs in as the same user under another resource, so the server treats the request as
        // coming from the user's other phone.
        XMPPConnection c = elsewhere();
        c.connect();
        c.login(phone, "Secret12", "elsewhere");
        set.setTo(imei + "@chat.server.example");
        set.setType(IQ.Type.SET);
        // The collector is created before the send, so a fast reply cannot be missed.
        PacketCollector reply = c.createPacketCollector(new PacketIDFilter(set.getPacketID()));
        c.sendPacket(set);
        // Fails unless the watch answers within 5 s.
        assertTrue(reply.nextResult(5000) != null);
        c.disconnect();
    }

    /** The watch's number in its card, as binding writes it. */
    private static void watchNumber(String phone, String imei, String number) throws Exception {
        VCard card = new VCard();
        // The card carries the watch's own number; call and listen-in both need it.
        card.setField("PHONENUMBER", number);
        setElsewhere(phone, imei, card);
    }

    private Intent lastCall() {
        // The last intent the app sent outside itself, or null when it has sent none.
        return host.outside().isEmpty() ? null : host.outside().get(host.outside().size() - 1);
    }

    @Test
    public void locateShowsTheWatchOnTheMap() throws Exception {
        loginAndSee(boundUser("Secret12", "860351402"), R.string.watchcontrol_baby_online);
        host.tap("location");
        // The watch's fix is a cell fix (mode 2); the last position the server keeps is not.
        await(10000, () -> "2".equals(watchPrefs("860351402").getString("locationmode", null))
                && shown("info_address") && text("info_address").length() > 0);
        // The shown address is the coordinates as text, and the preferences store the same string.
        assertEquals("22.54781°N 114.08595°E", text("info_address"));
        assertEquals("15%", text("battery_percent"));
        assertEquals(text(R.string.watchcontrol_position_vague), text("locationtype"));
        assertEquals("22.547813", watchPrefs("860351402").getString("latitude", null));
        assertEquals("22.54781°N 114.08595°E", watchPrefs("860351402").getString("address", null));
    }

    @Test
    public void anOfflineWatchIsNotAsked() throws Exception {
        String phone = boundUser("Secret12");
        // The watch goes offline before login, so the app knows its state and refuses at once with
        // a toast instead of asking the watch.
        server.watch("860351401").setOnNetwork(false);
        loginAndSee(phone, R.string.watchcontrol_baby_offline);
        host.tap("location");
        assertEquals(text(R.string.current_watch_unavailable), host.latestToast());
        assertEquals(text(R.string.watchsettings_location), text("positiontext"));
    }

    @Test
    public void aWatchThatNeverAnswersFailsAfterTheWait() throws Exception {
        loginAndSee(boundUser("Secret12"), R.string.watchcontrol_baby_online);
        // Here the watch goes offline after the app has seen it online, so the request is sent and
        // never answered.
        server.watch("860351401").setOnNetwork(false);
        host.tap("location");
        assertEquals(text(R.string.watchprofile_is_positioning), text("positiontext"));
        // Idles the main looper 40 s past the app's wait, then pumps so the failure toast and the
        // reset label take effect.
        ShadowLooper.idleMainLooper(40, java.util.concurrent.TimeUnit.SECONDS);
        host.pump();
        assertEquals(text(R.string.request_watch_location_failed), host.latestToast());
        assertEquals(text(R.string.watchsettings_location), text("positiontext"));
    }

    @Test
    public void callDialsTheWatch() throws Exception {
        String phone = boundUser("Secret12");
        watchNumber(phone, "860351401", "17012345678");
        loginAndSee(phone, R.string.watchcontrol_baby_online);
        host.tap("watchCall");
        // The call is made through an outgoing ACTION_CALL intent to the watch's number.
        await(3000, () -> lastCall() != null);
        assertEquals(Intent.ACTION_CALL, lastCall().getAction());
        assertEquals("tel:17012345678", lastCall().getDataString());
    }

    @Test
    public void withoutTheWatchNumberNeitherCallNorListenIn() throws Exception {
        loginAndSee(boundUser("Secret12"), R.string.watchcontrol_baby_online);
        host.tap("watchCall");
        assertEquals(text(R.string.watchprofile_no_watch_phonenumber), host.latestToast());
        host.tap("watchmonitor");
        assertEquals(text(R.string.watchprofile_no_watch_phonenumber), host.latestToast());
        assertEquals(text(R.string.watchsettings_monitor), text("monitortext"));
        // Neither tap may start any outside activity.
        assertTrue(host.outside().isEmpty());
    }

    @Test
    public void listenInTheWatchCallsBackAndListenNowDialsIt() throws Exception {
        String phone = boundUser("Secret12");
        watchNumber(phone, "860351401", "17012345678");
        loginAndSee(phone, R.string.watchcontrol_baby_online);
        host.tap("watchmonitor");
        await(5000, () -> shown(text(R.string.watchcontrol_montior_attention_title)));
        // With no short number set, the watch is asked to call back the user's own number.
        assertEquals(phone, server.watch("860351401").getCalledBack());
        host.tap(text(R.string.watchcontrol_montior_attention_listen_rightnow));
        await(3000, () -> lastCall() != null);
        assertEquals(Intent.ACTION_CALL, lastCall().getAction());
        assertEquals("tel:17012345678", lastCall().getDataString());
        // The map still lays out after the reply: a locate puts up a new info window, laid out.
        View before = host.find("info_address");
        host.tap("location");
        await(10000, () -> shown("info_address") && host.find("info_address") != before
                && host.find("info_address").getWidth() > 0);
    }

    /** The sleep tab, its warning and the time picker turned to the given duration, then confirmed. */
    private void askForSleep(int hours, int minutes) {
        host.tap("sleepbutton");
        host.tap("confirm_button");
        // Types the hours and minutes into the picker's two fields.
        host.type("np_hour", String.valueOf(hours));
        host.type("np_minter", String.valueOf(minutes));
        host.tap("timer_confirm_button");
    }

    @Test
    public void sleepModeCountsDownAndLocateEndsIt() throws Exception {
        loginAndSee(boundUser("Secret12"), R.string.watchcontrol_baby_online);
        askForSleep(1, 30);
        await(5000, () -> shown("count_down_hour") && "01".equals(text("count_down_hour")));
        assertEquals("30", text("count_down_minute"));
        // After the sleep request, the watch's mode type must be "2".
        assertEquals("2", server.watch("860351401").getMode().get("modetype"));
        // Sixty seconds on the main looper must take the countdown from 30 to 29 minutes.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        host.pump();
        assertEquals("29", text("count_down_minute"));
        host.tap("locationbutton");
        await(5000, () -> shown("positiontext"));
        // Returning to locate must set the watch's mode back to "0".
        assertEquals("0", server.watch("860351401").getMode().get("modetype"));
    }

    @Test
    public void sleepForNoTimeIsRefusedAndNothingIsSent() throws Exception {
        loginAndSee(boundUser("Secret12"), R.string.watchcontrol_baby_online);
        askForSleep(0, 0);
        assertEquals(text(R.string.model_change_to_sleep_warning), host.latestToast());
        // Gives a request time to reach the watch, so the unchanged mode shows that nothing was
        // sent.
        host.advance(1000);
        assertEquals("0", server.watch("860351401").getMode().get("modetype"));
    }

    /** The watch's Bluetooth, which its wearer takes away from the phone. */
    private BluetoothWatch radio;

    /** The phone with BLE switched on, the watch next to it; the follow tab; the watch's BLE side takes the link. */
    private BluetoothGatt followNear() throws Exception {
        // The BLE service must be bindable, BLE must be reported as a feature and the adapter must
        // be on before login, or the follow tab cannot connect.
        host.bindable(BluetoothLeService.class);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radio = new BluetoothWatch(server.watch("860351401"));
        host.nearby.add(radio);
        loginAndSee(boundUser("Secret12"), R.string.watchcontrol_baby_online);
        host.tap("followbutton");
        // The safe-distance text means the app has linked to the watch.
        await(5000, () -> shown("showtext") && text("showtext").equals(text(R.string.watchcontrol_follow_safe_distance)));
        BluetoothDevice watch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(server.watch("860351401").getBleAddress());
        // The first GATT link that the app opened to the watch's BLE address.
        return shadowOf(watch).getBluetoothGatts().get(0);
    }

    @Test
    public void followModeTracksTheSignalAndAlarmsWhenWeak() throws Exception {
        BluetoothGatt link = followNear();
        // Follow mode sets the watch's mode type to "1".
        assertEquals("1", server.watch("860351401").getMode().get("modetype"));
        // A signal of -90 must raise the near-distance alarm; a signal of -60 below returns the
        // app to safe distance.
        radio.signal(-90);
        await(5000, () -> shown(text(R.string.profile_follow_alert)));
        assertEquals(text(R.string.watchcontrol_follow_near_distance), text("showtext"));
        // The alarm vibrates in a loop (repeat from 0) and rings on the alarm stream.
        assertEquals(0, shadowOf((Vibrator) host.current().getSystemService(Context.VIBRATOR_SERVICE)).getRepeat());
        AudioManager audio = (AudioManager) host.current().getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(audio).getLastAudioFocusRequest().streamType);
        // The alarm stream is turned up to its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Confirming dismisses the alarm dialog.
        host.tap("confirm_button");
        radio.signal(-60);
        await(5000, () -> text("showtext").equals(text(R.string.watchcontrol_follow_safe_distance)));
        host.tap("locationbutton");
        await(5000, () -> shown("positiontext"));
        assertEquals("0", server.watch("860351401").getMode().get("modetype"));
        // Leaving follow mode must close the GATT link.
        assertTrue(shadowOf(link).isClosed());
    }

    @Test
    public void aLostLinkRaisesTheAlarm() throws Exception {
        followNear();
        // Losing the link entirely shows the disconnect alert and the far-distance text, not the
        // near one.
        radio.outOfRange();
        await(3000, () -> shown(text(R.string.profile_follow_alert_disconnect)));
        assertEquals(text(R.string.watchcontrol_follow_far_distance), text("showtext"));
    }

    @Test
    public void listenInAsksForTheShortNumberWhenOneIsSet() throws Exception {
        String phone = boundUser("Secret12");
        watchNumber(phone, "860351401", "17012345678");
        // A short number set on the watch replaces the user's number as the callback target, so
        // "666" is expected below.
        ShortNumber shortNumber = new ShortNumber();
        ShortNumber.Item item = new ShortNumber.Item();
        item.setShortNumber("666");
        shortNumber.addItem(item);
        setElsewhere(phone, "860351401", shortNumber);
        loginAndSee(phone, R.string.watchcontrol_baby_online);
        host.tap("watchmonitor");
        await(5000, () -> shown(text(R.string.watchcontrol_montior_attention_title)));
        assertEquals("666", server.watch("860351401").getCalledBack());
    }
}
