package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.dalvatro.utils.AppPreference;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingStatus;
import us.zoom.sdk.ZoomSDK;

/** Sign in, privacy page, join by number, join by link. */
public class LoginJoinTest extends JobTestBase {

    /** Splash with the SDK initialised; clicks the view and returns the activity it starts. */
    private Intent fromSplash(int viewId) {
        SplashActivity splash = open(SplashActivity.class, null);
        // Idling lets the splash finish SDK initialisation before the click.
        idle();
        splash.findViewById(viewId).performClick();
        // getNextStartedActivity also removes the intent, so each call sees only the next start.
        return shadowOf(splash).getNextStartedActivity();
    }

    private LoginActivity login(String name, String password) {
        LoginActivity login = open(LoginActivity.class, fromSplash(R.id.login));
        ((EditText) login.findViewById(R.id.userName)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        return login;
    }

    private static MeetingService meetings() {
        return ZoomSDK.getInstance().getMeetingService();
    }

    @Test
    public void signInSavesNameFindsPersonalMeetingAndOpensMain() throws Exception {
        // The leading space is there to check that the stored user_name is trimmed.
        LoginActivity login = login(" " + ALICE, "secret");
        assertEquals(ALICE, AppPreference.getStringValue("user_name"));
        // The expected personal meeting number is the email hash with its sign bit cleared, added
        // to 1000000000 as a long. For example, a hash of -1 masks to 2147483647 and gives
        // 3147483647, beyond int range.
        assertEquals(String.valueOf(1000000000L + (ALICE.hashCode() & 0x7fffffffL)),
                AppPreference.getStringValue("user_meeting_number"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInRefusalsShowTheirText() throws Exception {
        // An empty password is refused with input_email_pwd.
        LoginActivity login = login(ALICE, "");
        assertEquals(login.getString(R.string.input_email_pwd), ShadowToast.getTextOfLatestToast());

        // The next SDK login returns this code, which the screen must show as account_is_locked.
        ZoomSDK.setNextLoginResult(1019);
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(login.getString(R.string.account_is_locked), ShadowToast.getTextOfLatestToast());

        ZoomSDK.setNextLoginResult(1001);
        login.findViewById(R.id.btnLogin).performClick();
        idle();
        assertEquals(login.getString(R.string.name_pwd_error), ShadowToast.getTextOfLatestToast());
        // After refusals the screen stays open and the SDK is not signed in.
        assertTrue(!login.isFinishing() && !ZoomSDK.getInstance().isLoggedIn());
    }

    @Test
    public void privacyLinkLoadsThePolicyPage() throws Exception {
        LoginActivity login = open(LoginActivity.class, fromSplash(R.id.login));
        login.findViewById(R.id.privacy_url).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        PermissionActivity page = open(PermissionActivity.class, next);
        WebView web = page.findViewById(R.id.myWeb);
        // The policy page's address is fixed; it does not follow the typed server address.
        assertEquals("http://www.meetcloud.example/use_policy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void joinByNumberJoinsTheTypedMeeting() throws Exception {
        Intent next = fromSplash(R.id.join);
        // The join button marks its intent with from = "1".
        assertEquals("1", next.getStringExtra("from"));
        JoinActivity join = open(JoinActivity.class, next);
        join.findViewById(R.id.btn_join).performClick();
        idle();
        // An empty number only shows meeting_number_empty, and the meeting status stays IDLE.
        assertEquals(join.getString(R.string.meeting_number_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(MeetingStatus.MEETING_STATUS_IDLE, meetings().getMeetingStatus());

        ((EditText) join.findViewById(R.id.edit_meeting_number)).setText("123456789");
        join.findViewById(R.id.btn_join).performClick();
        idle();
        assertEquals(MeetingStatus.MEETING_STATUS_INMEETING, meetings().getMeetingStatus());
        assertEquals(123456789L, meetings().getCurrentRtcMeetingNumber());
    }

    @Test
    public void joinByLinkOnSplashAndThroughItToMain() throws Exception {
        // Without sign-in, the splash itself joins the meeting named by confno.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dalvatro://join?confno=222333444&pwd=1&tk=t"));
        ActivityController<SplashActivity> open = build(SplashActivity.class, link);
        idle();
        assertEquals(222333444L, meetings().getCurrentRtcMeetingNumber());
        meetings().leaveCurrentMeeting(true);
        idle();
        open.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dalvatro://join?confno=333444555")));
        // idleFor rather than idle, so work the activity posts with a delay also runs before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(333444555L, meetings().getCurrentRtcMeetingNumber());
        meetings().leaveCurrentMeeting(true);
        idle();

        signIn(ALICE);
        // Once signed in, the splash passes the link on to MainActivity, and the join happens only
        // after Main is set up.
        link.setData(Uri.parse("dalvatro://join?confno=555666777"));
        SplashActivity splash = open(SplashActivity.class, link);
        Intent main = shadowOf(splash).getNextStartedActivity();
        build(MainActivity.class, main);
        idle();
        assertEquals(555666777L, meetings().getCurrentRtcMeetingNumber());
    }
}
