/*
 * Shows a grouped, checkable list of contacts loaded from the server so the user can pick meeting
 * participants. Depending on the "flag" intent extra, the next button starts a Zoom meeting and
 * invites them, calls them into the current meeting, or hands the selection to an edit or schedule
 * screen. Loading is a chain: getListMeetingGroup requests the group list and queues the groups,
 * then getListMeetingGroupMember fetches one group at a time, with mHandler building each Team on
 * the main thread and calling the next fetch. mCheckedMemberList is the shared selection, matched
 * by email. Outgoing socket messages go through mServiceHandler as local "action_send_msg"
 * broadcasts, and incoming "status" broadcasts trigger a reload.
 */
package com.dalvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.githang.groundrecycleradapter.GroupItemDecoration;
import com.githang.groundrecycleradapter.GroupRecyclerAdapter;
import com.githang.groundrecycleradapter.OnChildClickListener;
import com.githang.groundrecycleradapter.OnGroupClickListener;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mcxtzhang.indexlib.IndexBar.widget.IndexBar;
import com.dalvatro.bean.MeetingGroupBean;
import com.dalvatro.bean.MeetingMemberBean;
import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.bean.Team;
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
import us.zoom.sdk.MeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.StartMeetingParams;
import us.zoom.sdk.ZoomSDK;

/**
 * onCreate registers the local receiver and onDestroy unregisters it, together with any Zoom
 * meeting listener added by onClickBtnStart, so the two must stay paired.
 */
public class SelectPersonActivity extends AppCompatActivity {
    /**
     * Each Team is a header row followed by its members as child rows; the adapter is built over
     * the initial teams list and later receives copies through update.
     */
    private GroupRecyclerAdapter<Team, TeamViewHolder, MemberViewHolder> recyclerAdapter;

    /**
     * The list the adapter and the index bar were built on; after each completed load the field is
     * reassigned to teamsTemp.
     */
    private List<Team> teams = new ArrayList<>();
    /**
     * Collects one Team per group as member replies arrive, in the order the groups were polled
     * from the queue.
     */
    private List<Team> teamsTemp = new ArrayList<>();
    /**
     * The current selection, seeded from the incoming meeting_item; the child click handler adds
     * an email only if it is not already present.
     */
    private List<Member> mCheckedMemberList = new ArrayList<>();

    private RecyclerView mRv;
    private LinearLayoutManager mManager;

    private TextView mTvSideBarHint;
    private IndexBar mIndexBar;

    private MeetingServiceListener mMeetingServiceListener;
    private KProgressHUD mKProgressHUD;
    /**
     * True while a group load chain is in flight; getListMeetingGroup returns at once while it is
     * set.
     */
    boolean mIsStart;

    /**
     * Read from the "flag" extra, defaulting to 0. It picks the next button's label and action: 1
     * starts a meeting, 2 goes to scheduling, 3 calls out into the current meeting, 0 returns to
     * the edit screen; other values have no click action.
     */
    private int mFromFlag;
    /**
     * A FIFO queue: poll() takes from the head, so groups are fetched one
     * at a time in the order the server listed them.
     */
    private Queue<MeetingGroupBean> groupBeanQueue = new ArrayDeque<>();
    /**
     * Shared by the group and member requests; getApiPersonalMeeting builds its own client.
     */
    private OkHttpClient okHttpClient;
    /**
     * Last personal meeting reply, written on the OkHttp callback thread and read by setPmiNumber
     * on the UI thread.
     */
    private ResultBean mResultBean;
    /**
     * Comes from the "meeting_item" extra and may be null; the flag 0 path writes the selection
     * back into it before passing it on.
     */
    private MeetingMemberBean mMeetingMemberBean;
    private TextView mPmiNumber;
    private Switch mSwitchUsePmi;
    private TextView mNextText;
    /**
     * The empty view and the list container are shown one at a time by setEmptyView.
     */
    private View mEmptyView;
    private ViewGroup mListContainer;
    private View optionUsePmi;
    private View mNextView;

    /**
     * Asks the server for the user's personal meeting number. The JSON {action, email} is encoded
     * by OnlineService.getEncodeString, URL-encoded and posted as text/plain; the reply is
     * decoded, parsed into mResultBean, and shown through setPmiNumber on the UI thread. Failures
     * are only logged, so the label keeps its previous text.
     */
    private void getApiPersonalMeeting() {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject params = new JSONObject();
            params.put("action", "getApiPersonalMeeting");
            params.put("email", new String(email.getBytes(), "UTF-8")); //注意编码
            String data = params.toString();
            String encodeString = OnlineService.getEncodeString(data);
            String s = URLEncoder.encode(encodeString, "utf-8");
            // An empty encoded payload sends no request at all.
            if (TextUtils.isEmpty(s)) {
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), s);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("vclog", e);
        }
        // A null body means building the payload threw, and the error was already logged.
        if (requestBody == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody) //请求参数
                .addHeader("Content-type", "text/plain")
                .build();

        //交给okhttpClient发起请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtils.d("vclog", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The whole body is read here on the OkHttp thread, which is why the label
                    // update is posted with runOnUiThread.
                    String string = response.body().string();
                    String dataString = OnlineService.getdecodeString(string);
                    mResultBean = JSON.parseObject(dataString, ResultBean.class);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPmiNumber();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("vclog", e);
                }

            }
        });

    }

    /**
     * Fills in the personal meeting number. For example, meeting_id 1234567890 is shown as
     * "1234567890".
     */
    private void setPmiNumber() {
        // an empty reply parses to null and leaves the number as it is
        if (mResultBean == null) {
            return;
        }
        //设置个人会议ID
        String format = String.format("%d", mResultBean.meeting_id);
        mPmiNumber.setText(format);
    }

    /**
     * Re-fetches the personal meeting number and stores the switch state under "use_pmi_switch",
     * which onCreate reads back when the screen opens again; the fetch runs whether the switch is
     * on or off.
     */
    private void updatePmi() {
        boolean checked = mSwitchUsePmi.isChecked();
        getApiPersonalMeeting();
        AppPreference.setBoolean("use_pmi_switch", checked);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden option row takes no space in the layout.
     */
    private void showTopPmi(boolean isShow) {
        optionUsePmi.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }


    /**
     * The order matters: views are looked up first, then the flag is read, then the list and index
     * bar are built, and the load starts only after the receiver is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_person);
        StatusBarUtil.setDarkWithBarColor(this, true, Constants.COLOR_TITLE_LH);
        okHttpClient = new OkHttpClient();

        // Created once here; onClickBtnStart shows it and the first meeting status callback
        // dismisses it.
        mKProgressHUD = KProgressHUD.create(SelectPersonActivity.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.loading))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
        optionUsePmi = findViewById(R.id.optionUsePmi);
        mNextText = findViewById(R.id.next_step);
        mListContainer = findViewById(R.id.listContainer);
        mEmptyView = findViewById(R.id.emptyView);
        mNextView = findViewById(R.id.btnNext);
        mPmiNumber = findViewById(R.id.pmi_meeting_number);
        mSwitchUsePmi = findViewById(R.id.switchUsePmi);
        // The saved state is restored before the listener is attached at the next statement, so
        // restoring it does not trigger updatePmi; the explicit updatePmi call then fetches the
        // number once.
        mSwitchUsePmi.setChecked(AppPreference.getBoolean("use_pmi_switch", false));

        updatePmi();
        // This is provisional, because showTopPmi is called again once mFromFlag is known.
        showTopPmi(true);
        //监听使用个人会议ID状态
        mSwitchUsePmi.setOnCheckedChangeListener((buttonView, isChecked) -> {
            updatePmi();
        });

        mNextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mFromFlag is read at click time, so the assignment below the listener still
                // takes effect.
                switch (mFromFlag) {
                    case 1:
                        onClickBtnStart();
                        break;
                    case 3:
                        onClickFloatBtn();
                        break;
                    case 0:
                        Intent intent = new Intent(SelectPersonActivity.this, EditMeetingActivity.class);
                        // The bean's member list is replaced with the current selection before it
                        // is sent back to the edit screen.
                        mMeetingMemberBean.member.clear();
                        mMeetingMemberBean.member.addAll(mCheckedMemberList);
                        intent.putExtra("meeting_item", mMeetingMemberBean);
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
                        // finish is called after the next screen starts, so this screen does not
                        // stay in the back stack.
                        finish();
                        break;
                    case 2:
                        Intent intent2 = new Intent(SelectPersonActivity.this, ScheduleMeetingActivity.class);
                        // The schedule path passes the selection through BaseApp rather than
                        // through intent extras.
                        BaseApp.setSelectMember(mCheckedMemberList);
                        startActivity(intent2);
                        finish();
                        break;
                }
            }
        });

        mFromFlag = getIntent().getIntExtra("flag", 0);

        // The personal meeting option only makes sense when starting a meeting immediately, so it
        // is shown for flag 1 only.
        showTopPmi(mFromFlag == 1);
        if (mFromFlag == 1) {
            mNextText.setText("立即发起");
        } else if (mFromFlag == 2) {
            mNextText.setText("下一步");
        } else {
            mNextText.setText("确定");
        }

        // Members already in the meeting become the starting selection, so they show as checked
        // once their groups load.
        mMeetingMemberBean = (MeetingMemberBean) getIntent().getSerializableExtra("meeting_item");
        if (mMeetingMemberBean != null) {
            mCheckedMemberList.addAll(mMeetingMemberBean.member);
        }
        mRv = findViewById(R.id.rv);
        mRv.setLayoutManager(mManager = new LinearLayoutManager(this));
        final LayoutInflater layoutInflater = LayoutInflater.from(this);
        recyclerAdapter = new GroupRecyclerAdapter<Team,
                TeamViewHolder, MemberViewHolder>(teams) {

            @Override
            protected int getChildCount(Team team) {
                // Group header rows are not counted here; this is only the number of child rows
                // under each team.
                return team.members.size();
            }

            @Override
            protected TeamViewHolder onCreateGroupViewHolder(ViewGroup parent) {
                return new TeamViewHolder(layoutInflater.inflate(R.layout.item_team_title, parent, false));
            }

            @Override
            protected MemberViewHolder onCreateChildViewHolder(ViewGroup parent) {
                return new MemberViewHolder(layoutInflater.inflate(R.layout.person_item, parent, false));
            }

            @Override
            protected void onBindGroupViewHolder(TeamViewHolder holder, int groupPosition) {
                final Team group = getGroup(groupPosition);
                holder.update(group);
            }

            @Override
            protected void onBindChildViewHolder(MemberViewHolder holder, int groupPosition, int childPosition) {
                // Reads through getGroup, so the binding always reflects whatever list the adapter
                // was last updated with.
                final Member child = getGroup(groupPosition).members.get(childPosition);
                holder.update(child);
            }

        };
        mRv.setAdapter(recyclerAdapter);

        // Draws three different dividers: a tall one between groups, a thin one under each title,
        // and one between children.
        final GroupItemDecoration decoration = new GroupItemDecoration(recyclerAdapter);
        decoration.setGroupDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.divider_height_16_dp, null));
        decoration.setTitleDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.divider_height_1_px, null));
        decoration.setChildDivider(ResourcesCompat.getDrawable(getResources(), R.drawable.divider_white_header, null));
        mRv.addItemDecoration(decoration);

        // Clicks on group headers are ignored.
        recyclerAdapter.setOnGroupClickListener(new OnGroupClickListener() {
            @Override
            public void onGroupItemClick(View view, int groupPosition) {

            }
        });
        recyclerAdapter.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public void onChildClick(View view, int groupPosition, int childPosition) {
                final Team group = recyclerAdapter.getGroup(groupPosition);
                final Member member = group.members.get(childPosition);
                // The checked state lives on the Member object itself, so notifyDataSetChanged
                // redraws the row from the model.
                member.isChecked = !member.isChecked;
                recyclerAdapter.notifyDataSetChanged();
                // A newly checked member is added once; isContain stops duplicate emails, so
                // checking the same person under a second group keeps them. Unchecking removes
                // the first entry with the same email.
                if (member.isChecked && !isContain(member)) {
                    mCheckedMemberList.add(member);
                } else if (!member.isChecked) {
                    int index = index(member);
                    if (index != -1) {
                        mCheckedMemberList.remove(index);
                    }
                }
                LogUtils.d("vclog", "member: " + member + ",member" +
                        ".isChecked: " + member.isChecked + ",mCheckedMemberList:" + mCheckedMemberList);
            }
        });

        mTvSideBarHint = findViewById(R.id.tvSideBarHint);
        mIndexBar = findViewById(R.id.indexBar);
        // Linked to the hint text and the layout manager for scrolling, but hidden at
        // setVisibility just after, so it has no visible effect.
        mIndexBar.setmPressedShowTextView(mTvSideBarHint)
                .setNeedRealIndex(true)
                .setmLayoutManager(mManager);
        mIndexBar.setmSourceDatas(teams);
        mIndexBar.setVisibility(View.GONE);

        findViewById(R.id.txt_top_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectPersonActivity.this.finish();
            }
        });
        //注册监听socket的广播，收到状态消息时刷新分组列表
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_receive_msg");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
        // Without a Zoom login no request is made and only the empty view shows; a later status
        // broadcast loads the list once the user is logged in.
        if (!ZoomSDK.getInstance().isLoggedIn()) {
            setEmptyView(View.VISIBLE);
        } else {
            getListMeetingGroup();
        }
    }

    /**
     * Linear search by email that returns the position of the first match, or -1. For example, a
     * selection [a@x, b@x] and a member b@x give 1.
     */
    private int index(Member member) {
        for (Member member1 : mCheckedMemberList) {
            if (TextUtils.equals(member1.email, member.email)) {
                return mCheckedMemberList.indexOf(member1);
            }
        }
        return -1;
    }

    /**
     * Matches by email only; TextUtils.equals also treats two null emails as equal.
     */
    private boolean isContain(Member member) {
        for (Member member1 : mCheckedMemberList) {
            if (TextUtils.equals(member1.email, member.email)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reloads the group list whenever the socket reports a "status" message and Zoom is logged in;
     * mIsStart drops reloads that arrive while a load is running.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d("vclog", "SelectPersonActivity收到广播...");
            String action = intent.getAction();
            if (!TextUtils.equals(action, "action_receive_msg")) {
                return;
            }
            ResultBean resultBean = (ResultBean) intent.getSerializableExtra("result");
            if (!TextUtils.equals(resultBean.action, "status")) {
                return;
            }
            if (ZoomSDK.getInstance().isLoggedIn()) {
                getListMeetingGroup();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing the listener keeps the SDK from calling back into this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        if (mMeetingServiceListener != null) {
            ZoomSDK zoomSDK = ZoomSDK.getInstance();
            MeetingService meetingService = zoomSDK.getMeetingService();
            meetingService.removeListener(mMeetingServiceListener);
        }
    }

    /**
     * Starts a full reload: the lists and the queue are reset, the "listGroup" request is posted,
     * and its callback queues the groups and begins fetching members.
     */
    private void getListMeetingGroup() {
        // Guards against overlapping refreshes, since status broadcasts can arrive while a load is
        // running. The flag is cleared once every queued group has been processed, or when a
        // request of the load fails.
        if (mIsStart) {
            return;
        }
        mIsStart = true;
        // After the first completed load, teams and teamsTemp refer to the same list object, so
        // clearing either one clears both; the adapter shows a copy until the load ends.
        teams.clear();
        teamsTemp.clear();
        groupBeanQueue.clear();

        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject params = new JSONObject();
            params.put("action", "listGroup");
            params.put("email", new String(email.getBytes(), "UTF-8")); //注意编码
            // The timestamp is sent in whole seconds; for example, 12345678 ms becomes "12345".
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String data = params.toString();
            String encodeString = OnlineService.getEncodeString(data);
            String s = URLEncoder.encode(encodeString, "utf-8");
            if (TextUtils.isEmpty(s)) {
                mIsStart = false;
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestBody == null) {
            mIsStart = false;
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody) //请求参数
                .addHeader("Content-type", "text/plain")
                .build();

        //交给okhttpClient发起请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsStart = false;
                        Toast.makeText(SelectPersonActivity.this,
                                getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on the OkHttp thread; only the failure branch posts to the UI thread, and
                // the success branch moves on to the member chain.
                String string = response.body().string();
                String dataString = OnlineService.getdecodeString(string);
                LogUtils.d("vclog", "onResponse: " + dataString);
                ResultBean resultBean;
                try {
                    resultBean = JSON.parseObject(dataString, ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body counts as no data
                    resultBean = null;
                }
                // data holds a JSON array of groups, which is parsed into MeetingGroupBean
                // objects.
                if (resultBean != null && !TextUtils.isEmpty(resultBean.data)) {
                    List<MeetingGroupBean> groupBeans = JSON.parseArray(resultBean.data, MeetingGroupBean.class);
                    // A logged-in user with no groups sees the empty view instead of an empty
                    // list.
                    if (groupBeans.isEmpty()) {
                        setEmptyView(View.VISIBLE);
                        mIsStart = false;
                        return;
                    }
                    // The queue is refilled in server order, and the first member request is sent
                    // from this callback thread.
                    groupBeanQueue.clear();
                    for (MeetingGroupBean groupBean : groupBeans) {
                        groupBeanQueue.add(groupBean);
                    }
                    getListMeetingGroupMember();
                } else if (resultBean == null || TextUtils.isEmpty(resultBean.data)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIsStart = false;
                            Toast.makeText(SelectPersonActivity.this,
                                    getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posted to the UI thread so it can be called from OkHttp callbacks. VISIBLE shows the empty
     * view and hides the list, GONE does the opposite, and any other value changes nothing.
     */
    private void setEmptyView(int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (visibility) {
                    case View.VISIBLE:
                        mListContainer.setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                        break;
                    case View.GONE:
                        mListContainer.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Created during construction on the main thread, so each member reply (what = 1) is processed
     * there. Overriding dispatchMessage handles the message directly, without using handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ResultBean resultBean = (ResultBean) msg.obj;
                    // A null bean or empty data ends the load here without calling
                    // getListMeetingGroupMember, so the remaining queued groups are not fetched.
                    if (resultBean == null || TextUtils.isEmpty(resultBean.data)) {
                        mIsStart = false;
                        Toast.makeText(SelectPersonActivity.this,
                                getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // data is a JSON array of members for the group whose bean was attached in the
                    // member request callback.
                    List<Member> members = JSON.parseArray(resultBean.data, Member.class);
                    // Pre-checks members whose email is already selected, in every group they
                    // appear in. For example, a selection {a@x} and members [a@x, c@x] leave a@x
                    // checked and c@x unchecked.
                    for (Member member1 : mCheckedMemberList) {
                        for (Member member2 : members) {
                            if (TextUtils.equals(member1.email, member2.email)) {
                                member2.isChecked = true;
                            }
                        }
                    }
                    // The Team is named and numbered from the group bean the request was made for,
                    // not from the member reply.
                    Team team = new Team(resultBean.groupBean.name, members);
                    team.group_id = resultBean.groupBean.group_id;
                    team.total = resultBean.groupBean.total;
                    teamsTemp.add(team);
                    LogUtils.d("vclog", "分组=========================" + resultBean.groupBean.name);
                    // Continues the chain; each reply triggers the next request until the queue is
                    // empty.
                    getListMeetingGroupMember();
                    break;
            }
        }

    };

    /**
     * Polls one group and posts its "listGroupMember" request; the reply goes through mHandler,
     * which calls this method again. With three queued groups there are three requests in
     * sequence, then the empty-queue branch shows the result.
     */
    private void getListMeetingGroupMember() {
        if (groupBeanQueue.isEmpty()) {
            // The adapter gets its own copy, so the next load's clear leaves the shown rows alone.
            recyclerAdapter.update(new ArrayList<>(teamsTemp));
            // From here on, teams and teamsTemp name the same list, which the next load clears.
            teams = teamsTemp;
            mIsStart = false;
            // Shows the list even if every group had no members, since only an empty group list
            // selects the empty view.
            setEmptyView(View.GONE);
            return;
        }
        // poll removes the head, so each group is requested exactly once per load.
        final MeetingGroupBean groupBean = groupBeanQueue.poll();
        RequestBody requestBody = null;
        try {
            String email = AppPreference.getStringValue("user_name");
            JSONObject params = new JSONObject();
            params.put("action", "listGroupMember");
            params.put("group_id", groupBean.group_id);
            params.put("email", new String(email.getBytes(), "UTF-8")); //注意编码
            params.put("timestamp", "" + System.currentTimeMillis() / 1000);
            String data = params.toString();
            String encodeString = OnlineService.getEncodeString(data);
            String s = URLEncoder.encode(encodeString, "utf-8");
            if (TextUtils.isEmpty(s)) {
                mIsStart = false;
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestBody == null) {
            mIsStart = false;
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody) //请求参数
                .addHeader("Content-type", "text/plain")
                .build();

        //交给okhttpClient发起请求
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsStart = false;
                        Toast.makeText(SelectPersonActivity.this,
                                getString(R.string.schedule_fail), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String string = response.body().string();
                String dataString = OnlineService.getdecodeString(string);

                ResultBean resultBean;
                try {
                    resultBean = JSON.parseObject(dataString, ResultBean.class);
                } catch (JSONException e) {
                    // an error page or an undecodable body counts as no data
                    resultBean = null;
                }
                // 解析失败时交给 mHandler 提示失败
                if (resultBean != null) {
                    // Attaching the polled bean lets the handler know which group these members
                    // belong to.
                    resultBean.groupBean = groupBean;
                }
                // A null bean is still sent, so the handler shows the failure toast and clears
                // mIsStart.
                Message message = new Message();
                message.what = 1;
                message.obj = resultBean;
                mHandler.sendMessage(message);
            }
        });


    }


    /**
     * Starts a meeting, either on the personal meeting number when the switch is on or as an
     * instant meeting, then waits for the status listener to invite the selected members once the
     * meeting is running.
     */
    private void onClickBtnStart() {
        // One-element arrays let the anonymous listener store values, because captured locals must
        // be effectively final.
        final boolean[] isInto = {false};
        final long[] meetingNumber = {0l};
        final String[] meetingid = {""};
        final ZoomSDK zoomSDK = ZoomSDK.getInstance();
        if (!zoomSDK.isInitialized()) {
            Toast.makeText(this, getString(R.string.sdk_not_init), Toast.LENGTH_LONG).show();
            return;
        }
        // The HUD stays up until the first status callback, which dismisses it whatever the status
        // is.
        if (!mKProgressHUD.isShowing()) {
            mKProgressHUD.show();
        }

        MeetingService meetingService = zoomSDK.getMeetingService();
        if (mSwitchUsePmi.isChecked()) {
            StartMeetingParams params4LoginUser = new StartMeetingParams();
            // Uses whatever mPmiNumber currently shows, so this relies on getApiPersonalMeeting
            // having already returned.
            params4LoginUser.meetingNo = mPmiNumber.getText().toString();
            meetingService.startMeetingWithParams(SelectPersonActivity.this, params4LoginUser, new MeetingOptions());
        } else {
            InstantMeetingOptions option = new InstantMeetingOptions();
            meetingService.startInstantMeeting(SelectPersonActivity.this, option);
        }
        // Registered after the start call. Each click replaces the earlier listener with a new one,
        // kept in mMeetingServiceListener, which onDestroy removes.
        if (mMeetingServiceListener != null) {
            meetingService.removeListener(mMeetingServiceListener);
        }
        mMeetingServiceListener = new MeetingServiceListener() {
            @Override
            public void onMeetingStatusChanged(MeetingStatus meetingStatus, int errorCode, int internalErrorCode) {
                if (mKProgressHUD.isShowing()) {
                    mKProgressHUD.dismiss();
                }
                switch (meetingStatus) {
                    // Once in the meeting, the topic becomes the service user name followed by the
                    // "myMeeting" string, and the meeting's IDs are read for the invite.
                    case MEETING_STATUS_INMEETING: {
                        if (zoomSDK.getInMeetingService() != null) {
                            zoomSDK.getInMeetingService().setMeetingTopic(String.format("%s%s",
                                    AppPreference.getStringValue("service_user_name", ""),
                                    getString(R.string.myMeeting)));
                        }
                        meetingid[0] = meetingService.getCurrentRtcMeetingID();
                        meetingNumber[0] = meetingService.getCurrentRtcMeetingNumber();

                        JSONArray jsonArray = new JSONArray();
                        // An empty selection still sends the invite, with an empty parties array.
                        if (!mCheckedMemberList.isEmpty()) {
                            for (Member member : mCheckedMemberList) {
                                jsonArray.put(member.email);
                            }
                        }
                        // Type 1 marks this invite as coming from a freshly started meeting; the
                        // four-argument overload builds an "invite" message.
                        notifySelectedMember(meetingNumber[0], meetingid[0], jsonArray, 1);
                    }
                    break;
                    // Leaving the meeting closes this screen.
                    case MEETING_STATUS_DISCONNECTING: {
                        isInto[0] = false;
                        finish();
                    }
                    break;
                    default:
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
     * Calls the selected members into the meeting that is already running, using its current IDs;
     * with nothing selected it only shows a hint and keeps the screen open.
     */
    private void onClickFloatBtn() {
        final ZoomSDK zoomSDK = ZoomSDK.getInstance();
        MeetingService meetingService = zoomSDK.getMeetingService();
        String meetingid = meetingService.getCurrentRtcMeetingID();
        long meetingNumber = meetingService.getCurrentRtcMeetingNumber();
        if (!mCheckedMemberList.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (Member member : mCheckedMemberList) {
                jsonArray.put(member.email);
            }
            // The three-argument overload sends a "callout" message rather than an "invite".
            notifySelectedMember(meetingNumber, meetingid, jsonArray);
            Toast.makeText(this, "邀请成功", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "您还没选择参会人", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a "meeting" status message with the meeting number, UUID and state, and hands it to
     * mServiceHandler like the invite messages.
     */
    private void notifyJoinMeeting(long meetingNumber, String meetingId, int state) {
        JSONObject params = new JSONObject();
        try {
            params.put("action", "meeting");
            params.put("meeting_id", meetingNumber);
            params.put("meeting_uuid", meetingId);
            params.put("status", state);
            String msg = params.toString();
            Message message = new Message();
            message.obj = msg;
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "invite" message: meeting_id is the numeric meeting number, meeting_uuid the meeting ID
     * string, and parties the JSON array of emails.
     */
    private void notifySelectedMember(long meetingNumber, String meetingId, JSONArray jsonArray, int type) {

        JSONObject params = new JSONObject();
        try {
            params.put("action", "invite");
            params.put("meeting_id", meetingNumber);
            params.put("meeting_uuid", meetingId);
            params.put("parties", jsonArray);
            params.put("type", type);
            String msg = params.toString();
            Message message = new Message();
            message.obj = msg;
            mServiceHandler.sendMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same fields as the invite message without "type", under the "callout" action.
     */
    private void notifySelectedMember(long meetingNumber, String meetingId, JSONArray jsonArray) {

        JSONObject params = new JSONObject();
        try {
            params.put("action", "callout");
            params.put("meeting_id", meetingNumber);
            params.put("meeting_uuid", meetingId);
            params.put("parties", jsonArray);
            String msg = params.toString();
            Message message = new Message();
            message.obj = msg;
            mServiceHandler.sendMessage(message);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every message's obj must be a JSON string. It is rebroadcast locally as "action_send_msg"
     * with the string in the "msg" extra, for whichever local receiver is registered for that
     * action.
     */
    private Handler mServiceHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            String content = (String) msg.obj;
            LogUtils.d("vclog", "发送socket广播:" + content);
            // With no callback or handleMessage override, the default dispatch does nothing, so
            // the broadcast below is the only effect.
            super.dispatchMessage(msg);
            // 参数传递，将结果传递出去 content, 发送 广播
            Intent intent = new Intent("action_send_msg");
            intent.putExtra("msg", content);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
    };

    /**
     * Every finish call, including those from the meeting listener and the cancel button, uses the
     * bottom-to-top animation.
     */
    @Override
    public void finish() {
        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
        super.finish();
    }
}
