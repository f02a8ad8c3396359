/*
 * When the app is in the foreground and a user is logged in, a received broadcast asks SnapManager
 * to refresh snaps. Otherwise the broadcast is ignored.
 */
package com.talvavia.fun.helper.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.ApplicationUtil;
import com.talvavia.fun.utils.LogUtil;

public class MyMIMessageReceiver extends BroadcastReceiver {

    public static final String TAG = MyMIMessageReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ApplicationUtil.isApplicationAtTop(context)) {
            LogUtil.d(TAG, "on Receive xiaomi");
            if (AccountManager.getInstance().isLogin()) {
                SnapManager.getInstance().refreshSnap(null);
            }
        }
    }

}
