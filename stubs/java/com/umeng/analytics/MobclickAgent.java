// Stand-in for the Umeng analytics SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng analytics SDK: nothing is sent anywhere. Each call is kept, newest last,
 * in a list that a user or test can read with {@link #events()}, e.g. "resume:MainActivity".
 */
public class MobclickAgent {

    private static final int MAX_EVENTS = 500;
    private static final List<String> sEvents = new ArrayList<String>();

    public static void onResume(Context context) {
        record("resume:" + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("pause:" + context.getClass().getSimpleName());
    }

    public static void onKillProcess(Context context) {
        record("kill_process");
    }

    public static void reportError(Context context, String error) {
        record("error:" + error);
    }

    public static List<String> events() {
        synchronized (sEvents) {
            return new ArrayList<String>(sEvents);
        }
    }

    private static void record(String event) {
        synchronized (sEvents) {
            if (sEvents.size() >= MAX_EVENTS) {
                sEvents.remove(0);
            }
            sEvents.add(event);
        }
    }
}
