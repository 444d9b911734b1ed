/*
 * Joins a meeting through the Zoom SDK using the number and display name typed in. The number is
 * checked first, then whether the SDK is initialized, and only then does the spinner show. The
 * join call is followed by a status listener whose only job is to dismiss the spinner. At most one
 * such listener is kept, in mMeetingServiceListener. It is removed before the next join and in
 * onDestroy, so repeated taps don't pile up registrations with the SDK.
 */
package com.dalvatro;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/**
 * Joins a meeting by the number typed in, under the name typed in.
 */
public class JoinActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText mEdtMeetingNo;
    private EditText mEdtUserName;
    private KProgressHUD mKProgressHUD;
    /**
     * The listener from the latest join attempt, kept so a later join or onDestroy can unregister
     * it. Without it, each tap on join would leave another listener registered with the SDK.
     */
    private MeetingServiceListener mMeetingServiceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        mEdtMeetingNo = findViewById(R.id.edit_meeting_number);
        mEdtUserName = findViewById(R.id.edit_user_name);
        // Prefilled with the stored service user name. It can still be cleared, which leads to the
        // device-model fallback in joinMeeting.
        mEdtUserName.setText(AppPreference.getStringValue("service_user_name"));
        findViewById(R.id.btn_join).setOnClickListener(this);
        findViewById(R.id.txt_top_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_top_cancel) {
            finish();
        } else if (v.getId() == R.id.btn_join) {
            joinMeeting();
        }
    }

    private void joinMeeting() {
        // Trimmed, so a number made only of spaces counts as empty and is rejected.
        String meetingNo = mEdtMeetingNo.getText().toString().trim();
        if (TextUtils.isEmpty(meetingNo)) {
            Toast.makeText(this, getString(R.string.meeting_number_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        ZoomSDK zoomSDK = ZoomSDK.getInstance();
        // This check comes before the spinner is shown, so an uninitialized SDK never leaves a
        // spinner with nothing to dismiss it.
        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
            return;
        }
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }
        JoinMeetingParams params = new JoinMeetingParams();
        params.meetingNo = meetingNo;
        params.displayName = mEdtUserName.getText().toString().trim();
        // A blank or whitespace-only name falls back to the device model, so the SDK always gets a
        // non-empty display name.
        if (TextUtils.isEmpty(params.displayName)) {
            params.displayName = Build.MODEL;
        }
        JoinMeetingOptions options = new JoinMeetingOptions();
        // Joins muted from the audio side exactly when the auto-connect VoIP setting is off. With
        // that setting on, no_audio is false and audio connects.
        options.no_audio = !zoomSDK.getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
        LogUtils.d("qifa", "加入会议:" + meetingNo);
        MeetingService meetingService = zoomSDK.getMeetingService();
        // Drops the previous attempt's listener before joining again, so only one listener at a
        // time dismisses the spinner.
        if (mMeetingServiceListener != null) {
            meetingService.removeListener(mMeetingServiceListener);
        }
        meetingService.joinMeetingWithParams(this, params, options);
        // Any status change, whether connecting, in meeting or failed, dismisses the spinner. The
        // listener then stays registered until the next join or onDestroy.
        meetingService.addListener(mMeetingServiceListener = new MeetingServiceListener() {
            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The same slide animation that MeetingFragment uses when it opens this screen.
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMeetingServiceListener != null) {
            ZoomSDK.getInstance().getMeetingService().removeListener(mMeetingServiceListener);
        }
        if (mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
    }
}
