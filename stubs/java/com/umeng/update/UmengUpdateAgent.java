// Stand-in for the Umeng update SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Umeng update SDK: there is no update service, so every check answers the
 * listener (if one is set) with status 1, "no update", on the main thread. {@link #checkCount()}
 * tells how many checks were asked for.
 */
public class UmengUpdateAgent {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static UmengUpdateListener sListener;
    private static int sCheckCount;
    private static int sUpdateUIStyle;
    private static boolean sUpdateAutoPopup = true;

    public static void update(Context context) {
        check();
    }

    public static void forceUpdate(Context context) {
        check();
    }

    public static void setUpdateUIStyle(int style) {
        sUpdateUIStyle = style;
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    public static synchronized int checkCount() {
        return sCheckCount;
    }

    private static void check() {
        synchronized (UmengUpdateAgent.class) {
            sCheckCount++;
        }
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sListener;
                if (listener != null) {
                    listener.onUpdateReturned(1, null);
                }
            }
        });
    }
}
