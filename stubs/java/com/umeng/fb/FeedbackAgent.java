// Stand-in for the Umeng feedback SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.umeng.fb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Umeng feedback SDK: there is no feedback service. The user's messages are
 * kept in a static list ({@link #userReplies()}), oldest first; sync() only counts how often the
 * app asked to sync ({@link #syncCount()}), since no developer replies can arrive.
 */
public class FeedbackAgent {

    private static final List<String> sUserReplies = new ArrayList<String>();
    private static int sSyncCount;

    public FeedbackAgent(Context context) {
    }

    public void sync() {
        synchronized (FeedbackAgent.class) {
            sSyncCount++;
        }
    }

    public void addUserReply(String text) {
        synchronized (sUserReplies) {
            sUserReplies.add(text);
        }
    }

    public static List<String> userReplies() {
        synchronized (sUserReplies) {
            return new ArrayList<String>(sUserReplies);
        }
    }

    public static synchronized int syncCount() {
        return sSyncCount;
    }
}
