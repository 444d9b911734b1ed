/*
 * Signs the user in to a Zoom account and, on success, records the personal meeting details and
 * opens MainActivity. The login button calls loginWithZoom, and the SDK reports the outcome
 * through onZoomSDKLoginResult. This screen only receives that result while it is resumed, because
 * the authentication listener is added in onResume and removed in onPause. A successful login
 * stores the user name, broadcasts "login_success" and requests the meeting list. The one-shot
 * onListMeeting callback then saves the first personal meeting it finds.
 */
package com.dalvatro;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.dalvatro.utils.AlarmUtil;
import com.dalvatro.utils.AppPreference;
import com.dalvatro.utils.LogUtils;

import java.util.List;

import us.zoom.sdk.MeetingItem;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.PreMeetingServiceListener;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;

public class LoginActivity extends Activity implements ZoomSDKAuthenticationListener, View.OnClickListener, PreMeetingServiceListener{
	private EditText mEdtUserName;
	private EditText mEdtPassword;
	private TextView mBtnLogin;

	private View mCancelBtn;

	/**
	 * Login guard: it is true from a login tap until the request fails to start or a result
	 * arrives, and further taps are ignored meanwhile.
	 */
	private boolean m_bIsDoLogin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		mEdtUserName = findViewById(R.id.userName);
		mEdtPassword = findViewById(R.id.password);
		mEdtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The last user name saved after a successful login is prefilled, and focus moves to the
		// password field.
		String strName = AppPreference.getStringValue("user_name");
		if(!TextUtils.isEmpty(strName)) {
			mEdtUserName.setText(strName);
			mEdtPassword.requestFocus();
		}
		mBtnLogin = findViewById(R.id.btnLogin);
		mBtnLogin.setOnClickListener(this);
		mKProgressHUD = KProgressHUD.create(this)
				.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
				.setLabel(getString(R.string.login_loading))
				.setCancellable(true)
				.setAnimationSpeed(2)
				.setDimAmount(0.5f);
		mCancelBtn = findViewById(R.id.txt_top_cancel);
		mCancelBtn.setOnClickListener(this);
		findViewById(R.id.privacy_url).setOnClickListener(this);
	}

	/**
	 * Returns true only when Build.MANUFACTURER matches a fixed manufacturer name, ignoring case.
	 */
	public static boolean isEMUI() {
		final String manufacturer = "HUAWEI";
		if (manufacturer.equalsIgnoreCase(Build.MANUFACTURER)) {
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		ZoomSDK zoomSDK = ZoomSDK.getInstance();
		// The listener is added only to an initialized SDK, so login results reach this screen
		// only in that case.
		if (zoomSDK.isInitialized()) {
			zoomSDK.addAuthenticationListener(this);
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		ZoomSDK zoomSDK = ZoomSDK.getInstance();
		if (zoomSDK.isInitialized()) {
			zoomSDK.removeAuthenticationListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btnLogin) {
			onClickBtnLogin(v);
		} else if(v.getId() == R.id.txt_top_cancel){
			finish();
		} else if(v.getId() == R.id.privacy_url) {
			Intent intent = new Intent(this, PermissionActivity.class);
			startActivity(intent);
		}
	}

	private void onClickBtnLogin(View view) {
		if(m_bIsDoLogin)
			return;
		m_bIsDoLogin = true;
		// Both fields are trimmed, so a password of only spaces counts as empty, and leading or
		// trailing spaces are never sent.
		String userName = mEdtUserName.getText().toString().trim();
		String userPassword = mEdtPassword.getText().toString().trim();

		if (userName.length() == 0 || userPassword.length() == 0) {
			AlarmUtil.showToast(this, mBtnLogin, getString(R.string.input_email_pwd), Toast.LENGTH_LONG);
			m_bIsDoLogin = false;
			return;
		}

		// A non-zero return means the request did not start, so the guard is reset here. On zero,
		// the guard stays set until onZoomSDKLoginResult runs.
		int ret = ZoomSDK.getInstance().loginWithZoom(userName, userPassword);
		if(ret != 0) {
			AlarmUtil.showToast(this, mBtnLogin, getString(R.string.sdk_not_init), Toast.LENGTH_LONG);
			m_bIsDoLogin = false;
		}

	}

	@Override
	public void onZoomIdentityExpired() {
	}

	@Override
	public void onZoomAuthIdentityExpired() {
	}

	private KProgressHUD mKProgressHUD;
	
	@Override
	public void onZoomSDKLoginResult(final long result) {
		if(mKProgressHUD.isShowing()) {
			mKProgressHUD.dismiss();
		}
		if (result == 0) {
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("login_success"));
			// The stored name is read from the field when the result arrives; it seeds the prefill
			// in onCreate next time.
			AppPreference.setStringValue("user_name", mEdtUserName.getText().toString().trim());
			ZoomSDK zoomSDK = ZoomSDK.getInstance();
	        if (zoomSDK.isInitialized()) {
	            PreMeetingService preMeetingService =  zoomSDK.getPreMeetingService();
                // The list is requested before this activity registers as a listener, and
                // onListMeeting unregisters it after handling one list.
                preMeetingService.listMeeting();
	            preMeetingService.addListener(this);
	        }
			AlarmUtil.showToast(this, mBtnLogin, getString(R.string.login_sucess), Toast.LENGTH_SHORT);
			Intent intent = new Intent(this, MainActivity.class);
			// NEW_TASK together with CLEAR_TASK drops every activity in the task, so pressing back
			// in MainActivity does not return to this screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("isEnter", true);
			startActivity(intent);
			finish();
		} else {
			// Failure toasts are posted to the main thread. Result 1019 shows the
			// account_is_locked message, and any other non-zero value shows the name/password
			// error.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(result == 1019) {
						AlarmUtil.showToast(LoginActivity.this, mBtnLogin, getString(R.string.account_is_locked), Toast.LENGTH_SHORT);
					} else {
						AlarmUtil.showToast(LoginActivity.this, mBtnLogin, getString(R.string.name_pwd_error), Toast.LENGTH_SHORT);
					}
				}
			});
		}
		// The guard is reset after either outcome so the button works again.
		m_bIsDoLogin = false;
	}

	@Override
	public void onZoomSDKLogoutResult(long result) {
		if (result == 0) {
			AlarmUtil.showToast(this, mBtnLogin, getString(R.string.logout_sucess), Toast.LENGTH_SHORT);
		} else {
			AlarmUtil.showToast(this, mBtnLogin, getString(R.string.logout_fail), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including the cancel button and the finish after login, plays the
		// bottom-to-top transition.
		overridePendingTransition(R.anim.bottom_to_top_in, R.anim.bottom_to_top_out);
	}

	@Override
	protected void onDestroy() {
		if(mKProgressHUD != null) {
			mKProgressHUD.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onListMeeting(int errorCode, List<Long> meetings) {
		ZoomSDK zoomSDK = ZoomSDK.getInstance();
		if(zoomSDK.isInitialized()) {
			PreMeetingService service = zoomSDK.getPreMeetingService();
			if(service != null) {
				// registered for this one list only
				service.removeListener(this);
				// The loop stops at the first personal meeting. If there is none, the stored
				// meeting number and id keep their earlier values.
				for(Long id : meetings) {
					LogUtils.d("qifa", "id:" + id);
					MeetingItem meetingItem = service.getMeetingItemByUniqueId(id);
					if(meetingItem.isPersonalMeeting()) {
						AppPreference.setStringValue("user_meeting_number", meetingItem.getMeetingNumber() + "");
						AppPreference.setLongValue("user_meeting_id", id);
						break;
					}
				}
			}
		}
	}

	@Override
	public void onUpdateMeeting(int i, long l) {

	}

	@Override
	public void onDeleteMeeting(int i) {

	}

	@Override
	public void onScheduleMeeting(int i, long l) {

	}
}
