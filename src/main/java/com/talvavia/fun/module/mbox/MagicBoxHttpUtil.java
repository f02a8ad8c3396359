/*
 * Talks to the magic-box web API and turns its JSON replies into app state. parseMagicSnaps takes
 * a reply the caller already has, stores its flags in per-user preferences, and passes the built
 * snaps to MagicBoxManager and the ticket snaps to TicketManager. Each post method builds a string
 * map and sends it through WPOKHttpClient.OKHttpPost. When a callback is given, the reply's code
 * field is turned into a success, failure or no-chance call. Several methods read the current
 * login user from AccountManager, so a user must be logged in.
 */
package com.talvavia.fun.module.mbox;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMbox;
import com.talvavia.fun.utils.LocationUtil;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicBoxHttpUtil {

    private static final String TAG = MagicBoxHttpUtil.class.getName();

    /**
     * A missing field or wrong type throws inside the try and is only logged. The flags are stored
     * before the list is read, so a failure while reading the list leaves the preferences updated
     * but the managers untouched. If "mbox_snap_info_list" is absent, neither manager is called
     * and the snaps and tickets they already hold stay as they were.
     */
    public static void parseMagicSnaps(JsonObject rootJsonObject) {
        try {
            JsonObject mboxObj = rootJsonObject.get("user_mbox_info").getAsJsonObject();
            // Each flag is true only for the value 1; 0, 2 or any other number gives false.
            boolean magicBoxOn = mboxObj.get("state").getAsInt() == 1;
            boolean emptyShow = mboxObj.get("empty_show").getAsInt() == 1;
            boolean haveChance = mboxObj.get("limit").getAsInt() == 1;
            int chanceNum = mboxObj.get("mbox_send_limit").getAsInt();

            PrefUidUtil.getInstance().setBoolean("magic_state", magicBoxOn);
            PrefUidUtil.getInstance().setBoolean("empty_show", emptyShow);
            PrefUidUtil.getInstance().setBoolean("have_chance", haveChance);
            PrefUidUtil.getInstance().setInt("magic_chance_num", chanceNum);

            // The uid is read once and passed to every fromJsonObject call; a null login user
            // throws here, and the exception is caught below.
            int uid = AccountManager.getInstance().getCurrentLoginUser().getUid();

            if (rootJsonObject.has("mbox_snap_info_list")) {
                JsonArray jsonArray = rootJsonObject.getAsJsonArray("mbox_snap_info_list");

                ArrayList<WPSnap> tempArray = new ArrayList<WPSnap>();
                ArrayList<WPSnapMbox> ticketArray = new ArrayList<WPSnapMbox>();
                // Every snap goes into tempArray, and tickets also go into ticketArray, so each
                // ticket reaches both managers.
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject obj = jsonArray.get(i).getAsJsonObject();
                    WPSnapMbox snap = WPSnapMbox.fromJsonObject(obj, uid);
                    if(snap.isTicket()){
                        ticketArray.add(snap);
                    }
                    tempArray.add(snap);
                }
                // processServerSnaps runs before setTickets.
                MagicBoxManager.getInstance().processServerSnaps(tempArray);
                TicketManager.getInstance().setTickets(ticketArray);
            }

        } catch (Exception e) {
            LogUtil.e(TAG,LogUtil.getExceptionString(e));
        }
    }

    /**
     * Wraps the caption in a JSON object with a fixed fontSize of 27, so "hi" becomes something
     * like {"fontSize":27,"content":"hi"}. If org.json raises JSONException, the plain text is
     * returned instead.
     */
    private static String getJsonText(String text){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fontSize", 27);
			jsonObject.put("content", text);
		} catch (JSONException e) {
			LogUtil.e(TAG,LogUtil.getExceptionString(e));
			return text;
		}
		return jsonObject.toString();
	}

    /**
     * For each completed request that reaches the callback, postMagicSnap picks onNoChance for a
     * server limit error, onSuccess for code OK, and onFail for everything else.
     */
    public interface PostMagicSnapCallback {
        /**
         * countDownTime receives the reply's create_time converted to milliseconds, and snap may
         * be null when the reply carries no snap object.
         */
        void onSuccess(WPSnapMbox snap, boolean haveChance, long countDownTime);

        void onNoChance();

        void onFail();
    }

    public static void postMagicSnap(final WPSnap snap, final PostMagicSnapCallback callback) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("snap_id", snap.getSnapId());
        map.put("send_uid", "" + snap.getSendUid());
        map.put("recv_uid", "" + snap.getRecvUid());
        map.put("media_type", "" + snap.getMediaType());
        map.put("view_time", "" + snap.getViewTime());
        map.put("media_url", snap.getMediaUrl());
        map.put("media_size", "" + snap.getMediaSize());
        map.put("text", getJsonText(snap.getCaption_display_text()));
        map.put("overlay_url", snap.getOverlayUrl());

        // Without a location, both coordinates are sent as the string "0".
        LocationUtil.Location location = LocationUtil.getInstance().getLocation();
        if (location != null) {
            map.put("lat", "" + location.lat);
            map.put("lng", "" + location.lng);
        } else {
            map.put("lat", "0");
            map.put("lng", "0");
        }

        WPOKHttpClient.OKHttpPost("http://api.example/mbox_api/post", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                try {
                    int code = json.get("code").getAsInt();
                    JsonObject data = json.get("data").getAsJsonObject();
                    // The limit test must come before the generic code test, because a
                    // server-error code with err_field "limit" would otherwise end in onFail.
                    if (code == OkHttpConfig.CODE_SERVER_ERROR && data.has("err_field") && data.get("err_field").getAsString().equals("limit")) {
                        callback.onNoChance();
                    } else if (code != OkHttpConfig.CODE_OK) {
                        callback.onFail();
                    } else {
                        // The server value is in seconds and is multiplied by 1000 to get
                        // milliseconds, so 1500 becomes 1500000.
                        long createTime = data.get("create_time").getAsLong() * 1000;
                        boolean haveChance = data.get("limit").getAsInt() == 1;
                        // If "mbox_snap_info" is absent, je is null and isJsonObject throws, which
                        // leads to onFail. A JSON null or a primitive leads to onSuccess with a
                        // null snap.
                        JsonElement je = data.getAsJsonObject().get("mbox_snap_info");
                        if (je.isJsonObject()) {
                            JsonObject jsonObj = je.getAsJsonObject();
                            int uid = AccountManager.getInstance().getCurrentLoginUser().getUid();
                            WPSnapMbox mSnap = WPSnapMbox.fromJsonObject(jsonObj, uid);

                            int id = mSnap.getUserUid();
                            String name = mSnap.getUserName();
                            String avatarUrl = mSnap.getAvatarUrl();
                            // The returned snap's user is added to FriendManagerNew before the
                            // caller's onSuccess runs.
                            FriendManagerNew.getInstance().addMagicUser(id, name, avatarUrl);
                            callback.onSuccess(mSnap, haveChance, createTime);
                        } else {
                            callback.onSuccess(null, haveChance, createTime);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    // This catch also covers exceptions thrown by the caller's own onSuccess, so
                    // onFail can follow a success call.
                    callback.onFail();
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail();
            }
        });
    }

    /**
     * 设置魔法框状态(开关)
     */

    public static void postMagicBoxState(int state, final CommonCallback callback) {
        // The uid sent is the current login user's, not a parameter.
        User user = AccountManager.getInstance().getCurrentLoginUser();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", "" + user.getUid());
        map.put("state", "" + state);
        WPOKHttpClient.OKHttpPost("http://api.example/mbox_api/set_mbox_state", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "MagicHttpUtil postMagicBoxState onSuccess, json=" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    // A reply without "msg" throws even when the code is OK, and the fixed
                    // fallback message goes to onFail.
                    String msg = json.get("msg").getAsString();
                    if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", e.toString());
                    callback.onFail("\u7f51\u7edc\u5f02\u5e38");
                }
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "MagicHttpUtil postMagicBoxState onFail");
                callback.onFail(msg);
            }
        });
    }

    /**
     * Sends a viewed state with no callback, so the outcome is not reported.
     */
    public static void onMagicViewed(WPSnap snap) {
        postMagicViewState(snap, WPSnap.SERVER_STATE_VIEWED, null);
    }

    /**
     * Same as onMagicViewed but reports a screenshot state.
     */
    public static void onMagicScreenShot(WPSnap snap) {
        postMagicViewState(snap, WPSnap.SERVER_STATE_SCREENSHOT, null);
    }

    /**
     * Precondition: any snap whose sender is WPSnap.MAGIC_UID must be a WPSnapMbox, or the cast
     * below throws ClassCastException. callback may be null, as the two wrappers above pass.
     */
    public static void postMagicViewState(final WPSnap snap, int newState, WPOKHttpClient.OKHttpCallback callback) {

        HashMap<String, String> map = new HashMap<String, String>();

        // snaps kept in the magic box carry sender uid 2; report the real user's uid instead
        int sendUid = (snap.getSendUid() == WPSnap.MAGIC_UID) ? ((WPSnapMbox) snap).getUserUid() : snap.getSendUid();
        map.put("snap_id", snap.getSnapId());
        map.put("send_uid", "" + sendUid);
        map.put("recv_uid", "" + snap.getRecvUid());
        map.put("new_snap_state", "" + newState);

        WPOKHttpClient.OKHttpPost("http://api.example/mbox_api/change_state", map, callback);
    }

    /**
     * Only the snap id is sent, and no callback is given, so failures go unreported.
     */
    public static void deleteMagicSnap(WPSnap snap) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("snap_id", snap.getSnapId());

        WPOKHttpClient.OKHttpPost("http://api.example/mbox_api/delete_snap", map, null);
    }

    /**
     * The conversation is identified only by the sender uid.
     */
    public static void deleteMagicConversation(int uid,boolean needBlock,final CommonCallback callback){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("send_uid",""+uid);
        // The "block" key is sent only when needBlock is true; otherwise it is left out of the map
        // entirely.
        if(needBlock){
            map.put("block","1");
        }
        WPOKHttpClient.OKHttpPost("http://api.example/mbox_api/delete_conversation", map,new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                try {

                    // Same reply handling as postMagicBoxState: code OK leads to onSuccess, any
                    // other code passes the server's msg to onFail, and a parse error passes the
                    // fixed fallback message.
                    int code = json.get("code").getAsInt();
                    String msg = json.get("msg").getAsString();
                    if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", e.toString());
                    callback.onFail("\u7f51\u7edc\u5f02\u5e38");
                }
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "MagicHttpUtil deleteStory onFail-->" + msg);
                callback.onFail(msg);
            }
        });
    }
}
