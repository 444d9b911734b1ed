/*
 * Sets the activity window's status-bar colour and, from API 23, sets or clears only the
 * light-status-bar flag so the icons are dark on a light bar and light otherwise. Below API 21 the
 * method returns without touching the window.
 */
package com.dalvatro.liuhai;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status-bar colour and icon tone.
 */
public class StatusBarUtil {

    /**
     * Colours the status bar (API 21+); dark asks for dark icons, for light bars (API 23+).
     */
    public static void setDarkWithBarColor(Activity activity, boolean dark, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect when the window draws the system-bar background and
        // is not translucent, so both flags are set before the colour.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            // The current flags are read and a single bit is changed, so other system-UI settings
            // on the decor view survive.
            int flags = decorView.getSystemUiVisibility();
            if (dark) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
