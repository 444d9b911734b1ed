/*
 * Shows the account name and email from preferences, plus the personal meeting number fetched over
 * HTTP. The request is JSON encoded by OnlineService and POSTed with OkHttp. The reply is decoded
 * and parsed by fastjson into a ResultBean. OkHttp's background callback hands the bean to
 * mHandler, which stores it and updates the number on the main thread. An EventBus event 3
 * triggers the same fetch again. Logout goes through the SDK, and a one-shot listener turns its
 * result into a BaseEvent. The language choice is only stored in a preference.
 */
package com.dalvatro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.dalvatro.bean.BaseEvent;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.OnlineService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.io.IOException;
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

import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;

/**
 * Second tab of MainActivity: account, personal meeting settings, language and sign out.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    private TextView mPmiNumber;
    /**
     * Null until the first successful reply. After that, it holds the latest one, which is handed
     * to PersonMeetingSettingActivity.
     */
    private ResultBean mResultBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so events can arrive while the
        // view is being recreated.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, container, false);
        ((TextView) view.findViewById(R.id.setting_user_name)).setText(AppPreference.getStringValue("service_user_name"));
        ((TextView) view.findViewById(R.id.setting_email)).setText(AppPreference.getStringValue("user_name"));
        mPmiNumber = view.findViewById(R.id.setting_pmi_number);
        view.findViewById(R.id.setting_person_meeting).setOnClickListener(this);
        view.findViewById(R.id.btn_logout).setOnClickListener(this);

        RadioGroup languageGroup = view.findViewById(R.id.language_group);
        // checked before the listener is set, so restoring the choice stores nothing
        languageGroup.check(TextUtils.equals(AppPreference.getStringValue("language"), "English")
                ? R.id.language_english : R.id.language_chinese);
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than English stores "Chinese". Nothing here reapplies the language,
                // which is why the toast asks for a restart.
                AppPreference.setStringValue("language", checkedId == R.id.language_english ? "English" : "Chinese");
                Toast.makeText(getActivity(), getString(R.string.restart_effect), Toast.LENGTH_SHORT).show();
            }
        });

        // Runs each time the view is created, so returning to this tab refetches the number.
        getApiPersonalMeeting();
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_person_meeting) {
            Intent intent = new Intent(getActivity(), PersonMeetingSettingActivity.class);
            // the settings screen reloads from the server itself, so an empty bean is enough before the first reply
            intent.putExtra(PersonMeetingSettingActivity.KEY_PERSON_MEETING_DATA,
                    mResultBean != null ? mResultBean : new ResultBean());
            startActivity(intent);
        } else if (id == R.id.btn_logout) {
            // Removing before adding keeps a single registration when logout is tapped more than
            // once.
            ZoomSDK.getInstance().removeAuthenticationListener(mAuthenticationListener);
            ZoomSDK.getInstance().addAuthenticationListener(mAuthenticationListener);
            ZoomSDK.getInstance().logoutZoom();
        }
    }

    private ZoomSDKAuthenticationListener mAuthenticationListener = new ZoomSDKAuthenticationListener() {
        @Override
        public void onZoomSDKLoginResult(long result) {
        }

        @Override
        public void onZoomSDKLogoutResult(long result) {
            LogUtils.d("qifa", "退出登录: " + result);
            // One-shot: the listener removes itself after the first logout result, whatever that
            // result is.
            ZoomSDK.getInstance().removeAuthenticationListener(this);
            if (result == 0) {
                // Success posts event 1 with an empty message. Failure posts event 2 with the SDK
                // code as its text, for example "5" for a result of 5.
                EventBus.getDefault().post(new BaseEvent(1, ""));
            } else {
                EventBus.getDefault().post(new BaseEvent(2, String.valueOf(result)));
            }
        }

        @Override
        public void onZoomIdentityExpired() {
        }

        @Override
        public void onZoomAuthIdentityExpired() {
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BaseEvent event) {
        // Only event 3 is acted on here. Codes 1 and 2, which this fragment posts itself, are
        // ignored.
        if (event.getEvent() == 3) {
            getApiPersonalMeeting();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Runs on the main thread, so touching mPmiNumber is allowed here but not in the
            // OkHttp callback. Messages with any other what value are dropped.
            if (msg.what == 1) {
                mResultBean = (ResultBean) msg.obj;
                // meeting_id is a long, so %d fits it. A reply without that field shows 0.
                mPmiNumber.setText(String.format("%d", mResultBean.meeting_id));
            }
        }
    };

    /**
     * Fetches the personal meeting as SelectPersonActivity does and shows its number.
     */
    private void getApiPersonalMeeting() {
        OkHttpClient client = new OkHttpClient();
        RequestBody requestBody = null;
        try {
            // If the stored email is missing, getBytes below throws. The catch then leaves
            // requestBody null, and the method returns without sending.
            String email = AppPreference.getStringValue("user_name");
            JSONObject params = new JSONObject();
            params.put("action", "getApiPersonalMeeting");
            params.put("email", new String(email.getBytes(), "UTF-8"));
            // The JSON is first encoded by OnlineService.getEncodeString and then URL-encoded as
            // UTF-8. An empty result sends nothing.
            String s = URLEncoder.encode(OnlineService.getEncodeString(params.toString()), "utf-8");
            if (TextUtils.isEmpty(s)) {
                return;
            }
            requestBody = RequestBody.create(MediaType.parse("text/plain"), s);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e("qifa", e);
        }
        // Null here only if building the body threw.
        if (requestBody == null) {
            return;
        }
        Request request = new Request.Builder()
                .url(OnlineService.getBaseUrl())
                .post(requestBody)
                .addHeader("Content-type", "text/plain")
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure is only logged. The number shown and mResultBean keep their earlier
                // values.
                LogUtils.d("qifa", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Decodes with OnlineService.getdecodeString before parsing. A bad body or
                    // parse error lands in the catch and is logged.
                    String dataString = OnlineService.getdecodeString(response.body().string());
                    ResultBean resultBean = JSON.parseObject(dataString, ResultBean.class);
                    // fastjson returns null for empty input, and the handler would fail on a null
                    // bean, so that case stops here.
                    if (resultBean == null) {
                        return;
                    }
                    Message message = new Message();
                    message.what = 1;
                    message.obj = resultBean;
                    mHandler.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e("qifa", e);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Removes the logout listener in case the fragment goes away before the SDK reports the
        // result.
        ZoomSDK.getInstance().removeAuthenticationListener(mAuthenticationListener);
    }
}
