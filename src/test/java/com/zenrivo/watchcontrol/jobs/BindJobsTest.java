/*
 * Drives the app through the screens a user touches to bind watches and checks the result both in
 * the app's stored state and on the server's side. `toActivationCode` walks from the drawer
 * through the Bluetooth flow until the watch displays an activation code, and
 * `bindWithTheShownCode` types that code and waits for the child's profile. The tests chain these
 * two helpers, so a test starts only after a fresh user has logged in with the watches in
 * Bluetooth range. Other tests cover binding by a scanned QR code, the one-time report of phone
 * details, and switching between two bound watches.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.manager.WatchManager;
import com.zenrivo.watchcontrol.ui.ActivateWayActivity;
import com.zenrivo.watchcontrol.ui.BaseInfoActivity;
import com.zenrivo.watchcontrol.ui.CaptureActivity;
import com.zenrivo.watchcontrol.ui.ConnectBluetoothActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.BluetoothWatch;

/** Bind a watch by Bluetooth or QR code, choose the current watch, report the phone's information. */
public class BindJobsTest extends JobTest {

    /**
     * The two watches differ only in their last digit; tests that bind both need distinct IMEIs on
     * the server.
     */
    private static final String IMEI = "860351401";
    private static final String SECOND = "860351402";

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A new user with two watches nearby starts to bind the first. */
    private void toActivationCode() throws Exception {
        // Each call makes a new account, so no earlier test's bindings are seen.
        String phone = newPhone();
        registerElsewhere(phone, "Secret12");
        login(phone, "Secret12");
        // Both watches are in Bluetooth range, so the connect screen lists more than one device
        // and the tap must pick one by its Bluetooth name.
        host.nearby.add(new BluetoothWatch(server.watch(IMEI)));
        host.nearby.add(new BluetoothWatch(server.watch(SECOND)));
        toActivationCode(IMEI);
    }

    /** Drawer, add watch, Bluetooth, the watch; ends at the code the watch shows. */
    private void toActivationCode(String imei) {
        fromDrawer("leftdrawer_add_watch");
        await(3000, () -> showing(ActivateWayActivity.class));
        host.tap("activate_by_bt");
        // The Bluetooth prompt appears only when Bluetooth is off, so the tap is conditional.
        if (shown("confirm_button")) {
            host.tap("confirm_button"); // Bluetooth on
        }
        await(3000, () -> showing(ConnectBluetoothActivity.class));
        host.tap(server.watch(imei).getBluetoothName());
        host.tap("confirm_button");
        // Waits up to 10 s for the watch itself to display a code; only then can the code field be
        // filled from the server's record of it.
        await(10000, () -> server.watch(imei).getShownActivateCode() != null);
        await(3000, () -> shown("nickname_edit"));
    }

    /** Types the code the watch shows and confirms; ends on the child's profile. */
    private void bindWithTheShownCode(String imei) {
        // The code the watch displays is read back and typed into the code field, as a user would
        // copy it from the watch.
        host.type("nickname_edit", server.watch(imei).getShownActivateCode());
        host.tap("confirm_button");
        await(10000, () -> showing(BaseInfoActivity.class));
    }

    private boolean shown(String view) {
        // `host.find` throws IllegalArgumentException for a view it cannot resolve, and that case
        // counts as not shown rather than as a failure.
        try {
            return host.find(view) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Test
    public void bindByBluetooth() throws Exception {
        toActivationCode();
        bindWithTheShownCode(IMEI);
        assertEquals(IMEI, CommonUtil.getCurrentWatchAccount());
        assertEquals(IMEI, WatchManager.getInstance().getCurrentWatch().getWatchImei());
        // The stored phone number is a fixed one, not the 1390-prefixed login number that
        // `newPhone` produces.
        assertEquals("17012345678", CommonUtil.getCurrentPhoneNumber(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aSecondWatchIsBoundByBluetoothToo() throws Exception {
        toActivationCode();
        bindWithTheShownCode(IMEI);
        // Back from the child's profile returns to the main screen, where the drawer can start a
        // second bind.
        host.back();
        await(3000, () -> showing(WatcherActivity.class));
        toActivationCode(SECOND);
        bindWithTheShownCode(SECOND);
        // The most recently bound watch becomes the current one.
        assertEquals(SECOND, CommonUtil.getCurrentWatchAccount());
        assertEquals(2, WatchManager.getInstance().getAllWatches().size());
    }

    @Test
    public void aWrongActivationCodeBindsNothing() throws Exception {
        toActivationCode();
        String shown = server.watch(IMEI).getShownActivateCode();
        // Types a code that always differs from the shown one: "1001" if the watch shows "1000",
        // otherwise "1000".
        host.type("nickname_edit", shown.equals("1000") ? "1001" : "1000");
        host.tap("confirm_button");
        assertEquals(text(R.string.watch_activation_wrong_code), host.latestToast());
        assertTrue(showing(ConnectBluetoothActivity.class));
        // A failed attempt must leave the watch's code unchanged, so the user can retry with it.
        assertEquals(shown, server.watch(IMEI).getShownActivateCode());
        // The watch list may be null or empty before any bind, so both states count as nothing
        // bound.
        assertTrue(WatchManager.getInstance().getAllWatches() == null || WatchManager.getInstance().getAllWatches().isEmpty());
    }

    @Test
    public void bindByQrCode() throws Exception {
        String phone = newPhone();
        registerElsewhere(phone, "Secret12");
        login(phone, "Secret12");
        host.menu("home");
        host.tap("leftdrawer_add_watch");
        host.tap("activate_by_scan");
        await(3000, () -> showing(CaptureActivity.class));
        // The scanned text is the IMEI itself, and the app returns to the activation-way screen
        // with it.
        host.scan(IMEI);
        await(3000, () -> showing(ActivateWayActivity.class));
        // Two confirmations follow the scan before the watch is asked for its code.
        host.tap("confirm_button");
        host.tap("confirm_button");
        await(10000, () -> server.watch(IMEI).getShownActivateCode() != null);
        await(3000, () -> shown("nickname_edit"));
        bindWithTheShownCode(IMEI);
        assertEquals(IMEI, CommonUtil.getCurrentWatchAccount());
    }

    @Test
    public void phoneInformationIsReportedOnceWhileUnchanged() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        host.advance(2000);
        // Reports are kept per user address on the server.
        List<Map<String, String>> reported = server.userInfos(phone + "@chat.server.example");
        assertEquals(1, reported.size());
        assertEquals(android.os.Build.MODEL, reported.get(0).get("model"));
        assertEquals("Android", reported.get(0).get("os"));
        host.menu("home");
        host.tap("leftdrawer_logout_account");
        host.tap("confirm_button");
        await(10000, () -> showing(com.zenrivo.watchcontrol.ui.WatchControlLoginActivity.class));
        // Only the password is typed after logout, not the account.
        host.type("et_pwd", "Secret12");
        host.tap("btn_login");
        host.tap("Agree");
        await(20000, () -> showing(com.zenrivo.watchcontrol.ui.WatcherActivity.class));
        host.advance(2000);
        // A second login with the same phone details must not add a second report.
        assertEquals(1, server.userInfos(phone + "@chat.server.example").size());
    }

    @Test
    public void chooseTheCurrentWatch() throws Exception {
        String phone = boundUser("Secret12", IMEI, "860351402");
        login(phone, "Secret12");
        // Gives the app time to load both watches before the current one is read.
        host.advance(3000);
        String before = CommonUtil.getCurrentWatchAccount();
        // Whichever watch is not current; with current 860351401, the other is 860351402, and vice
        // versa.
        String other = before.equals(IMEI) ? "860351402" : IMEI;
        String online = text(R.string.watchcontrol_baby_online);
        host.menu("home");
        // The title's text is the watch name followed by the online text, and tapping it opens the
        // watch chooser.
        host.tap(CommonUtil.getCurrentWatchName(RuntimeEnvironment.getApplication()) + online);
        List<com.zenrivo.watchcontrol.item.WatchInfoItem> watches = WatchManager.getInstance().getAllWatches();
        // Picks the chooser row holding the other watch: if row 0 is that watch, tap row 0, else
        // row 1.
        host.row(watches.get(0).getWatchImei().equals(other) ? 0 : 1);
        host.tap("week_confirm_button");
        // The switch is done once the app's stored location frequency equals the other watch's
        // server setting minus one.
        await(10000, () -> CommonUtil.getLocationFrequency(host.current())
                == Integer.parseInt(server.watch(other).getSettings().get("location_frequency")) - 1);
        assertEquals(other, CommonUtil.getCurrentWatchAccount());
        // The title must follow the new current watch's name.
        await(5000, () -> (CommonUtil.getCurrentWatchName(host.current()) + online).equals(host.current().getActionBar().getTitle()));
    }
}
