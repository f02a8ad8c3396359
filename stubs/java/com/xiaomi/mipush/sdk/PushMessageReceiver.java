// Stand-in for the Xiaomi push SDK, which is not rebuilt: a plain replacement with only what the app calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Xiaomi push SDK's receiver base. Intent contract used by the stand-in
 * MiPushClient: action {@link MiPushClient#ACTION_RECEIVE_MESSAGE} with a MiPushMessage in extra
 * "key_message" goes to onReceiveMessage; action {@link MiPushClient#ACTION_COMMAND_RESULT} with
 * a MiPushCommandMessage in extra "key_command" goes to onCommandResult.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (MiPushClient.ACTION_RECEIVE_MESSAGE.equals(action)) {
            MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(MiPushClient.EXTRA_MESSAGE);
            if (message != null) {
                onReceiveMessage(context, message);
            }
        } else if (MiPushClient.ACTION_COMMAND_RESULT.equals(action)) {
            MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(MiPushClient.EXTRA_COMMAND);
            if (command != null) {
                onCommandResult(context, command);
            }
        }
    }

    public abstract void onReceiveMessage(Context context, MiPushMessage message);

    public abstract void onCommandResult(Context context, MiPushCommandMessage message);
}
