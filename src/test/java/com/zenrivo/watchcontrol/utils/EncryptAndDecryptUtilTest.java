package com.zenrivo.watchcontrol.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stored login password is not the plain text and decrypts back to it at restart. */
@RunWith(RobolectricTestRunner.class)
public class EncryptAndDecryptUtilTest {

    @Test
    public void storedPasswordDecryptsBackToThePlainText() throws Exception {
        String stored = new EncryptAndDecryptUtil().encrypt("secret123");
        assertNotEquals("secret123", stored);
        // A fresh instance decrypts, as after a restart, so decryption must not depend on the
        // instance that encrypted.
        assertEquals("secret123", new EncryptAndDecryptUtil().decrypt(stored));
    }
}
