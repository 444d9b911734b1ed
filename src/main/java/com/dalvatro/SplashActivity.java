/*
 * Decides where the app starts, based on the state of the Zoom SDK. If a user is already logged
 * in, it forwards straight to MainActivity. Otherwise it initializes the SDK and shows a spinner,
 * or login, join and retry controls, to match InitState. After a successful init it tries
 * auto-login, and the result arrives in onZoomSDKLoginResult. When login does not happen, it
 * checks for an upgrade and joins any meeting named in the launching intent's data. The upgrade
 * check runs on OkHttp's background thread and reports to mHandler on the main thread, which may
 * download an APK on a worker thread and start the installer.
 */
package com.dalvatro;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.constans.DomainUtils;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomError;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * The activity is its own listener for SDK initialization and authentication callbacks, and its
 * own click listener for all four buttons. The Constants interface supplies COLOR_SPLASH_LH.
 */
public class SplashActivity extends AppCompatActivity implements Constants, ZoomSDKInitializeListener, ZoomSDKAuthenticationListener, View.OnClickListener {

    private static final String TAG = SplashActivity.class.getSimpleName();

    private View mBtnRetry;
    private View mProgress;
    private Intent mIntent;
    private TextView mLoginBtn;
    private TextView mJoinBtn;

    private TextView mTextTimeout;
    private KProgressHUD mKProgressHUD;
    private TextView mDomainBtn;
    private EditText domainEdit;
    private AlertDialog domainDialog;

    /**
     * These are the UI states that showInit maps onto view visibility. init_failed and
     * init_timeout share one layout, and only init_failed writes an error code into the message.
     */
    public static enum InitState {
        init_running,
        init_failed,
        init_timeout,
        init_okay
    }

    /**
     * Written by initSdk, onZoomSDKInitializeResult and mMsgHandler. The timeout path leaves
     * init_okay untouched, so a late timeout cannot undo a successful init.
     */
    public InitState mInitState = InitState.init_running;
    private Timer mTimer = new Timer();
    /**
     * Becomes true only inside checkUpgrade, which runs on the paths where login did not succeed.
     * It is passed to MainActivity as the "isEnter" extra and gates mBroadcastReceiver.
     */
    private boolean isEnter = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntent = getIntent();

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        // An existing login skips all UI setup and receiver registration. showMainActivity also
        // calls finish, so finishing first only closes this screen earlier.
        if (zoomSDK.isLoggedIn()) {
            finish();
            showMainActivity();
            return;
        }

        // Asks the SDK meeting service to return to its meeting before the splash layout is built.
        if (zoomSDK.getMeetingService() != null) {
            zoomSDK.getMeetingService().returnToMeeting(this);
        }

        // A local "login_success" broadcast finishes this activity through
        // mDeleteBroadcastReceiver, so the splash closes when a login is reported from elsewhere.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("login_success");
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeleteBroadcastReceiver, intentFilter);
        setContentView(R.layout.activity_flash_screen);
        StatusBarUtil.setDarkWithBarColor(this,false, COLOR_SPLASH_LH);

        mLoginBtn = findViewById(R.id.login);
        mJoinBtn = findViewById(R.id.join);
        mProgress = findViewById(R.id.progressBarInit);
        mTextTimeout = findViewById(R.id.textViewTimeout);
        mBtnRetry = findViewById(R.id.doRetry);
        mDomainBtn = findViewById(R.id.domain);
        mDomainBtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        mDomainBtn.getPaint().setAntiAlias(true);//抗锯齿
        //给按钮添加点击事件
        mLoginBtn.setOnClickListener(this);
        mBtnRetry.setOnClickListener(this);
        mJoinBtn.setOnClickListener(this);
        mDomainBtn.setOnClickListener(this);

        // One HUD is built here and reused for both the login wait and the meeting join.
        // joinMeeting swaps its label, and it is cancellable so the user can dismiss it.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.login_loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        // The result of initialization comes back asynchronously in onZoomSDKInitializeResult
        // unless the SDK was already initialized.
        initSdk();

        IntentFilter receiveMsgFilter = new IntentFilter();
        receiveMsgFilter.addAction("action_receive_msg");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, receiveMsgFilter);

    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("qifa", "收到广播111...");
            // The condition holds only for the "action_receive_msg" action and only after
            // checkUpgrade has set isEnter.
            if (TextUtils.equals(intent.getAction(), "action_receive_msg") && isEnter){

            }
        }
    };


    /**
     * Message 1 means initialization took too long. The state moves to init_timeout, and the retry
     * controls appear, only while init has not already reported success.
     */
    Handler mMsgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if(mInitState != InitState.init_okay) {
                        mInitState = InitState.init_timeout;
                        showInit(mInitState, 0);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The newest intent is kept so that joinMeeting and showMainActivity read its data.
        // initSdk is re-run only for intents carrying data; when the SDK is already up, that
        // schedules a join.
        mIntent = intent;
        if (intent.getData() != null) {
            initSdk();
        }
    }

    /**
     * Only one group of controls is visible at a time: the spinner, the login and join buttons, or
     * the message with retry. errorCode is shown only for init_failed; for example, code 5 renders
     * as the sdk_not_init text followed by " (5)".
     */
    private void showInit(InitState show, int errorCode) {
        switch (show) {
            case init_running: {
                mJoinBtn.setVisibility(View.GONE);
                mLoginBtn.setVisibility(View.GONE);
                mTextTimeout.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            } break;
            case init_okay: {
                mJoinBtn.setVisibility(View.VISIBLE);
                mLoginBtn.setVisibility(View.VISIBLE);
                mTextTimeout.setVisibility(View.GONE);
                mBtnRetry.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
            } break;
            case init_failed:
            case init_timeout: {
                mJoinBtn.setVisibility(View.GONE);
                mLoginBtn.setVisibility(View.GONE);
                mTextTimeout.setVisibility(View.VISIBLE);
                mBtnRetry.setVisibility(View.VISIBLE);
                if(show == InitState.init_failed) {
                    mTextTimeout.setText(String.format("%s (%d)", getString(R.string.sdk_not_init), errorCode));
                }
                mProgress.setVisibility(View.GONE);
            } break;
        }
    }

    /**
     * When the SDK is not initialized, this starts an asynchronous init against the domain from
     * DomainUtils and shows the spinner. Otherwise it marks the state okay and, after 500 ms on
     * the UI thread, tries joinMeeting with the current intent. The view is used only for its
     * postDelayed.
     */
    private void initSdk() {
        if (!ZoomSDK.getInstance().isInitialized()) {
            String sdkDomain = DomainUtils.getZoomDomain();
            ZoomSDK zoomSDK = ZoomSDK.getInstance();
            zoomSDK.initialize(this, "YOUR_SDK_KEY", "YOUR_SDK_SECRET", sdkDomain, this);
            mInitState = InitState.init_running;
            showInit(mInitState, 0);
        }else {
            mInitState = InitState.init_okay;
            showInit(mInitState, 0);
            mDomainBtn.postDelayed(new Runnable() {
                public void run() {
                    joinMeeting();
                }
            }, 500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id: login, retry, join or domain.
        if(v.getId() == R.id.login) {
            showLoginView();
        }else if(v.getId()==R.id.doRetry) {
            this.initSdk();
        }else if(v.getId() == R.id.join){
            //点击打开加入会议界面
            Intent intent = new Intent(this, com.dalvatro.JoinActivity.class);
            // Opens JoinActivity with the extra "from" set to "1" and a bottom-to-top transition.
            intent.putExtra("from", "1");
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
        }else if(v.getId() == R.id.domain){
            View view = View.inflate(this, R.layout.dialog_domain, null);
            domainEdit = view.findViewById(R.id.domain_edit);
            // The stored full domain, or the default when none is saved, is shown only as a hint.
            // The field starts empty, so OK with nothing typed shows a toast.
            String domainText = AppPreference.getStringValue("zoom_domain", "https://www.zoomus.cn");
            domainEdit.setHint(domainText);
            domainDialog = new AlertDialog.Builder(this)
                    .setView(view)
                    .setPositiveButton(getString(R.string.zm_btn_ok), null)
                    .setNegativeButton(getString(R.string.zm_btn_cancel), null)
                    .setCancelable(false)
                    .create();
            domainDialog.show();

            // The positive listener is attached after show(), because getButton returns the button
            // only once the dialog is shown. Replacing the builder's null listener this way keeps
            // the dialog open when the input is empty.
            domainDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String domain = domainEdit.getText().toString();
                    if(TextUtils.isEmpty(domain)){
                        Toast.makeText(SplashActivity.this, getString(R.string.domain_not_empty), Toast.LENGTH_SHORT).show();
                    }else {
                        AppPreference.setStringValue("zoom_domain", domain);
                        //http://test.gaia.zoom.us-->test.gaia.zoom.us
                        if(domain.contains(":")){
                            String[] args = domain.split(":");
                            if(args.length >=2){
                                domain = args[1];
                                if(domain.contains("//")){
                                    domain = domain.replace("//", "");
                                }
                            }
                        }

                        AppPreference.setStringValue("domain", domain);
                        domainDialog.dismiss();
                        //弹框提示重启生效
                        new AlertDialog.Builder(SplashActivity.this)
                                .setMessage("重新启动后生效")
                                .setPositiveButton(getString(R.string.zm_btn_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Ending the process is how the app restarts, since the
                                        // dialog says the new domain applies only after a restart.
                                        android.os.Process.killProcess(android.os.Process.myPid());    //结束当前进程
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
            });
            domainDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    domainDialog.dismiss();
                }
            });
        }
    }

    @Override
    public void onZoomAuthIdentityExpired() {

    }

    @Override
    public void onZoomSDKLoginResult(long result) {
        // A result of 0 is treated as a successful login and goes to MainActivity. Any other value
        // shows the login button, hides the HUD and runs the upgrade check.
        if ((int) result == 0) {
            showMainActivity();
            this.finish();
        } else {
            mLoginBtn.setVisibility(View.VISIBLE);
            if (mKProgressHUD.isShowing()) {
                mKProgressHUD.dismiss();
            }

            checkUpgrade();
        }
    }

    @Override
    public void onZoomSDKLogoutResult(long result) {
    }

    @Override
    public void onZoomIdentityExpired() {

    }

    @Override
    public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
        // On failure, the SDK's internal error code is the number shown in the message.
        if(errorCode != ZoomError.ZOOM_ERROR_SUCCESS) {
            mInitState = InitState.init_failed;
            showInit(mInitState, internalErrorCode);
        } else {
            mInitState = InitState.init_okay;
            showInit(mInitState, 0);

            ZoomSDK zoomSDK = ZoomSDK.getInstance();
            InMeetingService inMeetingService = zoomSDK.getInMeetingService();
            // The application object receives in-meeting events from here on.
            inMeetingService.addListener(BaseApp.getInstance());

            // The key defaults to true, so on the first successful init the VoIP auto-connect
            // setting is turned on. The flag is then stored as false, so later inits leave that
            // setting as the user left it.
            boolean isSilent = AppPreference.getBoolean("silence_switch_def", true);
            if (isSilent) {
                ZoomSDK.getInstance().getMeetingSettingsHelper().setAutoConnectVoIPWhenJoinMeeting(true);
                AppPreference.setBoolean("silence_switch_def", false);
            }

            // A return of 0 means auto-login was started. The activity then registers for the
            // login result and keeps showing the spinner. Any other value leads to the login
            // button, the upgrade check and a deep-link join.
            if(zoomSDK.tryAutoLoginZoom() == 0) {
                zoomSDK.addAuthenticationListener(this);
                showInit(InitState.init_running, 0);
            } else {
                checkUpgrade();
                mLoginBtn.setVisibility(View.VISIBLE);
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
                joinMeeting();
            }
        }
    }

    MeetingServiceListener mMeetingServiceListener;

    /**
     * Reads confno, pwd and tk from the stored intent's data. It does nothing when there is no
     * data or no confno, and shows a toast instead of joining when the SDK is not initialized.
     */
    private void joinMeeting( ) {
        Intent intent = mIntent;

        Uri data = intent.getData();
        if (data != null) {
            String roomName = data.getQueryParameter("confno");
            String password = data.getQueryParameter("pwd");
            String userToken = data.getQueryParameter("tk");

            ZoomSDK zoomSDK = ZoomSDK.getInstance();

            if(!zoomSDK.isInitialized()) {
                Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
                return;
            }

            if (TextUtils.isEmpty(roomName)) {
                return;
            }

            if(!mKProgressHUD.isShowing()){
                mKProgressHUD.setLabel(getString(R.string.loading));
                mKProgressHUD.show();
            }

            JoinMeetingParams joinMeetingParams = new JoinMeetingParams();
            if(!TextUtils.isEmpty(roomName))
                joinMeetingParams.meetingNo = roomName;
            if(!TextUtils.isEmpty(password))
                joinMeetingParams.password = password;

            JoinMeetingOptions joinMeetingOptions = new JoinMeetingOptions();
            // Audio is left off exactly when VoIP auto-connect is disabled in the SDK meeting
            // settings.
            joinMeetingOptions.no_audio = !ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
            if(!TextUtils.isEmpty(userToken)) {
                joinMeetingOptions.webinar_token = userToken;
            }

            // Falls back to the device model when no "service_user_name" is stored.
            joinMeetingParams.displayName = AppPreference.getStringValue("service_user_name");
            if(TextUtils.isEmpty(joinMeetingParams.displayName)) {
                joinMeetingParams.displayName = Build.MODEL;
            }

            MeetingService meetingService = zoomSDK.getMeetingService();
            meetingService.joinMeetingWithParams(this, joinMeetingParams, joinMeetingOptions);
            // Any earlier listener is removed first, so repeated joins keep only one. The first
            // meeting status change of any kind dismisses the HUD.
            if (mMeetingServiceListener != null) {
                meetingService.removeListener(mMeetingServiceListener);
            }
            meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
                @Override
                public void onMeetingStatusChanged(MeetingStatus meetingStatus, int i, int i1) {
                    if (mKProgressHUD.isShowing()) {
                        mKProgressHUD.dismiss();
                    }
                }
            });
        }
    }

    //打开登录界面
    private void showLoginView() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);      //启动界面的美化
    }

    private void showMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);

        // Only ACTION_VIEW intents pass their data and action on, so a meeting link opened from
        // outside survives the hop to MainActivity.
        String action = mIntent.getAction();
        if(Intent.ACTION_VIEW.equals(action)) {
            intent.setData(mIntent.getData());
            intent.setAction(action);
        }

        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task, removing
        // this splash and anything beneath it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("isEnter", isEnter);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters what onCreate and the init callback registered, and removes the join
        // listener if joinMeeting ever added one.
        ZoomSDK.getInstance().removeAuthenticationListener(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeleteBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        mTimer.cancel();
        if (mMeetingServiceListener != null) {
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }

        if (mKProgressHUD != null && mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
            mKProgressHUD = null;
        }
    }

    private BroadcastReceiver mDeleteBroadcastReceiver = new BroadcastReceiver() {       //通过广播执行finish操作
        @Override
        public void onReceive(Context context, Intent intent) {
            SplashActivity.this.finish();
        }
    };

    /**
     * Overrides dispatchMessage, so handleMessage is never reached. It runs on the main thread,
     * where the upgrade dialog can be shown. Message 1 comes from checkUpgrade, and a null result
     * or empty url shows nothing.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {

            if(msg.what == 1) {
                ResultBean data = (ResultBean) msg.obj;
                LogUtils.d("qifa", "更新提示： " + data);
                if (data != null && !TextUtils.isEmpty(data.url)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this)
                            .setMessage(data.note + "\n" + getString(R.string.upgrade_msg))
                            .setTitle(getString(R.string.upgrade_title))
                            .setPositiveButton(getString(R.string.upgrade_yes), new DialogInterface.OnClickListener() {
                                // The download starts only when the user accepts. The dialog
                                // cannot be closed by touching outside it.
                                public void onClick(DialogInterface dialog, int which) {
                                    //开始下载
                                    downloadApk(data.url, SplashActivity.this);
                                }
                            }).setNegativeButton(getString(R.string.upgrade_no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    };

    //下载apk
    private void downloadApk(String url, Context contextMain) {
        // The horizontal progress dialog is created on the UI thread, then a plain thread runs the
        // download so the network read stays off the main thread.
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage("正在下载更新");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        DownloadApk runnable = new DownloadApk(dialog, url, contextMain);
        new Thread(runnable).start();
    }

    /**
     * 下载apk后安装
     */
    private class DownloadApk implements Runnable {
        final String url;
        /**
         * The streams are fields so the finally block can close whichever of them was opened
         * before an exception.
         */
        InputStream is;
        FileOutputStream fos;
        Context contextMain = null;
        private ProgressDialog dialog;
        public DownloadApk(ProgressDialog dialog, String URL, Context contextMain) {
            this.dialog = dialog;
            this.url = URL;
            this.contextMain = contextMain;
        }

        @Override
        public void run() {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().get().url(url).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    LogUtils.d("qifa", "开始下载apk");
                    // The maximum is the Content-Length in bytes; OkHttp reports -1 when that
                    // header is absent. The value is cast to int for the dialog.
                    long total = response.body().contentLength();
                    dialog.setMax((int) total);
                    int current = 0;
                    // The download always goes to the same cache file name, which installApk
                    // rebuilds on its own, overwriting any earlier download.
                    File file = new File(getCacheDir(), "jsh_update.apk");
                    fos = new FileOutputStream(file);
                    is = response.body().byteStream();
                    // Reads in 1024-byte chunks. The running byte count is copied into a final
                    // local because the UI-thread Runnable can capture only effectively final
                    // values, and one progress update is posted per chunk.
                    byte[]buf =new byte[1024];
                    int ch = -1;
                    while ((ch = is.read(buf)) !=-1) {
                        fos.write(buf, 0, ch);
                        fos.flush();
                        current += ch;
                        final int finalProgress = current;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.setProgress(finalProgress);
                            }
                        });
                    }
                    // The installer starts only after the whole body has been written. An
                    // IOException skips it, and only the stack trace is logged.
                    installApk(file, contextMain);
                } else {
                    // A non-2xx response is closed without writing anything.
                    response.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    is = null;
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    fos = null;
                }
            }
            // Runs after success, HTTP failure and IOException alike, so the progress dialog
            // always closes.
            dialog.dismiss();
        }
    }

    private void checkUpgrade() {
        // Setting the flag here marks every path that did not end in a successful login.
        isEnter = true;
        LogUtils.d("qifa", "检查更新");
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            // The payload is action "update", client 3, the installed versionName, custom_code 0
            // and the stored user name as email. It is encoded by OnlineService and then
            // URL-encoded as UTF-8.
            JSONObject data0 = new JSONObject();
            data0.put("action", "update");
            data0.put("client", 3);
            data0.put("version", BaseApp.getAppContext().getPackageManager().getPackageInfo(getPackageName(),0).versionName);
            data0.put("custom_code", 0);
            data0.put("email", AppPreference.getStringValue("user_name"));
            LogUtils.d("qifa", "更新json： " + data0.toString());
            String urlEncode = URLEncoder.encode(OnlineService.getEncodeString(data0.toString()),"UTF-8");
            if (TextUtils.isEmpty(urlEncode)) return;
            requestBody = RequestBody.create(MediaType.parse("text/plain"), urlEncode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception while building the payload leaves requestBody null, and the check is
        // silently dropped.
        if (requestBody == null) return;
        // enqueue delivers its callbacks on an OkHttp background thread, which is why the result
        // is handed to mHandler instead of touching views here. Network failures are ignored.
        client.newCall(new Request.Builder().url(OnlineService.getBaseUrl()).
                post(requestBody).addHeader("Content-type", "text/plain").build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResultBean result;
                try {
                    result = JSON.parseObject(OnlineService.getdecodeString(response.body().string()),
                            ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body: no upgrade to offer
                    result = null;
                }
                // The message is sent even when result is null, and mHandler then shows nothing.
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * 安装apk文件
     */
    protected void installApk(File file, Context context) {

        // Rebuilds the path of the file DownloadApk wrote, which is the cache directory plus
        // "jsh_update.apk".
        String path = getCacheDir().getAbsolutePath() + "/";
        // 通过Intent安装APK文件
        String filename = path + "jsh_update.apk";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = null;
        // From Android 7.0 on, the APK is offered through a content URI from the
        // "com.dalvatro.fileprovider" authority, with read permission granted to the installer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //android7.0
            try {
                uri = FileProvider.getUriForFile(context, "com.dalvatro.fileprovider",
                        new File(filename));
                intent.setAction(Intent.ACTION_INSTALL_PACKAGE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Runtime.getRuntime().exec(new String[]{"chmod", "644", file.getCanonicalPath()});
            } catch (IOException e) {
                e.printStackTrace();
            }
            uri = Uri.fromFile(new File(filename));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }
}
