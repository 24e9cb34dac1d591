/*
 * Drives the app's settings screens through host, one test per feature, and checks each result
 * both on screen and where it ends up: a toast, the shared preferences file, a second XMPP login,
 * the feedback log file or the FAQ source file. Every test starts by binding a fresh user with the
 * password Secret12 and logging in, then follows the drawer to the screen under test. Small
 * helpers resolve string resources and read view text, so assertions compare against the app's own
 * strings rather than literals.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.AccountSettingActivity;
import com.zenrivo.watchcontrol.ui.BaseInfoActivity;
import com.zenrivo.watchcontrol.ui.ChangePasswordActivity;
import com.zenrivo.watchcontrol.ui.ChargeWatchActivity;
import com.zenrivo.watchcontrol.ui.FAQActivity;
import com.zenrivo.watchcontrol.ui.FamilyMemberActivity;
import com.zenrivo.watchcontrol.ui.FeedBackActivity;
import com.zenrivo.watchcontrol.ui.OfflineMapActivity;
import com.zenrivo.watchcontrol.ui.RebindPhoneNumberActivity;
import com.zenrivo.watchcontrol.ui.SystemSettingsActivity;
import com.zenrivo.watchcontrol.ui.WatchAccountInfoActivity;
import com.zenrivo.watchcontrol.ui.WatchSettingsActivityNew;
import com.zenrivo.watchcontrol.ui.WatcherActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Top-up, account settings (password, phone rebind, short number), feedback, FAQ, offline maps. */
public class SettingsJobsTest extends JobTest {

    /**
     * Resolves a string resource in the running application, so expected toasts and labels are the
     * same text the app shows.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Looks the view up by id and reads its text; the cast throws if that view is not a TextView.
     */
    private String shown(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /**
     * Opens the drawer's account settings, takes row 0 into AccountSettingActivity, then taps the
     * row whose label is the resolved text of rowText, so rowText is a string resource id, not a
     * view id.
     */
    private void accountSettings(int rowText) {
        fromDrawer("leftdrawer_account_settings");
        await(3000, () -> showing(SystemSettingsActivity.class));
        host.row(0);
        await(3000, () -> showing(AccountSettingActivity.class));
        host.tap(text(rowText));
    }

    /** The parent gives the watch's number (watch 860351401's) in the child's profile. */
    private void giveWatchNumber() {
        fromDrawer("watchicon");
        await(10000, () -> showing(BaseInfoActivity.class));
        // Row 5 opens the edit dialog that takes the watch number; the number typed here is the
        // one later expected prefilled in et_account and shown in show_account.
        host.row(5);
        host.type("nickname_edit", "17012345678");
        host.tap("confirm_button");
        // Backing out of the profile must land on WatcherActivity before the caller opens the
        // drawer again.
        host.back();
        await(3000, () -> showing(WatcherActivity.class));
    }

    /**
     * Tries the credentials over a separate connection from elsewhere(): true when login succeeds,
     * false on XMPPException; any other exception goes to the caller, and the finally block
     * disconnects in both outcomes.
     */
    private static boolean canLogIn(String phone, String password) throws Exception {
        XMPPConnection c = elsewhere();
        // connect sits outside the try, so a failed connect propagates without reaching
        // disconnect.
        c.connect();
        try {
            c.login(phone, password);
            return true;
        } catch (XMPPException e) {
            return false;
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void topUpTheWatchSimIsNotPaid() throws Exception {
        login(boundUser("Secret12"), "Secret12");
        giveWatchNumber();
        fromDrawer("leftdrawer_watch_settings_layout");
        await(3000, () -> showing(WatchSettingsActivityNew.class));
        host.tap("pay_watch");
        host.tap("watch_account");
        // The account field is prefilled with the number giveWatchNumber stored for the watch.
        assertEquals("17012345678", shown("et_account"));
        host.type("et_pwd", "170pass");
        host.tap("btn_login");
        await(10000, () -> showing(WatchAccountInfoActivity.class));
        assertEquals("17012345678", shown("show_account"));
        host.tap("add_account");
        await(3000, () -> showing(ChargeWatchActivity.class));
        host.tap("pay_button");
        // Paying before any amount is picked is refused with the cannot-be-empty toast.
        assertEquals(text(R.string.recharge_watch_account_cannot_null), host.latestToast());
        host.tap("twenty_value");
        host.tap("pay_button");
        // The payment is never completed, so the flow ends in the cancel toast; the wait allows up
        // to 15000 ms.
        await(15000, () -> text(R.string.recharge_watch_cancel_pay).equals(host.latestToast()));
        // The order id is read from the same preferences file and mode the app writes; the empty
        // default cannot match the pattern, so a missing order fails with the stored value as
        // message.
        String order = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS).getString("orderinfo", "");
        // An accepted id is the letter O followed by exactly 18 digits, 19 characters in all.
        assertTrue(order, order.matches("O\\d{18}"));
    }

    @Test
    public void changePasswordThenOnlyTheNewOneLogsIn() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        accountSettings(R.string.account_setting_changepwd);
        await(3000, () -> showing(ChangePasswordActivity.class));
        // A wrong old password is tried first and must be rejected with the not-right toast.
        host.type("et_old_pwd", "Wrong123");
        host.type("et_new_pwd", "Better34");
        host.type("et_new_pwd_again", "Better34");
        host.tap("confirm");
        assertEquals(text(R.string.changepassword_pwd_not_right), host.latestToast());
        // Only the old password is retyped; the two new-password fields still hold Better34 from
        // the first attempt.
        host.type("et_old_pwd", "Secret12");
        host.tap("confirm");
        await(10000, () -> showing(AccountSettingActivity.class));
        assertEquals(text(R.string.changepassword_succeed), host.latestToast());
        // The change is checked on the server: the new password logs in and the old one no longer
        // does.
        assertTrue(canLogIn(phone, "Better34"));
        assertTrue(!canLogIn(phone, "Secret12"));
    }

    @Test
    public void rebindThePhoneNumberMakesItTheLogin() throws Exception {
        String phone = boundUser("Secret12");
        // taken is registered by another account so the first rebind hits a conflict; fresh is
        // never registered, so the second rebind can succeed.
        String taken = newPhone();
        registerElsewhere(taken, "Other123");
        String fresh = newPhone();
        login(phone, "Secret12");
        accountSettings(R.string.rebind_phonenumber);
        await(3000, () -> showing(RebindPhoneNumberActivity.class));
        rebind(taken);
        await(10000, () -> text(R.string.register_account_conflict).equals(host.latestToast()));
        rebind(fresh);
        await(10000, () -> showing(AccountSettingActivity.class));
        assertEquals(text(R.string.rebind_phonenumber_success), host.latestToast());
        // The account row now shows the new number.
        assertEquals(fresh, shown("tv_account"));
        // Two backs leave account settings and system settings, so the drawer is reachable again.
        host.back();
        host.back();
        fromDrawer("leftdrawer_family_member");
        await(5000, () -> showing(FamilyMemberActivity.class) && host.screen().contains(fresh));
        assertTrue(!host.screen().contains(phone));
        // The password is unchanged and moves with the login: Secret12 now works only with the new
        // number.
        assertTrue(canLogIn(fresh, "Secret12"));
        assertTrue(!canLogIn(phone, "Secret12"));
    }

    /**
     * Types the number, asks for a verification code, waits, then types the SMS code sent to that
     * number and submits; called twice on the same screen, each call overwrites new_account.
     */
    private void rebind(String number) throws Exception {
        host.type("new_account", number);
        host.tap("verification_button");
        // The condition is never true, so this step only gives the code time to be sent before
        // smsCode reads it.
        host.waitFor(3000, () -> false);
        host.type("verification_code", smsCode(number));
        host.tap("rebind");
    }

    @Test
    public void shortNumberIsSetAndStored() throws Exception {
        login(boundUser("Secret12"), "Secret12");
        accountSettings(R.string.set_short_phonenumber);
        host.type("nickname_edit", "6612");
        host.tap("confirm_button");
        // The same preferences file and mode as the order id in the top-up test.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.zenrivo.watchcontrol.preference", Context.MODE_MULTI_PROCESS);
        // The null default keeps the condition false until the app has stored 6612 under
        // SHORTNUMBER.
        await(10000, () -> "6612".equals(prefs.getString("SHORTNUMBER", null)));
        assertEquals(text(R.string.familymember_mod_success), host.latestToast());
    }

    @Test
    public void feedbackIsSent() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        fromDrawer("leftdrawer_account_settings");
        await(3000, () -> showing(SystemSettingsActivity.class));
        host.row(1);
        await(3000, () -> showing(FeedBackActivity.class));
        host.tap("feedback_commit");
        // Committing with no text is refused with the empty-feedback toast.
        assertEquals(text(R.string.sys_setting_feedback_isempty), host.latestToast());
        // The user's phone is part of the text, so this run's entry can be told apart in the log.
        String words = "The map is slow " + phone;
        host.type("feedback_text", words);
        host.tap("feedback_checkbox");
        host.tap("feedback_commit");
        await(10000, () -> showing(SystemSettingsActivity.class));
        assertEquals(text(R.string.sys_setting_feedback_commit_success), host.latestToast());
        // The log path is relative to the working directory; the whole log is the assertion's
        // message when the check fails.
        String log = new String(Files.readAllBytes(Paths.get("target/feedback.log")), StandardCharsets.UTF_8);
        assertTrue(log, log.contains(words) && log.contains(phone));
    }

    @Test
    public void faqIsLoadedOrShowsTheErrorWithoutNetwork() throws Exception {
        login(boundUser("Secret12"), "Secret12");
        fromDrawer("leftdrawer_account_settings");
        await(3000, () -> showing(SystemSettingsActivity.class));
        host.row(2);
        await(3000, () -> showing(FAQActivity.class));
        // The FAQ list must be shown before its entries are searched.
        await(10000, () -> host.current().findViewById(R.id.lv_faq).isShown());
        // Takes the first line of stubs/faq.txt that starts with Q:, drops those two characters
        // and trims, e.g. "Q: Why?" gives "Why?"; get throws when the file has no such line.
        String first = Files.readAllLines(Paths.get("stubs/faq.txt"), StandardCharsets.UTF_8).stream()
                .filter(l -> l.startsWith("Q:")).findFirst().get().substring(2).trim();
        // Finding the question text on screen is the check that the FAQ was loaded from that
        // source.
        host.find(first);
        host.back();
        // With the network off, reopening the FAQ from the settings list must show the error in
        // faq_emptytext.
        host.network(false);
        host.row(2);
        await(3000, () -> showing(FAQActivity.class));
        assertEquals(text(R.string.sys_setting_faq_error), shown("faq_emptytext"));
    }

    @Test
    public void offlineMapOfACityIsDownloaded() throws Exception {
        login(boundUser("Secret12"), "Secret12");
        fromDrawer("leftdrawer_account_settings");
        await(3000, () -> showing(SystemSettingsActivity.class));
        host.tap(text(R.string.watchcontrol_offline_map));
        await(3000, () -> showing(OfflineMapActivity.class));
        // The city row is found by its label, the city name with its download size.
        host.tap("allcity");
        host.tap("Guangdong");
        host.tap("Shenzhen 40.0MB");
        // Only the start of the status is compared with the downloading string; the rest of that
        // label is not checked.
        await(3000, () -> mapState("Shenzhen 40.0MB").startsWith(text(R.string.offlinemap_downloading)));
        await(10000, () -> mapState("Shenzhen 40.0MB").equals(text(R.string.offlinemap_success)));
        // Tapping download after the city has finished must leave its status at success.
        host.tap("download");
        assertEquals(text(R.string.offlinemap_success), mapState("Shenzhen 40.0MB"));
    }

    /**
     * Finds the view showing the city label, goes to its parent row and reads that row's city_down
     * status; this relies on the label and status being in the same row.
     */
    private String mapState(String city) {
        View row = (View) host.find(city).getParent();
        return ((TextView) row.findViewById(R.id.city_down)).getText().toString();
    }
}
