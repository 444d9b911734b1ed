package com.dalvatro.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Short prompts to the user.
 */
public class AlarmUtil {

    /**
     * Shows the text as a Toast; the view is the control the prompt is about and is not used.
     */
    public static void showToast(Context context, View view, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }
}
