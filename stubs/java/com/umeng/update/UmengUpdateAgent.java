// Stand-in for the Umeng update SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Umeng update SDK, a distribution service that is not rebuilt. By default no
 * newer version is published; only {@link #publish} (a test's own call) publishes one. A check
 * answers the listener (if one is set) on the main thread from what the stand-in holds: no active
 * network → 3 (time out); a published versionCode above the app's own → 0 with that version;
 * else 1 (no update).
 */
public class UmengUpdateAgent {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static UmengUpdateListener sListener;
    private static UpdateResponse sPublished;
    private static int sUpdateUIStyle;
    private static boolean sUpdateAutoPopup = true;

    public static void update(Context context) {
        check(context);
    }

    public static void forceUpdate(Context context) {
        check(context);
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

    /** The distribution service gets a new version of the app; null withdraws it. */
    public static synchronized void publish(UpdateResponse version) {
        sPublished = version;
    }

    private static void check(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final UpdateResponse published;
        synchronized (UmengUpdateAgent.class) {
            published = sPublished;
        }
        final boolean newer = published != null && published.versionCode > installed;
        final int status = network == null || !network.isConnected() ? 3 : newer ? 0 : 1;
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                UmengUpdateListener listener = sListener;
                if (listener != null) {
                    listener.onUpdateReturned(status, status == 0 ? published : null);
                }
            }
        });
    }
}
