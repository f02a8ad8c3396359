/*
 * Wraps the friend-service HTTP endpoints: follow, rename, unfollow, block, unblock and resetting
 * the friend-request notification version. Each method reads the current login user from
 * AccountManager and builds a form map keyed by that user's uid. It posts the map through
 * WPOKHttpClient and reports back through a CommonCallback. Only addFriend hands the response to
 * FriendManagerNew for parsing; the other methods just signal success. setDisplayName,
 * deleteFriend, blockFriend and unBlockFriend also show a failure toast before forwarding the
 * message.
 */
package com.talvavia.fun.module.friend;

import com.google.gson.JsonObject;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

public class FriendHttpUtil {

    private final static String TAG = "FriendHttpUtil";

    /*添加好友*/
    //uid=2&friend_uid=4
    public static void addFriend(final User friendUser, final String display_name, final String desc, final CommonCallback callback) {
        // If FriendManagerNew reports this uid as already being added, the method returns before
        // any request. The callback is not invoked in that case.
        if (FriendManagerNew.getInstance().isAddFriendUser(friendUser.getUid())) {
            LogUtil.i(TAG, "try do add friend who is add friend now !!!, do nothing");
            return;
        }
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<>();
        // Ids are sent as strings built by "" concatenation. For example, user 2 adding user 4
        // sends uid=2 and friend_uid=4.
        map.put("uid", "" + user.getUid());
        map.put("friend_uid", "" + friendUser.getUid());

        // desc is sent only when it has non-blank text; null, empty or whitespace-only values omit
        // the key. The untrimmed text is what gets sent.
        if (desc != null && !"".equals(desc.trim())) {
            map.put("desc", "" + desc);
        }

        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/friend_api/follow", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil addFriend onSuccess, result=" + json.toString());
                // display_name is not posted to the server. It travels with the response into
                // FriendManagerNew, which also receives the callback and so decides when the
                // caller hears of success.
                FriendManagerNew.getInstance().parsePersonalAddFriend(friendUser, display_name, json, callback);
                // The refresh broadcast goes out only after the parse call returns.
                BroadcastHelper.sendBroadCast("story_msg_num_refresh");
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil addFriend onFail");
                // Failure is forwarded without a toast.
                callback.onFail(msg);
            }
        });
    }

    // uid=2&friend_uid=3&display_name=name
    public static void setDisplayName(final AddFriend friend, final String display_name, final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", "" + user.getUid());
        map.put("friend_uid", "" + friend.getUid());
        // The new name is sent exactly as passed. This method does not change the AddFriend
        // object; callers keep its local state in step.
        map.put("display_name", display_name);

        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/friend_api/set_display_name", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil setDisplayName onSuccess, result=" + json.toString());
                callback.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil setDisplayName onFail");
                // The server message is toasted before the callback runs, so the user sees it
                // whatever the caller does next.
                ToastHelper.showFailToast(msg);
                callback.onFail(msg);
            }
        });
    }

    //uid=4&friend_uid=2
    public static void deleteFriend(final AddFriend friend, final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", "" + user.getUid());
        // Only the server relation is removed here. Cache and disk cleanup is left to the caller
        // and its callback.
        map.put("friend_uid", "" + friend.getUid());

        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/friend_api/unfollow", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil deleteFriend onSuccess, result=" + json.toString());
                callback.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil deleteFriend onFail");
                ToastHelper.showFailToast(msg);
                callback.onFail(msg);
            }
        });
    }

    //uid=4&block_uid=2
    public static void blockFriend(final AddFriend friend, final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", "" + user.getUid());
        // The target goes under block_uid rather than friend_uid.
        map.put("block_uid", "" + friend.getUid());
        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/user_api/block", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil blockFriend onSuccess, result=" + json.toString());
                callback.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil blockFriend onFail");
                ToastHelper.showFailToast(msg);
                callback.onFail(msg);
            }
        });
    }

    //uid=4&block_uid=2
    public static void unBlockFriend(int blockUid, final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", "" + user.getUid());
        // Takes a bare uid rather than an AddFriend, so callers need no friend object to unblock.
        map.put("block_uid", "" + blockUid);

        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/user_api/unblock", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil unBlockFriend onSuccess, result=" + json.toString());
                callback.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil unBlockFriend onFail");
                ToastHelper.showFailToast(msg);
                callback.onFail(msg);
            }
        });
    }

    /*更新好友请求通知版本*/
    public static void updateFriendCheckVersion(final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<String, String>();
        // Sends only the current user's uid. Success and failure are forwarded without a toast.
        map.put("uid", "" + user.getUid());
        WPOKHttpClient.OKHttpPost("http://api.friendsvc.example/friend_api/update_request_friend_notification_version", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "FriendHttpUtil updateFriendCheckVersion onSuccess, result=" + json.toString());
                callback.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "FriendHttpUtil deleteFriend onFail");
                callback.onFail(msg);
            }
        });
    }
}
