/*
 * Stand-in for the app's own server: WebSocket at /websocket and HTTP API at POST /api on one
 * port of 127.0.0.1, through okhttp's MockWebServer (plain JVM). Users, groups, personal
 * meetings and the server version come from /meetingserver/directory.json; the rest is in memory.
 */
package meetingserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class MeetingServer {
    private static final String MARK = "YwyZzZtSdI";
    private static final String SHARED = md5("YOUR_AUTH_SECRET");

    private final MockWebServer server = new MockWebServer();
    private final JSONObject directory;
    private final Map<String, JSONObject> users = new HashMap<>();
    // ws_id -> token, every one issued
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<WebSocket, Session> sessions = new LinkedHashMap<>();
    // scheduled meeting_id -> member emails, from invite type 2
    private final Map<Long, JSONArray> scheduled = new HashMap<>();
    private int lastWsId = 100000;

    static class Session {
        String token = SHARED;
        String email;
        boolean inMeeting;
    }

    public MeetingServer() {
        try (InputStream in = MeetingServer.class.getResourceAsStream("/meetingserver/directory.json")) {
            directory = JSON.parseObject(in, JSONObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Object o : directory.getJSONArray("users")) {
            JSONObject user = (JSONObject) o;
            users.put(user.getString("email"), user);
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(socketListener);
                }
                if (request.getPath().startsWith("/download/")) {
                    // Every path under /download/ gets the same short text body here, not an
                    // installable package, so an update fetched from this server cannot be
                    // installed.
                    return new MockResponse().setBody("placeholder apk");
                }
                try {
                    String[] opened = open(URLDecoder.decode(request.getBody().readUtf8(), "UTF-8"));
                    JSONObject reply = api(JSON.parseObject(opened[1]));
                    return new MockResponse().setBody(encrypt(opened[0], reply.toJSONString()));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (MeetingServer.this) {
                sessions.put(webSocket, new Session());
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            socketMessage(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }
    };

    public void start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    public static void main(String[] args) throws Exception {
        MeetingServer meetingServer = new MeetingServer();
        meetingServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("meeting server at " + meetingServer.getUrl());
        Thread.currentThread().join();
    }

    private synchronized void socketMessage(WebSocket ws, String text) {
        Session s = sessions.get(ws);
        String[] opened;
        try {
            opened = open(text);
        } catch (Exception e) {
            return;
        }
        JSONObject in = JSON.parseObject(opened[1]);
        String action = in.getString("action");
        long meetingId = in.getLongValue("meeting_id");
        JSONObject out = new JSONObject();
        out.put("action", action);
        out.put("code", 1);
        if ("token".equals(action)) {
            String wsId = String.valueOf(++lastWsId);
            s.token = md5(UUID.randomUUID().toString());
            tokens.put(wsId, s.token);
            out.put("msg", "ok");
            out.put("token", s.token);
            out.put("ws_id", wsId);
            out.put("beat", 30);
            send(ws, opened[0], out);
        } else if ("client".equals(action)) {
            s.email = in.getString("email");
            JSONObject data = new JSONObject();
            data.put("name", nameOf(s.email));
            out.put("msg", "ok");
            out.put("data", data.toJSONString());
            send(ws, opened[0], out);
            changed(s.email);
        } else if ("beat".equals(action)) {
            send(ws, opened[0], out);
        } else if ("meeting".equals(action)) {
            int status = in.getIntValue("status");
            if ((status == 1 || status == 3) && s.inMeeting != (status == 1)) {
                s.inMeeting = status == 1;
                if (s.email != null) {
                    changed(s.email);
                }
            }
        } else if ("callout".equals(action) || ("invite".equals(action) && in.getIntValue("type") == 1)) {
            push(in.getJSONArray("parties"), null, call("invite", s.email, meetingId));
        } else if ("invite".equals(action) && in.getIntValue("type") == 2) {
            scheduled.put(meetingId, in.getJSONArray("parties"));
        } else if ("start".equals(action) && scheduled.containsKey(meetingId)) {
            push(scheduled.get(meetingId), s.email, call("join", s.email, meetingId));
        } else if ("logout".equals(action) && s.email != null) {
            String email = s.email;
            s.email = null;
            s.inMeeting = false;
            changed(email);
        }
    }

    private synchronized void closed(WebSocket ws) {
        Session s = sessions.remove(ws);
        if (s != null && s.email != null) {
            changed(s.email);
        }
    }

    private JSONObject call(String action, String hostEmail, long meetingId) {
        JSONObject msg = new JSONObject();
        msg.put("action", action);
        msg.put("host_name", nameOf(hostEmail));
        msg.put("meeting_id", meetingId);
        JSONObject user = users.get(hostEmail);
        boolean personal = user != null && user.getJSONObject("meeting").getLongValue("meeting_id") == meetingId;
        msg.put("password", personal ? user.getJSONObject("meeting").getString("password") : "");
        return msg;
    }

    private synchronized JSONObject api(JSONObject in) {
        String action = in.getString("action");
        String email = in.getString("email");
        JSONObject user = users.get(email);
        JSONObject out = new JSONObject();
        out.put("action", action);
        out.put("code", 1);
        if ("update".equals(action)) {
            if (newer(directory.getString("version"), in.getString("version"))) {
                out.put("url", getUrl() + "/download/update.apk");
                out.put("note", directory.getString("note"));
            }
        } else if ("listGroup".equals(action) || "listGroupMember".equals(action)) {
            JSONArray data = new JSONArray();
            for (Object o : directory.getJSONArray("groups")) {
                JSONObject group = (JSONObject) o;
                JSONArray members = group.getJSONArray("members");
                if ("listGroup".equals(action)) {
                    JSONObject item = new JSONObject();
                    item.put("group_id", group.get("group_id"));
                    item.put("name", group.getString("name"));
                    item.put("total", members.size());
                    data.add(item);
                } else if (group.getString("group_id").equals(in.getString("group_id"))) {
                    for (Object member : members) {
                        JSONObject item = new JSONObject();
                        item.put("name", nameOf((String) member));
                        item.put("email", member);
                        item.put("status", statusOf((String) member));
                        data.add(item);
                    }
                }
            }
            out.put("data", data);
        } else if ("getApiPersonalMeeting".equals(action) || "updateApiPersonalMeeting".equals(action)) {
            String number = in.getString("meeting_id");
            if (user == null) {
                out.put("code", 0);
                out.put("msg", "unknown user");
            } else if ("getApiPersonalMeeting".equals(action)) {
                out.putAll(user.getJSONObject("meeting"));
            } else if (number == null || !number.matches("^\\+?[1-9]\\d*$")
                    || number.length() < 3 || number.length() > 11) {
                out.put("code", 0);
                out.put("msg", "invalid meeting number");
            } else {
                JSONObject meeting = user.getJSONObject("meeting");
                for (String key : new String[]{"password", "host_video", "participant_video",
                        "join_before_host", "auto_recording", "enforce_login"}) {
                    if (in.containsKey(key)) {
                        meeting.put(key, in.get(key));
                    }
                }
                meeting.put("meeting_id", Long.parseLong(number));
            }
        } else if ("audio".equals(action) || "video".equals(action) || "removeMeetingUser".equals(action)) {
            JSONObject msg = new JSONObject();
            msg.put("action", action);
            msg.put("meeting_id", in.get("meeting_id"));
            if ("removeMeetingUser".equals(action)) {
                msg.put("parties_id", in.get("parties_id"));
            } else {
                msg.put("open", in.get("open"));
            }
            JSONArray to = new JSONArray();
            to.add(email);
            push(to, null, msg);
        }
        return out;
    }

    private void push(JSONArray emails, String skipEmail, JSONObject msg) {
        for (Map.Entry<WebSocket, Session> e : sessions.entrySet()) {
            String email = e.getValue().email;
            if (email != null && emails != null && emails.contains(email) && !email.equals(skipEmail)) {
                send(e.getKey(), e.getValue().token, msg);
            }
        }
    }

    private void changed(String email) {
        JSONObject msg = new JSONObject();
        msg.put("action", "status");
        msg.put("email", email);
        msg.put("status", statusOf(email));
        for (Map.Entry<WebSocket, Session> e : sessions.entrySet()) {
            if (e.getValue().email != null) {
                send(e.getKey(), e.getValue().token, msg);
            }
        }
    }

    /** 0 offline, 1 online, 2 in a meeting. */
    private int statusOf(String email) {
        int status = 0;
        for (Session s : sessions.values()) {
            if (email.equals(s.email)) {
                status = Math.max(status, s.inMeeting ? 2 : 1);
            }
        }
        return status;
    }

    private String nameOf(String email) {
        JSONObject user = users.get(email);
        return user != null ? user.getString("name") : email;
    }

    private static boolean newer(String server, String client) {
        String[] a = server.split("\\."), b = String.valueOf(client).split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = number(a, i), y = number(b, i);
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String[] parts, int i) {
        return i < parts.length ? Integer.parseInt(("0" + parts[i]).replaceAll("\\D.*", "")) : 0;
    }

    /** {key, plain text} of a message starting with the shared marker or a ws_id */
    private synchronized String[] open(String message) throws Exception {
        String key = null;
        if (message.startsWith(MARK)) {
            key = SHARED;
            message = message.substring(MARK.length());
        } else {
            for (Map.Entry<String, String> e : tokens.entrySet()) {
                if (message.startsWith(e.getKey())) {
                    key = e.getValue();
                    message = message.substring(e.getKey().length());
                    break;
                }
            }
        }
        return new String[]{key, decrypt(key, message)};
    }

    private void send(WebSocket ws, String key, JSONObject msg) {
        try {
            ws.send(encrypt(key, msg.toJSONString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(UTF_8), "AES"),
                new IvParameterSpec(key.substring(16).getBytes(UTF_8)));
        return cipher;
    }

    static String encrypt(String key, String text) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(UTF_8)));
    }

    static String decrypt(String key, String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text)), UTF_8);
    }

    static String md5(String text) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
