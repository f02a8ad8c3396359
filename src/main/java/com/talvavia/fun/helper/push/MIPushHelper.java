/*
 * Registers the app with Xiaomi push and uploads the resulting push id to the app's server.
 * register does nothing once an id is stored. It calls registerPush only in the main process, then
 * routes the SDK's log output to Log.d. The SDK reports the outcome to MIMessageReceiver, which
 * stores the id and calls tryUpdatePushId.
 */
package com.talvavia.fun.helper.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.utils.LogUtil;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MIPushHelper {

    public static final String TAG = "MIPushHelper";

    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 首先尝试进行注册
     */
    public static void register(Context context) {
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        // The default "" marks "not registered". With a stored id, this returns before the logger
        // below is installed.
        if (!"".equals(regId)) {
            LogUtil.d(TAG, "already registered, regId -->" + regId);
            return;
        }
        if (shouldInit(context)) {
            MiPushClient.registerPush(context, "YOUR_MI_PUSH_APP_ID", "YOUR_MI_PUSH_APP_KEY");
        }

        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.d(TAG, content);
            }
        };
        // Runs even when shouldInit returned false, so secondary processes still get the logger.
        Logger.setLogger(context, newLogger);
    }

    /**
     * 尝试上传mipush id (小米推送在注册成功的时候会给你分配一个push id，
     * 要利用小米推送发送该账户的消息的时候，你需要把push id发送到自己服务器上保存下来）
     */
    public static void tryUpdatePushId() {
        // When no user is logged in, nothing is uploaded and no retry is scheduled.
        if (AccountManager.getInstance().isLogin()) {
            LogUtil.d(TAG, "MIPush start upload push id");
            UserHttpUtil.updatePushInfo(new UserHttpUtil.UpdatePushInfoCallback() {
                @Override
                public void onSuccess() {
                    LogUtil.d(TAG, "MIPush upload push id success");
                }

                @Override
                public void onFail() {
                    LogUtil.d(TAG, "MIPush upload push id failed, retry after 5 seconds");
                    // Retries every 5 seconds until an upload succeeds. Each retry checks the
                    // login state again, so logging out ends the loop.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tryUpdatePushId();
                        }
                    }, 5 * 1000);
                }
            });
        }
    }


    private static boolean shouldInit(Context context) {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            // True only when this pid's process name equals the package name, that is, the main
            // process. A process named differently from the package gives false.
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }
}
