/*
 * Tests watch firmware updates, app updates and the About screen against the HTTP server's update
 * data, which each test may change with setData and which is reset after every test. Firmware
 * tests log in, wait for the watch to be online and open About Watch; their results are checked in
 * dialogs, toasts, notifications and the version the server and the app hold for the watch. App
 * tests check the offered version, the download notification's install intent and the
 * forced-update exit.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.AboutUsActivity;
import com.zenrivo.watchcontrol.ui.SystemSettingsActivity;
import com.zenrivo.watchcontrol.ui.UpdateDialogActivity;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatchSettingsActivityNew;
import com.zenrivo.watchcontrol.ui.WatchUpdateBatteryLowDialogActivity;
import com.zenrivo.watchcontrol.ui.WatchUpdateDialogActivity;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.Servers;

/** Update the watch firmware, update the app, About. */
public class UpdateJobsTest extends JobTest {

    /**
     * Runs after each test so data set with setData does not carry over to the next test.
     */
    @After
    public void defaultUpdateData() {
        Servers.http().resetData();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private String shown(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Reads a posted notification by id from Robolectric's shadow of the NotificationManager; it
     * is null while none is posted with that id.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Logged in, the watch online: settings, about watch. */
    private void aboutWatch(String phone) {
        login(phone, "Secret12");
        // The action bar title ends with the online string only once the watch is online, which
        // About Watch needs before it can offer an update.
        await(10000, () -> String.valueOf(host.current().getActionBar().getTitle()).endsWith(text(R.string.watchcontrol_baby_online)));
        fromDrawer("leftdrawer_watch_settings_layout");
        await(3000, () -> showing(WatchSettingsActivityNew.class));
        host.tap("about_watch");
    }

    private void aboutUs(String phone) {
        login(phone, "Secret12");
        fromDrawer("leftdrawer_account_settings");
        await(3000, () -> showing(SystemSettingsActivity.class));
        // Row 3 of the system settings list opens About Us.
        host.row(3);
        await(3000, () -> showing(AboutUsActivity.class));
    }

    @Test
    public void updateTheWatchFirmware() throws Exception {
        aboutWatch(boundUser("Secret12"));
        await(10000, () -> showing(WatchUpdateDialogActivity.class));
        String offer = shown("update_dialog_content");
        // Only parts of the offer are checked: the version V1.19, the decimal part of the size and
        // a line of the release notes.
        assertTrue(offer, offer.contains("V1.19") && offer.contains(".06 MB") && offer.contains("Longer standby"));
        host.tap("update_confirm_button");
        await(20000, () -> showing(WatchUpdateBatteryLowDialogActivity.class));
        // The message starts with Baby followed by the restart string; the same text is the body
        // of the notification whose id is the watch number 860351401 plus 20.
        assertEquals("Baby" + text(R.string.watch_update_restart), shown("dialog_content"));
        assertEquals("Baby" + text(R.string.watch_update_restart),
                notification(860351401 + 20).extras.getString(Notification.EXTRA_TEXT));
        // the new version in the form the app's feature gates read
        await(5000, () -> "1.19_20160420".equals(server.watch("860351401").getVersion())
                && "1.19_20160420".equals(CommonUtil.getWatchVersion(host.current())));
    }

    @Test
    public void watchFirmwareAlreadyLatest() throws Exception {
        // Served firmware 1.18 is the version the watch already runs, 1.18_20151120, so no update
        // is offered and the latest toast is expected.
        Servers.http().setData("fw.version", "1.18");
        aboutWatch(boundUser("Secret12"));
        await(10000, () -> text(R.string.watch_update_latest).equals(host.latestToast()));
    }

    @Test
    public void onlyTheAdminUpdatesTheWatch() throws Exception {
        // The first bound user is not the one who logs in; the second, bound after it, must get
        // the admin-only toast.
        boundUser("Secret12");
        aboutWatch(boundUser("Secret12"));
        assertEquals(text(R.string.watch_update_admin), host.latestToast());
    }

    @Test
    public void watchWithLowBatteryRefusesTheUpdate() throws Exception {
        // Bound to watch 860351402, which must refuse the update; its version has to stay
        // 1.16_20150910.
        aboutWatch(boundUser("Secret12", "860351402"));
        await(10000, () -> showing(WatchUpdateDialogActivity.class));
        host.tap("update_confirm_button");
        await(10000, () -> showing(WatchUpdateBatteryLowDialogActivity.class));
        assertEquals("Baby" + text(R.string.watch_update_battery_low), shown("dialog_content"));
        assertEquals("1.16_20150910", server.watch("860351402").getVersion());
    }

    @Test
    public void watchDownloadFailureIsShown() throws Exception {
        aboutWatch(boundUser("Secret12"));
        await(10000, () -> showing(WatchUpdateDialogActivity.class));
        // The file is swapped only after the offer is shown, so the update is offered but its
        // download fails and the version stays 1.18_20151120.
        Servers.http().setData("fw.file", "stubs/updates/removed.img");
        host.tap("update_confirm_button");
        await(10000, () -> showing(WatchUpdateBatteryLowDialogActivity.class));
        assertEquals("Baby" + text(R.string.watch_update_download_error), shown("dialog_content"));
        assertEquals("1.18_20151120", server.watch("860351401").getVersion());
    }

    @Test
    public void updateTheAppAfterLogin() throws Exception {
        // Served version code 2 makes the app offer V2.0, whose file is WatchControl_2.0.apk.
        Servers.http().setData("app.versionCode", "2");
        String phone = boundUser("Secret12");
        host.launch();
        await(6000, () -> showing(WatchControlLoginActivity.class));
        host.type("et_account", phone);
        host.type("et_pwd", "Secret12");
        host.tap("btn_login");
        host.tap("Agree");
        await(20000, () -> showing(UpdateDialogActivity.class));
        String offer = shown("update_dialog_content");
        assertTrue(offer, offer.contains("V2.0") && offer.contains(".03 MB") && offer.contains("Faster location display"));
        host.tap("update_confirm_button");
        host.tap("wifi_confirm_button");
        // The null check comes first because notification 16 does not exist until the download
        // starts.
        await(10000, () -> notification(16) != null
                && text(R.string.update_download_ok).equals(notification(16).extras.getString(Notification.EXTRA_TEXT)));
        // The notification's tap intent must open the downloaded file as an APK, and that file
        // must be as long as the one served.
        Intent install = shadowOf(notification(16).contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File("stubs/updates/WatchControl_2.0.apk").length(), new File(install.getData().getPath()).length());
    }

    @Test
    public void aboutShowsTheAppAndItIsLatest() throws Exception {
        // The installed app reports itself as WatchControl 1.0, and row 0 checks for updates.
        aboutUs(boundUser("Secret12"));
        assertEquals("WatchControl 1.0", shown("about_us_version"));
        host.row(0);
        await(10000, () -> text(R.string.update_latest_version).equals(host.latestToast()));
    }

    @Test
    public void checkUpdateFailsOrForcesTheUpdate() throws Exception {
        aboutUs(boundUser("Secret12"));
        // With no app file served, the check ends in the request-failed toast.
        Servers.http().setData("app.file", null);
        host.row(0);
        await(10000, () -> text(R.string.update_request_fail).equals(host.latestToast()));
        // Resets the data, then serves version 2 marked forced.
        Servers.http().resetData();
        Servers.http().setData("app.versionCode", "2");
        Servers.http().setData("app.forced", "1");
        host.advance(2000);
        host.row(0);
        await(10000, () -> showing(UpdateDialogActivity.class));
        host.tap("update_cancel_button");
        // Cancelling a forced update must leave no activity running.
        assertNull(host.current());
    }
}
