/*
 * Handles callbacks from the Xiaomi push SDK. Plain messages are only logged. For the "register"
 * command result, success stores the registration id (the first command argument) under
 * "mi_push_reg_id" and starts the server upload through MIPushHelper.tryUpdatePushId. Failure
 * schedules MIPushHelper.register again on the main thread after 5000 ms.
 */
package com.talvavia.fun.helper.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.utils.LogUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class MIMessageReceiver extends PushMessageReceiver {

    private final static String TAG = "MIMessageReceiver";

    /**
     * Bound to the main looper, so the delayed retry runs on the main thread whatever thread
     * delivered the callback.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        LogUtil.i(TAG, "onReceiverMessage : " + message);
    }

    @Override
    public void onCommandResult(final Context context, MiPushCommandMessage message) {
        LogUtil.i(TAG, "onCommandResult : " + message);
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1;
        String cmdArg2;
        // An absent or empty argument list leaves cmdArg1 null, and a null id would then be stored
        // on success.
        if ((arguments != null && arguments.size() > 0)) {
            cmdArg1 = arguments.get(0);
        } else {
            cmdArg1 = null;
        }
        if (arguments != null && arguments.size() > 1) {
            cmdArg2 = arguments.get(1);
        }
        if ("register".equals(command)) {
            // A result code of 0 is treated as success, and any other code as failure.
            if (message.getResultCode() == 0L) {
                LogUtil.d(TAG, "MIPush register success");
                PrefUtil.getInstance().setString("mi_push_reg_id", cmdArg1);
                MIPushHelper.tryUpdatePushId();
            } else {
                LogUtil.d(TAG, "MIPush register failed, retry after 10 seconds");
                // 5s后重试注册
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // register returns at once if an id has been stored in the meantime.
                        MIPushHelper.register(context);
                    }
                }, 5 * 1000);
            }
        }
    }
}
