package com.zenrivo.watchcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The stored login password is not the plain text and decrypts back to it at restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // WatchControlApplication is still on the exclusion list
public class EncryptAndDecryptUtilTest {

    @Test
    public void storedPasswordDecryptsBackToThePlainText() throws Exception {
        String stored = new EncryptAndDecryptUtil().encrypt("secret123");
        assertNotEquals("secret123", stored);
        assertEquals("secret123", new EncryptAndDecryptUtil().decrypt(stored));
    }
}
