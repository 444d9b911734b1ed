/*
 * Shows an incoming-call or meeting-started screen that rings until the user answers, declines or
 * leaves the screen, or until 30 seconds pass, and joins the meeting through the Zoom SDK. The
 * launching intent's "flag" extra picks the mode. A value of 0 reads a ResultBean for a call from
 * a host, and any other value reads a MeetingMemberBean for a meeting that has started. Accepting
 * builds JoinMeetingParams, joins, and registers a MeetingServiceListener that is kept in a field
 * so onDestroy can unregister it. In the started-meeting mode, the first CONNECTING status for
 * each meeting uuid sends a JSON "start" message through mServiceHandler, which turns it into a
 * local broadcast.
 */
package com.dalvatro;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import org.json.JSONObject;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

public class CallComingActivity extends AppCompatActivity {

    /**
     * Call data from the intent. It is set only when the flag is 0 and is read again by the accept
     * handler.
     */
    private ResultBean data;

    private TextView mReject;

    private TextView mAccept;

    /**
     * This is static so stopVoice works without an instance. Each playVoice releases and replaces
     * it, so stopVoice stops only the latest player.
     */
    private static MediaPlayer mediaPlayer;

    private TextView mTopicTv;

    private KProgressHUD mKProgressHUD;

    /**
     * Mode from the intent's "flag" extra, which is 0 when the extra is absent. A value of 0 is
     * the incoming-call mode and any other value is the meeting-started mode.
     */
    private int mFromFlag;

    /**
     * Meeting data, set only in the non-zero flag mode and read by the accept handler and its
     * listener.
     */
    private MeetingMemberBean mMeetingItem;

    /**
     * Turns each message's obj, which must be a String, into a local broadcast with action
     * "action_send_msg" and the JSON in extra "msg". Because dispatchMessage is overridden, the
     * message is handled here directly instead of going through handleMessage.
     */
    private Handler mServiceHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            String statusStr =(String)(msg.obj);
            LogUtils.d("qifa","发送socket广播:" + statusStr);
            //发送广播
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", statusStr);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

    } ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_coming);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        // Cancellable spinner that is shown while joining. In both modes, the meeting listener
        // dismisses it on the first status change it receives.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        mReject = findViewById(R.id.reject);
        mAccept = findViewById(R.id.btnAccept);
        mTopicTv = findViewById(R.id.topic);
        mFromFlag = getIntent().getIntExtra("flag", 0);
        // Auto-close: 30 * 1000 ms, or 30 seconds, after creation the ring stops and the screen
        // finishes whether or not the user acted. Posting through the text view runs the action on
        // the main thread.
        mTopicTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopVoice();
                finish();
            }
        }, 30 * 1000);
        if(mFromFlag == 0) {
            // The launching intent must carry a ResultBean under "data", because its host name is
            // read right away for the prompt.
            data = (ResultBean) getIntent().getSerializableExtra("data");
            mTopicTv.setText(data.host_name +"正在呼叫......");
            mReject.setText("拒绝");
            mAccept.setText("接听");
            playVoice(this);
        } else {
            // In this mode the "data" extra must be a MeetingMemberBean. Its topic fills the
            // prompt, and its id, password and uuid are used on accept.
            mMeetingItem = (MeetingMemberBean)getIntent().getSerializableExtra("data");
            mTopicTv.setText(mMeetingItem.topic +"已经开始，是否加入？");
            playVoice(this);
            mReject.setText("暂不加入");
            mAccept.setText("加入");
        }

        // Declining only stops the ring and closes the screen; nothing is sent to the meeting
        // service.
        mReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopVoice();
                finish();
            }
        });

        mAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Incoming-call mode: this branch starts the join or resume and then closes the
                // screen at once. Any listener it registers stays in place until onDestroy or the
                // waiting-for-host case removes it.
                if(mFromFlag == 0) {
                    if (!mKProgressHUD.isShowing()) {
                        mKProgressHUD.show();
                    }
                    JoinMeetingParams params = new JoinMeetingParams();
                    // meetingNo takes text, so the numeric id is converted by concatenating it
                    // with an empty string.
                    params.meetingNo = data.meeting_id + "";
                    // A null or empty password leaves the params field unset.
                    if (!TextUtils.isEmpty(data.password))
                        params.password = data.password;
                    // The display name comes from the stored "service_user_name" preference.
                    String strUserName = AppPreference.getStringValue("service_user_name");
                    params.displayName = strUserName;
                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
                    // If the SDK is already waiting for the host, this resumes that meeting
                    // instead of joining again. The HUD is dismissed here because this branch adds
                    // no listener that would dismiss it.
                    if (meetingService.getMeetingStatus() == MeetingStatus.MEETING_STATUS_WAITINGFORHOST) {
                        mKProgressHUD.dismiss();
                        meetingService.resumeCurrentMeeting();
                    } else {
                        JoinMeetingOptions options = new JoinMeetingOptions();
                        meetingService.joinMeetingWithParams(CallComingActivity.this, params, options);
                        // The field keeps the listener so the callback or onDestroy can remove it.
                        // A second accept tap replaces the earlier listener.
                        if (mMeetingServiceListener != null) {
                            meetingService.removeListener(mMeetingServiceListener);
                        }
                        meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {

                            @Override
                            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode,
                                                               int internalErrorCode) {
                                // The first status of any kind ends the loading state.
                                if(mKProgressHUD.isShowing()) {
                                    mKProgressHUD.dismiss();
                                }
                                // Statuses not listed here are ignored. DISCONNECTING is listed,
                                // but it does nothing in this mode.
                                switch (meetingStatus) {
                                    case MEETING_STATUS_DISCONNECTING: {
                                        break;
                                    }
                                    case MEETING_STATUS_WAITINGFORHOST: {
                                        // Waiting for the host: the app leaves the meeting, tells
                                        // the user to wait for the host, and unregisters itself so
                                        // later statuses are ignored. runOnUiThread keeps the
                                        // toast on the main thread, whatever thread delivers the
                                        // callback.
                                        meetingService.leaveCurrentMeeting(true);
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                Toast.makeText(CallComingActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                                            }

                                        });
                                        meetingService.removeListener(mMeetingServiceListener);
                                        break;
                                    }
                                }
                            }
                        });
                    }
                    // This runs right after the join call is issued, not after the meeting
                    // connects, so the screen closes while joining continues.
                    stopVoice();
                    finish();
                } else {
                    if (!mKProgressHUD.isShowing()) {
                        mKProgressHUD.show();
                    }
                    JoinMeetingParams params = new JoinMeetingParams();
                    params.meetingNo = mMeetingItem.meeting_id + "";
                    if (!TextUtils.isEmpty(mMeetingItem.password))
                        params.password = mMeetingItem.password;
                    String strUserName = AppPreference.getStringValue("service_user_name");
                    params.displayName = strUserName;
                    MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();

                    JoinMeetingOptions options = new JoinMeetingOptions();
                    meetingService.joinMeetingWithParams(CallComingActivity.this, params, options);
                    if (mMeetingServiceListener != null) {
                        meetingService.removeListener(mMeetingServiceListener);
                    }
                    meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {

                        @Override
                        public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode,
                                                           int internalErrorCode) {
                            if(mKProgressHUD.isShowing()){
                                mKProgressHUD.dismiss();
                            }
                            // Per-meeting flag keyed by uuid, which defaults to true. For example,
                            // on the first accept for uuid X nothing is stored, so the value is
                            // true, the start notice is sent and X is set to false. A later
                            // CONNECTING for X reads false and skips the notice. The value is
                            // captured before the UI runnable runs.
                            final boolean isStart = AppPreference.getBoolean(mMeetingItem.meeting_uuid, true);
                            switch (meetingStatus) {
                                // Disconnecting stops the ring and closes the screen.
                                case MEETING_STATUS_DISCONNECTING: {
                                    stopVoice();
                                    finish();
                                    break;
                                }
                                case MEETING_STATUS_WAITINGFORHOST: {
                                    meetingService.leaveCurrentMeeting(true);
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(CallComingActivity.this, "请等待主持人加入", Toast.LENGTH_SHORT).show();
                                        }

                                    });
                                    meetingService.removeListener(mMeetingServiceListener);
                                    stopVoice();
                                    finish();
                                    break;
                                }
                                case MEETING_STATUS_CONNECTING: {
                                    // Connecting stops the ring but keeps the screen open, so
                                    // later statuses still reach this listener.
                                    CallComingActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(isStart) {
                                                notifyStartMember(mMeetingItem.meeting_id, mMeetingItem.meeting_uuid);
                                                // The flag is cleared only after the notice is
                                                // queued, so it marks this uuid as already
                                                // announced.
                                                AppPreference.setBoolean(mMeetingItem.meeting_uuid, false);
                                            }
                                            stopVoice();
                                        }
                                    });
                                    break;
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 播放来电响铃
     */
    public static void playVoice(Context context) {
        try {
            // Releasing the previous player first means only one ring plays at a time. If create
            // returns null or start throws, the exception is caught and printed, and no ring
            // plays.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = MediaPlayer.create(context, R.raw.comming);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarts the player held in the static field each time playback completes,
                    // which makes the ring loop until stopVoice.
                    mediaPlayer.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止响铃
     */
    public static void stopVoice() {
        // Only stops the player and does not release it; the next playVoice releases it before
        // creating a new one.
        if(mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    protected void onPause() {
        // Leaving the foreground silences the ring, and onResume does not start it again.
        super.onPause();
        stopVoice();
    }

    /**
     * Current meeting listener, null until the first accept. It is replaced on each accept and
     * removed by the waiting-for-host case or by onDestroy.
     */
    MeetingServiceListener mMeetingServiceListener;

    /**
     * Builds a JSON object with action "meeting", the meeting id, the uuid and the status, and
     * passes its text to mServiceHandler for broadcasting. A JSON error is printed and nothing is
     * sent.
     */
    private void sendMeetingStatus(long meetingNo, String uuid, int status) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "meeting");
            jsonObject.put("meeting_id", meetingNo);
            jsonObject.put("meeting_uuid", uuid);
            jsonObject.put("status", status);
            String statusStr = jsonObject.toString();
            Message msg = new Message();
            msg.obj = statusStr;
            // sendMessage only queues the message, so the broadcast happens on a later pass of the
            // handler's looper, not inside this call.
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same path as sendMeetingStatus, but with action "start" and no status. For
     * example, meeting 123 with uuid "u" yields text like
     * {"action":"start","meeting_id":123,"meeting_uuid":"u"}.
     */
    private void notifyStartMember(long meetingNo, String uuid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "start");
            jsonObject.put("meeting_id", meetingNo);
            jsonObject.put("meeting_uuid", uuid);
            String statusStr = jsonObject.toString();
            Message msg = new Message();
            msg.obj = statusStr;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters whichever listener is current, so the meeting service stops calling back
        // into this finished activity.
        if (mMeetingServiceListener != null) {
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }
    }
}
