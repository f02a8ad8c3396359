// Stand-in for the Tencent QQ SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.tencent.connect.auth;

import android.content.Context;

import com.tencent.tauth.Tencent;

/**
 * Stand-in for the Tencent QQ SDK's session holder: the session is the one the stand-in Tencent
 * opened with its last login; logout ends it.
 */
public class QQAuth {

    private QQAuth() {
    }

    public static QQAuth createInstance(String appId, Context context) {
        return new QQAuth();
    }

    public boolean isSessionValid() {
        return Tencent.isSessionValid();
    }

    public void logout(Context context) {
        Tencent.endSession();
    }
}
