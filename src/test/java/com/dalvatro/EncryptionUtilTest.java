package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dalvatro.utils.EncryptionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The digest and cipher every message to and from the server goes through. The expected values
 * were made with md5sum and `openssl enc -aes-128-cbc -K <hex of key> -iv <hex of iv> -base64 -A`.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionUtilTest {
    private static final String KEY = "0123456789abcdef";
    private static final String IV = "fedcba9876543210";
    private static final String PLAIN = "{\"action\":\"beat\"}";
    private static final String CIPHER = "QkzQubsObKSoOt36PslIiGfWXlOqR5aZpOW1RNMtfH8=";

    @After
    public void waitOutSocketStart() throws Exception {
        JobTestBase.waitOutSocketStart();
    }

    @Test
    public void md5IsLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionUtil.encodeByMD5("abc"));
        assertEquals("d8f6b7e63077a55086aed6896272adb0", EncryptionUtil.encodeByMD5("YOUR_AUTH_SECRET"));
    }

    @Test
    public void aesMatchesOpensslBothWays() throws Exception {
        assertEquals(CIPHER, EncryptionUtil.encodeByOpenSSL(KEY, IV, PLAIN));
        assertEquals(PLAIN, EncryptionUtil.decodeByOpenSSL(KEY, IV, CIPHER));
        String text = "{\"name\":\"张三\",\"email\":\"a@b.c\"}";
        assertEquals(text, EncryptionUtil.decodeByOpenSSL(KEY, IV, EncryptionUtil.encodeByOpenSSL(KEY, IV, text)));
    }

    @Test
    public void decodeOfBadInputThrows() {
        String[] bad = {
                "%%%not base64%%%",                              // not Base64
                "abcd",                                          // not a whole block
                CIPHER.substring(0, 22) + "==",                  // one block cut off
                "yq9skQezuMYvdwt0dE1jXvvfTJ8nbxemPAqcWjKtAoo=",  // made with another key
        };
        for (String text : bad) {
            try {
                EncryptionUtil.decodeByOpenSSL(KEY, IV, text);
                fail("decoded " + text);
            } catch (Exception expected) {
            }
        }
    }
}
