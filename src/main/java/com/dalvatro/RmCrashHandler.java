package com.dalvatro;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * On an uncaught exception shows the prompt text, then hands the exception to the handler that
 * was set before.
 */
public class RmCrashHandler implements Thread.UncaughtExceptionHandler {
    private static RmCrashHandler sInstance = new RmCrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;
    private String mPromptText;

    public static RmCrashHandler getInstance() {
        return sInstance;
    }

    public void Init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second Init must not make this handler its own previous one.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    public void SetPromptText(String text) {
        mPromptText = text;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mContext != null && !TextUtils.isEmpty(mPromptText)) {
            // The crashed thread may have no looper, so the prompt gets its own.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(mContext, mPromptText, Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();
            try {
                // Leaves the prompt on screen for a moment before the process ends.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
