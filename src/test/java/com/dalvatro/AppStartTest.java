/*
 * Robolectric tests of app start-up and the splash screen, each run against the fresh server that
 * JobTestBase points the app at. They check that the application applies the language pref to the
 * locale, installs RmCrashHandler and starts WebSocketService. They also check that the splash
 * hides login when SDK initialisation reports an error, and that a signed-in user goes straight to
 * MainActivity. The last test checks that the domain dialog refuses an empty address and stores
 * both the address and its host.
 */
package com.dalvatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.dalvatro.service.WebSocketService;
import com.dalvatro.utils.AppPreference;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App start, splash, server address. */
public class AppStartTest extends JobTestBase {

    @Test
    public void appStartSetsLocaleCrashHandlerAndStartsSocketService() throws Exception {
        BaseApp app = BaseApp.getInstance();
        assertEquals(Locale.SIMPLIFIED_CHINESE, app.getResources().getConfiguration().locale);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof RmCrashHandler);
        // The service is started from a delayed background task, so the test polls the looper
        // instead of checking at once.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(WebSocketService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        AppPreference.setStringValue("language", "English");
        // Calling onCreate again makes the application re-read the language pref, so "English" now
        // gives Locale.ENGLISH.
        app.onCreate();
        assertEquals(Locale.ENGLISH, app.getResources().getConfiguration().locale);
    }

    @Test
    public void splashShowsLoginAndJoinOnceSdkIsReady() throws Exception {
        SplashActivity splash = open(SplashActivity.class, null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.login).getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.join).getVisibility());

        // A non-zero error code counts as a failed initialisation: retry appears and login is
        // hidden.
        splash.onZoomSDKInitializeResult(1, 7);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.doRetry).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void splashAutoLoginOpensMain() throws Exception {
        signIn(ALICE);
        SplashActivity splash = open(SplashActivity.class, null);
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void domainDialogStoresAddressAndHost() throws Exception {
        SplashActivity splash = open(SplashActivity.class, null);
        splash.findViewById(R.id.domain).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.domain_edit);
        // The hint shows the stored zoom_domain, which startServer set to this server's URL.
        assertEquals(server.getUrl(), edit.getHint().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(splash.getString(R.string.domain_not_empty), ShadowToast.getTextOfLatestToast());

        edit.setText("http://meet.example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both forms are kept: the full address for the API and socket, and the bare host as
        // "domain" for the meeting SDK.
        assertEquals("http://meet.example.org", AppPreference.getStringValue("zoom_domain"));
        assertEquals("meet.example.org", AppPreference.getStringValue("domain"));
    }
}
