/*
 * Lets the user pick meeting participants from the signed-in account's groups, then passes the
 * selection on according to the "flag" extra. refreshData checks login and connectivity and calls
 * getListMeetingGroup. That method posts a listGroup request and queues the returned groups.
 * getListMeetingGroupMember then fetches one group's members per request, appending them to the
 * adapter's list and calling itself until the queue is empty. mIsStart is shared by these steps,
 * so only one load runs at a time. The selected members are held in mCheckedMemberList, keyed by
 * email, and the next button hands them to another screen or sends them as a JSON message through
 * mServiceHandler, which rebroadcasts it locally.
 */
package com.dalvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.adapter.SelectPersonAdapter;
import com.dalvatro.bean.MeetingGroupBean;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.constans.Constants;
import com.dalvatro.liuhai.StatusBarUtil;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import us.zoom.sdk.InstantMeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

public class SelectPersonActivityCopy extends AppCompatActivity {
    private TextView mNextText;
    private ListView mRv;
    private View mEmptyView;
    private View mListContainer;
    /**
     * Rows shown by the adapter: the members of every group, concatenated in group order. A person
     * in two groups appears twice, once with each group's name.
     */
    private List<Member> mMemberList = new ArrayList<>();
    /**
     * Current selection, seeded from the incoming meeting bean. It is what the next button hands
     * on, either to another screen or into an invite or callout message.
     */
    private List<Member> mCheckedMemberList = new ArrayList<>();
    private SelectPersonAdapter recyclerAdapter;
    /**
     * Built once here, shown when an instant meeting is started, and dismissed on that meeting's
     * first status change.
     */
    private KProgressHUD mKProgressHUD;
    private MeetingServiceListener mMeetingServiceListener;
    private OkHttpClient okHttpClient;
    /**
     * Used first-in first-out: groups are polled in the order the server listed
     * them, so members appear grouped in that order.
     */
    private Queue<MeetingGroupBean> groupBeanQueue = new ArrayDeque<>();
    /**
     * Set while groups and their members are loading and cleared once the group queue is drained
     * or a request of the load fails, so a second refresh or status broadcast during a load
     * returns at once.
     */
    boolean mIsStart;
    /**
     * 来源标志, 0 编辑会议中心 1 加入紧急会议  2 安排会议 3 会中加人
     */
    private int mFromFlag;
    /**
     * Read from the "meeting_item" extra and may be null. In source 0 its member list is replaced
     * by the current selection and sent back to the edit screen.
     */
    private MeetingMemberBean mMeetingMemberBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person_copy);
        StatusBarUtil.setDarkWithBarColor(this, true,  Constants.COLOR_TITLE_LH);

        // One client serves both the group request and every per-group member request.
        okHttpClient = new OkHttpClient();

        mKProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);

        mNextText = findViewById(R.id.next_step);
        mListContainer = findViewById(R.id.listContainer);
        mEmptyView = findViewById(R.id.emptyView);
        mNetworkView = findViewById(R.id.network);
        // Tapping the no-network view retries the whole load through refreshData.
        mNetworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData();
            }
        });
        mNextView = findViewById(R.id.btnNext);
        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each source flag handled below has its own exit path. Any other flag value makes
                // the button do nothing.
                switch (mFromFlag) {
                    case 0:
                        Intent intent = new Intent(SelectPersonActivityCopy.this, EditMeetingActivity.class);
                        // Clearing before addAll makes the bean carry exactly the current
                        // selection, not the selection merged with the members it arrived with.
                        mMeetingMemberBean.member.clear();
                        mMeetingMemberBean.member.addAll(mCheckedMemberList);
                        intent.putExtra("meeting_item", mMeetingMemberBean);
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
                        finish();
                        break;
                    case 1:
                        onClickBtnStart();
                        break;
                    case 2:
                        Intent intent1 = new Intent(SelectPersonActivityCopy.this, ScheduleMeetingActivity.class);
                        // Source 2 hands the selection over through a BaseApp static instead of an
                        // intent extra.
                        BaseApp.setSelectMember(mCheckedMemberList);
                        startActivity(intent1);
                        finish();
                        break;
                    case 3:
                        onClickFloatBtn();
                        break;
                }
            }
        });

        // Defaults to 0, the edit-meeting source, when the extra is absent. The button label
        // follows the flag: source 1 and 2 have their own texts, and 0 and 3 share one.
        mFromFlag = getIntent().getIntExtra("flag", 0);
        if (mFromFlag == 1) {
            mNextText.setText("立即发起");
        } else if (mFromFlag == 2) {
            mNextText.setText("下一步");
        } else {
            mNextText.setText("确定");
        }

        mMeetingMemberBean = (MeetingMemberBean) getIntent().getSerializableExtra("meeting_item");
        if (mMeetingMemberBean != null) {
            // Pre-selects the bean's members. When groups load, rows with a matching email are
            // shown checked.
            mCheckedMemberList.addAll(mMeetingMemberBean.member);
        }

        mRv = findViewById(R.id.rv);
        recyclerAdapter = new SelectPersonAdapter(SelectPersonActivityCopy.this, mMemberList);
        mRv.setAdapter(recyclerAdapter);

        mRv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the tapped row. The checked list is keyed by email: a newly checked
                // member is added only if no entry has the same email (so checking the same person
                // under a second group keeps them), and unchecking removes the first entry with
                // that email.
                Member member = mMemberList.get(position);
                member.isChecked = !member.isChecked;
                recyclerAdapter.notifyDataSetChanged();
                if (member.isChecked && !isContain(member)) {
                    mCheckedMemberList.add(member);
                } else if (!member.isChecked) {
                    int index = index(member);
                    if (index != -1) {
                        mCheckedMemberList.remove(index);
                    }
                }
            }
        });

        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Listens for "action_receive_msg" broadcasts while the activity lives. The receiver is
        // unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_receive_msg");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        // Starts the first load as soon as the views and adapter exist.
        refreshData();
    }

    /**
     * Returns true as soon as any network reports CONNECTED. A null context, a missing
     * ConnectivityManager, a null array or any throwable all give false.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        } else {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                    if (allNetworkInfo != null) {
                        for(int i = 0; i < allNetworkInfo.length; ++i) {
                            if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            return false;
        }
    }

    private View mNetworkView;
    private View mNextView;

    /**
     * Three outcomes: signed out shows the empty view and sends nothing; signed in but offline
     * shows the network view with a toast; otherwise the list is shown and the group load starts.
     */
    private void refreshData() {
        if (!ZoomSDK.getInstance().isLoggedIn()) {
            setEmptyView(View.VISIBLE);
        } else {
            if (!isNetworkAvailable(SelectPersonActivityCopy.this)) {
                mNetworkView.setVisibility(View.VISIBLE);
                mRv.setVisibility(View.GONE);
                Toast.makeText(SelectPersonActivityCopy.this, getString(R.string.zm_ft_error_network_disconnected), Toast.LENGTH_SHORT).show();
            } else {
                mRv.setVisibility(View.VISIBLE);
                mNetworkView.setVisibility(View.GONE);
                getListMeetingGroup();
            }
        }
    }

    /**
     * Scans the selection for the first entry with the same email and returns its position, or -1
     * if none. TextUtils.equals treats two null emails as equal.
     */
    private int index(Member member) {
        for (Member m : mCheckedMemberList) {
            if (TextUtils.equals(m.email, member.email)) {
                return mCheckedMemberList.indexOf(m);
            }
        }
        return -1;
    }

    /**
     * Uses the same email rule as index, so a person checked under one group counts as already
     * selected under another.
     */
    private boolean isContain(Member member) {
        for (Member m : mCheckedMemberList) {
            if (TextUtils.equals(m.email, member.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A "status" result triggers a group reload when the Zoom user is signed in. If a load is
     * already running, the mIsStart guard in getListMeetingGroup makes the call return at once.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "action_receive_msg")) {
                ResultBean resultBean = (ResultBean) intent.getSerializableExtra("result");
                if (TextUtils.equals(resultBean.action, "status")) {
                    LogUtils.d("SelectPersonActivityCopy", "SelectPersonActivityCopy收到广播...");
                    if (ZoomSDK.getInstance().isLoggedIn()) {
                        getListMeetingGroup();
                    }
                }
            }
        }
    };

    /**
     * Removes both registrations made by this screen so neither the broadcast nor the meeting
     * service keeps calling into a destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mMeetingServiceListener != null) {
            MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
            // Only a listener set by onClickBtnStart is removed here. In the other sources the
            // field stays null.
            meetingService.removeListener(mMeetingServiceListener);
        }
    }

    private void getListMeetingGroup() {
        if (mIsStart) {
            return;
        }
        mIsStart = true;
        // The queue and rows are emptied before the request so the list is rebuilt from scratch.
        // The adapter is told at once so it does not show stale rows meanwhile.
        groupBeanQueue.clear();
        mMemberList.clear();
        recyclerAdapter.notifyDataSetChanged();
        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "listGroup");
            jsonObject.put("email", new String(email.getBytes(), "UTF-8"));
            // Timestamp in whole seconds, sent as a string: 5999 ms since the epoch gives 5, sent
            // as "5".
            jsonObject.put("timestamp", System.currentTimeMillis()/1000+"");
            // The JSON is encoded by OnlineService and then URL-encoded. An empty result ends the
            // load here and clears mIsStart so a later refresh can retry.
            String info = URLEncoder.encode(OnlineService.getEncodeString(jsonObject.toString()), "UTF-8");
            if (TextUtils.isEmpty(info)) {
                mIsStart = false;
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means an exception was thrown while building the payload. The load ends quietly
        // with the guard cleared.
        if (requestBody == null) {
            mIsStart = false;
            return;
        }
        Request request = new Request.Builder().url(OnlineService.getBaseUrl()).post(requestBody).addHeader("Content-type", "text/plain").build();
        // OkHttp runs these callbacks on a worker thread, so toasts, adapter updates and the
        // member chain are posted back with runOnUiThread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsStart = false;
                        Toast.makeText(SelectPersonActivityCopy.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                res = OnlineService.getdecodeString(res);
                LogUtils.d("qifa", "onResponse: " + res);
                ResultBean resultBean;
                try {
                    resultBean = JSON.parseObject(res, ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body counts as no data
                    resultBean = null;
                }
                if (resultBean != null && !TextUtils.isEmpty(resultBean.data)) {
                    // data holds a JSON array of groups. An empty array means the account has no
                    // groups, which shows the empty view instead of a list.
                    List<MeetingGroupBean> list = JSON.parseArray(resultBean.data, MeetingGroupBean.class);
                    if (list.isEmpty()) {
                        // setEmptyView posts to the UI thread itself, so it can be called directly
                        // from this callback.
                        setEmptyView(View.VISIBLE);
                        mIsStart = false;
                    } else {
                        // The queue is cleared again and refilled in server order before the
                        // member chain starts on the UI thread.
                        groupBeanQueue.clear();
                        for (MeetingGroupBean bean : list) {
                            groupBeanQueue.add(bean);
                            LogUtils.d("SelectPersonActivityCopy", "分组：" + bean.name);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getListMeetingGroupMember();
                            }
                        });
                    }
                } else if (resultBean == null || TextUtils.isEmpty(resultBean.data)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsStart = false;
                            Toast.makeText(SelectPersonActivityCopy.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * VISIBLE hides the list container and shows the empty view. GONE does the reverse. Any other
     * value changes nothing.
     */
    private void setEmptyView(int isShow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (isShow) {
                    case View.VISIBLE:
                        mListContainer.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        break;
                    case View.GONE:
                        mListContainer.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /**
     * Handles one group per call and calls itself again from the success callback, so member
     * requests go out one after another, never in parallel. An empty queue ends the chain: the
     * adapter is refreshed, mIsStart is cleared and the list is shown.
     */
    private void getListMeetingGroupMember() {
        if (groupBeanQueue.isEmpty()) {
            recyclerAdapter.notifyDataSetChanged();
            mIsStart = false;
            setEmptyView(View.GONE);
            return;
        }
        // Removes the head group. The callback below captures bean so its rows get this group's
        // name.
        MeetingGroupBean bean = groupBeanQueue.poll();
        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "listGroupMember");
            jsonObject.put("group_id", bean.group_id);
            // Same request shape as the group list, with the polled group's id added.
            jsonObject.put("email", new String(email.getBytes(), "UTF-8"));
            jsonObject.put("timestamp", System.currentTimeMillis()/1000+"");
            String info = URLEncoder.encode(OnlineService.getEncodeString(jsonObject.toString()), "UTF-8");
            if (TextUtils.isEmpty(info)) {
                // As in getListMeetingGroup, a failure to build the request clears mIsStart. The
                // groups still queued stay until the next load clears them.
                mIsStart = false;
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), info);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestBody == null) {
            mIsStart = false;
            return;
        }
        Request request = new Request.Builder().url(OnlineService.getBaseUrl()).post(requestBody).addHeader("Content-type", "text/plain").build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsStart = false;
                        Toast.makeText(SelectPersonActivityCopy.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                res = OnlineService.getdecodeString(res);
                ResultBean resultBean;
                try {
                    resultBean = JSON.parseObject(res, ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body counts as no data
                    resultBean = null;
                }
                if (resultBean != null && !TextUtils.isEmpty(resultBean.data)) {
                    List<Member> list = JSON.parseArray(resultBean.data, Member.class);
                    // Marks every loaded member whose email is already selected. Example: one
                    // selected member and a group of 10 rows means 10 comparisons, and any row
                    // with that email is shown checked.
                    for (Member checkedBean : mCheckedMemberList) {
                        for (Member member : list) {
                            if (TextUtils.equals(checkedBean.email, member.email)) {
                                member.isChecked = true;
                            }
                        }
                    }
                    for (Member m : list) {
                        // Each row is tagged with its group's name so the same person in two
                        // groups stays distinguishable in the list.
                        m.groupName = bean.name;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Rows are appended on the UI thread before the next request is made,
                            // which keeps the list in group order.
                            mMemberList.addAll(list);
                            LogUtils.d("SelectPersonActivityCopy", "mMemberList: " + mMemberList.size());
                            recyclerAdapter.notifyDataSetChanged();
                            getListMeetingGroupMember();
                        }
                    });
                } else {
                    // A failed group stops the chain. Groups after it are not fetched and mIsStart
                    // is cleared, so a refresh reloads everything.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsStart = false;
                            Toast.makeText(SelectPersonActivityCopy.this, getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Starts an instant Zoom meeting and, once the meeting is joined, sends an invite with the
     * selected emails. It shows a toast and returns early if the SDK is not initialised.
     */
    private void onClickBtnStart() {
        // Single-element arrays let the anonymous listener below write to these locals.
        final boolean[] isInto = {false};
        final String[] meetingid = {""};
        final long[] meetingNumber = {0};

        ZoomSDK zoomSDK = ZoomSDK.getInstance();

        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
            return;
        }

        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }

        final MeetingService meetingService = zoomSDK.getMeetingService();
        InstantMeetingOptions opts = new InstantMeetingOptions();
        meetingService.startInstantMeeting(this, opts);

        // Kept in a field so onDestroy, or the next tap, can remove it from the meeting service.
        if (mMeetingServiceListener != null) {
            // A listener from an earlier tap is removed first, so only one listener reacts to
            // meeting status changes.
            meetingService.removeListener(mMeetingServiceListener);
        }
        mMeetingServiceListener = new MeetingServiceListener() {

            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int i, int i1) {
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }

                switch (meetingStatus) {
                    // Once in the meeting, its id and number go into an invite message of type 1.
                    // With no selection, parties is an empty array.
                    case MEETING_STATUS_INMEETING:
                        meetingid[0] = meetingService.getCurrentRtcMeetingID();
                        meetingNumber[0] = meetingService.getCurrentRtcMeetingNumber();
                        JSONArray array = new JSONArray();
                        if (!mCheckedMemberList.isEmpty()) {
                            for (Member member : mCheckedMemberList) {
                                array.put(member.email);
                            }
                        }
                        notifySelectedMember(meetingNumber[0], meetingid[0], array, 1);
                        break;
                    case MEETING_STATUS_DISCONNECTING:
                        // Leaving the meeting closes this screen. finish applies the exit
                        // transition.
                        isInto[0] = false;

                        finish();
                        break;
                }
            }
        };
        meetingService.addListener(mMeetingServiceListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Used when the user is already in a meeting: it sends a callout for the current meeting's id
     * and number. It needs at least one selected member, otherwise it only shows a toast and the
     * screen stays open.
     */
    private void onClickFloatBtn() {
        MeetingService meetingService = ZoomSDK.getInstance().getMeetingService();
        String meetingid = meetingService.getCurrentRtcMeetingID();
        long meetingNumber = meetingService.getCurrentRtcMeetingNumber();
        if (!mCheckedMemberList.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Member member : mCheckedMemberList) {
                array.put(member.email);
            }
            notifySelectedMember(meetingNumber, meetingid, array);
            Toast.makeText(this, "邀请成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "您还没选择参会人", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a "meeting" action message carrying a status value and sends it through
     * mServiceHandler, like the other notify methods.
     */
    private void notifyJoinMeeting(long meetingNumber, String meetingid, int status) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "meeting");
            object.put("meeting_id", meetingNumber);
            object.put("meeting_uuid", meetingid);
            object.put("status", status);
            String content = object.toString();
            Message msg = new Message();
            msg.obj = content;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Invite message: action "invite" with the meeting id, uuid, the parties array of emails and a
     * type code. Source 1 passes 1.
     */
    private void notifySelectedMember(long meetingNumber, String meetingid, JSONArray array, int type) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "invite");
            object.put("meeting_id", meetingNumber);
            object.put("meeting_uuid", meetingid);
            object.put("parties", array);
            object.put("type", type);
            String content = object.toString();
            Message msg = new Message();
            msg.obj = content;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callout message: the same fields as the invite, with action "callout" and no type.
     */
    private void notifySelectedMember(long meetingNumber, String meetingId, JSONArray array) {
        JSONObject object = new JSONObject();
        try {
            object.put("action", "callout");
            object.put("meeting_id", meetingNumber);
            object.put("meeting_uuid", meetingId);
            object.put("parties", array);
            String content = object.toString();
            Message msg = new Message();
            msg.obj = content;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overriding finish applies the bottom-to-top transition on every exit path, both the cancel
     * button and the flows that close the screen.
     */
    @Override
    public void finish() {
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
        super.finish();
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the activity. Each message's obj string is logged and resent as a local broadcast
     * "action_send_msg" with the string under the "msg" extra.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String content = (String) msg.obj;
            LogUtils.d("qifa", "发送socket广播:" + content);
            super.dispatchMessage(msg);
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", content);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
                ResultBean resultBean = (ResultBean) msg.obj;
            }
        }
    };
}
