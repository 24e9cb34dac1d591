/*
 * Drives the whole app through JobTest's host and server: steps tap and type by view id, the
 * splash is passed by advancing 3500 ms, and each await() names the screen or toast that a step
 * must reach. The tests cover the route from splash to login, registering and resetting a password
 * with an SMS code, and logging in and being logged in again after a restart. They also cover
 * logging out, losing the session to a second login of the same account, and writing a crash log.
 */
package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.LoginErrorDialogActivity;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.acra.ACRA;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Launch, register, log in and stay logged in, reset the password, log out, session loss. */
public class AccountJobsTest extends JobTest {

    /**
     * Resource text as the app shows it, for comparing with toasts and screen content.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutSessionTheSplashLeadsToLogin() {
        host.launch();
        assertEquals("MainActivity", host.current().getClass().getSimpleName());
        // 3500 ms covers the splash screen, which hands over to login when there is no session.
        host.advance(3500);
        assertTrue(showing(WatchControlLoginActivity.class));
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        String phone = newPhone();
        codeForm("register_text", phone, "Secret12");
        await(10000, () -> showing(WatchControlLoginActivity.class));
        assertEquals(text(R.string.register_succeed), host.latestToast());
        host.type("et_pwd", "Secret12");
        host.type("et_account", phone);
        host.tap("btn_login");
        // Logging in also needs Agree to be tapped after the login button.
        host.tap("Agree");
        await(20000, () -> showing(WatcherActivity.class));
    }

    @Test
    public void aRememberedPasswordLogsInAgainAfterARestart() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        // The default equals the password, so the test fails both when the stored value is the
        // plain password and when nothing is stored.
        assertNotEquals("Secret12", prefs().getString("loginpassword", "Secret12"));
        // After the restart no password is typed: the stored one must log in again, and the title
        // must end with the online text.
        host.restart();
        host.advance(3500);
        await(20000, () -> showing(WatcherActivity.class) && host.current().getActionBar().getTitle().toString()
                .endsWith(text(R.string.watchcontrol_baby_online)));
    }

    @Test
    public void registerChecksTheFormAndRefusesAnExistingAccount() throws Exception {
        String phone = newPhone();
        registerElsewhere(phone, "Secret12");
        host.launch();
        host.advance(3500);
        host.tap("register_text");
        host.tap("register");
        // An empty form is refused first, with the empty-account toast.
        assertEquals(text(R.string.register_account_cannot_empty), host.latestToast());
        host.type("et_account", phone);
        host.tap("verification_button");
        // The condition is never true, so this only lets 3 s pass while the SMS code is sent.
        host.waitFor(3000, () -> false);
        host.type("verification_code", "0000");
        host.type("et_pwd", "secret");
        host.type("et_pwd_again", "secret");
        host.tap("register");
        // A made-up code is refused with the code-error toast.
        assertEquals(text(R.string.forget_password_verification_code_error), host.latestToast());
        host.type("verification_code", smsCode(phone));
        host.tap("register");
        // With the right code, "secret" is refused with the register_description toast, while
        // "Secret12" passes the form check below.
        assertEquals(text(R.string.register_description), host.latestToast());
        host.type("et_pwd", "Secret12");
        host.type("et_pwd_again", "Secret12");
        host.tap("register");
        // The account was already registered elsewhere, so the server's answer is the conflict
        // toast.
        await(10000, () -> text(R.string.register_account_conflict).equals(host.latestToast()));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        String phone = newPhone();
        registerElsewhere(phone, "Secret12");
        host.launch();
        host.advance(3500);
        host.type("et_account", phone);
        host.type("et_pwd", "Wrong123");
        host.tap("btn_login");
        host.tap("Agree");
        await(10000, () -> text(R.string.login_failed_account_password_wrong).equals(host.latestToast()));
        // The bad password leaves the user on the login screen.
        assertTrue(showing(WatchControlLoginActivity.class));
    }

    @Test
    public void resetAForgottenPasswordThenLogInWithTheNewOne() throws Exception {
        String phone = boundUser("Secret12");
        codeForm("forget_text", phone, "Newpass34");
        await(10000, () -> showing(WatchControlLoginActivity.class));
        assertEquals(text(R.string.changepassword_succeed), host.latestToast());
        host.type("et_account", phone);
        host.type("et_pwd", "Newpass34");
        host.tap("btn_login");
        host.tap("Agree");
        await(20000, () -> showing(WatcherActivity.class));
    }

    @Test
    public void resetForAnUnknownAccountSays404() throws Exception {
        String phone = newPhone();
        codeForm("forget_text", phone, "Newpass34");
        // A reset for an account the server does not know ends with the no-item toast.
        await(10000, () -> text(R.string.register_account_no_item).equals(host.latestToast()));
    }

    @Test
    public void logOutFromTheDrawer() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        fromDrawer("leftdrawer_logout_account");
        host.tap("confirm_button");
        await(10000, () -> showing(WatchControlLoginActivity.class));
        // The logout must have cleared the session: after a restart the splash leads to login, not
        // to the watcher screen.
        host.restart();
        host.advance(3500);
        assertTrue(showing(WatchControlLoginActivity.class));
    }

    @Test
    public void loggingInElsewhereEndsThisSessionWithTheConflictDialog() throws Exception {
        String phone = boundUser("Secret12");
        login(phone, "Secret12");
        // A second XMPP connection logs in to the same account under its own resource, "other",
        // which ends this app's session and brings up the conflict dialog.
        XMPPConnection other = elsewhere();
        other.connect();
        other.login(phone, "Secret12", "other");
        await(10000, () -> showing(LoginErrorDialogActivity.class));
        assertTrue(host.screen().contains(text(R.string.login_error_conflict)));
        other.disconnect();
    }

    @Test
    public void aCrashIsLoggedOnAFreshInstall() throws Exception {
        host.launch();
        File log = new File(Environment.getExternalStorageDirectory(), "com.zenrivo.watchcontrol/crash.log");
        // A caught exception is reported silently through ACRA; the report, with its message, must
        // reach crash.log in the app's folder on external storage.
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("boom"));
        await(5000, () -> log.exists());
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("boom"));
    }

    /**
     * The app's preference file, opened in multi-process mode so that values the app has written
     * are read back from disk.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.zenrivo.watchcontrol.preference",
                Context.MODE_MULTI_PROCESS);
    }

    /** From the login screen's entry (register or forgotten password): phone, the SMS code, the password twice, send. */
    private void codeForm(String entry, String phone, String password) throws Exception {
        host.launch();
        host.advance(3500);
        host.tap(entry);
        host.type("et_account", phone);
        host.tap("verification_button");
        // The same always-false wait gives the code 3 s to arrive before smsCode(phone) reads it.
        host.waitFor(3000, () -> false);
        host.type("verification_code", smsCode(phone));
        host.type("et_pwd", password);
        host.type("et_pwd_again", password);
        // Both the register form and the reset form send with the view id "register".
        host.tap("register");
    }
}
