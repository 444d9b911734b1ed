package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalvatro.constans.DomainUtils;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.EncryptionUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which key a message to the server is wrapped with, how replies are unwrapped, and the server
 * addresses built from the typed one.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineServiceTest {
    /** md5sum of "YOUR_AUTH_SECRET", split into key and iv. */
    private static final String SHARED_KEY = "d8f6b7e63077a550";
    private static final String SHARED_IV = "86aed6896272adb0";
    /** {"action":"status"} under the shared key, made with openssl. */
    private static final String SHARED_STATUS = "yq9skQezuMYvdwt0dE1jXvvfTJ8nbxemPAqcWjKtAoo=";

    private static final String TOKEN = "0123456789abcdeffedcba9876543210";
    private static final String JSON = "{\"action\":\"client\",\"email\":\"a@b.c\"}";

    @After
    public void waitOutSocketStart() throws Exception {
        JobTestBase.waitOutSocketStart();
    }

    @Test
    public void withoutTokenUsesMarkerAndSharedKey() throws Exception {
        String message = OnlineService.getEncodeString(JSON);
        assertTrue(message, message.startsWith("YwyZzZtSdI"));
        assertEquals(JSON, EncryptionUtil.decodeByOpenSSL(SHARED_KEY, SHARED_IV, message.substring(10)));
        assertEquals("{\"action\":\"status\"}", OnlineService.getdecodeString(SHARED_STATUS));
    }

    @Test
    public void withTokenUsesWsIdAndTokenHalves() throws Exception {
        AppPreference.setStringValue("user_token", TOKEN);
        AppPreference.setStringValue("ws_id", "ws42");
        String message = OnlineService.getEncodeString(JSON);
        assertTrue(message, message.startsWith("ws42"));
        assertEquals(JSON, EncryptionUtil.decodeByOpenSSL("0123456789abcdef", "fedcba9876543210", message.substring(4)));

        // Replies come back under the token, or under the shared key when the server answers a
        // marked message; both are read while the token is stored.
        assertEquals(JSON, OnlineService.getdecodeString(EncryptionUtil.encodeByOpenSSL("0123456789abcdef", "fedcba9876543210", JSON)));
        assertEquals("{\"action\":\"status\"}", OnlineService.getdecodeString(SHARED_STATUS));
    }

    @Test
    public void addressesFromTypedAddress() {
        assertEquals("www.zoomus.cn", DomainUtils.getZoomDomain());
        assertEquals("wss://www.zoomus.cn/websocket", DomainUtils.getWebsocketDomain());
        assertEquals("https://www.zoomus.cn/api", OnlineService.getBaseUrl());

        // What the splash dialog stores for a typed "http://127.0.0.1:8080".
        AppPreference.setStringValue("zoom_domain", "http://127.0.0.1:8080");
        AppPreference.setStringValue("domain", "127.0.0.1");
        assertEquals("127.0.0.1", DomainUtils.getZoomDomain());
        assertEquals("ws://127.0.0.1:8080/websocket", DomainUtils.getWebsocketDomain());
        assertEquals("http://127.0.0.1:8080/api", OnlineService.getBaseUrl());

        AppPreference.setStringValue("zoom_domain", "https://meet.example.com");
        assertEquals("wss://meet.example.com/websocket", DomainUtils.getWebsocketDomain());
        assertEquals("https://meet.example.com/api", OnlineService.getBaseUrl());
    }
}
