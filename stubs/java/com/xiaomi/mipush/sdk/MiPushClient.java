// Stand-in for the Xiaomi push SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Xiaomi push SDK's client: there is no push service. registerPush issues a
 * random regId at once ({@link #getRegId(Context)}) and answers with a "register" command result,
 * result code 0. {@link #deliver(Context, MiPushMessage)} plays the push service for a message
 * (e.g. called by a test). Both go, on the main thread, to the receivers the app declares in its
 * manifest (found through the PackageManager): each receiver is created and handed the intent
 * described in PushMessageReceiver. Command results go only to PushMessageReceiver subclasses,
 * messages to every declared receiver. Delivered messages are kept in {@link #delivered()}.
 */
public class MiPushClient {

    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String EXTRA_MESSAGE = "key_message";
    public static final String EXTRA_COMMAND = "key_command";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static final List<MiPushMessage> sDelivered = new ArrayList<MiPushMessage>();
    private static String sRegId;
    private static int sClearNotificationCount;

    public static void registerPush(Context context, String appId, String appKey) {
        String regId = UUID.randomUUID().toString().replace("-", "");
        synchronized (MiPushClient.class) {
            sRegId = regId;
        }
        Logger.log("registerPush appId=" + appId + " regId=" + regId);
        Intent intent = new Intent(ACTION_COMMAND_RESULT);
        intent.putExtra(EXTRA_COMMAND, new MiPushCommandMessage("register", Collections.singletonList(regId), 0L));
        dispatch(context.getApplicationContext(), intent, true);
    }

    public static synchronized String getRegId(Context context) {
        return sRegId;
    }

    public static void clearNotification(Context context) {
        // The stand-in posts no notifications, so there is nothing to remove; the call is counted.
        synchronized (MiPushClient.class) {
            sClearNotificationCount++;
        }
    }

    public static synchronized int clearNotificationCount() {
        return sClearNotificationCount;
    }

    /**
     * Hands a pushed message to the app's receivers, as the push service would.
     */
    public static void deliver(Context context, MiPushMessage message) {
        synchronized (sDelivered) {
            sDelivered.add(message);
        }
        Logger.log("deliver " + message);
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.putExtra(EXTRA_MESSAGE, message);
        dispatch(context.getApplicationContext(), intent, false);
    }

    public static List<MiPushMessage> delivered() {
        synchronized (sDelivered) {
            return new ArrayList<MiPushMessage>(sDelivered);
        }
    }

    private static void dispatch(final Context context, final Intent intent, final boolean pushReceiversOnly) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String name : declaredReceivers(context)) {
                    try {
                        Class<?> cls = Class.forName(name, true, context.getClassLoader());
                        if (!BroadcastReceiver.class.isAssignableFrom(cls)
                                || (pushReceiversOnly && !PushMessageReceiver.class.isAssignableFrom(cls))) {
                            continue;
                        }
                        BroadcastReceiver receiver = (BroadcastReceiver) cls.newInstance();
                        receiver.onReceive(context, new Intent(intent).setClassName(context, name));
                    } catch (Exception e) {
                        Logger.log("cannot deliver to " + name + ": " + e);
                    }
                }
            }
        });
    }

    private static List<String> declaredReceivers(Context context) {
        List<String> names = new ArrayList<String>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    names.add(receiver.name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.log("own package not found: " + e);
        }
        return names;
    }
}
