/*
 * Wraps the HTTP calls for one-to-one snap chat: fetching a user profile, deleting a conversation,
 * reporting a snap's viewed or screenshot state, sending a snap, and the incremental refresh. Each
 * method builds a map of string form fields, posts it through WPOKHttpClient, and turns the JSON
 * reply's code and data fields into a callback result or a fail code. The refresh sends five
 * version strings kept in PrefUidUtil. On an OK reply it stores the etag, parses the payload on a
 * single background thread and posts the list to the main looper. New versions are saved only
 * after the parse finishes, and a parse failure or an unexpected code clears the etag.
 */
package com.talvavia.fun.module.snap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.FunConfig;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMultiple;
import com.talvavia.fun.module.camerascribble.ScribbleFilter.GeoFilterHelper;
import com.talvavia.fun.module.mbox.MagicBoxHttpUtil;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与1-1快照聊天 http消息交换
 */
public class SnapHttpUtil {

    public static final String TAG = "SnapHttpUtil";

    /**
     * A single thread runs refresh parses one at a time in submit order, so two parses never
     * interleave their preference reads and writes.
     */
    private static ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so results parsed on the executor reach the refresh callback on
     * the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    // 获取用户信息
    public static void getRemoteUserInfo(final int uid) {
        // Nothing is returned to the caller: on an OK code the data object is added as a temporary
        // user and the snap UI is refreshed. A bad reply is only logged, and a network failure is
        // ignored.
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("target_uid", uid + "");
        WPOKHttpClient.OKHttpPost("http://api.example/user_api/get_user_info", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject jsonReturn) {
                try {
                    int resultCode = jsonReturn.get("code").getAsInt();
                    if (resultCode != OkHttpConfig.CODE_OK) {
                        // Throwing sends the non-OK case into the catch below, so it is logged the
                        // same way as a reply with missing fields.
                        throw new RuntimeException("resultCode is not ok -->" + jsonReturn.toString());
                    }
                    JsonObject userInfoObject = jsonReturn.get("data").getAsJsonObject();
                    FriendManagerNew.getInstance().addTempUser(userInfoObject);
                    SnapManager.getInstance().updateAndRefreshUI();
                } catch (Exception e) {
                    LogUtil.e(TAG, "get user info failed 2 -->" + uid + "  " + jsonReturn.toString());
                }
            }

            @Override
            public void onFail(String msg) {

            }
        });
    }

    /**
     * The callback is called on every path, so it must not be null. An OK code gives onSuccess,
     * while any other code, a missing code field or a network failure gives onFail.
     */
    public static void deleteSnapConversation(int uid, final DeleteSnapConversationCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("talker_uid", uid + "");
        WPOKHttpClient.OKHttpPost("http://api.example/snap_api_v4/delete_conversation", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject object) {
                try {
                    int resultCode = object.get("code").getAsInt();
                    if (resultCode != OkHttpConfig.CODE_OK) {
                        callback.onFail();
                    } else {
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    callback.onFail();
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail();
            }
        });
    }

    public interface DeleteSnapConversationCallback {
        void onSuccess();

        void onFail();
    }

    /**
     * Sends the snap id, both uids and the new state, and passes the callback straight to the
     * client. Both public callers below pass null, so they never observe the reply.
     */
    private static void onSnapStateChange(WPSnap snap, int newState, WPOKHttpClient.OKHttpCallback wpokHttpCallback) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("snap_id", snap.getSnapId());
        map.put("send_uid", snap.getSendUid() + "");
        map.put("recv_uid", snap.getRecvUid() + "");
        map.put("new_snap_state", newState + "");
        WPOKHttpClient.OKHttpPost("http://api.example/snap_api/change_state", map, wpokHttpCallback);
    }

    //snap已读
    public static void onSnapViewed(WPSnap snap) {
        LogUtil.i(TAG, "snap Viewed");
        onSnapStateChange(snap, WPSnap.SERVER_STATE_VIEWED, null);
    }

    //snap已截图
    public static void onSnapScreenShot(WPSnap snap) {
        LogUtil.i(TAG, "snap ScreenShot");
        onSnapStateChange(snap, WPSnap.SERVER_STATE_SCREENSHOT, null);
    }

    /**
     * Wraps a caption in a JSON object with a fixed font size, e.g. "hi" becomes
     * {"fontSize":27,"content":"hi"}. If building the JSON throws, the plain text is sent
     * unchanged.
     */
    private static String getJsonText(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("fontSize", 27);
            json.put("content", text);
        } catch (JSONException e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            return text;
        }
        return json.toString();
    }

    //发送照片
    public static void postSnap(WPSnap snap, final PostSnapCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        // A WPSnapMultiple sends one request for several recipients, with its ids and uids each
        // joined into one string. A plain snap sends its own single id and recipient uid.
        String snapIds = snap instanceof WPSnapMultiple ? ((WPSnapMultiple) snap).getStringSnapIds() : snap.getSnapId();
        String recvUids = snap instanceof WPSnapMultiple ? ((WPSnapMultiple) snap).getStringRecvUids() : snap.getRecvUid() + "";
        map.put("snap_ids", snapIds);
        map.put("send_uid", snap.getSendUid() + "");
        map.put("media_type", snap.getMediaType() + "");
        map.put("view_time", snap.getViewTimeFloat() + "");
        map.put("recv_uids", recvUids);
        // The media, thumb and overlay URLs all pass through encryptUrl. The caption is sent
        // twice: raw as caption_display_text and wrapped as JSON in text.
        map.put("media_url", JNCryptorUtil.encryptUrl(snap.getMediaUrl()));
        map.put("media_size", snap.getMediaSize() + "");
        map.put("thumb_url", JNCryptorUtil.encryptUrl(snap.getThumb_url()));
        map.put("caption_display_text", snap.getCaption_display_text());
        String text = getJsonText(snap.getCaption_display_text());
        map.put("text", text);
        map.put("overlay_url", JNCryptorUtil.encryptUrl(snap.getOverlayUrl()));
        WPOKHttpClient.OKHttpPost("http://api.example/snap_api_v4/send", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject jsonReturn) {
                try {
                    LogUtil.d(TAG, "json string : " + jsonReturn.toString());

                    // The refresh flag is optional; needRefresh is true only when data.refresh is
                    // present and equals REFRESH_TRUE.
                    boolean needRefresh = false;
                    if (jsonReturn.get("data").getAsJsonObject().has("refresh")) {
                        if (jsonReturn.get("data").getAsJsonObject().get("refresh").getAsInt() == FunConfig.REFRESH_TRUE) {
                            needRefresh = true;
                        }
                    }
                    int resultCode = jsonReturn.get("code").getAsInt();
                    // data and create_time are read before the code is checked, so a non-OK reply
                    // without them reports CODE_JSON_EXCEPTION instead of CODE_RESULT_CODE_ERROR.
                    // The server time is in seconds and is scaled to milliseconds, e.g. 5 becomes
                    // 5000.
                    long serverCreateTime = jsonReturn.get("data").getAsJsonObject().get("create_time").getAsLong() * 1000;
                    if (resultCode == OkHttpConfig.CODE_OK) {
                        callback.onSuccess(serverCreateTime, needRefresh);
                    } else {
                        callback.onFail(OkHttpConfig.CODE_RESULT_CODE_ERROR);
                    }
                } catch (Exception e) {
                    // Any missing or mistyped field ends here as CODE_JSON_EXCEPTION. Transport
                    // failures are reported separately as CODE_NETWORK_ERROR.
                    callback.onFail(OkHttpConfig.CODE_JSON_EXCEPTION);
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(OkHttpConfig.CODE_NETWORK_ERROR);
            }
        });
    }

    /**
     * serverCreateTime is delivered in milliseconds, already scaled from the server's seconds.
     */
    public interface PostSnapCallback {
        void onSuccess(long serverCreateTime, boolean needRefresh);

        void onFail(int failCode);
    }

    /**
     * 开始刷新
     */
    public static void refreshSnap(final RefreshSnapCallback callback) {
        // A logged-in user is required, since its uid is read without a null check.
        final User user = AccountManager.getInstance().getCurrentLoginUser();
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", user.getUid() + "");

        // Each version defaults to "0" when it was never stored. The server's reply to these
        // values decides which lists come back.
        PrefUidUtil pref = PrefUidUtil.getInstance();
        map.put("user_info_update_time", pref.getString("user_info_update_time", "0"));
        map.put("block_list_version", pref.getString("block_list_version", "0"));
        map.put("request_friend_list_version", pref.getString("request_friend_list_version", "0"));
        map.put("add_friend_list_version", pref.getString("add_friend_list_version", "0"));
        map.put("snap_list_version", pref.getString("snap_list_version", "0"));

        // May add location fields; later, the presence of the "lng" key is what marks this refresh
        // as located.
        SnapLocationHelper.addLocation(map);

        WPOKHttpClient.OKHttpPost("http://api.example/snap_api_v4/refresh", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(final JsonObject jsonReturn) {
                try {
                    // hasLocated is captured for the background parse, where it controls geo
                    // filter parsing and is passed on to FriendManagerNew.
                    final boolean hasLocated = map.containsKey("lng");
                    final int resultCode = jsonReturn.get("code").getAsInt();
                    String msg = jsonReturn.get("msg").getAsString();
                    // A not-modified reply gives onSuccess(null), so callers must treat a null
                    // list as "nothing new". The etag is kept in this case.
                    if (resultCode == OkHttpConfig.CODE_NOT_MODIFIED) {
                        LogUtil.i(TAG, "snapRefresh , 304");
                        callback.onSuccess(null);
                    } else if(resultCode == OkHttpConfig.CODE_SERVER_ERROR){
                        LogUtil.e(TAG, "server error : " + msg);
                        callback.onFail(OkHttpConfig.CODE_RESULT_CODE_ERROR);
                    } else if (resultCode == OkHttpConfig.CODE_OK) {
                        // The etag is stored before parsing; if the parse throws, resetEtag undoes
                        // it so the stored etag never outlives a failed parse.
                        setEtag(jsonReturn);

                        // Parsing runs on the single executor and both outcomes are posted to the
                        // main thread. The other branches call the callback directly, on whatever
                        // thread the client uses for onSuccess.
                        singleExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final ArrayList<WPSnap> tmpList = parseServerSnaps(jsonReturn, hasLocated);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onSuccess(tmpList);
                                        }
                                    });

                                } catch (Exception e) {
                                    // The versions are not saved because the parse threw before
                                    // storing them, so clearing the etag as well makes the next
                                    // refresh request the same data again.
                                    resetEtag();
                                    LogUtil.e(TAG, e.getMessage());
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onFail(OkHttpConfig.CODE_JSON_EXCEPTION);
                                        }
                                    });
                                }
                            }
                        });
                    } else {
                        // Any code other than OK, not-modified or server error is thrown into the
                        // catch below, which clears the etag and reports CODE_JSON_EXCEPTION.
                        throw new IOException("server not return 200 -->" + msg);
                    }
                } catch (Exception e) {
                    resetEtag();
                    LogUtil.e(TAG, "parse server data exception, " + LogUtil.getExceptionString(e));
                    callback.onFail(OkHttpConfig.CODE_JSON_EXCEPTION);
                }

            }

            @Override
            public void onFail(String msg) {
                callback.onFail(OkHttpConfig.CODE_NETWORK_ERROR);
            }
        });
    }

    /**
     * Compares each returned version with the stored one and hands the change flags to
     * FriendManagerNew. It returns null unless snap_info_list is present and the snap version
     * changed. Any missing field throws out of the method before the versions are saved.
     */
    private static ArrayList<WPSnap> parseServerSnaps(JsonObject jsonObject, boolean hasLocated) throws Exception {
        LogUtil.d(TAG, "----->SnapHttpUtil parseServerSnaps start");
        JsonObject rootJsonObject = jsonObject.get("data").getAsJsonObject();

        String newUserInfoListVersion = rootJsonObject.get("user_info_update_time").getAsString();
        String newBlockListVersion = rootJsonObject.get("block_list_version").getAsString();
        String newRequestFriendListVersion = rootJsonObject.get("request_friend_list_version").getAsString();
        String newAddFriendListVersion = rootJsonObject.get("add_friend_list_version").getAsString();
        String newSnapListVersion = rootJsonObject.get("snap_list_version").getAsString();


        PrefUidUtil pref = PrefUidUtil.getInstance();
        // These defaults are "" while the request sent "0". On a first refresh every stored value
        // is absent, so any returned version, even "0", counts as changed and all five flags are
        // true.
        String oldUserInfoListVersion = pref.getString("user_info_update_time", "");
        String oldBlockListVersion = pref.getString("block_list_version", "");
        String oldRequestFriendListVersion = pref.getString("request_friend_list_version", "");
        String oldAddFriendListVersion = pref.getString("add_friend_list_version", "");
        String oldSnapListVersion = pref.getString("snap_list_version", "");

        boolean updateUserInfo = !newUserInfoListVersion.equals(oldUserInfoListVersion);
        boolean updateBlockList = !newBlockListVersion.equals(oldBlockListVersion);
        boolean updateRequestFriend = !newRequestFriendListVersion.equals(oldRequestFriendListVersion);
        boolean updateAddFriendList = !newAddFriendListVersion.equals(oldAddFriendListVersion);
        boolean updateSnapList = !newSnapListVersion.equals(oldSnapListVersion);
        FriendManagerNew.getInstance().parseSnapRefreshJson(rootJsonObject, hasLocated,
                updateUserInfo, updateBlockList, updateRequestFriend, updateAddFriendList);

        ArrayList<WPSnap> tmpList = null;
        LogUtil.d(TAG, "start parse snap info list");
        // The snap list is rebuilt only when both conditions hold; otherwise tmpList stays null,
        // which the caller receives as "no new snaps".
        if (rootJsonObject.has("snap_info_list") && updateSnapList) {
            tmpList = new ArrayList<WPSnap>();
            JsonArray jsonSnapArray = rootJsonObject.getAsJsonArray("snap_info_list");
            for (int i = 0; i < jsonSnapArray.size(); i++) {
                JsonObject obj = jsonSnapArray.get(i).getAsJsonObject();
                int curUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
                WPSnap snap = WPSnap.fromJsonObject(obj, curUid);
                tmpList.add(snap);
            }
            LogUtil.i(TAG, "get snap_info_list, list size : " + jsonSnapArray.size());
        }
        LogUtil.d(TAG, "end parse snap info list");

        //魔法瓶的处理
        MagicBoxHttpUtil.parseMagicSnaps(rootJsonObject);
        // Magic box snaps are parsed on every successful refresh, whatever the version flags say.
        LogUtil.d(TAG, "parse magic end");

        //geo filter
        if (rootJsonObject.has("geo_filter_info_list") && hasLocated) {
            // Geo filters are parsed only when this request carried a location, even if the server
            // sent a list.
            JsonArray jsonFilterArray = rootJsonObject.getAsJsonArray("geo_filter_info_list");
            Context context = FUNApplication.getInstance();
            GeoFilterHelper.parseGeoFilterInfo(context, jsonFilterArray);
        }

        // 更新地理位置
        SnapLocationHelper.updateLocation();

        // The new versions are kept only once everything above has parsed, so a failed refresh
        // asks for the same data again.
        pref.setString("user_info_update_time", newUserInfoListVersion);
        pref.setString("block_list_version", newBlockListVersion);
        pref.setString("request_friend_list_version", newRequestFriendListVersion);
        pref.setString("add_friend_list_version", newAddFriendListVersion);
        pref.setString("snap_list_version", newSnapListVersion);

        return tmpList;
    }

    /**
     * The etag is stored in PrefUtil, keyed by the refresh URL, rather than in the uid-scoped
     * PrefUidUtil. Nothing changes when the reply has no etag field.
     */
    private static void setEtag(JsonObject jsonObject) {
        if (jsonObject.has("etag")) {
            String etag = jsonObject.get("etag").getAsString();
            PrefUtil.getInstance().setString("http://api.example/snap_api_v4/refresh", etag);
            LogUtil.i(TAG, "parse server snap success, set etag " + etag);
        }
    }

    /**
     * Public so other code can force the next refresh to start without an etag. It writes an empty
     * string under the same URL key that setEtag uses.
     */
    public static void resetEtag() {
        PrefUtil.getInstance().setString("http://api.example/snap_api_v4/refresh", "");
    }

    /**
     * onSuccess may receive null, both on a not-modified reply and when the snap list version did
     * not change.
     */
    public interface RefreshSnapCallback {
        void onFail(int failCode);

        void onSuccess(ArrayList<WPSnap> snaps);
    }
}
