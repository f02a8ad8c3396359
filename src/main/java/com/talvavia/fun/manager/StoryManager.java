/*
 * Keeps the logged-in user's story state in memory: the user's own stories, other users' stories
 * grouped by uid string, the user's pending or failed posts, visitors, and the version numbers
 * used to merge server refreshes. The singleton constructor loads all of this from the local story
 * and visitor tables, marks interrupted sends as failed, restores saved versions and starts
 * preloading. A new post goes through constructMyStory, then onMyStoryUploadSuccess (which calls
 * sendPostStoryRequest) or onMyStoryUploadFail. A server refresh enters through parse and is
 * merged by storyParsed, which rewrites the maps, versions and database. Most changes end with a
 * "story_refresh" broadcast.
 */
package com.talvavia.fun.manager;

import android.database.Cursor;

import com.google.gson.JsonObject;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.Visitor;
import com.talvavia.fun.model.entity.WPModel;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.story.StoryHttpUtil;
import com.talvavia.fun.module.story.StoryParser;
import com.talvavia.fun.module.story.StoryViewedComparator;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoryManager {
    public static final String TAG = "StoryManager";
    public static final int MAX_VISITOR_NUM = 50;

    /**
     * Summary states returned by getStoryArrayStatus for one user's list of stories;
     * FRIEND_STORY_REPLAY is returned when every story in the list has viewed value 2.
     */
    public static final int FRIEND_STORY_STATUS_LOADING = 11;
    public static final int FRIEND_STORY_STATUS_MANUAL = 12;
    public static final int FRIEND_STORY_STATUS_LOAD_FAIL = 13;
    public static final int FRIEND_STORY_STATUS_OK = 14;
    public static final int FRIEND_STORY_SENDING = 15;
    public static final int FRIEND_STORY_SEND_FAIL = 16;
    public static final int FRIEND_STORY_REPLAY = 17;//已经看完

    /**
     * Holds the user's own stories. storyParsed rebuilds it as the server's self list followed by
     * the entries of mFailedSelfStory.
     */
    private ArrayList<Story> mSelfStoryArray = new ArrayList<>();
    // 分别存储用户、好友、非好友、正在发送的、发送失败的
    private HashMap<String, ArrayList<Story>> mFriendStoryUidMap = new HashMap<>();
    /**
     * Filled only in initLocalStory, for uids that FriendManagerNew reports as temporary and not
     * as added friends; storyParsed does not update it.
     */
    private HashMap<String, ArrayList<Story>> mOurStoryUidMap = new HashMap<>();
    private HashMap<String, ArrayList<Story>> mRecStoryUidMap = new HashMap<>();

    /**
     * Visitor list loaded from the visitor table. updateVisitor rebuilds it when the server
     * visitor version is newer.
     */
    private ArrayList<Visitor> mVisitor = new ArrayList<>();

    /**
     * Own stories that are still uploading or posting, or that failed. Each stays here until its
     * post succeeds, so storyParsed can re-append it after the server list.
     */
    private ArrayList<Story> mFailedSelfStory = new ArrayList<>();

    private static StoryManager mInstance;
    /**
     * Keys are decimal uid strings, for example "42". The logged-in user's own stories never go
     * into this map.
     */
    private HashMap<String, ArrayList<Story>> mStoryUidMap = new HashMap<>();//发出story的uid->对应story的列表

    /**
     * These three versions are stored in PrefUidUtil as decimal strings and compared with the
     * versions the server sends on refresh.
     */
    private long mSelfStoryVersion = 0;
    private long mFriendVersion = 0;
    private long mVisitorVersion = 0;

    /**
     * Per-uid versions for users who are not added friends. Added friends share mFriendVersion
     * instead. The map is persisted as two parallel comma-separated strings.
     */
    HashMap<String, Long> mStoryVersionMap = new HashMap<>();

    /**
     * Created lazily on first use. The constructor runs synchronous database queries and needs a
     * logged-in user, so the first call does that work.
     */
    public static StoryManager getInstance() {
        if (mInstance == null) {
            mInstance = new StoryManager();
        }

        return mInstance;
    }

    /**
     * initLocalStory also restores the version values and triggers preloading. The broadcast makes
     * listeners reload from the freshly built state.
     */
    private StoryManager() {
        // init local
        initLocalStory();
        initLocalVisitor();
        BroadcastHelper.sendBroadCast("story_refresh");
    }

    /**
     * Only drops the singleton reference. The next getInstance call builds a new instance from the
     * database for whichever user is logged in at that time.
     */
    public void clear() {
        mInstance = null;
    }

    /**
     * Only the own-story list and mStoryUidMap are checked; the friend and temporary maps are not
     * consulted.
     */
    public boolean hasNoStory() {
        return (mSelfStoryArray.size() == 0 && mStoryUidMap.size() == 0);
    }

    /**
     * Reads every row of the story table. Rows belonging to the current uid go to the own-story
     * lists, and all other rows are grouped by uid string. The list returned contains every story
     * that was read.
     */
    private ArrayList<Story> initLocalStory() {
        // 取出当前用户
        User user = AccountManager.getInstance().getCurrentLoginUser();
        int uid = user.getUid();
        ArrayList<Story> stories = new ArrayList<>();

        String sql = "select * from story";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            Story story = Story.fromCursor(cursor);
            stories.add(story);
            int status = story.getStatus();
            // When this instance is created it is not tracking any upload. A row still in START or
            // SENDING is therefore downgraded to the matching failed state, and the change is
            // saved back.
            if (status == Story.STATUS_START) {
                status = Story.STATUS_FAILED_UPY;
                story.setStatus(Story.STATUS_FAILED_UPY);
                WPStore.getInstance().saveAsync(story, null);
            } else if (status == Story.STATUS_SENDING) {
                status = Story.STATUS_FAILED_POST;
                story.setStatus(Story.STATUS_FAILED_POST);
                WPStore.getInstance().saveAsync(story, null);
            }

            if (uid == story.getUid()) {
                if (status == Story.STATUS_FAILED_UPY || status == Story.STATUS_FAILED_POST) {
                    mFailedSelfStory.add(story);
                } else {
                    // This reset happens only in memory. The database row keeps its old status
                    // until the story is saved again.
                    story.setStatus(Story.STATUS_VIEW);//其他状态统一设置为默认状态
                }
                mSelfStoryArray.add(story);
            } else {
                String key = "" + story.getUid();
                if (!mStoryUidMap.containsKey(key)) {
                    mStoryUidMap.put(key, new ArrayList<Story>());
                }
                mStoryUidMap.get(key).add(story);

                // The friend check runs first, so a uid that is both an added friend and a
                // temporary friend is stored only in mFriendStoryUidMap.
                if (FriendManagerNew.getInstance().isAddFriendUser(story.getUid())) {
                    if (!mFriendStoryUidMap.containsKey(key)) {
                        mFriendStoryUidMap.put(key, new ArrayList<Story>());
                    }
                    mFriendStoryUidMap.get(key).add(story);
                } else if (FriendManagerNew.getInstance().isTempOurStoryFriend(story.getUid())) {
                    if (!mOurStoryUidMap.containsKey(key)) {
                        mOurStoryUidMap.put(key, new ArrayList<Story>());
                    }
                    mOurStoryUidMap.get(key).add(story);
                }
            }
        }

        cursor.close();

        // Versions are read before resetAllReplyStatus and the preload. resetAllReplyStatus(null)
        // treats every recent group as not currently playing and saves any viewed values it
        // changes.
        initLocalVersion();
        resetAllReplyStatus(null);
        LogUtil.i(TAG, "------>StoryManager initLocalStory, failedStory size=" + mFailedSelfStory.size() + " mLocalStoryMap.size=" + mStoryUidMap.size() + " mSelfStoryArray.size=" + mSelfStoryArray.size());
        checkForPreLoad();

        return stories;
    }

    //读取本地保存的version
    private void initLocalVersion() {
        // Long.valueOf throws NumberFormatException if a stored value is not numeric. A missing
        // key falls back to "0".
        mSelfStoryVersion = Long.valueOf(PrefUidUtil.getInstance().getString("version_self_story", "0"));
        mVisitorVersion = Long.valueOf(PrefUidUtil.getInstance().getString("version_visitor", "0"));
        mFriendVersion = Long.valueOf(PrefUidUtil.getInstance().getString("version_friend_story", "0"));

        String storyUidString = PrefUidUtil.getInstance().getString("version_all_story_key", "");
        String storyVersionString = PrefUidUtil.getInstance().getString("version_all_story_value", "");

        mStoryVersionMap.clear();
        // Both strings must be non-empty. Uids and versions are paired by index, and uids without
        // a matching version are dropped; for example "12,34,56" with "3,7" gives {12=3, 34=7}.
        if (storyUidString.length() > 0 && storyVersionString.length() > 0) {
            String[] uids = storyUidString.split(",");
            String[] versions = storyVersionString.split(",");

            int len = uids.length;
            int vlen = versions.length;
            for (int i = 0; i < len; i++) {
                if (i < vlen) {
                    mStoryVersionMap.put(uids[i], Long.valueOf(versions[i]));
                }
            }
        }

        LogUtil.i(TAG, "------>StoryManager initLocalStory, mSelfStoryVersion=" + mSelfStoryVersion
                + " mVisitorVersion=" + mVisitorVersion + " storyUidString=" + storyUidString
                + " storyVersionString=" + storyVersionString + " friendVersion=" + mFriendVersion);
    }

    /**
     * Replaces the in-memory visitor list with every row of the visitor table.
     */
    private void initLocalVisitor() {
        mVisitor.clear();
        String sql = "select * from visitor";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            Visitor visitor = Visitor.fromCursor(cursor);
            mVisitor.add(visitor);
        }
        cursor.close();
    }

    public void addSelfStory(Story story) {
        mSelfStoryArray.add(story);
    }

    public ArrayList<Story> getSelfStory() {
        return mSelfStoryArray;
    }

    /**
     * Builds an own story with times in seconds and an id of uid_uid_millis, for example
     * "42_42_5000". The story is added to both mSelfStoryArray and mFailedSelfStory, so it counts
     * as pending until its post succeeds. It is saved asynchronously, and its local files are
     * registered before the UI is told to refresh.
     */
    public Story constructMyStory(CameraResource cr, String mediaEncryptedPath, String thumbEncryptedPath, String overlayPath) {
        long time = new Date().getTime() / 1000;
        User user = AccountManager.getInstance().getCurrentLoginUser();
        String story_id = user.getUid() + "_" + user.getUid() + "_" + System.currentTimeMillis();
        Story story = new Story();
        story.setUid(user.getUid());
        story.setStory_id(story_id);
        story.setMedia_type(cr.getMediaType());
        // Text stories have no media file, so their size is recorded as 0 instead of being read
        // from mediaEncryptedPath.
        story.setMedia_size((story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT ? 0L : FileUtil.getFileSize(mediaEncryptedPath)));
        story.setViewtime(cr.getViewTime());
        story.setCaption_display_text(cr.getOverlayText());
        story.setCreate_time(time);
        story.setUpdate_time(time);
        story.setStatus(Story.STATUS_START);
        if (CameraResource.isText(story.getMedia_type())) {
            story.setText(Story.getJsonText(story.getCaption_display_text()));
        }
        this.addSelfStory(story);
        mFailedSelfStory.add(story);
        WPStore.getInstance().saveAsync(story, null);//异步存储本地数据

        // 文字类型直接使用本地图片地址
        String s = CameraResource.isText(story.getMedia_type()) ? cr.getPicPath() : mediaEncryptedPath;
        // 记录自己story的本地文件路径
        StoryFileManager.getInstance().addStoryLocalFile(story_id, user.getUid(), s, thumbEncryptedPath, overlayPath);
        // 刷新ui
        BroadcastHelper.sendBroadCast("story_refresh");
        BroadcastHelper.sendBroadCast("story_list_to_top");

        return story;
    }

    /**
     * Records the uploaded URLs and sets the status to SENDING. It saves the story and then posts
     * it. The story stays in mFailedSelfStory until the post callback succeeds.
     */
    public void onMyStoryUploadSuccess(final Story story, String mediaUrl, String thumbUrl, String overlayUrl) {
        story.setMedia_url(mediaUrl);
        story.setThumb_url(thumbUrl);
        story.setOverlay_url(overlayUrl);
        story.setStatus(Story.STATUS_SENDING);
        StoryFileManager.getInstance().addStoryFileUrl(story.getStory_id(), story.getUid(), story.getMedia_url(), story.getThumb_url(), story.getOverlay_url());
        // 存入数据库
        WPStore.getInstance().saveAsync(story, null);

        // 发送
        LogUtil.i(TAG, "StoryManager onMyStoryUploadSuccess, onUPYSuccess try to postMyStory");
        sendPostStoryRequest(story);
    }

    /**
     * On success, the first entry in mFailedSelfStory with the same story_id is removed and the
     * story becomes SENT. On failure it becomes FAILED_POST and stays in the failed list, so later
     * refreshes keep it visible. mSelfStoryArray is not touched because the story is already in
     * it.
     */
    public void sendPostStoryRequest(final Story story) {
        StoryHttpUtil.postStory(story, new CommonCallback() {
            @Override
            public void onSuccess() {
                int size = mFailedSelfStory.size();
                for (int i = 0; i < size; i++) {
                    Story s = mFailedSelfStory.get(i);
                    if (story.getStory_id().equals(s.getStory_id())) {
                        mFailedSelfStory.remove(i);
                        break;
                    }
                }
                story.setStatus(Story.STATUS_SENT);
                WPStore.getInstance().saveAsync(story, null);
                //刷新ui
                BroadcastHelper.sendBroadCast("story_refresh");
            }

            @Override
            public void onFail(String msg) {
                ToastHelper.show(msg);
                story.setStatus(Story.STATUS_FAILED_POST);
                WPStore.getInstance().saveAsync(story, null);
                BroadcastHelper.sendBroadCast("story_refresh");
            }

        });
    }

    /**
     * The story stays in mFailedSelfStory. Because it is saved as FAILED_UPY, the next startup
     * also sorts it into the failed list.
     */
    public void onMyStoryUploadFail(Story story) {
        story.setStatus(Story.STATUS_FAILED_UPY);
        WPStore.getInstance().saveAsync(story, null);
        BroadcastHelper.sendBroadCast("story_refresh");
    }

    /**
     * StoryParser decodes the JSON and hands the pieces to storyParsed through the callback.
     * Exceptions thrown while parsing propagate to the caller, and the time spent in storyParsed
     * is logged.
     */
    public void parse(JsonObject json, CommonCallback callback) throws Exception {
        StoryParser.parseStoryRefreshInfo(json, callback, new StoryParser.StoryParserCallback() {
            @Override
            public void onStoryParsed(long server_time, ArrayList<Story> selfStoryArray, HashMap<String, ArrayList<Story>> storyUidMap, ArrayList<Visitor> visitorArray, long selfVersion, long friendVersion, long visitorVersion, HashMap<String, Long> ourStoryVersionMap, HashMap<String, Long> storyVersionMap) {
                long time = System.currentTimeMillis();
                storyParsed(server_time, selfStoryArray, storyUidMap, visitorArray, selfVersion, friendVersion, visitorVersion, ourStoryVersionMap, storyVersionMap);
                LogUtil.i(TAG, "-------> Story parse time=" + (System.currentTimeMillis() - time));
            }
        });
    }

    /**
     * Merges a server refresh. It collects timed-out stories and copies local viewed and checked
     * flags onto the server stories. It then replaces the maps and self list, merges visitors,
     * persists the versions, deletes timed-out stories, resets checked flags, preloads, rewrites
     * the stories in one transaction and broadcasts.
     */
    private void storyParsed(long server_time, ArrayList<Story> selfStoryArray, HashMap<String, ArrayList<Story>> storyUidMap, ArrayList<Visitor> visitorArray, long selfVersion, long friendVersion, long visitorVersion, HashMap<String, Long> ourStoryVersionMap, HashMap<String, Long> storyVersionMap) {
        PrefUtil.getInstance().setLong("last_refresh_server_time", server_time);

        ArrayList<Story> timeOutStoryArray = new ArrayList<Story>();

        // Pending and failed own stories are excluded from the comparison, so they cannot be
        // collected as timed out.
        timeOutStoryArray.addAll(StoryParser.filterTimeOutStory(selfStoryArray, getUnFailedSelfStory(), selfVersion, mSelfStoryVersion, server_time));

        // Every local uid is compared, even one that is absent from the server map. That uid gets
        // an empty server list, which is then copied into mStoryUidMap as an empty entry.
        Iterator<Map.Entry<String, ArrayList<Story>>> iterator = mStoryUidMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ArrayList<Story>> entry = iterator.next();
            String key = entry.getKey();
            ArrayList<Story> localArray = entry.getValue();
            if (!storyUidMap.containsKey(key)) {
                storyUidMap.put(key, new ArrayList<Story>());
            }

            ArrayList<Story> serverArray = storyUidMap.get(key);

            long localVersionLong = 0;
            long serverVersionLong = 0;
            // Added friends share one version pair. For other uids a missing server version
            // becomes local + 1, for example local 4 gives server 5, so the server side is always
            // greater.
            if (FriendManagerNew.getInstance().isAddFriendUser(Integer.valueOf(key))) {//好友
                localVersionLong = mFriendVersion;
                serverVersionLong = friendVersion;
            } else {//其他
                Long localVersion = mStoryVersionMap.get(key);
                Long serverVersion = storyVersionMap.get(key);
                localVersionLong = localVersion == null ? 0 : localVersion;
                serverVersionLong = serverVersion == null ? localVersionLong + 1 : serverVersion;
            }

            timeOutStoryArray.addAll(StoryParser.filterTimeOutStory(serverArray, localArray, serverVersionLong, localVersionLong, server_time));
        }

        ArrayList<Story> currentStoryArray = new ArrayList<Story>();

        Iterator<Map.Entry<String, ArrayList<Story>>> iter2 = storyUidMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry<String, ArrayList<Story>> entry = iter2.next();
            currentStoryArray.addAll(entry.getValue());
        }

        // This must run before mStoryUidMap is replaced, because it looks up the old local lists
        // by uid.
        synchronizeLocalStoryStatus(currentStoryArray);

        mStoryUidMap.clear();
        mStoryUidMap.putAll(storyUidMap);

        // Own stories are added after the flag synchronization, so they are only saved and never
        // receive copied local flags.
        currentStoryArray.addAll(selfStoryArray);

        //self story
        mSelfStoryArray.clear();
        mSelfStoryArray.addAll(selfStoryArray);
        mSelfStoryArray.addAll(mFailedSelfStory);

        updateVisitor(visitorArray, visitorVersion);

        mSelfStoryVersion = selfVersion;
        mFriendVersion = friendVersion;
        mStoryVersionMap.clear();
        mStoryVersionMap.putAll(storyVersionMap);
        // Only the all-story map is kept in memory. ourStoryVersionMap is written to preferences
        // and not held anywhere else here.
        saveStoryVersionMap(storyVersionMap, "version_all_story_key", "version_all_story_value");
        saveStoryVersionMap(ourStoryVersionMap, "version_our_story_key", "version_our_story_value");
        PrefUidUtil.getInstance().setString("version_self_story", mSelfStoryVersion + "");
        PrefUidUtil.getInstance().setString("version_friend_story", friendVersion + "");

        // This deletes database rows and files. The in-memory maps have already been replaced by
        // the server data at this point.
        removeTimeOutStory(timeOutStoryArray);//删除失效story
        // 重置晒图的选择状态
        resetStoryCheckedInfo();

        // check all new data for preload
        checkForPreLoad();

        LogUtil.d(TAG, "----->修改数据库，serverChangedStory.size=" + currentStoryArray.size());
        WPStore.getInstance().saveListAsyncByTransaction(story2Model(currentStoryArray), null);

        // 刷新首页
        BroadcastHelper.sendBroadCast("story_refresh");
        BroadcastHelper.sendBroadCast("story_msg_num_refresh");
    }

    // 去除发送中、发送失败的story
    private ArrayList<Story> getUnFailedSelfStory() {
        ArrayList<Story> array = new ArrayList<Story>();
        for (Story story : mSelfStoryArray) {
            int status = story.getStatus();
            if (!(status == Story.STATUS_START || status == Story.STATUS_SENDING ||
                    status == Story.STATUS_FAILED_UPY
                    || status == Story.STATUS_FAILED_POST)) {
                array.add(story);
            }
        }
        return array;
    }

    /**
     * Writes keys and values as two comma-separated strings in the map's iteration order, for
     * example {12=3, 34=7} becomes "12,34" and "3,7". An empty map stores "" for both, which
     * initLocalVersion reads back as an empty map.
     */
    private void saveStoryVersionMap(HashMap<String, Long> ourStoryVersionMap, String versionKey, String versionValue) {
        StringBuilder uids = new StringBuilder();
        StringBuilder versions = new StringBuilder();

        Iterator<Map.Entry<String, Long>> iter1 = ourStoryVersionMap.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry<String, Long> entry = iter1.next();
            uids.append(entry.getKey()).append(",");
            versions.append("" + entry.getValue()).append(",");
        }

        // Removes the trailing comma that the loop leaves after the last key.
        if (uids.length() > 0) {
            uids.deleteCharAt(uids.length() - 1);
        }

        if (versions.length() > 0) {
            versions.deleteCharAt(versions.length() - 1);
        }

        PrefUidUtil.getInstance().setString(versionKey, uids.toString());
        PrefUidUtil.getInstance().setString(versionValue, versions.toString());
    }

    /**
     * Visitors are merged only when the server version is newer than the stored one. Existing
     * visitors are keyed by uid, and server visitors who are not added friends are skipped. A
     * known uid with a newer update_time gets that time and is marked unviewed; an unknown uid is
     * added. Local visitors missing from the server list are kept.
     */
    private void updateVisitor(ArrayList<Visitor> serverVisitor, long serverVersion) {
        if (mVisitorVersion < serverVersion) {
            //这里需要对比下与获取里的更新时间，状态
            HashMap<String, Visitor> visitorMap = new HashMap<String, Visitor>();
            int size = mVisitor.size();
            for (int i = 0; i < size; i++) {
                Visitor visitor = mVisitor.get(i);
                visitorMap.put(visitor.getUid(), visitor);
            }

            mVisitor.clear();
            size = serverVisitor.size();
            for (int i = 0; i < size; i++) {
                Visitor visitor = serverVisitor.get(i);
                if (FriendManagerNew.getInstance().isAddFriendUser(Integer.valueOf(visitor.getUid()))) {//好友才显示
                    String key = visitor.getUid();
                    if (visitorMap.containsKey(key)) {//如果包含这个key，刷新数据
                        Visitor localVisitor = visitorMap.get(key);
                        if (visitor.getUpdate_time() > localVisitor.getUpdate_time()) {//服务器时间更新，覆盖本地
                            localVisitor.setUpdate_time(visitor.getUpdate_time());
                            localVisitor.setViewed(Visitor.VIEWED_NO);//更新状态
                        }
                    } else {//没有包含key，添加
                        visitorMap.put(visitor.getUid(), visitor);
                    }
                }
            }

            for (Map.Entry<String, Visitor> entry : visitorMap.entrySet()) {
                mVisitor.add(entry.getValue());
            }

            // The table is cleared and then rewritten from the merged list, so its rows match
            // mVisitor.
            WPStore.getInstance().clearTable("visitor");
            WPStore.getInstance().saveListAsyncByTransaction(visitor2Model(mVisitor), null);
        }

        // The server version is stored even when it is not newer, for example 3 after 5.
        mVisitorVersion = serverVersion;
        PrefUidUtil.getInstance().setString("version_visitor", mVisitorVersion + "");
    }

    //把本地保留的查看状态同步到新的服务器数据里
    private void synchronizeLocalStoryStatus(ArrayList<Story> serverStoryArray) {
        int size = serverStoryArray.size();
        for (int i = 0; i < size; i++) {
            Story serverStory = serverStoryArray.get(i);
            String storyUid = "" + serverStory.getUid();
            if (mStoryUidMap.containsKey(storyUid)) {
                String storyId = serverStory.getStory_id();
                ArrayList<Story> localStoryArray = mStoryUidMap.get(storyUid);
                int localSize = localStoryArray.size();
                for (int j = 0; j < localSize; j++) {
                    Story localStory = localStoryArray.get(j);
                    if (storyId.equals(localStory.getStory_id())) {
                        if (localStory.getViewed() == 2) {
                            localStory.setViewed(Story.HAS_VIEWED);
                        }

                        if (serverStory.getViewed() != Story.HAS_VIEWED) {
                            serverStory.setViewed(localStory.getViewed());
                        }
                        serverStory.setChecked(localStory.getChecked());
                        break;
                    }
                }
            }

        }
    }

    //晒图操作进入主界面后，重置状态，表示看过
    private void resetStoryCheckedInfo() {
        // Requires MainActivity.mContext to be a MainActivity, otherwise the cast throws. Stories
        // are marked checked only while the current page is PAGE_LEFT.
        int curPage = ((MainActivity) MainActivity.mContext).getCurrentPage();
        for (Map.Entry<String, ArrayList<Story>> entry : mStoryUidMap.entrySet()) {
            ArrayList<Story> array = entry.getValue();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                Story story = array.get(i);
                if (curPage == MainTabView.PAGE_LEFT) {
                    story.setChecked(Story.CHECKED_YES);
                }
            }
        }
    }

    //已经失效
    private void removeTimeOutStory(ArrayList<Story> timeOutStory) {
        //如果story已经过期了，需要删除story
        int size = timeOutStory.size();
        for (int i = 0; i < size; i++) {
            Story story = timeOutStory.get(i);
            removeStory(story);
        }
    }

    //all story
    private HashMap<String, ArrayList<Story>> getRecentUpdateStoryMap(HashMap<String, ArrayList<Story>> serverAllStoryMap) {
        HashMap<String, ArrayList<Story>> recentMap = new HashMap<String, ArrayList<Story>>();
        for (Map.Entry<String, ArrayList<Story>> entry : serverAllStoryMap.entrySet()) {
            String friendUid = entry.getKey();
            ArrayList<Story> storyArray = entry.getValue();
            for (Story story : storyArray) {
                if (story.getViewed() != Story.HAS_VIEWED) {//最近更新的列表
                    if (!recentMap.containsKey(friendUid)) {//第一次添加，需要增加key, 记录用
                        recentMap.put(friendUid, new ArrayList<Story>());
                    }
                    recentMap.get(friendUid).add(story);
                }
            }
        }

        return recentMap;
    }

    /**
     * Groups stories that are not HAS_VIEWED by uid, and omits uids with no such story. The lists
     * are new, but the Story objects are the same ones held in mStoryUidMap.
     */
    public HashMap<String, ArrayList<Story>> getRecentUpdateStoryMap() {
        HashMap<String, ArrayList<Story>> recentMap = new HashMap<String, ArrayList<Story>>();
        for (Map.Entry<String, ArrayList<Story>> entry : mStoryUidMap.entrySet()) {
            String friendUid = entry.getKey();
            ArrayList<Story> storyArray = entry.getValue();
            for (Story story : storyArray) {
                if (story.getViewed() != Story.HAS_VIEWED) {//最近更新的列表
                    if (!recentMap.containsKey(friendUid)) {//第一次添加，需要增加key, 记录用
                        recentMap.put(friendUid, new ArrayList<Story>());
                    }
                    recentMap.get(friendUid).add(story);
                }
            }
        }

        return recentMap;
    }

    /**
     * Returns null when the uid has no entry. The returned list is the live one from the map.
     */
    public ArrayList<Story> getStoryArrayByUid(int uid) {
        return mStoryUidMap.get("" + uid);
    }

    /**
     * Complement of getRecentUpdateStoryMap: it keeps only stories whose viewed value is
     * HAS_VIEWED.
     */
    public HashMap<String, ArrayList<Story>> getViewedStoryMap() {
        HashMap<String, ArrayList<Story>> viewedMap = new HashMap<String, ArrayList<Story>>();
        for (Map.Entry<String, ArrayList<Story>> entry : mStoryUidMap.entrySet()) {
            String friendUid = entry.getKey();
            ArrayList<Story> storyArray = entry.getValue();
            for (Story story : storyArray) {
                if (story.getViewed() == Story.HAS_VIEWED) {//已经看过的列表
                    if (!viewedMap.containsKey(friendUid)) {//第一次添加，需要增加key, 记录用
                        viewedMap.put(friendUid, new ArrayList<Story>());
                    }
                    viewedMap.get(friendUid).add(story);
                }
            }
        }

        return viewedMap;
    }

    /**
     * Sorts mSelfStoryArray in place, which changes its stored order. The recent and viewed groups
     * are sorted in new lists, so the order in mStoryUidMap is unchanged. Own stories are loaded
     * first, then recent groups, then viewed groups.
     */
    private void checkForPreLoad() {
        // self stories
        Collections.sort(mSelfStoryArray, new StoryViewedComparator());

        DownloadManagerNew.getInstance().loadStory(mSelfStoryArray, true, false);

        // recent update
        HashMap<String, ArrayList<Story>> recentMap = getRecentUpdateStoryMap();
        Iterator<Map.Entry<String, ArrayList<Story>>> iter1 = recentMap.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry<String, ArrayList<Story>> entry = iter1.next();
            ArrayList<Story> stories = entry.getValue();
            Collections.sort(stories, new StoryViewedComparator());
            DownloadManagerNew.getInstance().loadStory(stories, true, false);
        }

        // play story
        HashMap<String, ArrayList<Story>> viewedMap = getViewedStoryMap();
        Iterator<Map.Entry<String, ArrayList<Story>>> iter2 = viewedMap.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry<String, ArrayList<Story>> entry = iter2.next();
            ArrayList<Story> stories = entry.getValue();
            Collections.sort(stories, new StoryViewedComparator());
            DownloadManagerNew.getInstance().loadStory(stories, true, false);
        }
    }

    /**
     * Copies the list into a WPModel list so it can be saved in one transaction; the Story objects
     * are not cloned.
     */
    private ArrayList<WPModel> story2Model(ArrayList<Story> stories) {
        ArrayList<WPModel> models = new ArrayList<WPModel>();
        int size = stories.size();
        for (int i = 0; i < size; i++) {
            models.add(stories.get(i));
        }

        return models;
    }

    private ArrayList<WPModel> visitor2Model(ArrayList<Visitor> visitors) {
        ArrayList<WPModel> models = new ArrayList<>();
        int size = visitors.size();
        for (int i = 0; i < size; i++) {
            models.add(visitors.get(i));
        }

        return models;
    }

    /**
     * An empty list, or one where every story has viewed value 2, gives REPLAY. The loop stops at
     * the first START, SENDING or LOADING story, so later flags are not seen. preFailCount counts
     * STATUS_VIEW stories with viewed value not 2 that come before the first story that is
     * neither. Example: [VIEW, VIEW, LOADING], all with viewed 0, gives count 2, then LOADING.
     */
    public int getStoryArrayStatus(ArrayList<Story> stories) {
        boolean isReply = isStatusReplay(stories);
        if (isReply) {
            return FRIEND_STORY_REPLAY;
        }
        boolean isSending = false;//正在发送
        boolean isLoading = false;//正在加载
        boolean isManual = false;//手动加载
        boolean isLoadFail = false;//加载失败
        boolean isSendFail = false;

        int size = stories.size();
        int preFailCount = 0;
        int preFailDefaultStartIndex = size;

        for (int i = 0; i < size; i++) {//先看状态
            Story story = stories.get(i);
            int status = story.getStatus();
            if (status == Story.STATUS_START || status == Story.STATUS_SENDING) {//正在发送中
                isSending = true;
                break;
            }

            if (status == Story.STATUS_LOADING) {//loading
                isLoading = true;
                break;
            }

            if (status == Story.STATUS_NEED_MANUAL_LOAD) {//手动加载
                isManual = true;
            }

            if (status == Story.STATUS_LOAD_FAIL) {
                isLoadFail = true;
            }

            if (status == Story.STATUS_FAILED_POST || status == Story.STATUS_FAILED_UPY) {
                isSendFail = true;
            }

            // 判断状态
            if (status == Story.STATUS_VIEW && story.getViewed() != 2) {
                if (i < preFailDefaultStartIndex) {
                    preFailCount++;
                }
            } else if (story.getViewed() != 2 && preFailDefaultStartIndex == size) {
                preFailDefaultStartIndex = i;
            }

        }

        int status = FRIEND_STORY_STATUS_OK;
        // Five or more ready stories, or a list where every story is ready, gives OK. Otherwise
        // the first matching flag wins, in the order sending, loading, load fail, manual, send
        // fail.
        if (preFailCount < 5 && preFailCount != size) {
            if (isSending) {
                status = FRIEND_STORY_SENDING;
            } else if (isLoading) {
                status = FRIEND_STORY_STATUS_LOADING;
            } else if (isLoadFail) {
                status = FRIEND_STORY_STATUS_LOAD_FAIL;
            } else if (isManual) {
                status = FRIEND_STORY_STATUS_MANUAL;
            } else if (isSendFail) {
                status = FRIEND_STORY_SEND_FAIL;
            }
        }

        return status;
    }

    /**
     * Counts the stories before the first one that is LOADING, NEED_MANUAL_LOAD or LOAD_FAIL. It
     * returns true if all stories are playable or at least five are. An empty list gives 0 == 0
     * and so returns true. Example: [VIEW, LOADING, VIEW] gives 1 and returns false.
     */
    public boolean isSelfStoryArrayCanPlay(ArrayList<Story> stories) {
        boolean playNumberFull = false;
        int size = stories.size();
        int preFailCount = 0;
        for (int i = 0; i < size; i++) {//先看状态
            Story story = stories.get(i);
            int status = story.getStatus();
            boolean canPlay = !(status == Story.STATUS_LOADING || status == Story.STATUS_NEED_MANUAL_LOAD || status == Story.STATUS_LOAD_FAIL);
            if (canPlay) {
                preFailCount++;
            } else {
                break;
            }
        }

        if (preFailCount == size || preFailCount >= 5) {
            playNumberFull = true;
        }

        return playNumberFull;
    }

    /**
     * True when any uid with a not-HAS_VIEWED story has every story at viewed value 2. Groups in
     * the recent map are never empty.
     */
    public boolean hasReplayStory() {
        HashMap<String, ArrayList<Story>> map = getRecentUpdateStoryMap();
        boolean hasReplayStory = false;
        for (Map.Entry<String, ArrayList<Story>> entry : map.entrySet()) {
            ArrayList<Story> array = entry.getValue();
            if (isStatusReplay(array)) {
                hasReplayStory = true;
                break;
            }
        }

        return hasReplayStory;
    }

    /**
     * For each recent group, every story is set to HAS_VIEWED if all have viewed value 2;
     * otherwise only the stories with value 2 are raised. The group is then saved. The group for
     * currentPlayArray's uid is skipped when that array is itself recent. With a null or empty
     * argument the uid is -1, which matches no key.
     */
    public void resetAllReplyStatus(ArrayList<Story> currentPlayArray) {
        int currentPlayUid = -1;
        boolean isRecentStoryArray = true;//这一组是否是最近更新的
        if (currentPlayArray != null && currentPlayArray.size() > 0) {
            isRecentStoryArray = isRecentStoryArray(currentPlayArray);
            currentPlayUid = currentPlayArray.get(0).getUid();
        }

        for (Map.Entry<String, ArrayList<Story>> entry : mStoryUidMap.entrySet()) {
            String uid = entry.getKey();
            ArrayList<Story> array = entry.getValue();
            if (isRecentStoryArray(array)) {//重置首页红点

                boolean needReset = true;//这一组是否需要重置状态
                if (uid.equals("" + currentPlayUid) && isRecentStoryArray) {
                    needReset = false;
                }//正在看的不需要重置
                if (needReset) {
                    //基于story重置
                    boolean isStatusReply = isStatusReplay(array);//是否是完成查看状态
                    for (Story story : array) {
                        if (isStatusReply) {//所有story都看完了
                            story.setViewed(Story.HAS_VIEWED);
                        } else {
                            if (story.getViewed() == 2)
                                story.setViewed(Story.HAS_VIEWED);
                        }
                    }

                    WPStore.getInstance().saveListAsyncByTransaction(story2Model(array), null);
                }
            }
        }
    }

    /**
     * True for a story that is not HAS_VIEWED and whose uid has an entry in mStoryUidMap.
     */
    public boolean isRecentStory(Story story) {
        int viewed = story.getViewed();
        String uid = "" + story.getUid();
        return mStoryUidMap.containsKey(uid) && viewed != Story.HAS_VIEWED;
    }

    public boolean isSelfStory(Story story) {
        int story_uid = story.getUid();
        User user = AccountManager.getInstance().getCurrentLoginUser();
        return story_uid == user.getUid();
    }

    /**
     * The first story's uid stands for the whole list. An empty list or the user's own list
     * returns false; otherwise the result is true if any story is not HAS_VIEWED.
     */
    public boolean isRecentStoryArray(ArrayList<Story> array) {
        if (array.size() > 0) {
            String uid = "" + array.get(0).getUid();
            String curUid = "" + AccountManager.getInstance().getCurrentLoginUser().getUid();
            if (uid.equals(curUid)) {
                return false;
            } else {
                int size = array.size();
                for (int i = 0; i < size; i++) {
                    Story story = array.get(i);
                    if (story.getViewed() != Story.HAS_VIEWED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the first index whose viewed value is not 2, for example [2, 2, 0] gives 2. If every
     * viewed value is 2, index is reset to 0 at the last element, so 0 is returned. Lists that are
     * not recent also give 0.
     */
    public int getRecentPlayIndex(ArrayList<Story> array) {
        if (isRecentStoryArray(array)) {
            int index = 0;
            int size = array.size();
            for (int i = 0; i < size; i++) {
                Story story = array.get(i);
                if (story.getViewed() != 2) {
                    return i;
                } else {
                    index = i;
                }

                if (index == size - 1) {
                    index = 0;
                }
            }
            return index;
        } else {
            return 0;
        }
    }

    /**
     * Returns true for an empty list, because no story breaks the check.
     */
    public boolean isStatusReplay(ArrayList<Story> stories) {
        int size = stories.size();
        boolean isReply = true;
        for (int i = 0; i < size; i++) {
            Story story = stories.get(i);
            if (story.getViewed() != 2) {
                isReply = false;
                break;
            }
        }

        return isReply;
    }

    /**
     * Deletes the row synchronously and removes the story's files. The in-memory lists are not
     * changed here.
     */
    private void removeStory(Story story) {
        WPStore.getInstance().removeSyn(story);
        StoryFileManager.getInstance().removeStory(story.getStory_id(), -1);
    }

    //删除发送列表
    public void removeSelfStory(final Story story) {
        mSelfStoryArray.remove(story);
        mFailedSelfStory.remove(story);

        WPStore.getInstance().removeSyn(story);

        StoryFileManager.getInstance().removeStory(story.getStory_id(), -1);
        StoryHttpUtil.deleteStory(story, new CommonCallback() {
            @Override
            public void onSuccess() {
                StoryHttpUtil.refreshStory(new CommonCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail(String msg) {

                    }
                });
            }

            @Override
            public void onFail(String msg) {
            }
        });
    }

    //删除好友story记录
    public void removeFriendStory(int friend_uid) {
        String key = "" + friend_uid;
        if (mStoryUidMap.containsKey(key)) {
            mStoryUidMap.remove(key);
        }

        String sql = "delete from story where uid=" + friend_uid;
        WPStore.getInstance().execSqlSync(sql);
    }

    //消息面板的需要
    public int getNewStoryMsgCount() {
        int count = 0;
        HashMap<String, ArrayList<Story>> recentUpdateStoryMap = getRecentUpdateStoryMap(mStoryUidMap);
        for (Map.Entry<String, ArrayList<Story>> entry : recentUpdateStoryMap.entrySet()) {
            String uid = entry.getKey();
            if (FriendManagerNew.getInstance().isAddFriendUser(Integer.valueOf(uid))) {//只统计好友
                ArrayList<Story> stories = entry.getValue();
                int size = stories.size();
                boolean checked = true;
                for (int i = 0; i < size; i++) {
                    Story story = stories.get(i);
                    if (story.getChecked() == Story.CHECKED_NO) {
                        checked = false;
                    }
                }

                if (!checked) {
                    count++;
                }
            }
        }

        LogUtil.i(TAG, "StoryManager getNewStoryMsgCount, count=" + count);
        return count;
    }

    /**
     * Marks every not-HAS_VIEWED story that is CHECKED_NO as checked and saves each changed story
     * separately.
     */
    public void resetCheckState() {
        LogUtil.d(TAG, "resetCheckState");
        HashMap<String, ArrayList<Story>> recentUpdateStoryMap = getRecentUpdateStoryMap(mStoryUidMap);
        for (Map.Entry<String, ArrayList<Story>> entry : recentUpdateStoryMap.entrySet()) {
            ArrayList<Story> stories = entry.getValue();
            int size = stories.size();
            for (int i = 0; i < size; i++) {
                Story story = stories.get(i);
                if (story.getChecked() == Story.CHECKED_NO) {
                    story.setChecked(Story.CHECKED_YES);
                    WPStore.getInstance().saveAsync(story, null);
                }
            }
        }
    }

    /**
     * Returns the live list, so any change the caller makes also changes this manager's state.
     */
    public ArrayList<Visitor> getVisitor() {
        return mVisitor;
    }

    /**
     * Counts visitors whose viewed value is VIEWED_NO; updateVisitor sets this value when a
     * friend's visit time is newer.
     */
    public int getNewVisitorNum() {
        int num = 0;
        for (Visitor visitor : mVisitor) {
            if (visitor.getViewed() == Visitor.VIEWED_NO) {
                num++;
            }
        }

        return num;
    }

    //全部访客标为已查看
    public void resetVisitorState() {
        for (Visitor visitor : mVisitor) {
            visitor.setViewed(Visitor.VIEWED_YES);
        }
        WPStore.getInstance().saveListAsyncByTransaction(visitor2Model(mVisitor), null);//异步存储本地数据
    }

}
