/*
 * Lets the user view and edit a personal meeting: its number, its password and five on/off
 * options. The form is first filled from a ResultBean passed in the launching intent.
 * getApiPersonalMeeting then fetches the current values from the server and refills the form
 * through setSwitchState. Each edit of the number re-runs validMeetingNumber, which enables or
 * greys out the save button. Saving shows a progress HUD and posts the form with
 * postApiPersonalMeeting. Success posts an event and closes the screen, while a failed call or a
 * rejected save dismisses the HUD and shows a toast.
 */
package com.dalvatro;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class PersonMeetingSettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Intent extra key under which the caller must pass a Serializable ResultBean. onCreate reads
     * it, and setSwitchState dereferences it without a null check.
     */
    public static final String KEY_PERSON_MEETING_DATA = "key_person_meeting_data";
    private static final String TAG = PersonMeetingSettingActivity.class.getSimpleName();
    private KProgressHUD mKProgressHUD;
    private View mCancelBtn;
    private TextView mSaveBtn;
    /**
     * Holds the intent's bean at first and is replaced by the server's reply in
     * getApiPersonalMeeting, which is the only place the form's source changes.
     */
    private ResultBean mResultBean;
    private EditText mMeetingNumber;
    private EditText mMeetingPassword;
    private Switch mHostSt, mJoinSt, mBeforeHostSt, mAutoRecordSt, mOnlyLoginJoinSt;
    private TextView mPmiNumberError;

    /**
     * Checks the number in a fixed order, shows the first failing rule's message under the field,
     * and clears the message on success. For example, "0123" fails the pattern, "12" fails the
     * minimum length, and "+12" passes because the optional plus counts toward the three
     * characters.
     */
    private boolean validMeetingNumber(String meetingNumber) {
        // Checked first so an empty field gets its own message rather than the pattern's message.
        if (meetingNumber.isEmpty()) {
            mPmiNumberError.setText(getString(R.string.pmiEmpty));
            return false;
        }
        // Allows an optional leading plus, then a digit 1 to 9, then any digits, so leading zeros,
        // spaces and letters are rejected.
        if (!Pattern.matches("^\\+?[1-9]\\d*$", meetingNumber)) {
            mPmiNumberError.setText(getString(R.string.pmiZeroStart));
            return false;
        }
        if (meetingNumber.length() < 3) {
            mPmiNumberError.setText(getString(R.string.pmiMinLen));
            return false;
        }
        // The limit is counted in characters, so twelve digits such as "123456789012" are
        // rejected.
        if (meetingNumber.length() > 11) {
            mPmiNumberError.setText(getString(R.string.pmiMaxLen));
            return false;
        }
        mPmiNumberError.setText("");
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_number_setting);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        // Created here but only shown on save. It is cancellable, so the user can hide it before
        // the reply arrives.
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.saving))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        mResultBean = (ResultBean) getIntent().getSerializableExtra(KEY_PERSON_MEETING_DATA);
        mMeetingPassword = findViewById(R.id.tv_meeting_password);
        mMeetingNumber = findViewById(R.id.tv_meeting_number);
        mPmiNumberError = findViewById(R.id.pmiNumberError);
        // afterTextChanged uses mSaveBtn, which is assigned further down. This works only because
        // the field's text is first changed by setSwitchState, after the button has been found.
        mMeetingNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String meetingNumberValue = editable.toString();
                boolean isNumberValidate = validMeetingNumber(meetingNumberValue);
                mSaveBtn.setEnabled(isNumberValidate);
                mSaveBtn.setTextColor(isNumberValidate ? Color.BLACK : Color.GRAY);
            }
        });
        mHostSt = findViewById(R.id.host_video_open_switch);
        mJoinSt = findViewById(R.id.join_video_open_switch);
        mBeforeHostSt = findViewById(R.id.before_join_switch);
        mAutoRecordSt = findViewById(R.id.record_by_self_switch);
        mOnlyLoginJoinSt = findViewById(R.id.join_only_login_switch);
        mHostSt.setOnCheckedChangeListener(this);
        mJoinSt.setOnCheckedChangeListener(this);
        mBeforeHostSt.setOnCheckedChangeListener(this);
        mAutoRecordSt.setOnCheckedChangeListener(this);
        mOnlyLoginJoinSt.setOnCheckedChangeListener(this);
        mCancelBtn = findViewById(R.id.txt_top_cancel);
        mCancelBtn.setOnClickListener(this);
        mSaveBtn = findViewById(R.id.txt_top_save);
        mSaveBtn.setOnClickListener(this);
        // 设置初始开关状态
        setSwitchState();
        // 获取个人会议设置
        getApiPersonalMeeting();
    }

    /**
     * Maps the bean onto the form. Numeric flags are on only when they equal 1, and recording is
     * on only for the exact string "cloud". Writing the number text also re-runs validation
     * through the watcher.
     */
    private void setSwitchState() {
        boolean isHostOn = (mResultBean.host_video == 1);
        boolean isJoinOn = (mResultBean.participant_video == 1);
        boolean isBeforeHostOn = (mResultBean.join_before_host == 1);
        boolean isAutoRecordOn = TextUtils.equals(mResultBean.auto_recording, "cloud");
        boolean isJoinOnlyLoginOn = (mResultBean.enforce_login == 1);
        mHostSt.setChecked(isHostOn);
        mJoinSt.setChecked(isJoinOn);
        mBeforeHostSt.setChecked(isBeforeHostOn);
        mAutoRecordSt.setChecked(isAutoRecordOn);
        mOnlyLoginJoinSt.setChecked(isJoinOnlyLoginOn);
        mMeetingPassword.setText(mResultBean.password);
        // The number is written with %d, so the field never shows leading zeros or a plus sign,
        // even though the validator accepts a plus.
        mMeetingNumber.setText(String.format("%d", mResultBean.meeting_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Toggles need no immediate handling because postApiPersonalMeeting reads each switch's state
     * when saving.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.txt_top_cancel:
                finish();
                break;
            // The HUD is shown before the request is built. If building fails, the method returns
            // without dismissing it.
            case R.id.txt_top_save:
                // Dismissed once the save response has been parsed or has failed.
                mKProgressHUD.show();
                // 保存个人会议设置
                postApiPersonalMeeting();
                break;
        }

    }

    /**
     * Builds a JSON request holding the action name and the stored user name as email, encodes it
     * with OnlineService, URL-encodes the result and posts it as plain text to the service's base
     * URL. The reply is handled asynchronously.
     */
    private void getApiPersonalMeeting() {
        final OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            String userEmail = AppPreference.getStringValue("user_name");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "getApiPersonalMeeting");
            jsonObject.put("email", new String(userEmail.getBytes(), "UTF-8"));
            String message = OnlineService.getEncodeString(jsonObject.toString());
            String encodeMessage = URLEncoder.encode(message, "UTF-8");
            if (!TextUtils.isEmpty(encodeMessage)) {
                requestBody = RequestBody
                        .create(MediaType.parse("text/plain"), encodeMessage);
            } else {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("qifa", e);
        }
        // Stays null when building or encoding threw, so nothing is sent.
        if (requestBody == null) {
            return;
        }
        Request request = new Request.Builder().url(OnlineService.getBaseUrl()).post(requestBody)
                .addHeader("Content-type", "text/plain").build();
        Call call = client.newCall(request);
        // OkHttp runs these callbacks on a background thread, so any view change has to be posted
        // back with runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("qifa", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String decodeMessage = OnlineService.getdecodeString(response.body().string());

                    LogUtils.d("qifa", "onResponse: " + decodeMessage);
                    // Replaces the shared bean before the UI update runs, so setSwitchState on the
                    // main thread reads the server's values.
                    mResultBean = JSON.parseObject(decodeMessage, ResultBean.class);
                    // an empty reply leaves the form as it is
                    if (mResultBean == null) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setSwitchState();
                        }
                    });
                    LogUtils.d("qifa", "getApiPersonalMeeting: " + mResultBean);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("qifa", e);
                }
            }
        });
    }

    /**
     * Sends the whole form as an update. The action, email, number, password, five flags and a
     * timestamp are encoded the same way as in getApiPersonalMeeting. Flags go as 1 or 0, and
     * recording goes as "cloud" or "none", mirroring how setSwitchState reads them.
     */
    private void postApiPersonalMeeting() {
        final OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            String userEmail = AppPreference.getStringValue("user_name");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "updateApiPersonalMeeting");
            jsonObject.put("email", new String(userEmail.getBytes(), "UTF-8"));
            jsonObject.put("meeting_id", mMeetingNumber.getText());
            jsonObject.put("password", mMeetingPassword.getText().toString());
            jsonObject.put("host_video", mHostSt.isChecked()?1:0);
            jsonObject.put("participant_video", mJoinSt.isChecked()?1:0);
            jsonObject.put("join_before_host", mBeforeHostSt.isChecked()?1:0);
            jsonObject.put("auto_recording", mAutoRecordSt.isChecked()?"cloud":"none");
            jsonObject.put("enforce_login", mOnlyLoginJoinSt.isChecked()?1:0);
            // Seconds since the epoch, as a string. For example, 12345678 milliseconds is sent as
            // "12345".
            jsonObject.put("timestamp", System.currentTimeMillis()/1000 + "");
            // the payload carries the meeting password, so it is not logged
            LogUtils.d("qifa", "updateApiPersonalMeeting request");
            String message = OnlineService.getEncodeString(jsonObject.toString());
            String encodeMessage = URLEncoder.encode(message, "UTF-8");
            if (!TextUtils.isEmpty(encodeMessage)) {
                requestBody = RequestBody
                        .create(MediaType.parse("text/plain"), encodeMessage);
            } else {
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("qifa", e);
        }
        // Stays null when building or encoding threw. The method then returns without sending and
        // without touching the HUD.
        if (requestBody == null) {
            return;
        }
        Request request = new Request.Builder().url(OnlineService.getBaseUrl()).post(requestBody)
                .addHeader("Content-type", "text/plain").build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("qifa", "onFailure: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mKProgressHUD.dismiss();
                        Toast.makeText(PersonMeetingSettingActivity.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String decodeMessage = OnlineService.getdecodeString(response.body().string());

                    LogUtils.d("qifa", "onResponse: " + decodeMessage);
                    final ResultBean bean = JSON.parseObject(decodeMessage, ResultBean.class);
                    // A null parse is treated as an error so that the catch block routes it to
                    // onFailure.
                    if (bean == null) {
                        throw new IOException("empty reply");
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only code 1 counts as success. It notifies EventBus subscribers,
                            // confirms, and closes the screen. Any other code keeps the screen
                            // open and shows the server's message.
                            if (bean.code == 1) {
                                mKProgressHUD.dismiss();
                                EventBus.getDefault().post(new BaseEvent(3, "updateApiPersonalMeeting"));
                                Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                mKProgressHUD.dismiss();
                                Toast.makeText(PersonMeetingSettingActivity.this, bean.msg, 3000).show();
                            }

                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("qifa", e);
                    // an error page or a reply that cannot be read fails like a lost connection
                    onFailure(call, new IOException(e));
                }
            }
        });
    }
}
