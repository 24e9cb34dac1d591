package com.zenrivo.watchcontrol.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenrivo.watchcontrol.R;
import com.zenrivo.watchcontrol.ui.WatchControlLoginActivity;
import com.zenrivo.watchcontrol.ui.WatcherActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: launch, register, log in and stay logged in, reset the password, log out, session loss. */
public class AccountJobsTest extends JobTest {

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void withoutSessionTheSplashLeadsToLogin() {
        host.launch();
        assertEquals("MainActivity", host.current().getClass().getSimpleName());
        host.advance(3500);
        assertTrue(showing(WatchControlLoginActivity.class));
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        String phone = newPhone();
        host.launch();
        host.advance(3500);
        host.tap("register_text");
        host.type("et_account", phone);
        host.tap("verification_button");
        host.waitFor(3000, () -> false);
        host.type("verification_code", smsCode(phone));
        host.type("et_pwd", "Secret12");
        host.type("et_pwd_again", "Secret12");
        host.tap("register");
        await(10000, () -> showing(WatchControlLoginActivity.class));
        assertEquals(text(R.string.register_succeed), host.latestToast());
        host.type("et_pwd", "Secret12");
        host.type("et_account", phone);
        host.tap("btn_login");
        host.tap("Agree");
        await(20000, () -> showing(WatcherActivity.class));
    }
}
