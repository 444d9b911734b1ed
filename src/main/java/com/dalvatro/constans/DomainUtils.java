package com.dalvatro.constans;

import com.dalvatro.utils.AppPreference;

/**
 * Server addresses from the address typed in the splash dialog.
 */
public class DomainUtils {

    /**
     * The host of the typed address (pref "domain"), for the meeting SDK.
     */
    public static String getZoomDomain() {
        return AppPreference.getStringValue("domain", "www.zoomus.cn");
    }

    /**
     * The typed address (pref "zoom_domain") with http turned into ws and https into wss, plus
     * "/websocket": "http://127.0.0.1:8080" gives "ws://127.0.0.1:8080/websocket".
     */
    public static String getWebsocketDomain() {
        String domain = AppPreference.getStringValue("zoom_domain", "https://www.zoomus.cn");
        return domain.replaceFirst("^http", "ws") + "/websocket";
    }
}
