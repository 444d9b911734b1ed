/*
 * Keeps one WebSocket connection to the server open for as long as the service runs, performs a
 * handshake on it, and relays traffic between the socket and the rest of the app through local
 * broadcasts. onStartCommand calls init, which opens the socket asynchronously, and WsListener
 * callbacks then drive each step: a connection triggers doAuthen, the "token" reply triggers
 * clientLogin and sendMeetingStatus, and the "client" reply starts the heartbeat. Inbound frames
 * are decrypted in analyzeData and handed as ResultBean objects to mServiceHandler, which
 * rebroadcasts them; outbound app messages arrive as "action_send_msg" broadcasts. Connect errors,
 * disconnects, a closed socket at heartbeat time and connectivity changes all lead into reconnect,
 * which schedules mReconnectTask with a growing delay.
 */
package com.dalvatro.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.dalvatro.BaseApp;
import com.dalvatro.CallComingActivity;
import com.dalvatro.R;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.DomainUtils;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.EncryptionUtil;
import com.dalvatro.utils.LogUtils;

import java.net.URI;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

public class WebSocketService extends Service {
    private static final int FRAME_QUEUE_SIZE = 10;
    /**
     * Connection timeout in milliseconds, passed to createSocket by both init and mReconnectTask.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private long date = System.currentTimeMillis()/1000;

    /**
     * Volatile because mReconnectTask and init replace the socket while the WebSocket library's
     * callback threads and the main-thread handlers read it.
     */
    private volatile WebSocket ws;
    /**
     * Holds the listener attached to the current socket, so that onDestroy can remove exactly that
     * listener before disconnecting.
     */
    private WsListener mWsListener;
    private NetStatusReceiver mNetStatusReceiver = new NetStatusReceiver();

    /**
     * Relays outgoing app messages: the "msg" extra of each "action_send_msg" broadcast is encoded
     * 300 ms later on mServiceHandler and sent on whatever socket ws refers to at that moment. An
     * empty encoding is dropped.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("msg");
            LogUtils.d("qifa","发送socket："+msg);
            mServiceHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String encodeString = OnlineService.getEncodeString(msg);
                    if (!TextUtils.isEmpty(encodeString)){
                        ws.sendText(encodeString);
                    }

                }
            }, 300);

        }
    };

    /**
     * The no-argument Handler binds to the thread that creates the service, which is the main
     * thread. Messages with what == 1 carry a ResultBean from analyzeData, so delivery moves off
     * the socket thread before the bean is wrapped under "result" and rebroadcast.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            if (msg.what == 1) {
                ResultBean result = (ResultBean) msg.obj;
                Bundle data = new Bundle();
                data.putSerializable("result",result);
                sendMsgByBroadcast(data);
            }
        }
    };

    /**
     * Each run sends an encoded {"action":"beat"} while the socket is open, or calls reconnect
     * when it is closed.
     */
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (ws != null) {
                boolean open = ws.isOpen();
                LogUtils.d("qifa", "isOpen: " + open);
                if (open) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("action", "beat");
                        String content = json.toString();
                        String encodeString = OnlineService.getEncodeString(content.trim());
                        if (!TextUtils.isEmpty(encodeString)){
                            ws.sendText(encodeString);
                        }

                        LogUtils.d("qifa", "发送心跳:" + content);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    reconnect();

                }
            }
            // Reschedules itself even when ws is null or closed, so beats continue until onDestroy
            // or startHeartbeat removes the task. The period is the stored "beat" value in
            // seconds; for example, beat 30 gives 30000 ms.
            mServiceHandler.postDelayed(this,AppPreference.getInt("beat")*1000);

        }
    };

    /**
     * A handler separate from mServiceHandler, so cancelReconnect can remove pending reconnects
     * without touching the heartbeat or broadcasts.
     */
    private Handler mHandler = new Handler();
    private int reconnectCount = 0;
    /**
     * Bounds for the reconnect delay in milliseconds, used by reconnect.
     */
    private long minInterval = 3000;
    private long maxInterval = 60000;

    /**
     * Clears the old socket's listeners before disconnecting it, so its onDisconnected cannot call
     * reconnect again. It then builds a new socket exactly as init does, with a fresh WsListener.
     * A failure to build the socket is only printed and schedules nothing further; failures during
     * the async connect come back through onConnectError.
     */
    private Runnable mReconnectTask = new Runnable() {
        @Override
        public void run() {
            if (ws != null) {
                ws.clearListeners();
                ws.disconnect();
            }
            try {
                ws = new WebSocketFactory().createSocket(new URI(DomainUtils.getWebsocketDomain()), CONNECT_TIMEOUT)
                        .setFrameQueueSize(FRAME_QUEUE_SIZE)
                        .setMissingCloseFrameAllowed(false)
                        .addListener(mWsListener = new WsListener())
                        .connectAsynchronously();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, promotes the service to the foreground with a bare notification
     * (channel "123", id 1). It then registers both receivers, which onDestroy unregisters.
     */
    @Override
    public void onCreate() {
        NotificationManager notificationManager = (NotificationManager) BaseApp.getAppContext().getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "123";
            String name= BaseApp.getAppContext().getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(BaseApp.getAppContext(), id);
            Notification notification = builder.build();
            startForeground(1, notification);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_send_msg");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,intentFilter);
        registerReceiver(mNetStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, including a repeated one, goes through init, so each start begins a
        // fresh connection.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Left empty because the inherited onStartCommand calls onStart, so that call does nothing.
     */
    @Override
    public void onStart(Intent intent, int startId) {

    }

    @Override
    public void onDestroy() {
        // Pending reconnects are cancelled and the listener is removed before disconnecting, so
        // the disconnect callback cannot schedule a new connection after the service is gone.
        cancelReconnect();
        if (ws != null) {
            ws.removeListener(mWsListener);
            ws.disconnect();
        }
        mServiceHandler.removeMessages(1);
        mServiceHandler.removeCallbacks(heartbeatTask);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mNetStatusReceiver);
    }

    /**
     * Sends the first request after connecting: a "token" action with the current time in seconds.
     * It is encrypted with an MD5 hex digest of a fixed secret, whose first 16 characters and
     * remaining characters are passed as separate arguments. The result is sent with a fixed text
     * prefix instead of going through OnlineService.getEncodeString.
     */
    private void doAuthen() {
        if (ws != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "token");
                String md5_token = EncryptionUtil.encodeByMD5("YOUR_AUTH_SECRET");
                json.put("timestamp", System.currentTimeMillis()/1000 + "");
                String encrypt = EncryptionUtil.encodeByOpenSSL(md5_token.substring(0, 16), md5_token.substring(16), json.toString());
                ws.sendText("YwyZzZtSdI" + encrypt.trim());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this process for
     * "action_receive_msg".
     */
    private void sendMsgByBroadcast(Bundle data) {
        Intent intent = new Intent();
        intent.putExtras(data);
        intent.setAction("action_receive_msg");
        LocalBroadcastManager.getInstance(getApplicationContext())
                .sendBroadcast(intent);
    }

    /**
     * Reports the local meeting state only while the Zoom SDK says the user is in a meeting;
     * otherwise nothing is sent.
     */
    private void sendMeetingStatus(){
        boolean inMeeting = ZoomSDK.getInstance().getMeetingService().getMeetingStatus()== MeetingStatus.MEETING_STATUS_INMEETING;
        if (!inMeeting){
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("action", "meeting");
            json.put("meeting_id", ZoomSDK.getInstance().getInMeetingService().getCurrentMeetingNumber());
            json.put("parties_id", ZoomSDK.getInstance().getInMeetingService().getMyUserID());
            json.put("name", ZoomSDK.getInstance().getInMeetingService().getMyUserInfo().getUserName());
            boolean canUnmuteMyVideo = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController().canUnmuteMyVideo();
            boolean myVideoMuted = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController().isMyVideoMuted();
            boolean audioConnected = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isAudioConnected();
            boolean myAudioMuted = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isMyAudioMuted();
            // 0 means video cannot be unmuted, 1 means it is available and on, and 2 means it is
            // muted. Audio uses the same scale based on its connection state, so connected and
            // muted audio gives 2.
            int videoState = canUnmuteMyVideo ? myVideoMuted ? 2 : 1 : 0;
            int audioState = audioConnected ? myAudioMuted ? 2:1 : 0;
            json.put("video",videoState);
            json.put("audio", audioState);
            json.put("status",1);

            String encodeString = OnlineService.getEncodeString(json.toString().trim());
            if (!TextUtils.isEmpty(encodeString)){
                ws.sendText(encodeString);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Decrypts a frame with the stored user_token, split 16/16 into the two key arguments. When no
     * token is stored, for example after reconnect has cleared it, the MD5 of the fixed secret is
     * used instead. If the first decryption throws, it retries with that fixed key; if that also
     * fails, the raw text goes on to the parser. The parsed bean is then dispatched by its action.
     */
    private void analyzeData(String json) {
        LogUtils.d("qifa", "解密前: " + json);
        String user_token = AppPreference.getStringValue("user_token");
        if (TextUtils.isEmpty(user_token)) {
            user_token = EncryptionUtil.encodeByMD5("YOUR_AUTH_SECRET");
        }
        try {
            json = EncryptionUtil.decodeByOpenSSL(user_token.substring(0, 16), user_token.substring(16), json);
            LogUtils.d("qifa", "解密后: " + json);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String md5_token = EncryptionUtil.encodeByMD5("YOUR_AUTH_SECRET");
                json = EncryptionUtil.decodeByOpenSSL(md5_token.substring(0, 16), md5_token.substring(16), json);
            } catch (Exception ex) {
                ex.printStackTrace();
            } 
        }

            ResultBean result = JSON.parseObject(json, ResultBean.class);

        // The auth reply stores the session token, ws_id and heartbeat period. Later frames then
        // decrypt with that token, and the client login and meeting report follow. The heartbeat
        // waits for the "client" reply.
        if (TextUtils.equals(result.action, "token")) {
            LogUtils.d("qifa", "鉴权: code:" + result.code + ",msg:" + result.msg);
            AppPreference.setStringValue("user_token", result.token);
            AppPreference.setStringValue("ws_id", result.ws_id);
            AppPreference.setInt("beat",result.beat);

            clientLogin();

            sendMeetingStatus();

        } else if (TextUtils.equals(result.action, "client")) {
            LogUtils.d("qifa", "登录: code:" + result.code + "msg:" + result.msg + ",result.data:" + result.data);
            saveData(result.data);

            Message msg = mServiceHandler.obtainMessage(1, result);
            mServiceHandler.sendMessage(msg);

            startHeartbeat();

        } else if (TextUtils.equals(result.action, "beat")) {
            LogUtils.d("qifa", "心跳: code:" + result.code + ",msg:" + result.msg);

        } else if (TextUtils.equals(result.action,"join") || (TextUtils.equals(result.action,"invite") && !TextUtils.isEmpty(result.host_name))) {
            LogUtils.d("qifa", "接受入会邀请: code:" + result.code + "msg:" + result.msg);
            Message msg = mServiceHandler.obtainMessage(1, result);
            mServiceHandler.sendMessage(msg);
           if (!ZoomSDK.getInstance().getInMeetingService().isMeetingConnected()){
               Intent intent = new Intent(this,CallComingActivity.class);
               // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
               // CLEAR_TASK replaces any task the activity already has.
               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
               intent.putExtra("data",result);
               intent.putExtra("flag",0);
               startActivity(intent);
           }

        } else {
            LogUtils.d("qifa", "分发数据：" + result);

            Message msg = mServiceHandler.obtainMessage(1, result);
            mServiceHandler.sendMessage(msg);

        }

    }

    /**
     * Keeps only the "name" field; optString stores an empty string when it is missing. Malformed
     * data is printed and nothing is saved.
     */
    private void saveData(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            AppPreference.setStringValue("service_user_name",jsonObject.optString("name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public and callable repeatedly; each call builds a socket with a new WsListener and connects
     * asynchronously. Errors in building the socket are only printed.
     */
    public void init() {
        try {
            LogUtils.d("qifa","URL:"+DomainUtils.getWebsocketDomain());
            // a second start replaces the running socket, as mReconnectTask does
            if (ws != null) {
                ws.clearListeners();
                ws.disconnect();
            }
            ws = new WebSocketFactory().createSocket(new URI(DomainUtils.getWebsocketDomain()), CONNECT_TIMEOUT)
                    .setFrameQueueSize(FRAME_QUEUE_SIZE)
                    .setMissingCloseFrameAllowed(false)
                    .addListener(mWsListener = new WsListener())
                    .connectAsynchronously();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removing the task first keeps a single heartbeat schedule. The first beat is sent one full
     * period after login, not immediately.
     */
    private void startHeartbeat() {
        mServiceHandler.removeCallbacks(heartbeatTask);
        mServiceHandler.postDelayed(heartbeatTask,AppPreference.getInt("beat")*1000);
    }

    /**
     * Registers this device with the server after authentication, using the stored user name, OS
     * release and app version name. Any failure, including a package lookup error, is printed and
     * nothing is sent.
     */
    private void clientLogin() {
        if (ws != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", "client");
                json.put("client", "3");
                json.put("email", AppPreference.getStringValue("user_name"));
                json.put("os", "android");
                json.put("os_version", android.os.Build.VERSION.RELEASE);
                json.put("client_version", BaseApp.getAppContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                String content = json.toString();
                String encodeString = OnlineService.getEncodeString(content.trim());
                if (!TextUtils.isEmpty(encodeString)){
                    ws.sendText(encodeString);
                }
                LogUtils.d("qifa", "登录:" + content);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Synchronized because socket callback threads, the heartbeat and the network receiver all
     * call it. Clearing user_token makes later frames decrypt with the fixed-secret key until a
     * new token reply arrives.
     */
    public synchronized void reconnect() {
        //清除旧数据
        AppPreference.setStringValue("user_token","");
        // When offline, the backoff resets and nothing is scheduled; NetStatusReceiver calls again
        // once a network is available.
        if (!isNetConnect()) {
            reconnectCount = 0;
            LogUtils.d("qifa", "重连失败网络不可用");
            return;
        }
        // Schedules only when a socket exists and is not open. Attempts 1 to 3 wait 3000 ms;
        // attempt 4 waits 3000 × 2 = 6000; attempt 5 waits 9000; attempt 22 reaches 60000, and
        // later attempts stay at that cap.
        if (ws != null && !ws.isOpen()) {
            reconnectCount++;
            // Back off linearly after the third attempt, capped at maxInterval
            long interval = minInterval;
            if (reconnectCount > 3) {
                interval *= (reconnectCount - 2);
                if (interval > maxInterval) {
                    interval = maxInterval;
                }
            }
            mHandler.postDelayed(mReconnectTask, interval);
        }
    }

    /**
     * Called after a successful connect and in onDestroy, so the next failure starts again at the
     * 3000 ms delay.
     */
    private synchronized void cancelReconnect() {
        reconnectCount = 0;
        mHandler.removeCallbacks(mReconnectTask);
    }

    /**
     * Returns true only when an active network exists, reports connected, and its state is
     * CONNECTED; a missing ConnectivityManager counts as offline.
     */
    private boolean isNetConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) BaseApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }

        }
        return false;
    }

    /**
     * These callbacks run on the WebSocket library's threads, so analyzeData and the reconnect
     * logic run off the main thread there.
     */
    class WsListener extends WebSocketAdapter {

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            super.onTextMessage(websocket, text);
            LogUtils.d("qifa", "收到信息：" + text);
            analyzeData(text);

        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
            super.onConnected(websocket, headers);
            LogUtils.d("qifa", "连接成功");
            // Authentication is sent as soon as the socket opens, and any queued reconnect
            // attempts are dropped, since this socket is now live.
            doAuthen();
            cancelReconnect();


        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
            super.onConnectError(websocket, exception);
            LogUtils.d("qifa", "连接错误");

            reconnect();

        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
            super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
            LogUtils.d("qifa", "断开连接closedByServer:" + closedByServer);
            reconnect();


        }
    }

    /**
     * Registered in onCreate for connectivity broadcasts; any change that leaves an available
     * active network calls reconnect, which does nothing while the socket is open.
     */
    public class NetStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) BaseApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {

                    reconnect();

                }
            }
        }
    }
}
