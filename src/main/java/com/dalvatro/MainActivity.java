/*
 * Hosts the two-tab main screen, joins meetings and forwards client messages to a socket layer
 * through local broadcasts. Meetings can be joined from two kinds of intent: a link whose URI
 * carries confno/pwd/tk query parameters, handled by joinMeeting, or a notification intent
 * carrying a MeetingMemberBean, handled by startNotification. Both read the shared mIntent and can
 * run only once the Zoom SDK is initialised, so initSdk either calls them at once or from its init
 * callback. Outgoing JSON goes through mServiceHandler, which rebroadcasts it as action_send_msg.
 * The first incoming action_receive_msg starts an upgrade check whose result can lead to an APK
 * download and install.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.constans.DomainUtils;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Acts as its own RadioGroup listener, so checking a tab in bindView or by a tap swaps the visible
 * fragment.
 */
public class MainActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener {

    private TextView mTitleTv;
    private Fragment mMeetingFragment;
    private Fragment mSettingFragment;
    private RadioGroup mTab;
    private RadioButton mMeeting;
    /**
     * Time of the last back press in milliseconds; starting at 0 means the first press always only
     * shows the hint toast.
     */
    private long firstTime = 0;
    private Intent mIntent;
    private KProgressHUD mKProgressHUD;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and always consumed by returning true, so super never sees it.
        // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms
        // differs by 1500, which is not over 2000, so the activity finishes; a press at 12500 ms
        // would instead show the toast again and reset the time.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 2000) {
                    Toast.makeText(this, getString(R.string.again_exit), Toast.LENGTH_SHORT).show();
                    firstTime = secondTime;
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Holds the one status listener installed by whichever join path ran last; each path removes
     * the previous one before adding its own, and onDestroy removes it.
     */
    private MeetingServiceListener mMeetingServiceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        // When the launching intent sets isEnter, the broadcast receiver treats the upgrade check
        // as already done.
        isEnter = getIntent().getBooleanExtra("isEnter", false);
        conMain = this;
        EventBus.getDefault().register(this);
        // 注册广播接收器
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_receive_msg");
        // The receiver is registered before clientLogin sends the login message, so a reply
        // broadcast arriving afterwards is not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
        // Must be set before initSdk and startNotification, which both read the intent through
        // this field.
        mIntent = getIntent();
        // Fragments restored by the fragment manager are found by the same tags onCheckedChanged
        // uses, so they are reused instead of added twice; this must happen before bindView
        // triggers the first tab change.
        mMeetingFragment = getSupportFragmentManager().findFragmentByTag("meeting");
        mSettingFragment = getSupportFragmentManager().findFragmentByTag("setting");
        bindView();
        service = new Intent(this, WebSocketService.class);
        // The HUD is built before initSdk because, with the SDK already initialised, initSdk calls
        // joinMeeting synchronously and that may show it.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        // Order matters: initSdk may join a link meeting right away; startNotification then does
        // nothing unless the SDK is already initialised, in which case the init callback is not
        // used.
        initSdk();
        clientLogin();
        startNotification();

        // If a meeting is already running, this brings its screen back to the front.
        if (ZoomSDK.getInstance().getMeetingService() != null)
            ZoomSDK.getInstance().getMeetingService().returnToMeeting(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing mIntent lets both join paths act on the new intent; initSdk then runs
        // joinMeeting again for a new link.
        mIntent = intent;
        initSdk();
        startNotification();
    }

    //启动通知
    private void startNotification() {
        // Before the SDK is initialised there is no meeting service; initSdk's callback comes back here.
        if ("com.dalvatro.NOTIFICATION".equals(mIntent.getAction()) && ZoomSDK.getInstance().isInitialized()) {
            final Bundle bundle = mIntent.getExtras();
            // The notification extras carry the member bean under the key "data"; without a bean
            // nothing is joined.
            final MeetingMemberBean bean = (MeetingMemberBean) bundle.get("data");
            if (bean == null) {
                return;
            }
            // When the SDK is already in this meeting, the activity just closes so the meeting
            // stays in front instead of being joined again.
            if (ZoomSDK.getInstance().getMeetingService().getCurrentRtcMeetingNumber() == bean.meeting_id) {
                finish();
                return;
            }
            // The HUD stays up until the first status callback dismisses it.
            if (!mKProgressHUD.isShowing())
                mKProgressHUD.show();
            JoinMeetingParams params = new JoinMeetingParams();
            // The numeric id becomes the string meeting number, e.g. 123456789 gives "123456789".
            params.meetingNo = bean.meeting_id + "";
            if (!TextUtils.isEmpty(bean.password))
                params.password = bean.password;
            // Unlike joinMeeting, there is no fallback to the device model when the stored name is
            // empty.
            params.displayName = AppPreference.getStringValue("service_user_name");
            JoinMeetingOptions optionsjoin = new JoinMeetingOptions();
            final MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
            meetingService.joinMeetingWithParams(MainActivity.this, params, optionsjoin);
            // Detaching the earlier listener keeps only this join's listener reacting to status
            // changes.
            if (mMeetingServiceListener != null)
                meetingService.removeListener(mMeetingServiceListener);
            mMeetingServiceListener = new MeetingServiceListener() {
                // Filled when the meeting reaches CONNECTING and passed to the start notification.
                long meeting_id;
                String meeting_uuid;

                @Override
                public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode
                        , int internalErrorCode) {
                    // Any status change ends the loading state, whatever the status is.
                    if (mKProgressHUD.isShowing())
                        mKProgressHUD.dismiss();
                    // Per-meeting flag keyed by the meeting id string, defaulting to true; once
                    // the start message is sent it is set to false, so later joins of the same id
                    // skip notifyStartMember while the stored value stays false.
                    boolean isOpen = AppPreference.getBoolean(bean.meeting_id + "", true);
                    switch (meetingStatus) {
                        case MEETING_STATUS_CONNECTING:
                            // The number and the RTC meeting id are read from the service at this
                            // point rather than taken from the bean.
                            meeting_id = meetingService.getCurrentRtcMeetingNumber();
                            meeting_uuid = meetingService.getCurrentRtcMeetingID();
                            if (isOpen) {
                                notifyStartMember(meeting_id, meeting_uuid);
                                AppPreference.setBoolean(bean.meeting_id + "", false);
                            }
                            break;
                        case MEETING_STATUS_WAITINGFORHOST:
                            // A meeting waiting for its host is left at once, the user is told to
                            // wait, and the listener detaches itself so later statuses from that
                            // attempt are ignored.
                            meetingService.leaveCurrentMeeting(true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                            meetingService.removeListener(mMeetingServiceListener);
                            break;
                    }
                }
            };
            meetingService.addListener(mMeetingServiceListener);
        }
    }

    /**
     * socket登录
     */
    private void clientLogin() {
        // Builds the socket login message: client is sent as the string "3", with the stored
        // user_name as email, the OS release and the app versionName. Any exception, such as a
        // failed package lookup, skips the login entirely.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "client");
            obj.put("client", "3");
            obj.put("email", AppPreference.getStringValue("user_name"));
            obj.put("os", "android");
            obj.put("os_version", Build.VERSION.RELEASE);
            PackageInfo packageInfo =
                    BaseApp.getAppContext().getPackageManager().getPackageInfo(getPackageName(),
                            0);
            String version = packageInfo.versionName;
            obj.put("client_version", version);
            String json = obj.toString();
            final Message msg = new Message();
            msg.obj = json;
            // Sent through mServiceHandler, which turns the JSON into a local broadcast for the
            // socket side.
            mServiceHandler.sendMessage(msg);
            LogUtils.d("qifa", "登录:" + json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //socket通知会议开始
    private void notifyStartMember(long meeting_id, String meeting_uuid) {
        // Tells the socket side that the meeting with this number and uuid has started, using the
        // same broadcast path as login.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "start");
            obj.put("meeting_id", meeting_id);
            obj.put("meeting_uuid", meeting_uuid);
            String json = obj.toString();
            final Message msg = new Message();
            msg.obj = json;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化SDK
     */
    private void initSdk() {
        // On first use the SDK is initialised with the stored key, secret and the domain from
        // DomainUtils; success runs both join paths, and any other error code leaves the activity
        // without joining. When already initialised only joinMeeting runs here, because the
        // callers run startNotification themselves.
        if (!ZoomSDK.getInstance().isInitialized()) {
            String appKey = "YOUR_ZOOM_SDK_KEY";
            String appSecret = "YOUR_ZOOM_SDK_SECRET";
            String webDomain = DomainUtils.getZoomDomain();
            ZoomSDK zoomSDK = ZoomSDK.getInstance();
            zoomSDK.initialize(this, appKey, appSecret, webDomain, new ZoomSDKInitializeListener() {
                @Override
                public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
                    if (errorCode == ZoomError.ZOOM_ERROR_SUCCESS) {
                        joinMeeting();
                        startNotification();
                    }
                }

                @Override
                public void onZoomAuthIdentityExpired() {
                }
            });
        } else {
            joinMeeting();
        }

    }


    private void bindView() {
        mTitleTv = findViewById(R.id.txt_top_bar);
        mTab = findViewById(R.id.rd_group);
        mTab.setOnCheckedChangeListener(this);
        mMeeting = findViewById(R.id.rd_menu_meeting);
        // Checking the meeting tab fires onCheckedChanged synchronously, which adds or shows the
        // meeting fragment and sets the title.
        mMeeting.setChecked(true);
    }

    /**
     * 隐藏Fragment
     */
    public void hideAllFragment(FragmentTransaction ft) {
        // Only hides, in the caller's transaction; the caller adds or shows one fragment and
        // commits.
        if (mMeetingFragment != null) {
            ft.hide(mMeetingFragment);
        }
        if (mSettingFragment != null) {
            ft.hide(mSettingFragment);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkId) {

        // Each switch hides both fragments, then adds the chosen one on first use under the tag
        // onCreate looks up, or shows it otherwise. Example: picking settings first hides the
        // meeting fragment and adds a new SettingFragment as "setting"; picking meeting again
        // hides settings and shows the existing meeting fragment.
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        hideAllFragment(ft);
        switch (checkId) {
            case R.id.rd_menu_meeting:
                if (mMeetingFragment == null) {
                    mMeetingFragment = new MeetingFragment();
                    ft.add(R.id.fragment_container, mMeetingFragment, "meeting");
                } else {
                    ft.show(mMeetingFragment);
                }
                mTitleTv.setText(getString(R.string.instant_meeting));
                break;

            case R.id.rd_menu_setting:
                if (mSettingFragment == null) {
                    mSettingFragment = new SettingFragment();
                    ft.add(R.id.fragment_container, mSettingFragment, "setting");
                } else {
                    ft.show(mSettingFragment);
                }
                mTitleTv.setText(getString(R.string.setting));
                break;
            default:
                break;
        }
        ft.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * 加入会议
     */

    private void joinMeeting() {
        // Acts only when the intent carries a URI; confno is required, while pwd and tk are
        // optional.
        final Uri uri = mIntent.getData();
        if (uri != null) {
            final String meetingNo = uri.getQueryParameter("confno");
            final String password = uri.getQueryParameter("pwd");
            final String webinarToken = uri.getQueryParameter("tk");
            final ZoomSDK zoomSDK = ZoomSDK.getInstance();
            // A link can arrive before initialisation finishes; the user gets a toast and the join
            // is not retried from here.
            if (!zoomSDK.isInitialized()) {
                Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (TextUtils.isEmpty(meetingNo))
                return;
            if (!mKProgressHUD.isShowing()) {
                mKProgressHUD.setLabel(getString(R.string.loading));
                mKProgressHUD.show();
            }
            JoinMeetingParams params = new JoinMeetingParams();
            params.meetingNo = meetingNo;
            if (!TextUtils.isEmpty(password))
                params.password = password;
            JoinMeetingOptions optionsjoin = new JoinMeetingOptions();
            // Audio is skipped exactly when auto-connecting VoIP on join is disabled, e.g. enabled
            // gives no_audio = false.
            optionsjoin.no_audio = !zoomSDK.getMeetingSettingsHelper()
                    .isAutoConnectVoIPWhenJoinMeetingEnabled();
            if (!TextUtils.isEmpty(webinarToken))
                optionsjoin.webinar_token = webinarToken;
            params.displayName = AppPreference.getStringValue("service_user_name");
            // With no stored display name, the device model is used so the join always has a name.
            if (TextUtils.isEmpty(params.displayName)) {
                params.displayName = Build.MODEL;
            }
            // One-element arrays let the anonymous listener write values into locals that must
            // stay effectively final.
            final long[] meeting_id = new long[1];
            final String[] meeting_uuid = new String[1];
            final MeetingService meetingService = zoomSDK.getMeetingService();
            meetingService.joinMeetingWithParams(MainActivity.this, params, optionsjoin);
            if (mMeetingServiceListener != null)
                meetingService.removeListener(mMeetingServiceListener);
            mMeetingServiceListener = new MeetingServiceListener() {
                @Override
                public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode
                        , int internalErrorCode) {
                    if (mKProgressHUD.isShowing())
                        mKProgressHUD.dismiss();
                    switch (meetingStatus) {
                        // This path only records the meeting number and id; it sends no start
                        // message to the socket.
                        case MEETING_STATUS_CONNECTING:
                            meeting_id[0] = meetingService.getCurrentRtcMeetingNumber();
                            meeting_uuid[0] = meetingService.getCurrentRtcMeetingID();
                            break;
                        case MEETING_STATUS_WAITINGFORHOST:
                            meetingService.leaveCurrentMeeting(true);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MainActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            });
                            meetingService.removeListener(mMeetingServiceListener);
                            break;
                    }
                }
            };
            meetingService.addListener(mMeetingServiceListener);
        }
    }

    /**
     * The activity itself, stored in onCreate and handed to downloadApk and then installApk as
     * their context.
     */
    private Context conMain;

    /**
     * Intent for WebSocketService, created in onCreate and started by openSocket.
     */
    private Intent service;

    //socket退出登录
    private void sendLogout() {
        // Logout uses the same broadcast path as login and the start message.
        JSONObject obj = new JSONObject();
        try {
            obj.put("action", "logout");
            String json = obj.toString();
            final Message msg = new Message();
            msg.obj = json;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开启socket服务
    private void openSocket() {
        // From Android 8 on, a service started in the background must be started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    /**
     * Every outgoing socket message passes here; msg.obj must be the JSON String. The broadcast
     * goes out as action_send_msg with the JSON under the "msg" extra, through the application
     * context.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String json = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + json);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", json);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    // 实例化广播接收器
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("qifa", "收到广播...");
            // Any incoming socket message counts, whatever its content; the upgrade check runs
            // only for the first one per activity, unless isEnter was already true.
            if (TextUtils.equals(intent.getAction(), "action_receive_msg")) {
                if (!isEnter) {
                    checkUpgrade();
                    isEnter = true;
                }
            }
        }
    };
    private boolean isEnter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both registrations made in onCreate are undone here; the listener exists only after a
        // join path ran, hence the null check.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        EventBus.getDefault().unregister(this);
        if (mMeetingServiceListener != null)
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
    }

    /**
     * Runs on the main thread, so dialogs and navigation are allowed. Event 1 means logout
     * succeeded: send the socket logout, open SplashActivity and close; event 2 shows the failure
     * message; other values are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doClose(BaseEvent event) {
        if (event.getEvent() == 1) {
            LogUtils.d("qifa", "关闭");
            sendLogout();
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
            Toast.makeText(this, getString(R.string.logout_sucess), Toast.LENGTH_SHORT)
                    .show();
            finish();
        } else if (event.getEvent() == 2) {
            Toast.makeText(this, getString(R.string.logout_fail) + event.getMessage()
                    , Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds an update request (client as the number 3, app versionName, custom_code 0, stored
     * email), encodes it with OnlineService, URL-encodes it as UTF-8 and posts it as text/plain to
     * the base URL. Any exception while building leaves requestBody null and cancels the check, as
     * does an empty encoded string.
     */
    private void checkUpgrade() {
        LogUtils.d("qifa", "检查更新");
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "update");
            jsonObject.put("client", 3);
            //当前版本号
            PackageInfo packageInfo =
                    BaseApp.getAppContext().getPackageManager().getPackageInfo(getPackageName(),
                            0);
            String version = packageInfo.versionName;
            jsonObject.put("version", version);
            //定制号
            jsonObject.put("custom_code", 0);
            //用户名
            String userName = AppPreference.getStringValue("user_name");
            jsonObject.put("email", userName);
            LogUtils.d("qifa", "更新json： " + jsonObject.toString());
            String enc = URLEncoder.encode(OnlineService.getEncodeString(jsonObject.toString()),
                    "UTF-8");
            if (TextUtils.isEmpty(enc))
                return;
            requestBody = RequestBody.create(MediaType.parse("text/plain"),
                    enc);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestBody == null)
            return;
        Request request = new Request.Builder().url(OnlineService.getBaseUrl()).post(requestBody).addHeader(
                "Content-type", "text/plain").build();
        // The call runs asynchronously; a network failure shows nothing.
        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is decoded by OnlineService before JSON parsing; a parse failure
                // becomes a null bean, which mHandler ignores.
                String result = OnlineService.getdecodeString(response.body().string());
                ResultBean resultBean;
                try {
                    resultBean = JSON.parseObject(result, ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body: no upgrade to offer
                    resultBean = null;
                }
                Message message = new Message();
                message.what = 1;
                message.obj = resultBean;
                // Passed to the main thread because the dialog cannot be shown from OkHttp's
                // callback thread.
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Created with the activity on the main thread. A dialog appears only for a bean with a
     * non-empty url; it shows the note and the upgrade text, cannot be dismissed by tapping
     * outside, and "yes" starts the download.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    final ResultBean resultBean = (ResultBean) msg.obj;
                    LogUtils.d("qifa", "更新提示： " + resultBean);
                    if (resultBean != null && !TextUtils.isEmpty(resultBean.url)) {
                        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setMessage(resultBean.note +
                                "\n" + getString(R.string.upgrade_msg)).setTitle(getString(R.string.upgrade_title))
                                .setPositiveButton(getString(R.string.upgrade_yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloadApk(resultBean.url, conMain);
                                            }
                                        }).setNegativeButton(getString(R.string.upgrade_no),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    }
                    break;
            }
        }
    };

    /**
     * The progress dialog is shown before the worker thread starts, and the worker dismisses it
     * when it ends.
     */
    private void downloadApk(String url, Context context) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载更新");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new Thread(new DownloadApk(dialog, url, context)).start();
    }

    /**
     * Streams the download into jsh_update.apk in the cache dir on its own thread, then starts
     * installation. The streams are fields so the finally block can close them on every path.
     */
    private class DownloadApk implements Runnable {
        Context contextMain = null;
        private ProgressDialog dialog;
        final String url;

        public DownloadApk(ProgressDialog dialog, String url, Context contextMain) {
            this.dialog = dialog;
            this.url = url;
            this.contextMain = contextMain;
        }

        FileOutputStream fos;
        InputStream is;

        @Override
        public void run() {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().get().url(url).build();
            try {
                Response response = okHttpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    LogUtils.d("qifa", "开始下载apk");
                    long fileLength = response.body().contentLength();
                    // The maximum is the byte length from the response; OkHttp reports -1 when it
                    // is unknown. Example: a 5,242,880-byte body gives max 5,242,880, and progress
                    // counts bytes against it.
                    dialog.setMax((int) fileLength);
                    File file = new File(getCacheDir(), "jsh_update.apk");
                    fos = new FileOutputStream(file);
                    is = response.body().byteStream();
                    int len;
                    int sum = 0;
                    // Each read returns at most 1024 bytes; the running total is posted to the UI
                    // thread after every chunk.
                    byte[] bytes = new byte[1024];
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                        // Flushing each chunk puts the whole file on disk before installApk runs,
                        // even though fos is closed only in finally.
                        fos.flush();
                        sum += len;
                        final int finalProgress = sum;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(finalProgress);
                            }
                        });
                    }
                    installApk(file, contextMain);
                } else {
                    // A non-success status closes the response without installing; the dialog is
                    // still dismissed in finally.
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success, failure or exception: closes and clears both streams, then
                // dismisses the dialog.
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                is = null;
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                fos = null;
                dialog.dismiss();
            }
        }
    }

    protected void installApk(File file, Context context) {
        // The path is rebuilt from the cache dir; the file argument is used only for chmod on
        // older versions.
        String filePath = getCacheDir().getAbsolutePath() + "/";
        String fileName = filePath + "jsh_update.apk";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        // From Android 7 on, a file URI cannot be handed to another app, so a FileProvider content
        // URI with a read grant is used; the authority must match the provider declared in the
        // manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                uri = FileProvider.getUriForFile(context, "com.dalvatro.fileprovider", new File(fileName));
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Below Android 7 the installer reads the file directly, so the private cache file
                // is made world-readable first.
                Runtime.getRuntime().exec(new String[]{"chmod", "644", file.getCanonicalPath()});
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(new File(fileName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
        }
        // The APK MIME type makes the system route the intent to the package installer.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

}
