/*
 * Runs the watch settings screen end to end: each test logs a user in, waits on the watch's online
 * state, opens settings from the drawer, then drives one control. It checks the result in up to
 * three places: what the screen shows, what CommonUtil stores on the phone and what the server's
 * simulated watch keeps. Quiet and sleep periods are compared as serialized strings of
 * comma-separated fields, with entries joined by "|", read both from the list's items and from the
 * watch's settings. Switches whose request gets no reply are checked after the clock moves past 10
 * seconds. The last tests cover the diagnostics screen, the debug state on the locate screen and
 * destroying the watch's room.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.item.SleepTimeItem;
import com.zenrivo.watchcontrol.ui.SetQuietTimeActivity;
import com.zenrivo.watchcontrol.ui.SetSleepTimeActivity;
import com.zenrivo.watchcontrol.ui.WatchSettingsActivityNew;
import com.zenrivo.watchcontrol.ui.WatchTestActivity;
import com.zenrivo.watchcontrol.ui.view.QuietTimeItem;
import com.zenrivo.watchcontrol.utils.CommonUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The watch settings (find, location frequency, auto answer, quiet and sleep periods, diagnostics). */
public class WatchSettingsJobsTest extends JobTest {

    private static String text(int id) {
        // Resolves a string resource so assertions compare against the text the app displays.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private void openSettings(String phone) {
        login(phone, "Secret12");
        // Settings open only after getCurrentWatchOnline is nonzero; the offline test also passes
        // this wait.
        await(5000, () -> CommonUtil.getCurrentWatchOnline() != 0);
        fromDrawer("leftdrawer_watch_settings_layout");
        await(3000, () -> showing(WatchSettingsActivityNew.class));
    }

    @Test
    public void findWatchRingsIt() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("find_watch");
        // Exactly one ring must reach the watch for one tap.
        await(5000, () -> server.watch("860351401").getRings() == 1);
    }

    @Test
    public void findWatchOfflineIsRefused() throws Exception {
        String phone = boundUser("Secret12");
        // The watch is taken off the network before login, so the tap is refused with a toast and
        // the ring count stays 0.
        server.watch("860351401").setOnNetwork(false);
        openSettings(phone);
        host.tap("find_watch");
        assertEquals(text(R.string.current_watch_unavailable), host.latestToast());
        assertEquals(0, server.watch("860351401").getRings());
    }

    @Test
    public void locationFrequencyChosenIsSetByTheWatch() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("location_frequency");
        host.tap(text(R.string.location_frequency_high));
        host.tap("confirm_button");
        await(5000, () -> text(R.string.location_frequency_high).equals(shown("tv2_location_frequency")));
        assertEquals("1", server.watch("860351401").getSettings().get("location_frequency"));
        // The same choice is stored as "1" on the watch and as 0 on the phone.
        assertEquals(0, CommonUtil.getLocationFrequency(host.current()));
    }

    @Test
    public void autoAnswerIsSetByTheWatchAndKept() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("switch_autoAnswer");
        // The switch is disabled while the request is pending and enabled again when the reply
        // arrives.
        assertFalse(host.find("switch_autoAnswer").isEnabled());
        await(5000, () -> host.find("switch_autoAnswer").isEnabled());
        assertTrue(((CompoundButton) host.find("switch_autoAnswer")).isChecked());
        assertEquals("true", server.watch("860351401").getSettings().get("auto_answer"));
        assertTrue(CommonUtil.getAutoAnswerCall(host.current()));
        // Moving the clock 10500 ms shows that the switch stays on after a reply has arrived;
        // compare the follow switch below, which reverts when no reply comes.
        host.advance(10500);
        assertTrue(((CompoundButton) host.find("switch_autoAnswer")).isChecked());
        host.tap("switch_autoAnswer");
        await(5000, () -> host.find("switch_autoAnswer").isEnabled());
        assertFalse(CommonUtil.getAutoAnswerCall(host.current()));
    }

    @Test
    public void autoAnswerValueOfAFailedReplyIsStored() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        // LinkedHashMap keeps the fields in insertion order in the sent message.
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("command", "12303");
        reply.put("sender", "3");
        reply.put("receiver", "3");
        reply.put("response", "0");
        reply.put("auto_answer", "true");
        // The reply comes from the watch's resource with response "0", and the phone must still
        // store the auto_answer value it carries.
        server.send("860351401@chat.server.example/watch", phone + "@chat.server.example", reply);
        await(5000, () -> CommonUtil.getAutoAnswerCall(host.current()));
    }

    @Test
    public void autoAnswerWithoutNetworkFlipsBack() throws Exception {
        openSettings(boundUser("Secret12"));
        // With the network off, the switch flips back at once, a toast is shown and the watch
        // keeps "false".
        host.network(false);
        host.tap("switch_autoAnswer");
        assertFalse(((CompoundButton) host.find("switch_autoAnswer")).isChecked());
        assertEquals(text(R.string.check_the_network_settings), host.latestToast());
        assertEquals("false", server.watch("860351401").getSettings().get("auto_answer"));
    }

    @Test
    public void quietPeriodsDeleteAddEditSwitchOff() throws Exception {
        openSettings(boundUser("Secret12", "860351403"));
        host.tap("quiet_time");
        // A long press on the first period and a confirm delete it, leaving the four periods
        // expected next.
        host.holdRow(0);
        host.tap("confirm_button");
        awaitListed("10800,14400,1,127|18000,21600,1,127|25200,28800,1,127|32400,36000,1,127");
        host.menu("add_button");
        host.tap("save_button");
        // A new period saved without edits appends 28800,43200, that is 8 × 3600 to 12 × 3600
        // seconds.
        awaitListed("10800,14400,1,127|18000,21600,1,127|25200,28800,1,127|32400,36000,1,127|28800,43200,1,127");
        host.row(4);
        host.row(1);
        // Setting the hour to 13 on the new period's second row moves its end to 46800 = 13 ×
        // 3600.
        host.type("np_hour", "13");
        host.tap("timer_confirm_button");
        host.tap("save_button");
        awaitListed("10800,14400,1,127|18000,21600,1,127|25200,28800,1,127|32400,36000,1,127|28800,46800,1,127");
        // This tap turns off only the first period, so its third field goes from 1 to 0.
        host.tap("enabletime");
        awaitListed("10800,14400,0,127|18000,21600,1,127|25200,28800,1,127|32400,36000,1,127|28800,46800,1,127");
        assertEquals(muteTime(), CommonUtil.getQuietTime(host.current()));
    }

    /** The list shows these periods, and the watch keeps them. */
    private void awaitListed(String periods) {
        // Returns false until the list is visible again after saving, then requires the same
        // string from the list's items and from the watch.
        await(5000, () -> {
            ListView list = (ListView) host.current().findViewById(R.id.sleep_time_list);
            if (!list.isShown()) {
                return false;
            }
            List<QuietTimeItem> items = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                items.add((QuietTimeItem) list.getItemAtPosition(i));
            }
            return periods.equals(CommonUtil.convertQuietTimeItemsToData(items)) && periods.equals(muteTime());
        });
    }

    @Test
    public void quietPeriodMustEndAfterItStartsAndFiveAreTheMost() throws Exception {
        openSettings(boundUser("Secret12", "860351403"));
        host.tap("quiet_time");
        host.menu("add_button");
        // The test watch already holds five periods, so adding is refused with a toast.
        assertEquals(text(R.string.set_mute_time_more_than_five), host.latestToast());
        host.row(0);
        host.row(0);
        host.type("np_hour", "3");
        host.tap("timer_confirm_button");
        host.tap("save_button");
        assertEquals(text(R.string.set_mute_time_wrong_time), host.latestToast());
        // The invalid period is not saved and the edit screen stays open.
        assertTrue(showing(SetQuietTimeActivity.class));
    }

    @Test
    public void quietPeriodKeepsItsDaysWhenNoDayIsChosen() throws Exception {
        openSettings(boundUser("Secret12", "860351403"));
        host.tap("quiet_time");
        host.row(0);
        host.row(0);
        // Hour 0 on the first period's first row makes it 0,7200, and that period then leads the
        // list.
        host.type("np_hour", "0");
        host.tap("timer_confirm_button");
        host.row(2);
        // Tapping each of the seven day rows leaves no day chosen, which the confirm refuses with
        // a toast.
        for (int day = 0; day < 7; day++) {
            host.row(day);
        }
        host.tap("week_confirm_button");
        assertEquals(text(R.string.fectivedata_repeat_effective_null), host.latestToast());
        host.back();
        // After going back, saving keeps the period's earlier days, so the last field stays 127.
        host.tap("save_button");
        awaitListed("0,7200,1,127|10800,14400,1,127|18000,21600,1,127|25200,28800,1,127|32400,36000,1,127");
    }

    private String muteTime() {
        return server.watch("860351403").getSettings().get("mute_time");
    }

    @Test
    public void autoSleepPeriodsAddSwitchAndDelete() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("sleepOpenAuto");
        host.tap("sleep_time_button1");
        host.menu("complete_button");
        // The preset button gives 72000,115200, which runs from 20 × 3600 past midnight to 32 ×
        // 3600.
        awaitSleepListed("72000,115200,1");
        host.menu("add_button");
        host.tap("start_time_layout");
        // Hour 22 for the start gives 79200 = 22 × 3600, and the end stays at 115200.
        host.type("np_hour", "22");
        host.tap("timer_confirm_button");
        host.menu("complete_button");
        awaitSleepListed("72000,115200,1|79200,115200,1");
        host.tap("enabletime");
        awaitSleepListed("72000,115200,0|79200,115200,1");
        // The phone stores the same string as the list and the watch.
        assertEquals("72000,115200,0|79200,115200,1", CommonUtil.getAutoSleepTime(host.current()));
        host.holdRow(0);
        host.tap("confirm_button");
        // Long press and confirm delete the first period, leaving only the 22:00 one.
        awaitSleepListed("79200,115200,1");
    }

    @Test
    public void autoSleepPeriodTwiceIsRefused() throws Exception {
        openSettings(boundUser("Secret12", "860351403"));
        host.tap("sleepOpenAuto");
        host.menu("add_button");
        // A new period left at its defaults matches an existing one and is refused with a toast,
        // and the edit screen stays open.
        host.menu("complete_button");
        assertEquals(text(R.string.model_sleep_set_time_repeat), host.latestToast());
        assertTrue(showing(SetSleepTimeActivity.class));
    }

    /** The sleep list shows these periods, and the watch keeps them. */
    private void awaitSleepListed(String periods) {
        await(5000, () -> {
            ListView list = (ListView) host.current().findViewById(R.id.sleep_time_list);
            if (!list.isShown()) {
                return false;
            }
            List<SleepTimeItem> items = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                items.add((SleepTimeItem) list.getItemAtPosition(i));
            }
            // Sleep periods are always read from watch 860351401's settings, so only tests on that
            // watch call this.
            return periods.equals(CommonUtil.convertItemsToData(items))
                    && periods.equals(server.watch("860351401").getSettings().get("auto_sleep_mode_data"));
        });
    }

    @Test
    public void screenAlwaysOnAndAutoFollowSendNothing() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("switch_screenAlwaysOn");
        assertTrue(((CompoundButton) host.find("switch_screenAlwaysOn")).isChecked());
        // Screen-always-on changes the switch but leaves the phone's stored value false.
        assertFalse(CommonUtil.getScreenAlwaysOn(host.current()));
        host.tap("switch_follow_switched_auto");
        assertFalse(host.find("switch_follow_switched_auto").isEnabled());
        host.advance(10500);
        // With no reply, the follow switch is unchecked and enabled again once the clock passes 10
        // seconds.
        assertFalse(((CompoundButton) host.find("switch_follow_switched_auto")).isChecked());
        assertTrue(host.find("switch_follow_switched_auto").isEnabled());
    }

    @Test
    public void debugStateShowsOnTheLocateScreen() throws Exception {
        openSettings(boundUser("Secret12", "860351402"));
        host.tap("watch_test");
        await(2000, () -> showing(WatchTestActivity.class));
        // On this watch the Bluetooth test entry is disabled.
        assertFalse(host.find(text(R.string.watch_control_test_bluetooth)).isEnabled());
        host.row(8);
        host.back();
        host.back();
        host.tap("positiontext");
        // Two back presses return to the main screen, and the locate screen may take up to 45
        // seconds to show the debug text.
        await(45000, () -> host.current().findViewById(R.id.showgpsinfo).isShown());
        assertTrue(shown("showgpsinfo").startsWith("State size is"));
    }

    @Test
    public void destroyRoomRemovesTheWatchRoom() throws Exception {
        openSettings(boundUser("Secret12"));
        host.tap("watch_test");
        host.tap(text(R.string.watch_control_test_destroyroom));
        // Destroying the room reuses the delete-success toast, and the server no longer has the
        // room.
        assertEquals(text(R.string.familymember_del_success), host.latestToast());
        assertFalse(server.hasRoom("860351401"));
    }

    @Test
    public void destroyRoomIsForTheAdminOnly() throws Exception {
        // The first bound user is the admin, so the second, who logs in, is refused and the room
        // stays.
        boundUser("Secret12");
        openSettings(boundUser("Secret12"));
        host.tap("watch_test");
        host.tap(text(R.string.watch_control_test_destroyroom));
        assertEquals(text(R.string.watch_update_admin), host.latestToast());
        assertTrue(server.hasRoom("860351401"));
    }

    private String shown(String id) {
        // Reads the text of the TextView found by its id name.
        return ((TextView) host.find(id)).getText().toString();
    }
}
