package com.talvavia.fun.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import com.talvavia.fun.basic.FUNApplication;

/**
 * Toasts that can be requested from any thread; they are shown on the main thread.
 */
public class ToastHelper {
    private static final String TAG = "ToastHelper";

    /**
     * Same levels as LogUtil and the same INFO default: debug toasts show only when this is set to
     * LogUtil.LOG_LEVEL_DEBUG.
     */
    private static int mToastLevel = LogUtil.LOG_LEVEL_INFO;

    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void show(String msg) {
        showToast(msg, false);
    }

    /**
     * Server or network failure text. "402" is not text for the user: the upgrade dialog is
     * already shown for it.
     */
    public static void showFailToast(String msg) {
        if (msg == null || "".equals(msg) || "402".equals(msg)) {
            return;
        }
        showToast(msg, false);
    }

    public static void showInCenter(String msg) {
        showToast(msg, true);
    }

    // 开发调试用提示
    public static void debugShow(String msg) {
        LogUtil.d(TAG, "debugShow: " + msg);
        if (mToastLevel <= LogUtil.LOG_LEVEL_DEBUG) {
            showToast(msg, false);
        }
    }

    private static void showToast(final String msg, final boolean center) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                FUNApplication app = FUNApplication.getInstance();
                if (app == null || msg == null) {
                    return;
                }
                Toast toast = Toast.makeText(app, msg, Toast.LENGTH_SHORT);
                if (center) {
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
    }
}
