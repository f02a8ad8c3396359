/*
 * Parses a story-refresh server response on one background thread into the user's own stories, a
 * uid-keyed map of other users' stories with per-uid versions, and a viewer list, then delivers
 * them to a callback on the main thread. parseStoryRefreshInfo branches on the response code, and
 * only the OK branch runs parseStoryRefreshJson, which calls the per-section helpers, stores the
 * etag and posts the results through invokeCallback. The two filter methods are separate utilities
 * that compare server and local story lists by version and return the local stories to be treated
 * as expired.
 */
package com.talvavia.fun.module.story;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.Visitor;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StoryParser {
    private static final String TAG = "StoryParser";

    /**
     * A single-thread executor runs refresh parses one at a time in submission order, so two
     * responses are never parsed at once.
     */
    private static ExecutorService storyExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so onStoryParsed always runs on the UI thread while parsing stays
     * on the executor.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Added to create_time and compared with server_time, so both must be in seconds for this to
     * mean 24 hours (24 * 60 * 60 = 86400).
     */
    private static final long STORY_EXPIRATION_TIME = 86400l; // 过期时间24h

    /**
     * callback is used without a null check and must be non-null; parserCallback may be null. A
     * code other than the three handled values reaches neither callback. onSuccess runs on the
     * executor thread right after the parser callback is posted, so it may fire before
     * onStoryParsed.
     */
    public static void parseStoryRefreshInfo(final JsonObject json, final CommonCallback callback, final StoryParserCallback parserCallback) {
        storyExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing "code" or "msg" field throws and is handled by the catch below
                    // like any other parse failure.
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {//状态不正常
                        String msg = json.get("msg").getAsString();
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_NOT_MODIFIED) {// 304客户端不用更新
                        // On 304 nothing is parsed and the parser callback is not invoked; only
                        // the broadcast and onSuccess signal that the refresh finished.
                        ToastHelper.debugShow("code 304");
                        BroadcastHelper.sendBroadCast("story_refresh");
                        callback.onSuccess();
                    } else if (code == OkHttpConfig.CODE_OK) {
                        parseStoryRefreshJson(json, parserCallback);
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    // Any exception, including one from onSuccess, reports a failure and empties
                    // the stored etag.
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                    resetEtag();
                }
            }
        });

    }

    /**
     * server_time, data and data.self_story are required. The friend, temporary, recommend and
     * viewer keys must exist, because get() on an absent key returns null and isJsonObject() would
     * throw, but a non-object value such as JSON null just skips that section.
     */
    private static void parseStoryRefreshJson(JsonObject json, StoryParserCallback parserCallback) throws Exception {
        // server_time
        final long server_time = json.get("server_time").getAsLong();

        // data json
        JsonObject rootJsonObject = json.get("data").getAsJsonObject();

        // self json
        JsonObject selfJson = rootJsonObject.get("self_story").getAsJsonObject();
        final long selfVersion = selfJson.get("story_version").getAsLong();
        JsonArray story_list = selfJson.get("story_list").getAsJsonArray();
        final ArrayList<Story> selfStoryArray = parseUserStory(story_list);
        LogUtil.d(TAG, "--------------> selfJson=" + selfJson);

        //holder json
        HashMap<String, ArrayList<Story>> storyUidMap = new HashMap<String, ArrayList<Story>>();
        HashMap<String, Long> storyVersionMap = new HashMap<String, Long>();
        //friends
        long friendVersion = 0;
        // Friend stories share one friendVersion; they are grouped by each story's uid rather than
        // carrying per-uid versions.
        if (rootJsonObject.get("friend_story_list").isJsonObject()) {
            JsonObject jsonObject = rootJsonObject.get("friend_story_list").getAsJsonObject();
            friendVersion = jsonObject.get("story_version").getAsLong();
            ArrayList<Story> friendStoryArray = parseUserStory(jsonObject.get("story_list").getAsJsonArray());
            int size = friendStoryArray.size();
            for (int i = 0; i < size; i++) {
                Story story = friendStoryArray.get(i);
                // The uid becomes a string so these keys match the string keys used by the
                // temporary and recommend sections.
                String key = "" + story.getUid();
                if (!storyUidMap.containsKey(key)) {
                    storyUidMap.put(key, new ArrayList<Story>());
                }
                storyUidMap.get(key).add(story);
            }
            LogUtil.d(TAG, "--------------> friend_story_list=" + jsonObject);
        }
        //临时的ourstory
        HashMap<String, Long> ourStoryVersionMap = new HashMap<String, Long>();
        // Temporary lists are stored with put, so a uid that also had friend stories has its list
        // replaced. Their versions go into both ourStoryVersionMap and storyVersionMap.
        if (rootJsonObject.get("tmp_ourstory_list").isJsonObject()) {
            JsonObject jsonObject = rootJsonObject.get("tmp_ourstory_list").getAsJsonObject();
            parseTempOurStory(jsonObject, storyUidMap, ourStoryVersionMap);
            storyVersionMap.putAll(ourStoryVersionMap);
            LogUtil.d(TAG, "------->parseStoryRefreshJson tmp_ourstory_list=" + jsonObject);
        }
        //推荐的story
        if (rootJsonObject.get("recommend_friend_story_list").isJsonObject()) {
            JsonObject jsonObject = rootJsonObject.get("recommend_friend_story_list").getAsJsonObject();
            parseRecommendStory(jsonObject, storyUidMap, storyVersionMap);
            LogUtil.d(TAG, "------->parseStoryRefreshJson recommend_friend_story_list=" + jsonObject);
        }
        //浏览者列表
        ArrayList<Visitor> visitorArray = new ArrayList<Visitor>();
        // Stays 0 when the viewer section is absent, as friendVersion does for friends.
        long visitorVersion = 0;
        if (rootJsonObject.get("viewer_list").isJsonObject()) {
            JsonObject jsonObject = rootJsonObject.get("viewer_list").getAsJsonObject();
            visitorVersion = jsonObject.get("viewer_list_version").getAsLong();
            visitorArray = parseViewerArray(jsonObject);
            LogUtil.d(TAG, "------->parseStoryRefreshJson viewer_list=" + jsonObject);
        }
        //存放ETag
        setEtag(json);

        final long finalFriendVersion = friendVersion;
        final HashMap<String, Long> finalStoryVersionMap = storyVersionMap;
        final HashMap<String, Long> finalOurStoryVersionMap = ourStoryVersionMap;
        final HashMap<String, ArrayList<Story>> finalStoryMap = storyUidMap;
        final ArrayList<Visitor> finalVisitorArray = visitorArray;
        final long finalVisitorVersion = visitorVersion;

        invokeCallback(parserCallback, server_time, selfStoryArray, finalStoryMap,
                finalVisitorArray, selfVersion, finalFriendVersion, finalVisitorVersion,
                finalOurStoryVersionMap, finalStoryVersionMap);
    }

    /**
     * Posts all results unchanged to the main thread; with a null callback the parsed data is
     * dropped. The executor does not touch these collections after the post.
     */
    private static void invokeCallback(final StoryParserCallback callback, final long server_time,
                                       final ArrayList<Story> selfStoryArray,
                                       final HashMap<String, ArrayList<Story>> storyUidMap,
                                       final ArrayList<Visitor> visitorArray,
                                       final long selfVersion, final long friendVersion,
                                       final long visitorVersion,
                                       final HashMap<String, Long> ourStoryVersionMap,
                                       final HashMap<String, Long> storyVersionMap) {
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    callback.onStoryParsed(server_time, selfStoryArray, storyUidMap, visitorArray,
                            selfVersion, friendVersion, visitorVersion, ourStoryVersionMap, storyVersionMap);
                }
            });
        }

    }

    /**
     * Every story is marked STATUS_VIEW. The viewed flag is set only when "state" is present:
     * VIEW_STATE_DELIVERED means not viewed, any other state means viewed; without "state" the
     * flag keeps whatever Gson produced. An empty array gives an empty list.
     */
    private static ArrayList<Story> parseUserStory(JsonArray jsonArray) throws Exception {
        ArrayList<Story> storyArray = new ArrayList<Story>();
        Gson gson = new Gson();
        for (JsonElement jsonElement : jsonArray) {
            Story story = gson.fromJson(jsonElement, Story.class);
            story.setStatus(Story.STATUS_VIEW);
            storyArray.add(story);
            JsonObject json = jsonElement.getAsJsonObject();
            if (json.has("state")) {
                int state = json.get("state").getAsInt();
                story.setViewed(state == Story.VIEW_STATE_DELIVERED ? Story.NOT_VIEWED : Story.HAS_VIEWED);
            }
        }
        return storyArray;
    }

    /**
     * Each key is a uid and each value must be an object holding story_version and story_list.
     */
    private static void parseTempOurStory(JsonObject tempOurStoryJson, HashMap<String, ArrayList<Story>> storyUidMap, HashMap<String, Long> storyVersionMap) throws Exception {
        for (Map.Entry<String, JsonElement> entry : tempOurStoryJson.entrySet()) {
            String uid = entry.getKey();
            JsonObject rootJson = entry.getValue().getAsJsonObject();
            long version = rootJson.get("story_version").getAsLong();
            JsonArray jsonArray = rootJson.get("story_list").getAsJsonArray();
            storyUidMap.put(uid, parseUserStory(jsonArray));
            storyVersionMap.put(uid, version);
        }
    }

    private static void parseRecommendStory(JsonObject recommendJson, HashMap<String, ArrayList<Story>> storyUidMap, HashMap<String, Long> storyVersionMap) throws Exception {
        ArrayList<User> recommendUsers = new ArrayList<User>();
        for (Map.Entry<String, JsonElement> entry : recommendJson.entrySet()) {
            String recommendUid = entry.getKey();
            JsonObject rootJson = entry.getValue().getAsJsonObject();
            JsonObject userJson = rootJson.get("user_info").getAsJsonObject();
            // Users are collected and registered with the friend manager in one batch after the
            // loop, so an exception on any entry registers none of them.
            User user = FriendManagerNew.getInstance().parseUserJson(userJson);
            recommendUsers.add(user);
            long version = rootJson.get("story_version").getAsLong();
            JsonArray jsonArray = rootJson.get("story_list").getAsJsonArray();
            storyUidMap.put(recommendUid, parseUserStory(jsonArray));
            storyVersionMap.put(recommendUid, version);
        }

        FriendManagerNew.getInstance().addRecommendUser(recommendUsers);
    }

    private static ArrayList<Visitor> parseViewerArray(JsonObject viewerJson) {
        ArrayList<Visitor> viewerArray = new ArrayList<Visitor>();
        JsonArray viewerList = viewerJson.get("viewer_list").getAsJsonArray();
        for (JsonElement jsonElement : viewerList) {
            JsonObject json = jsonElement.getAsJsonObject();
            int viewer_uid = json.get("viewer_uid").getAsInt();
            int screenshot = json.get("screenshot").getAsInt();
            long timestamp = json.get("timestamp").getAsLong();
            Visitor visitor = new Visitor();
            visitor.setUid("" + viewer_uid);
            // Only a value of exactly 1 adds one to the visitor's screenshot count; any other
            // value leaves it unchanged.
            if (screenshot == 1) {
                visitor.setScreen_shot(visitor.getScreen_shot() + 1);
            }
            visitor.setUpdate_time(timestamp);
            // Every parsed viewer starts as not viewed.
            visitor.setViewed(Visitor.VIEWED_NO);
            viewerArray.add(visitor);
        }
        return viewerArray;
    }

    private static void setEtag(JsonObject json) {
        // Without an etag in the response the previously stored value is kept.
        if (json.has("etag")) {
            String etag = json.get("etag").getAsString();
            PrefUtil.getInstance().setString("http://funapi.example/story_api_v5/refresh", etag);
            LogUtil.i(TAG, "parse server story success, set etag " + etag);
        }
    }

    /**
     * Writes an empty string under the same key setEtag uses, replacing any stored etag.
     */
    public static void resetEtag() {
        PrefUtil.getInstance().setString("http://funapi.example/story_api_v5/refresh", "");
    }

    /**
     * Mutates serverStoryArray in place and returns the local stories considered timed out; a null
     * local list returns an empty list and leaves the server list alone.
     */
    public static ArrayList<Story> filterTimeOutStory(ArrayList<Story> serverStoryArray, ArrayList<Story> localStoryArray, long serverVersion, long localVersion, long server_time) {
        ArrayList<Story> timeOutStoryArray = new ArrayList<Story>();
        if (localStoryArray != null) {
            boolean versionIncreased;
            // Equal versions count as not increased, so the local copy wins.
            if (localVersion < serverVersion) {
                versionIncreased = true;
            } else {
                versionIncreased = false;
            }
            if (!versionIncreased) {
                // When the server version did not increase, the server list is replaced by the
                // unexpired local stories. With server_time 200000, create_time 100000 gives
                // 186400 < 200000 and is expired, while create_time 120000 gives 206400 and is
                // kept.
                serverStoryArray.clear();
                for (Story story : localStoryArray) {
                    if (story.getCreate_time() + STORY_EXPIRATION_TIME < server_time) {
                        // 在当前时间前就过期
                        timeOutStoryArray.add(story);
                        LogUtil.d(TAG, " getTimeOutStory uid=" + story.getUid() + " story createTime=" + story.getCreate_time() + " server_time=" + server_time);
                    } else {
                        serverStoryArray.add(story);
                    }
                }
                LogUtil.d(TAG, "----->Story版本号未变，使用本地！serverStory.size=" + serverStoryArray.size());
            } else {
                LogUtil.d(TAG, "----->Story版本号改变，使用云端数据！serverStory.size=" + serverStoryArray.size());
                // When the version increased, the server list is kept as sent and each local story
                // whose id is absent from it is returned as timed out; this is a nested scan of
                // local times server entries.
                int localSize = localStoryArray.size();
                int serverSize = serverStoryArray.size();
                for (int i = 0; i < localSize; i++) {
                    Story localStory = localStoryArray.get(i);
                    String localStoryId = localStory.getStory_id();
                    boolean existInServer = false;
                    for (int j = 0; j < serverSize; j++) {
                        if (serverStoryArray.get(j).getStory_id().equals(localStoryId)) {
                            existInServer = true;
                            break;
                        }
                    }
                    if (!existInServer) {
                        // 过期的
                        timeOutStoryArray.add(localStory);
                    }
                }
            }
        }

        return timeOutStoryArray;
    }

    /**
     * Walks only the uids of the local map. A uid missing from the server map gets a fresh empty
     * list that is not put back into serverStoryMap, and missing versions count as 0. For example,
     * a local-only uid with version 3 takes the not-increased path, so its expired stories are
     * returned and its kept ones land only in that temporary list.
     */
    public static ArrayList<Story> filterTimeOutStoryMap(HashMap<String, ArrayList<Story>> serverStoryMap, HashMap<String, ArrayList<Story>> localStoryMap, HashMap<String, Long> serverVersionMap, HashMap<String, Long> localVersionMap, long server_time) {
        ArrayList<Story> timeOutStoryArray = new ArrayList<Story>();
        for (Map.Entry<String, ArrayList<Story>> entry : localStoryMap.entrySet()) {
            String uid = entry.getKey();
            ArrayList<Story> localArray = entry.getValue();
            ArrayList<Story> serverArray = serverStoryMap.get(uid);
            if (serverArray == null) {
                serverArray = new ArrayList<Story>();
            }
            Long localVersion = localVersionMap.get(uid);
            Long serverVersion = serverVersionMap.get(uid);
            ArrayList<Story> timeOutStory = filterTimeOutStory(serverArray, localArray,
                    serverVersion == null ? 0 : serverVersion,
                    localVersion == null ? 0 : localVersion, server_time);
            timeOutStoryArray.addAll(timeOutStory);
        }
        return timeOutStoryArray;
    }

    /**
     * ourStoryVersionMap carries only the temporary-story versions, while storyVersionMap carries
     * both temporary and recommended versions keyed by uid.
     */
    public static interface StoryParserCallback {
        void onStoryParsed(long server_time, ArrayList<Story> selfStoryArray,
                           HashMap<String, ArrayList<Story>> storyUidMap,
                           ArrayList<Visitor> visitorArray,
                           long selfVersion, long friendVersion, long visitorVersion,
                           HashMap<String, Long> ourStoryVersionMap,
                           HashMap<String, Long> storyVersionMap);
    }

}
