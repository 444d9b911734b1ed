/*
 * Builds the meeting form from getMeetingItem, which a subclass may override, then fills in a
 * default topic, the member names and a start time at the next whole hour. Saving follows one
 * order: scheduleMeeting registers this activity with the PreMeetingService and asks for a
 * 60-minute meeting. onScheduleMeeting then copies the SDK's number, unique id, password and topic
 * into mMeetingItem. Only after that do notifySelectedMember and setAlarm read the bean.
 * mStartTime is the one time value shared by the pickers, the label, the SDK item and the alarm.
 */
package com.dalvatro;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;

/**
 * The meeting form: topic, start time and members. Scheduling it goes through the SDK, invites
 * the members through the socket (invite type 2) and sets an alarm that opens CallComingActivity
 * at the start time. The members come from BaseApp.getSelectMember(); EditMeetingActivity takes
 * them from the meeting_item extra instead.
 */
public class ScheduleMeetingActivity extends AppCompatActivity implements View.OnClickListener, PreMeetingServiceListener {

    private EditText mTopicEdit;
    private TextView mStartTimeTv;
    private TextView mMembersTv;
    private KProgressHUD mKProgressHUD;
    /**
     * Set once in onCreate. The topic is copied back from the edit text before leaving for member
     * selection and before saving. After a successful schedule, it holds the server values that
     * the invite and the alarm send on.
     */
    protected MeetingMemberBean mMeetingItem;
    /**
     * Starts as the current time. onCreate rounds it, the pickers change it, and its millis go
     * unchanged to both the SDK and the AlarmManager.
     */
    private Calendar mStartTime = Calendar.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_meeting);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        mTopicEdit = findViewById(R.id.edit_topic);
        mStartTimeTv = findViewById(R.id.start_time);
        mMembersTv = findViewById(R.id.member_names);
        mStartTimeTv.setOnClickListener(this);
        findViewById(R.id.select_member).setOnClickListener(this);
        findViewById(R.id.txt_top_cancel).setOnClickListener(this);
        findViewById(R.id.txt_top_save).setOnClickListener(this);

        // The loop below reads member without a null check. MeetingMemberBean creates that list
        // empty, so a bean with no members just gives an empty label.
        mMeetingItem = getMeetingItem();
        // Covers both a null and an empty topic. The stored service user name defaults to "", so
        // without it the default topic is just the myMeeting text.
        if (TextUtils.isEmpty(mMeetingItem.topic)) {
            mMeetingItem.topic = AppPreference.getStringValue("service_user_name", "") + getString(R.string.myMeeting);
        }
        mTopicEdit.setText(mMeetingItem.topic);
        // Puts the separator only between names. For members A and B the label reads "A、B", and
        // for no members it is empty.
        StringBuilder names = new StringBuilder();
        for (Member member : mMeetingItem.member) {
            if (names.length() > 0) {
                names.append("、");
            }
            names.append(member.name);
        }
        mMembersTv.setText(names.toString());
        // next whole hour
        mStartTime.add(Calendar.HOUR_OF_DAY, 1);
        mStartTime.set(Calendar.MINUTE, 0);
        mStartTime.set(Calendar.SECOND, 0);
        mStartTime.set(Calendar.MILLISECOND, 0);
        showStartTime();
    }

    /**
     * The meeting being edited: here a new one with the members chosen in SelectPersonActivity.
     */
    protected MeetingMemberBean getMeetingItem() {
        MeetingMemberBean bean = new MeetingMemberBean();
        List<Member> members = BaseApp.getSelectMember();
        if (members != null) {
            bean.member.addAll(members);
        }
        return bean;
    }

    private void showStartTime() {
        // Uses the default locale and time zone, the same ones Calendar.getInstance used, so the
        // label matches the millis sent out.
        mStartTimeTv.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(mStartTime.getTime()));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.txt_top_cancel) {
            finish();
        } else if (id == R.id.txt_top_save) {
            scheduleMeeting();
        } else if (id == R.id.select_member) {
            // SelectPersonActivity flag 0 comes back in a new EditMeetingActivity, so this form closes
            mMeetingItem.topic = mTopicEdit.getText().toString();
            Intent intent = new Intent(this, SelectPersonActivity.class);
            intent.putExtra("flag", 0);
            // The bean, with the topic just saved, is sent as a Serializable extra. Since this
            // form finishes right after, that extra is the only place its state lives on.
            intent.putExtra("meeting_item", mMeetingItem);
            startActivity(intent);
            finish();
        } else if (id == R.id.start_time) {
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // DatePicker's month is 0-based like Calendar.MONTH, so it is passed through
                    // unchanged. Hour and minute are kept until the time picker sets them.
                    mStartTime.set(year, month, dayOfMonth);
                    new TimePickerDialog(ScheduleMeetingActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mStartTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                            mStartTime.set(Calendar.MINUTE, minute);
                            showStartTime();
                        }
                    }, mStartTime.get(Calendar.HOUR_OF_DAY), mStartTime.get(Calendar.MINUTE), true).show();
                }
            }, mStartTime.get(Calendar.YEAR), mStartTime.get(Calendar.MONTH), mStartTime.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private void scheduleMeeting() {
        // This typed topic goes to the SDK. In onScheduleMeeting it is replaced by whatever topic
        // the SDK reports back.
        mMeetingItem.topic = mTopicEdit.getText().toString();
        PreMeetingService svc = ZoomSDK.getInstance().getPreMeetingService();
        MeetingItem item = svc.createScheduleMeetingItem();
        item.setMeetingTopic(mMeetingItem.topic);
        item.setStartTime(mStartTime.getTimeInMillis());
        // Every meeting scheduled here lasts 60 minutes. The form has no duration field.
        item.setDurationInMinutes(60);
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }
        // Registered just before the request. It is removed in onScheduleMeeting and in onDestroy,
        // so it only ever covers one request.
        svc.addListener(this);
        svc.scheduleMeeting(item);
    }

    @Override
    public void onScheduleMeeting(int result, long meetingUniqueId) {
        LogUtils.d("qifa", "onScheduleMeeting: " + result + ", " + meetingUniqueId);
        // Removed first, so any later PreMeetingService callback no longer reaches this activity.
        ZoomSDK.getInstance().getPreMeetingService().removeListener(this);
        if (mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
        if (result != 0) {
            Toast.makeText(this, getString(R.string.schedule_fail) + "(" + result + ")", Toast.LENGTH_SHORT).show();
            return;
        }
        // The SDK assigns the meeting number and password, so they are read back by the unique id
        // rather than taken from the item that was sent.
        MeetingItem item = ZoomSDK.getInstance().getPreMeetingService().getMeetingItemByUniqueId(meetingUniqueId);
        mMeetingItem.meeting_id = item.getMeetingNumber();
        // Stored as the decimal text of the unique id. setAlarm also hashes this string for its
        // request code.
        mMeetingItem.meeting_uuid = String.valueOf(meetingUniqueId);
        mMeetingItem.password = item.getPassword();
        mMeetingItem.topic = item.getMeetingTopic();
        // Must run after the fields above are filled, because the invite sends meeting_id and
        // meeting_uuid and the alarm carries the whole bean.
        notifySelectedMember();
        setAlarm();
        Toast.makeText(this, getString(R.string.schedule_success), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Sends the members to the server as an invite of type 2.
     */
    private void notifySelectedMember() {
        // One email per member, in list order. An empty member list still sends the invite, with
        // an empty parties array.
        JSONArray parties = new JSONArray();
        for (Member member : mMeetingItem.member) {
            parties.put(member.email);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("action", "invite");
            params.put("meeting_id", mMeetingItem.meeting_id);
            params.put("meeting_uuid", mMeetingItem.meeting_uuid);
            params.put("parties", parties);
            params.put("type", 2);
            // Goes through mServiceHandler, so the broadcast is sent from the main looper.
            Message message = new Message();
            message.obj = params.toString();
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * At the start time CallComingActivity asks whether to join.
     */
    private void setAlarm() {
        Intent intent = new Intent(this, CallComingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("flag", 1);
        intent.putExtra("data", mMeetingItem);
        // FLAG_UPDATE_CURRENT replaces the extras of any pending intent that has the same request
        // code. FLAG_IMMUTABLE is added from API 23 on.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code comes from the uuid string's hashCode, so different meetings usually
        // get separate alarms, and scheduling the same uuid again replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, mMeetingItem.meeting_uuid.hashCode(), intent, flags);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time and wakes the device. From API 19 on, set() is
        // inexact, so the activity may open somewhat after the chosen minute.
        alarmManager.set(AlarmManager.RTC_WAKEUP, mStartTime.getTimeInMillis(), pendingIntent);
    }

    /**
     * Overriding dispatchMessage bypasses handleMessage, so every message turns into an
     * action_send_msg local broadcast. msg.obj must be a String, or the cast fails.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String content = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + content);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", content);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Required by PreMeetingServiceListener. This form handles only the schedule result.
     */
    @Override
    public void onListMeeting(int result, List<Long> meetingList) {
    }

    @Override
    public void onUpdateMeeting(int result, long meetingUniqueId) {
    }

    @Override
    public void onDeleteMeeting(int result) {
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the screen closes before the schedule reply arrives. Removing a
        // listener that is already gone is harmless here.
        ZoomSDK.getInstance().getPreMeetingService().removeListener(this);
        if (mKProgressHUD.isShowing()) {
            mKProgressHUD.dismiss();
        }
    }
}
