/*
 * Application class that starts WebSocketService, applies the saved UI language, and relays Zoom
 * SDK meeting events as JSON over local broadcasts. Outgoing reports are "action_send_msg"
 * broadcasts carrying a "msg" JSON string. Incoming commands arrive as "action_receive_msg"
 * broadcasts carrying a ResultBean, which can remove a user or mute or unmute local audio or
 * video. Status codes are 1 on join, 3 on leave and 4 on an audio or video change; video and audio
 * values are 0 unavailable, 1 on, 2 muted. The meeting number, user id and display name are cached
 * in fields so the leave report can reuse them.
 */
package com.dalvatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.dalvatro.bean.Member;
import com.dalvatro.bean.ResultBean;
import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import us.zoom.sdk.InMeetingAudioController;
import us.zoom.sdk.InMeetingChatMessage;
import us.zoom.sdk.InMeetingEventHandler;
import us.zoom.sdk.InMeetingService;
import us.zoom.sdk.InMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;

public class BaseApp extends MultiDexApplication implements InMeetingServiceListener {


	/**
	 * Cached in onMeetingUserJoin and sent unchanged by onMeetingLeaveComplete; it stays 0 until
	 * the first join event.
	 */
	private long mCurrentMeetingNumber;
	/**
	 * Display name last resolved by sendMeetingStatusChanged; it is null if leave fires before any
	 * status report.
	 */
	private String mName;
	private long mCurrentUserId;
	/**
	 * Built once in onCreate so that openSocket and onTerminate start and stop the same intent.
	 */
	private Intent service;

	/**
	 * Set in onCreate, so the static getters return null if they are called before the application
	 * is created.
	 */
	private static Context mAppContext;
	private static BaseApp mBaseApp;
	/**
	 * Process-wide holder shared through setSelectMember and getSelectMember; it stores the list
	 * reference it is given and is null until set.
	 */
	private static List<Member> memberList;

	@Override
	public void onCreate() {
		super.onCreate();
		mAppContext = this;
		mBaseApp = this;
		// Must exist before DelayServerTask runs, because openSocket starts this intent.
		service = new Intent(mAppContext, WebSocketService.class);

		// Any value other than exactly "English", including a missing preference, selects
		// simplified Chinese.
		String language = AppPreference.getStringValue("language");
		if (TextUtils.equals(language, "English")) {
			setLanguage(Locale.ENGLISH);
		} else {
			setLanguage(Locale.SIMPLIFIED_CHINESE);
		}

		RmCrashHandler.getInstance().Init(this);
		// Runs after setLanguage, so getString resolves the prompt in the chosen language.
		RmCrashHandler.getInstance().SetPromptText(getString(R.string.crash_prompt));

		// Starts the socket service after a short delay instead of directly inside onCreate; the
		// argument 0 is not read.
		new DelayServerTask().execute(0);
		// Incoming socket commands reach mBroadcastReceiver through local broadcasts with this
		// action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_receive_msg");
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);
		LogUtils.setDebug(BuildConfig.LOG_DEBUG);
	}

	/**
	 * Sleeps on a background thread, then calls publishProgress so that openSocket runs in
	 * onProgressUpdate on the main thread. An interrupt only cuts the wait short, and the service
	 * is still started.
	 */
	class DelayServerTask extends AsyncTask<Integer, Integer, String> {

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// 延迟250毫秒启动websocket
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			publishProgress(0);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			openSocket();

		}

	}

	private void openSocket() {
		// From API 26 an app in the background must start the service with startForegroundService,
		// and the started service must then call startForeground promptly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(service);
		} else {
			startService(service);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	public static Context getAppContext() {
		return mAppContext;
	}

	public static BaseApp getInstance() {
		return mBaseApp;
	}

	//设置语言
	private void setLanguage(Locale locale) {
		// setLocale exists from API 17, and older versions assign the public locale field instead.
		// updateConfiguration then applies the locale to this Resources object.
		Resources resources = getResources();
		Configuration configuration = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1)//important, if language not correct,please check this
		{
			configuration.setLocale(locale);
		} else {
			configuration.locale = locale;
		}
		resources.updateConfiguration(configuration, dm);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		// Stops the intent that openSocket started and removes the receiver registered in
		// onCreate.
		stopService(service);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
		ZoomSDK.getInstance().getInMeetingService().removeListener(this);
	}

	public static void setSelectMember(List<Member> members) {
		memberList = members;
	}

	public static List<Member> getSelectMember() {
		return memberList;
	}

	@Override
	public void onMeetingLeaveComplete(long l) {
		// Reports status 3 with the ids cached at join and the last resolved name, and sends 0 for
		// video and audio.
		sendMeetingStatus(mCurrentMeetingNumber, mCurrentUserId, 3, mName, 0, 0);
		LogUtils.d("qifa","---------------onMeetingLeaveComplete-----------------");
	}

	@Override
	public void onMeetingUserJoin(List<Long> list) {
		LogUtils.d("qifa","---------------onMeetingUserJoin-----------------");
		// Caches the ids for the later leave report.
		mCurrentUserId = ZoomSDK.getInstance().getInMeetingService().getMyUserID();
		mCurrentMeetingNumber = ZoomSDK.getInstance().getInMeetingService().getCurrentMeetingNumber();

		// The join report (status 1) comes from join-time settings, not live state. Video is 2 if
		// turning off video on join is enabled, else 1. Audio is 0 without VoIP auto-connect,
		// otherwise 2 if mute-on-join is enabled, else 1. For example, with auto-connect on, mute
		// on and the video setting off, the report sends video 1 and audio 2.
		boolean camera = ZoomSDK.getInstance().getMeetingSettingsHelper().isTurnOffMyVideoWhenJoinMeetingEnabled();
		boolean audio = ZoomSDK.getInstance().getMeetingSettingsHelper().isAutoConnectVoIPWhenJoinMeetingEnabled();
		boolean isMute = ZoomSDK.getInstance().getMeetingSettingsHelper().isMuteMyMicrophoneWhenJoinMeetingEnabled();
		sendMeetingStatusChanged(1, camera ? 2 : 1, audio ? (isMute ? 2 : 1) : 0);
	}

	@Override
	public void onMeetingUserLeave(List<Long> list) {
		LogUtils.d("qifa","---------------onMeetingUserLeave-----------------");
	}

	@Override
	public void onMeetingUserUpdated(long l) {
		LogUtils.d("qifa","---------------onMeetingUserUpdated-----------------");
	}

	@Override
	public void onMeetingFail(int i, int i1) {

	}

	@Override
	public void onMeetingActiveVideo(long l) {

	}

	@Override
	public void onSinkAllowAttendeeChatNotification(int i) {

	}

	@Override
	public void onSinkAttendeeChatPriviledgeChanged(int i) {

	}

	@Override
	public void onUserNetworkQualityChanged(long l) {

	}

	@Override
	public void onHostAskUnMute(long l) {

	}

	@Override
	public void onHostAskStartVideo(long l) {

	}

	@Override
	public void onActiveVideoUserChanged(long l) {

	}

	@Override
	public void onActiveSpeakerVideoUserChanged(long l) {

	}

	@Override
	public void onSpotlightVideoChanged(boolean active) {

	}

	@Override
	public void onMicrophoneStatusError(InMeetingAudioController.MobileRTCMicrophoneError mobileRTCMicrophoneError) {

	}

	@Override
	public void onUserAudioStatusChanged(long l) {
		audioAndVideoStateChanged();
		LogUtils.d("qifa","---------------onUserAudioStatusChanged-----------------");
	}

	@Override
	public void onMeetingNeedColseOtherMeeting(InMeetingEventHandler inMeetingEventHandler) {

	}

	@Override
	public void onMeetingNeedPasswordOrDisplayName(boolean b, boolean b1, InMeetingEventHandler inMeetingEventHandler) {

	}

	@Override
	public void onWebinarNeedRegister() {

	}

	@Override
	public void onJoinWebinarNeedUserNameAndEmail(InMeetingEventHandler inMeetingEventHandler) {

	}

	@Override
	public void onMeetingSecureKeyNotification(byte[] bytes) {

	}

	@Override
	public void onChatMessageReceived(InMeetingChatMessage inMeetingChatMessage) {

	}

	@Override
	public void onFreeMeetingReminder(boolean b, boolean b1, boolean b2) {

	}

	@Override
	public void onMeetingHostChanged(long l) {
		// Reports only when the local user is host, sending the meeting number and the local user
		// id as a sendHost message; the event's argument is not used.
		InMeetingService service = ZoomSDK.getInstance().getInMeetingService();

		if (service.isHostUser(service.getMyUserID())) {
			sendMeetingHost(service.getCurrentMeetingNumber(), service.getMyUserID());
		}
	}

	@Override
	public void onMeetingCoHostChanged(long l) {
		// Uses the same host check as onMeetingHostChanged, so a co-host change is reported only
		// when the local user is the host.
		InMeetingService service = ZoomSDK.getInstance().getInMeetingService();

		if (service.isHostUser(service.getMyUserID())) {
			sendMeetingHost(service.getCurrentMeetingNumber(), service.getMyUserID());
		}
	}


	@Override
	public void onLowOrRaiseHandStatusChanged(long l, boolean b) {

	}

	@Override
	public void onUserNameChanged(long l, String s) {

	}

	@Override
	public void onUserAudioTypeChanged(long l) {
		audioAndVideoStateChanged();
		LogUtils.d("qifa","---------------onUserAudioTypeChanged-----------------");
	}

	@Override
	public void onMyAudioSourceTypeChanged(int i) {

	}

	@Override
	public void onUserVideoStatusChanged(long l) {
		audioAndVideoStateChanged();
		LogUtils.d("qifa","---------------audioAndVideoStateChanged-----------------");
	}

	@Override
	public void onSilentModeChanged(boolean enabled) {

	}

	/**
	 * Reads live state. Video is 0 if it cannot be unmuted, else 2 when muted or 1 when on. Audio
	 * is 0 when not connected, else 2 when muted or 1 when on. For example, with video on and
	 * muted but connected audio, it sends status 4, video 1 and audio 2.
	 */
	private void audioAndVideoStateChanged() {
		boolean videoAvailable = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController().canUnmuteMyVideo();
		boolean videoMuted = ZoomSDK.getInstance().getInMeetingService().getInMeetingVideoController().isMyVideoMuted();

		boolean audioAvailable = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isAudioConnected();
		boolean audioMuted = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isMyAudioMuted();
		sendMeetingStatusChanged(4, videoAvailable ? (videoMuted ? 2 : 1) : 0, audioAvailable ? (audioMuted ? 2 : 1) : 0);

	}

	private void sendMeetingStatusChanged(int status, int video, int audio) {
		InMeetingService service = ZoomSDK.getInstance().getInMeetingService();
		// The name comes from the saved service_user_name preference first, then the SDK user
		// name, then the device model if there is no user info. The result is kept in mName for
		// the leave report.
		String user_name = AppPreference.getStringValue("service_user_name");

		if (TextUtils.isEmpty(user_name)) {
			if (service.getMyUserInfo() == null) {
				mName = Build.MODEL;
			} else {
				mName = service.getMyUserInfo().getUserName();
			}
		} else {
			mName = user_name;
		}
		// Unlike the leave report, this report reads the ids live from the SDK.
		sendMeetingStatus(service.getCurrentMeetingNumber(), service.getMyUserID(), status, mName, video, audio);
	}

	private void sendMeetingHost(long meeting_id, long parties_id) {
		// If building the JSON throws, the exception is printed and nothing is broadcast.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", "sendHost");
			jsonObject.put("meeting_id", meeting_id);
			jsonObject.put("parties_id", parties_id);
			String msg = jsonObject.toString();
			Intent intent = new Intent("action_send_msg");
			intent.putExtra("msg", msg);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void sendMeetingStatus(long meeting_id, long parties_id, int status, String name, int video, int audio) {
		// Builds a flat object such as
		// {"action":"meeting","meeting_id":…,"parties_id":…,"status":4,"name":…,"video":1,"audio":2}
		// and sends its string form as a local broadcast.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", "meeting");
			jsonObject.put("meeting_id", meeting_id);
			jsonObject.put("parties_id", parties_id);
			jsonObject.put("status", status);
			jsonObject.put("name", name);
			jsonObject.put("video", video);
			jsonObject.put("audio", audio);
			String msg = jsonObject.toString();
			Intent intent = new Intent("action_send_msg");
			intent.putExtra("msg", msg);
			LogUtils.d("qifa","sendMeetingStatus======" + msg);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			InMeetingService service = ZoomSDK.getInstance().getInMeetingService();
			ResultBean resultBean = (ResultBean) intent.getSerializableExtra("result");
			// An intent without a "result" extra is ignored.
			if (resultBean == null) {
				return;
			}
			if (TextUtils.equals(resultBean.action, "removeMeetingUser")) {
				// User removal is attempted only while the local user is the meeting host.
				if (service != null && service.isMeetingHost()) {
					service.removeUser(resultBean.parties_id);
				}
			} else if (TextUtils.equals(resultBean.action, "audio")) {
				// An open value of 1 means unmute, and any other value mutes. The mute is applied
				// only when the command's meeting_id matches the current meeting, but the status
				// report is sent either way.
				boolean open = resultBean.open == 1;
				if (service.getCurrentMeetingNumber() == resultBean.meeting_id) {
					service.getInMeetingAudioController().muteMyAudio(!open);
				}

				boolean audioAvailable = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isAudioConnected();
				// Connected audio is reported from the requested open value, not read back from
				// the controller, while video is read live as 2 if muted, else 1.
				sendMeetingStatusChanged(4, service.getInMeetingVideoController().isMyVideoMuted() ? 2 : 1, audioAvailable ? (resultBean.open == 1 ? 1 : 2) : 0);
			} else if (TextUtils.equals(resultBean.action, "video")) {
				boolean open = resultBean.open == 1;
				if (service.getCurrentMeetingNumber() == resultBean.meeting_id) {
					service.getInMeetingVideoController().muteMyVideo(!open);
				}
				boolean audioAvailable = ZoomSDK.getInstance().getInMeetingService().getInMeetingAudioController().isAudioConnected();
				// Mirrors the audio branch: video is reported as requested (1 open, 2 closed),
				// while audio is read live as 0, 1 or 2.
				sendMeetingStatusChanged(4, resultBean.open == 1 ? 1 : 2, audioAvailable ? (service.getInMeetingAudioController().isMyAudioMuted() ? 2 : 1) : 0);
			}
		}
	};

}
