package com.dalvatro.service;

import android.text.TextUtils;

import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.EncryptionUtil;

/**
 * Wraps messages to the server and unwraps its replies, for the socket and the HTTP API.
 */
public class OnlineService {
    /**
     * Marks a message encrypted with the shared key, made from this secret as doAuthen does.
     */
    private static final String SHARED_MARKER = "YwyZzZtSdI";
    private static final String SHARED_SECRET = "YOUR_AUTH_SECRET";

    /**
     * With a stored user_token: the stored ws_id followed by the text encrypted with the token
     * (first 16 characters key, the rest iv). Without one: "YwyZzZtSdI" followed by the text
     * encrypted with the shared key. "" when encryption fails.
     */
    public static String getEncodeString(String json) {
        try {
            String user_token = AppPreference.getStringValue("user_token");
            if (TextUtils.isEmpty(user_token)) {
                String md5_token = EncryptionUtil.encodeByMD5(SHARED_SECRET);
                return SHARED_MARKER + EncryptionUtil.encodeByOpenSSL(md5_token.substring(0, 16), md5_token.substring(16), json);
            }
            String ws_id = AppPreference.getStringValue("ws_id");
            return ws_id + EncryptionUtil.encodeByOpenSSL(user_token.substring(0, 16), user_token.substring(16), json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decrypts with the stored user_token (the shared key when there is none), then with the
     * shared key, like WebSocketService.analyzeData; the text comes back unchanged when neither
     * works.
     */
    public static String getdecodeString(String text) {
        String user_token = AppPreference.getStringValue("user_token");
        if (TextUtils.isEmpty(user_token)) {
            user_token = EncryptionUtil.encodeByMD5(SHARED_SECRET);
        }
        try {
            return EncryptionUtil.decodeByOpenSSL(user_token.substring(0, 16), user_token.substring(16), text);
        } catch (Exception e) {
            try {
                String md5_token = EncryptionUtil.encodeByMD5(SHARED_SECRET);
                return EncryptionUtil.decodeByOpenSSL(md5_token.substring(0, 16), md5_token.substring(16), text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return text;
    }

    /**
     * The HTTP API: the typed address (pref "zoom_domain") plus "/api".
     */
    public static String getBaseUrl() {
        return AppPreference.getStringValue("zoom_domain", "https://www.zoomus.cn") + "/api";
    }
}
