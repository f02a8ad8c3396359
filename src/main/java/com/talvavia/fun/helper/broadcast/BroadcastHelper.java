/*
 * Collects the action strings the app broadcasts between its screens and wraps the two Android
 * broadcast calls. Receivers are registered on a caller's Context, while every send goes out
 * through the application instance, so senders need no Context of their own. Extras travel only as
 * String pairs copied from a map into the Intent.
 */
package com.talvavia.fun.helper.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talvavia.fun.basic.FUNApplication;

import java.util.HashMap;

public class BroadcastHelper {

    public static final String TAG = "BroadcastHelper";

    /**
     * 需要重新登录
     */
    public static final String ACTION_NOT_LOGIN = "com_talvavia_fun : action_not_login";

    /**
     * 登录成功
     */
    public static final String ACTION_LOGIN = "center_view_login";

    /**
     * 登出
     */
    public static final String ACTION_LOGOUT = "center_view_logout";


    /**
     * 第三方账号登录
     */
    public static final String ACTION_THIRD_LOGIN = "action_third_login";


    // 摄像页刷新图片
    public static final String ACTION_REFRESH_MAGIC_SNAP = "action_refresh_magic_snap";


    // 将图片发送针对个人
    public static final String ACTION_SEND_PERSONAL_SNAP = "ACTION_SEND_PERSONAL_SNAP";
    // 发送正式结束
    public static final String ACTION_ON_SEND_PERSONAL_SNAP_OVER = "action_on_personal_change";

    // 通知预览重启
    public static final String ACTION_RESTART_PREVIEW = "ACTION_RESTART_PREVIEW";

    // snap列表刷新
    public static final String ACTION_REFRESH_SNAP = "com_talvavia_fun : action_refresh_snap";

    // story列表刷新
    public static final String ACTION_STORY_VIEW_REFRESH = "story_refresh";

    // story状态回到最顶部
    public static final String ACTION_STORY_VIEW_LIST_TOP = "story_list_to_top";

    // 无权限跳转登录
    public static final String ACTION_SHARE_JUMP_ACTIVITY = "action_share_jump_activity";


    // story 未读数量刷新
    public static final String ACTION_STORY_MSG_NUM_REFRESH = "story_msg_num_refresh";

    // 精灵数量刷新
    public static final String ACTION_TICKET_NUM_CHANGE = "action_ticket_num_change";

    // 音量按下
    public static final String ACTION_VOLUME_PRESS_DOWN = "action_volume_down";
    public static final String ACTION_VOLUME_PRESS_UP = "action_volume_up";

    // 未读消息数量改变
    public static final String SNAP_UNREAD_NUM_CHANGE = "com.talvavia.fun.snap_unread_num_change";

    // 注册广播
    public static void registerBroadcastReceiver(Context ctx, IntentFilter filter, BroadcastReceiver receiver) {
        // Only passes through to Context.registerReceiver; the filter should name actions from
        // this class for the sends below to reach the receiver.
        ctx.registerReceiver(receiver, filter);
    }

    // 发送广播
    public static void sendBroadCast(String intentActionName) {
        // Same as the map overload with no extras.
        sendBroadCast(intentActionName, null);
    }

    // 发送广播
    public static void sendBroadCast(String intentActionName, HashMap<String, String> paramMap) {
        // The Intent carries only an action and no target component, so it reaches every
        // registered receiver whose filter matches that action.
        Intent intent = new Intent();
        intent.setAction(intentActionName);

        // A null map sends the action with no extras; each entry becomes a String extra under its
        // own key, e.g. {"id":"7"} gives getStringExtra("id") == "7".
        if (paramMap != null) {
            for (String key : paramMap.keySet()) {
                intent.putExtra(key, paramMap.get(key));
            }
        }

        // Sent from the application context, so callers need no Activity or Context of their own.
        FUNApplication.getInstance().sendBroadcast(intent);
    }
}
