/*
 * Checks MainActivity's settings tab and the personal meeting screen it opens, against the test
 * server's data for Alice. Values load asynchronously, so tests poll with waitFor before reading
 * text. Saves are confirmed by the screen finishing and by the tab's refreshed text. Sign-out is
 * checked across the SDK and the socket. The language choice is checked as a stored preference
 * that BaseApp applies when it is created again.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.dalvatro.bean.ResultBean;
import com.dalvatro.utils.AppPreference;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import us.zoom.sdk.ZoomSDK;

/** Personal meeting settings, sign out, language. */
public class SettingsTest extends JobTestBase {
    /** MainActivity on its settings tab. */
    private MainActivity openSettings() {
        MainActivity main = open(MainActivity.class, new Intent(BaseApp.getAppContext(), MainActivity.class));
        main.findViewById(R.id.rd_menu_setting).performClick();
        idle();
        return main;
    }

    @Test
    public void personalMeetingSettingsLoadAndSave() throws Exception {
        signIn(ALICE);
        MainActivity main = openSettings();
        TextView pmi = main.findViewById(R.id.setting_pmi_number);
        // The tab shows Alice's personal meeting number once the server replies, and the click
        // then hands that data to the edit screen.
        waitFor(() -> "2000000001".equals(pmi.getText().toString()));
        main.findViewById(R.id.setting_person_meeting).performClick();
        PersonMeetingSettingActivity edit = open(PersonMeetingSettingActivity.class, shadowOf(main).getNextStartedActivity());
        EditText number = edit.findViewById(R.id.tv_meeting_number);
        assertEquals("2000000001", number.getText().toString());
        assertEquals("111111", ((TextView) edit.findViewById(R.id.tv_meeting_password)).getText().toString());
        assertTrue(((Switch) edit.findViewById(R.id.host_video_open_switch)).isChecked());
        assertFalse(((Switch) edit.findViewById(R.id.before_join_switch)).isChecked());

        // Saving a new number finishes the edit screen once the server accepts it.
        number.setText("88886666");
        edit.findViewById(R.id.txt_top_save).performClick();
        waitFor(edit::isFinishing);
        // BaseEvent 3 makes the settings tab reload the number from the server.
        waitFor(() -> "88886666".equals(pmi.getText().toString()));
    }

    @Test
    public void meetingNumberRulesAndServerRefusal() throws Exception {
        // The server does not know this address, so the save reaches the server and is refused
        // with the server's own message.
        AppPreference.setStringValue("user_name", "nobody@example.com");
        PersonMeetingSettingActivity edit = open(PersonMeetingSettingActivity.class,
                new Intent(BaseApp.getAppContext(), PersonMeetingSettingActivity.class)
                        .putExtra(PersonMeetingSettingActivity.KEY_PERSON_MEETING_DATA, new ResultBean()));
        EditText number = edit.findViewById(R.id.tv_meeting_number);
        TextView error = edit.findViewById(R.id.pmiNumberError);
        TextView save = edit.findViewById(R.id.txt_top_save);
        // Each case pairs an input with its expected error text, and an empty expectation means
        // save is enabled. Empty input fails, a leading zero fails, 2 characters is too short and
        // 12 too long, while "+12" and an 11-digit number pass.
        String[][] cases = {{"", edit.getString(R.string.pmiEmpty)}, {"0123", edit.getString(R.string.pmiZeroStart)},
                {"12", edit.getString(R.string.pmiMinLen)}, {"123456789012", edit.getString(R.string.pmiMaxLen)},
                {"+12", ""}, {"12345678901", ""}};
        for (String[] c : cases) {
            number.setText(c[0]);
            // The input doubles as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], error.getText().toString());
            assertEquals(c[0], c[1].isEmpty(), save.isEnabled());
        }

        // The server's refusal text appears as a toast, and the screen stays open for another try.
        save.performClick();
        waitFor(() -> "unknown user".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());

        // An empty error page fails the save like a lost connection.
        failApi();
        save.performClick();
        waitFor(() -> edit.getString(R.string.schedule_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
    }

    @Test
    public void signOutLogsOutOfSdkAndSocketAndReturnsToSplash() throws Exception {
        signIn(ALICE);
        MainActivity main = openSettings();
        // Logout has to reach both the SDK and the socket before the activity finishes and opens
        // SplashActivity.
        main.findViewById(R.id.btn_logout).performClick();
        waitFor(main::isFinishing);
        assertFalse(ZoomSDK.getInstance().isLoggedIn());
        assertNotNull(sentWith("\"logout\""));
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(main.getString(R.string.logout_sucess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageChoiceIsStoredAndAppliedAtNextStart() throws Exception {
        MainActivity main = openSettings();
        // The choice is only stored. The locale changes when BaseApp.onCreate runs again, which
        // the test calls directly.
        main.findViewById(R.id.language_english).performClick();
        assertEquals("English", AppPreference.getStringValue("language"));
        assertEquals(main.getString(R.string.restart_effect), ShadowToast.getTextOfLatestToast());
        BaseApp.getInstance().onCreate();
        assertEquals(Locale.ENGLISH, BaseApp.getInstance().getResources().getConfiguration().locale);

        // Chinese maps to simplified Chinese on the next create.
        main.findViewById(R.id.language_chinese).performClick();
        BaseApp.getInstance().onCreate();
        assertEquals(Locale.SIMPLIFIED_CHINESE, BaseApp.getInstance().getResources().getConfiguration().locale);
    }
}
