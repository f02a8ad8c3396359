/*
 * Holds only a lazily created shared instance and a log tag, with no other state or behavior.
 */
package com.talvavia.fun.manager;

public class VisitorManager {
    public static final String TAG = "VisitorManager";
    private static VisitorManager mInstance;

    private VisitorManager() {
    }

    public static VisitorManager getInstance() {
        if (mInstance == null) {
            mInstance = new VisitorManager();
        }
        return mInstance;
    }
}
