/*
 * Keeps an in-memory cache of users, friends, incoming friend requests, blocked users and
 * temporary OurStory users, mirrored in the database tables user, add_friend, request_friend and
 * block. A lazily built singleton loads all four tables when it is constructed.
 * parseSnapRefreshJson later replaces chosen sections from a server refresh payload: it writes the
 * tables, then swaps the in-memory lists inside runnables posted to the main looper. Temporary
 * OurStory users share the add_friend table with real friends and are told apart by two User
 * flags, so deletions check addFriendList before removing rows. Lookups map uids to users, names
 * and friend or block status, and fall back to placeholder users for unknown uids.
 */
package com.talvavia.fun.manager;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.Block;
import com.talvavia.fun.model.entity.RequestFriend;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.camerareceiver.MsgReceiverManager;
import com.talvavia.fun.module.snap.SnapHttpUtil;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FriendManagerNew {
    public static final String TAG = "FriendManagerNew";
    private static FriendManagerNew mInstance;

    /**
     * Cache of every known user, keyed by the decimal string of the uid: uid 42 is stored under
     * "42". Every lookup builds the key the same way.
     */
    private HashMap<String, User> mUserMap = new HashMap<>();

    /**
     * Real friends only. Users flagged as temporary OurStory users are kept out of this list even
     * though their rows sit in the same add_friend table.
     */
    private ArrayList<AddFriend> addFriendList = new ArrayList<>();
    private ArrayList<RequestFriend> requestFriendList = new ArrayList<>();
    /**
     * OurStory users who are not real friends. loadAddFriend fills it, and server refreshes
     * replace it when hasLocated is true.
     */
    private ArrayList<User> tempOurStoryUserList = new ArrayList<>();
    /**
     * Block entries hold the uid as a string, so every comparison converts the int uid with "" +
     * uid.
     */
    private ArrayList<Block> blocks = new ArrayList<>();

    /**
     * Handler on the main looper. Runnables posted to it run in the order they were posted, and
     * parseSnapRefreshJson relies on that so its broadcast comes after the list swaps.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //陌生人列表
    private ArrayList<User> mRecommendUsers = new ArrayList<>();

    /**
     * Construction loads everything from the database through querySync, so the first getInstance
     * call waits on four queries.
     */
    private FriendManagerNew() {
        init();
    }

    /**
     * Creates the instance on first use. After clear(), the next call builds a new instance and
     * reloads every table.
     */
    public static FriendManagerNew getInstance() {
        if (mInstance == null) {
            mInstance = new FriendManagerNew();
        }
        return mInstance;
    }

    /**
     * loadUser must run first. It fills mUserMap and empties tempOurStoryUserList, and
     * loadAddFriend and loadRequestFriend then attach users through getUser and rebuild the temp
     * list. Running them earlier would attach placeholder users.
     */
    public void init() {
        loadUser();
        loadBlock();
        loadAddFriend();
        loadRequestFriend();
        LogUtil.d(TAG, "-----> FriendManagerNew INIT: "
                + " block.size=" + blocks.size()
                + " addFriend.size=" + addFriendList.size()
                + " requestFriend.size=" + requestFriendList.size()
                + " tempOurStoryUsr.size=" + tempOurStoryUserList.size());
    }

    /**
     * Clears tempOurStoryUserList here too, so loadAddFriend starts from an empty list. Every user
     * row is cached whatever its flags.
     */
    private void loadUser() {
        tempOurStoryUserList.clear();
        mUserMap.clear();
        String sql = "select * from user";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            User user = User.fromCursor(cursor);
            mUserMap.put("" + user.getUid(), user);
        }
        cursor.close();
    }

    private void loadBlock() {
        blocks.clear();
        String sql = "select * from block";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            Block block = Block.fromCursor(cursor);
            blocks.add(block);
        }
        cursor.close();
    }

    private void loadAddFriend() {
        addFriendList.clear();
        String sql = "select * from add_friend";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            AddFriend friend = AddFriend.fromCursor(cursor);
            // getUser does not hand back a missing row as null. It falls back to the current user
            // or a blank placeholder, so the flag checks below run on that object when the user
            // table lacks the uid.
            User user = getUser(friend.getUid());
            //本地数据库中，也开始将OurStory用户作为临时用户，推荐时，也应当把此用户进行修改
            if (user.getIs_ourstory() == User.IS_OUR_STORY_YES && user.getIs_temp_ourstory() == User.IS_TEMP_OURSTORY_YES) {
                // Only a user with both is_ourstory and is_temp_ourstory set lands here. A row
                // whose user has is_ourstory set but the temp flag cleared is a real friend.
                tempOurStoryUserList.add(user);
                LogUtil.d(TAG, "FriendManagerNew loadAddFriend Is_temp_ourstory, uid=" + friend.getUid());
            } else {
                friend.setUser(user);
                addFriendList.add(friend);
            }

        }
        cursor.close();
    }

    private void loadRequestFriend() {
        requestFriendList.clear();
        String sql = "select * from request_friend";
        Cursor cursor = WPStore.getInstance().querySync(sql);
        while (cursor.moveToNext()) {
            RequestFriend friend = RequestFriend.fromCursor(cursor);
            // Each request row gets its User from the cache that loadUser filled.
            friend.setUser(getUser(friend.getUid()));
            requestFriendList.add(friend);
        }
        cursor.close();
    }

    /**
     * Only drops the singleton reference. Anyone still holding this object keeps its lists, and
     * the next getInstance reloads from the database.
     */
    public void clear() {
        mInstance = null;
    }

    /**
     * block_list, add_friend_list, request_friend_list and request_friend_notification_version are
     * read before any flag is checked. The payload must therefore carry them even when the
     * matching update flag is false; a missing key or a wrong type throws before anything is
     * written. Each parse step records the users it meets in serverChangedUserMap, and later steps
     * overwrite earlier entries for the same uid. The update calls post their list swaps to the
     * main looper, so the in-memory lists change only after those runnables run.
     */
    public void parseSnapRefreshJson(JsonObject json, boolean hasLocated, boolean updateUserInfo, boolean updateBlockList, boolean updateRequestFriend, boolean updateAddFriendList) throws Exception {
        LogUtil.d(TAG, "----->FriendManagerNew parseSnapRefreshJson START");
        JsonArray blockArray = json.get("block_list").getAsJsonArray();
        JsonArray addFriendJson = json.get("add_friend_list").getAsJsonArray();
        JsonArray requestFriendJson = json.get("request_friend_list").getAsJsonArray();
        JsonArray ourStoryArray = json.getAsJsonArray("tmp_ourstory_user_info_list");
        final long request_friend_notification_version = json.get("request_friend_notification_version").getAsLong();

        // Collects every user parsed from the payload, keyed like mUserMap. parseTempOurStoryUser
        // consults it to skip uids already seen in the other sections, so that step must stay
        // after them.
        final HashMap<String, User> serverChangedUserMap = new HashMap<>();
        //解析个人信息
        if (updateUserInfo) {
            JsonObject userJson = json.get("user_info").getAsJsonObject();
            User user = parseUserJson(userJson);
            serverChangedUserMap.put("" + user.getUid(), user);
        }

        //解析
        if (updateBlockList) {
            final ArrayList<Block> serverBlocks = parseBlockJson(blockArray, serverChangedUserMap);
            updateBlocks(serverBlocks);
        }

        if (updateRequestFriend) {
            final ArrayList<RequestFriend> serverRequestFriends = parseRequestFriendList(requestFriendJson, serverChangedUserMap);
            updateRequestFriend(serverRequestFriends, request_friend_notification_version);
        }

        if (updateAddFriendList) {
            final ArrayList<AddFriend> serverAddFriends = parseAddFriendList(addFriendJson, serverChangedUserMap);
            updateAddFriend(serverAddFriends);
        }

        // Runs regardless of the flags. When updateAddFriendList is false, the friends were never
        // added to serverChangedUserMap, so only mUserMap's is_temp_ourstory flag keeps a
        // converted friend out of the temp list.
        final ArrayList<User> serverOurStoryUser = parseTempOurStoryUser(ourStoryArray, serverChangedUserMap);
        updateTempOurStoryUser(serverOurStoryUser, hasLocated);

        HashMap<String, User> serverUserMap = new HashMap<>();
        serverUserMap.putAll(serverChangedUserMap);
        updateUserMap(serverUserMap);

        // Posted last, so the main looper runs it after the block, request, friend, temp and
        // user-map runnables queued above, and receivers see the new lists.
        sendFriendNumRefreshBroad();
        LogUtil.d(TAG, "----->FriendManagerNew parseSnapRefreshJson End");
    }

    private void sendFriendNumRefreshBroad() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                BroadcastHelper.sendBroadCast("story_msg_num_refresh");
            }
        });
    }

    /**
     * Saves the users through WPStore's transactional list save and merges them into mUserMap on
     * the main thread. Cached users missing from the payload are kept, so this never drops entries
     * from the cache.
     */
    private void updateUserMap(final HashMap<String, User> serverChangedUserMap) {
        final ArrayList<User> users = new ArrayList<>();
        for (Map.Entry<String, User> entry : serverChangedUserMap.entrySet()) {
            User user = entry.getValue();
            users.add(user);
        }
        WPStore.getInstance().saveListAsyncByTransaction(User.users2Model(users), null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mUserMap.putAll(serverChangedUserMap);
            }
        });
    }

    /**
     * The table is cleared and the save is issued on the calling thread, but the in-memory list is
     * swapped later on the main thread. Until then, isBlocked still answers from the old list.
     */
    private void updateBlocks(final ArrayList<Block> serverBlocks) {
        WPStore.getInstance().clearTable("block");
        WPStore.getInstance().saveListAsyncByTransaction(Block.blocks2Model(serverBlocks), null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "FriendManager updateBlocks serverBlocks.size=" + serverBlocks.size());
                blocks.clear();
                blocks.addAll(serverBlocks);
            }
        });
    }

    /**
     * Same replace pattern as updateBlocks. clearTable also wipes the temporary OurStory rows in
     * add_friend; they come back only when updateTempOurStoryUser saves them again.
     */
    private void updateAddFriend(final ArrayList<AddFriend> serverAddFriends) {
        WPStore.getInstance().clearTable("add_friend");
        WPStore.getInstance().saveListAsyncByTransaction(AddFriend.friends2Model(serverAddFriends), null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "---->FriendManager updateAddFriend serverAddFriends.size=" + serverAddFriends.size());
                addFriendList.clear();
                addFriendList.addAll(serverAddFriends);
            }
        });
    }

    /**
     * Unlike the other updates, the table write happens inside the runnable.
     * setRequestFriendCheckState must read the old requestFriendList before it is cleared, and one
     * runnable keeps that read, the save and the swap in that order.
     */
    private void updateRequestFriend(final ArrayList<RequestFriend> serverRequestFriends, final long request_friend_notification_version) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setRequestFriendCheckState(serverRequestFriends, request_friend_notification_version);
                LogUtil.d(TAG, "----->FriendManager updateRequestFriend serverRequestFriends.size=" + serverRequestFriends.size());
                WPStore.getInstance().clearTable("request_friend");
                WPStore.getInstance().saveListAsyncByTransaction(RequestFriend.friends2Model(serverRequestFriends), null);
                requestFriendList.clear();
                requestFriendList.addAll(serverRequestFriends);
            }
        });
    }

    /**
     * For each server request, copies the checked and removed state from the local entry with the
     * same uid. It then marks as checked any request still unchecked whose timestamp is below the
     * notification version. A server request with no local match keeps whatever Gson read from
     * friend_info. Example: with version 150, an unchecked request at timestamp 100 becomes
     * CHECKED_YES, while one at 200 stays CHECKED_NO and counts in getRequestMsgCount.
     */
    private void setRequestFriendCheckState(ArrayList<RequestFriend> serverRequestFriends, long request_friend_notification_version) {
        int serverSize = serverRequestFriends.size();
        int localSize = requestFriendList.size();
        for (int i = 0; i < serverSize; i++) {
            RequestFriend serverFriend = serverRequestFriends.get(i);
            int uid = serverFriend.getUid();
            for (int j = 0; j < localSize; j++) {
                RequestFriend localFriend = requestFriendList.get(j);
                if (uid == localFriend.getUid()) {
                    serverFriend.setChecked(localFriend.getChecked());
                    serverFriend.setRemoved(localFriend.getRemoved());
                    break;
                }
            }
            if (serverFriend.getChecked() == RequestFriend.CHECKED_NO) {
                long checkVersion = serverFriend.getTimestamp();
                // The comparison is strict, so a request whose timestamp equals the version stays
                // unchecked.
                if (checkVersion < request_friend_notification_version) {
                    serverFriend.setChecked(RequestFriend.CHECKED_YES);
                }
            }
        }
    }

    /**
     * With hasLocated, the server list replaces the cached one, users that dropped off are
     * deleted, and the new set is written as add_friend rows. Without it, the server list is
     * ignored, the cached users are written back as add_friend rows and those past their end time
     * are purged.
     */
    private void updateTempOurStoryUser(final ArrayList<User> serverOurStoryUser, final boolean hasLocated) {
        // When one refresh runs both updates, this is posted after updateAddFriend's runnable.
        // deleteOurStoryUser's isAddFriendUser check below therefore sees the refreshed friend
        // list.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "FriendManager updateTempOurStoryUser serverOurStoryUser.size=" + serverOurStoryUser.size()
                        + " hasLocated=" + hasLocated);
                if (hasLocated) {
                    // The previous users are copied before clearing because
                    // removeTimeOutTempOurStoryUser compares them against the new list.
                    ArrayList<User> lastOurStoryUsers = new ArrayList<>();
                    lastOurStoryUsers.addAll(tempOurStoryUserList);
                    tempOurStoryUserList.clear();
                    tempOurStoryUserList.addAll(serverOurStoryUser);
                    removeTimeOutTempOurStoryUser(lastOurStoryUsers);

                    // Temp users go back into add_friend as AddFriend rows built by
                    // getTempAddFriend, which is how loadAddFriend finds them on the next start.
                    WPStore.getInstance().saveListAsyncByTransaction(AddFriend.friends2Model(getTempOurStoryFriends()), null);
                } else {
                    // Uses the synchronous save so these rows are written before
                    // checkOurStoryUserEndTime issues deletes against the same table.
                    WPStore.getInstance().saveListSyncByTransaction(AddFriend.friends2Model(getTempOurStoryFriends()));
                    checkOurStoryUserEndTime();
                }
            }
        });
    }

    /**
     * A previous user is deleted only when no user in the new list has its uid and it is still
     * flagged temporary. Previous users that reappear are left alone.
     */
    private void removeTimeOutTempOurStoryUser(ArrayList<User> lastOurStoryUsers) {
        LogUtil.d(TAG, "---->FriendManagerNew removeTimeOutTempOurStoryUser start");
        int size = lastOurStoryUsers.size();
        for (int i = 0; i < size; i++) {
            User user = lastOurStoryUsers.get(i);
            int uid = user.getUid();
            boolean exist = false;
            for (int j = 0; j < tempOurStoryUserList.size(); j++) {
                if (uid == tempOurStoryUserList.get(j).getUid()) {
                    exist = true;
                    break;
                }
            }
            if (!exist && user.getIs_temp_ourstory() == User.IS_TEMP_OURSTORY_YES) {
                LogUtil.d(TAG, "---->FriendManagerNew removeTimeOutTempOurStoryUser uid=" + uid);
                deleteOurStoryUser(user);
            }
        }
    }

    //检测临时ourstory用户是否过期，过期已的话直接清除
    private void checkOurStoryUserEndTime() {
        int size = tempOurStoryUserList.size();
        for (int i = 0; i < size; i++) {
            User user = tempOurStoryUserList.get(i);
            // end_timestamp is in seconds; multiplying by 1000L, in long arithmetic, turns it into
            // milliseconds to compare with currentTimeMillis. For example, 2,000 s becomes
            // 2,000,000 ms. A user whose end time equals the current time is kept because the test
            // is strict.
            long endTime = user.getEnd_timestamp() * 1000L;
            long curTime = System.currentTimeMillis();
            if (curTime > endTime) {
                LogUtil.i("FriendManager", "FriendManager checkOurStoryUserEndTime, curTime=" + curTime + " endTime=" + endTime);
                deleteOurStoryUser(user);
            }
        }
    }

    /**
     * Temp users share the add_friend table with real friends, so the row is removed only when the
     * uid is not in addFriendList. The user's stories are cleared either way.
     */
    private void deleteOurStoryUser(User user) {
        int uid = user.getUid();
        //要删除的用户可能在add_friend列表中，存在的话不删除add_friend中的记录
        if (!isAddFriendUser(uid)) {
            String sql = "delete from add_friend where uid=" + uid;
            WPStore.getInstance().execSqlSync(sql);
        }
        deleteUserStory(uid);
    }

    /**
     * Hands the uid to StoryManager and StoryFileManager to drop that user's stories.
     */
    private void deleteUserStory(int uid) {
        //删除缓存中OurStory用户的story
        StoryManager.getInstance().removeFriendStory(uid);
        StoryFileManager.getInstance().removeStory("", uid);
    }

    /**
     * Each element must hold user_info and friend_info objects. The uid from user_info overrides
     * any uid Gson read from friend_info, and the user is also recorded in userMap for the user
     * save at the end of the refresh.
     */
    private ArrayList<RequestFriend> parseRequestFriendList(JsonArray jsonArray, HashMap<String, User> userMap) throws Exception {
        ArrayList<RequestFriend> tempRequestFriends = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject json = jsonElement.getAsJsonObject();
            JsonObject user_info = json.get("user_info").getAsJsonObject();
            User user = parseUserJson(user_info);

            userMap.put("" + user.getUid(), user);

            JsonObject friend_info = json.get("friend_info").getAsJsonObject();
            RequestFriend friend = gson.fromJson(friend_info, RequestFriend.class);
            friend.setUser(user);
            friend.setUid(user.getUid());
            tempRequestFriends.add(friend);
        }
        LogUtil.d(TAG, "FriendManager parseRequestFriendList tempRequestFriends.size=" + tempRequestFriends.size());
        return tempRequestFriends;
    }

    /**
     * Same shape as parseRequestFriendList, but it also sets is_temp_ourstory from is_ourstory. A
     * friend who is an OurStory user is stored as non-temporary and later passes loadAddFriend's
     * check as a real friend.
     */
    private ArrayList<AddFriend> parseAddFriendList(JsonArray jsonArray, HashMap<String, User> userMap) throws Exception {
        ArrayList<AddFriend> tempAddFriends = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject json = jsonElement.getAsJsonObject();
            JsonObject user_info = json.get("user_info").getAsJsonObject();
            User user = parseUserJson(user_info);


            //add_friend中的好友，如果同时是ourstory用户，则将is_temp_ourstory置为1
            if (user.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                // Friends who are not OurStory users get the temp flag set instead. loadAddFriend
                // ignores that flag for them because it also requires is_ourstory.
                user.setIs_temp_ourstory(User.IS_TEMP_OURSTORY_NO);
            } else {
                user.setIs_temp_ourstory(User.IS_TEMP_OURSTORY_YES);
            }

            userMap.put("" + user.getUid(), user);

            JsonObject friend_info = json.get("friend_info").getAsJsonObject();
            AddFriend friend = gson.fromJson(friend_info, AddFriend.class);

            friend.setUid(user.getUid());
            friend.setUser(user);
            friend.setFullNamePinyin();
            tempAddFriends.add(friend);
        }
        LogUtil.d(TAG, "---->FriendManager parseAddFriendList tempAddFriends.size=" + tempAddFriends.size());
        return tempAddFriends;
    }

    /**
     * Keeps a server OurStory user only when its uid was not already parsed from this payload and
     * the cache does not mark it non-temporary. Each element is a bare user object, not wrapped in
     * user_info. Example: uid 8 parsed from add_friend_list is skipped, uid 9 cached with
     * IS_TEMP_OURSTORY_NO is skipped, and uid 10 seen nowhere is kept and added to userMap.
     */
    private ArrayList<User> parseTempOurStoryUser(JsonArray jsonArray, HashMap<String, User> userMap) throws Exception {
        ArrayList<User> tempOurStoryUsers = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            JsonObject json = jsonElement.getAsJsonObject();
            User user = parseUserJson(json);
            String key = "" + user.getUid();
            if (!userMap.containsKey(key)
                    && !(mUserMap.containsKey(key) && mUserMap.get(key).getIs_temp_ourstory() == User.IS_TEMP_OURSTORY_NO)) {
                userMap.put(key, user);
                tempOurStoryUsers.add(user);
            }
        }
        LogUtil.d(TAG, "---->FriendManager parseTempOurStoryUser tempOurStoryUsers.size=" + tempOurStoryUsers.size());
        return tempOurStoryUsers;
    }

    /**
     * Block elements are bare user objects. Only the uid is kept in the Block, in string form, and
     * the user goes into userMap. The local list shadows the blocks field, so the cache is not
     * touched here.
     */
    private ArrayList<Block> parseBlockJson(JsonArray blockArray, HashMap<String, User> userMap) throws Exception {
        ArrayList<Block> blocks = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement jsonElement : blockArray) {
            User user = gson.fromJson(jsonElement, User.class);
            userMap.put("" + user.getUid(), user);

            Block block = new Block();
            block.setUid("" + user.getUid());
            blocks.add(block);
        }
        LogUtil.d(TAG, "FriendManager parseBlockJson blocks.size=" + blocks.size());
        return blocks;
    }

    public User parseUserJson(JsonObject userJson) throws Exception {
        Gson gson = new Gson();
        return gson.fromJson(userJson, User.class);
    }

    /**
     * Handles the server reply to adding friendUser. CODE_SERVER_ERROR passes msg to
     * callback.onFail. CODE_OK records the friend in memory and in the database, then calls
     * onSuccess. Any other code changes nothing and calls neither callback method. Any exception,
     * including a missing code or msg field, ends in onFail with a fixed message.
     */
    public void parsePersonalAddFriend(User friendUser, String display_name, JsonObject json, CommonCallback callback) {
        try {
            int code = json.get("code").getAsInt();
            if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                String msg = json.get("msg").getAsString();
                callback.onFail(msg);
                LogUtil.i(TAG, "FriendManager parsePersonalAddFriend msg=" + msg);
            } else if (code == OkHttpConfig.CODE_OK) {
                AddFriend friend = new AddFriend();
                String name = display_name;
                // A null or empty display_name falls back to the user's nickname: "" with nickname
                // N saves N as the display name.
                if (display_name == null || "".equals(display_name)) {
                    name = friendUser.getNickname();
                }
                friend.setUid(friendUser.getUid());
                friend.setDisplay_name(name);
                friend.setUser(friendUser);
                friend.setFullNamePinyin();

                // An OurStory user who becomes a friend is marked non-temporary before it is
                // cached and saved, so loadAddFriend keeps it in addFriendList on the next start.
                if (friendUser.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                    //如果是ourstory用户变成好友，将此临时ourstory用户从tempOurStoryUserList删除
                    friendUser.setIs_temp_ourstory(User.IS_TEMP_OURSTORY_NO);
                    removeFromTempOurStoryList(friend.getUid());
                }
                mUserMap.put("" + friendUser.getUid(), friendUser);
                WPStore.getInstance().saveSync(friendUser);
                doAddFriend(friend);
                callback.onSuccess();
            }
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            callback.onFail("网络异常");
        }
    }

    /**
     * Removes only the first entry with the uid. The loop stops right after the remove, so the
     * size captured before it shrank is never used again.
     */
    private void removeFromTempOurStoryList(int uid) {
        int size = tempOurStoryUserList.size();
        for (int i = 0; i < size; i++) {
            if (tempOurStoryUserList.get(i).getUid() == uid) {
                tempOurStoryUserList.remove(i);
                break;
            }
        }
    }

    /**
     * Appends to addFriendList without a duplicate check, so a uid already present is added a
     * second time. The row is saved through saveSync before ContactManager and MsgReceiverManager
     * are told.
     */
    private void doAddFriend(AddFriend friend) {
        addFriendList.add(friend);
        LogUtil.d(TAG, "doAddFriend display name=" + friend.getDisplay_name());
        WPStore.getInstance().saveSync(friend);

        ContactManager.getInstance().doRefresh(friend);

        //更新一下recentContact
        MsgReceiverManager.getInstance().updateRecentContact(friend.getUid());
    }

    /**
     * Cache only; nothing is written to the database.
     */
    public void putUser(User user) {
        mUserMap.put("" + user.getUid(), user);
    }

    /**
     * Expects the user under a user_info key. The user is cached at once and saved through
     * saveAsync.
     */
    public User addTempUser(JsonObject userJson) throws Exception {
        JsonObject user_info = userJson.get("user_info").getAsJsonObject();
        User user = parseUserJson(user_info);
        mUserMap.put("" + user.getUid(), user);
        LogUtil.d(TAG, "addTempUser mUserMap.put uid=" + user.getUid() + " userJson=" + userJson);
        WPStore.getInstance().saveAsync(user, null);
        return user;
    }

    // 缓存陌生人数据
    public void addRecommendUser(final ArrayList<User> recommendUsers) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRecommendUsers.clear();
                mRecommendUsers.addAll(recommendUsers);
                for (User user : recommendUsers) {
                    mUserMap.put("" + user.getUid(), user);
                }
                WPStore.getInstance().saveListAsyncByTransaction(User.users2Model(recommendUsers), null);
                LogUtil.d(TAG, "----->addRecommendUser size=" + mRecommendUsers.size());
            }
        });
    }

    /**
     * Removal uses User.equals. Without an override in User, only the same instance matches.
     */
    public void removeRecommendUser(User user) {
        mRecommendUsers.remove(user);
    }

    // 获取陌生人列表
    public ArrayList<User> getRecommendUsers() {
        return mRecommendUsers;
    }

    /**
     * An existing cached user is updated in place, so every holder of that User object sees the
     * new name and avatar. Otherwise a user with only uid, name and avatar is created and cached.
     * Either way it is saved.
     */
    public void addMagicUser(int uid, String name, String avatar) {
        User user;
        if (mUserMap.containsKey("" + uid)) {
            user = mUserMap.get("" + uid);
        } else {
            user = new User();
            user.setUid(uid);
            mUserMap.put("" + uid, user);
        }
        user.setNickname(name);
        user.setAvatar_url(avatar);
        WPStore.getInstance().saveAsync(user, null);
    }

    /**
     * Only the in-memory list changes, and blockFriendInDisk writes the row. Blocking a uid twice
     * leaves two entries here.
     */
    public void blockFriendInCache(int uid) {
        Block block = new Block();
        block.setUid("" + uid);
        blocks.add(block);
    }

    public void blockFriendInDisk(int uid) {
        Block block = new Block();
        block.setUid("" + uid);
        WPStore.getInstance().saveAsync(block, null);
    }

    /**
     * Memory loses only the first matching entry, while the SQL deletes every row with that uid.
     */
    public void unBlockFriend(int uid) {
        int size = blocks.size();
        for (int i = 0; i < size; i++) {
            if (blocks.get(i).getUid().equals("" + uid)) {
                blocks.remove(i);
                break;
            }
        }
        String sql = "delete from block where uid=" + uid;
        WPStore.getInstance().execSqlSync(sql);
    }

    /**
     * If the friend is an OurStory user, its flag flips back to temporary and the user is saved,
     * so isTempOurStoryFriend reports true afterwards. The user is not put into
     * tempOurStoryUserList here.
     */
    public void deleteFriendInCache(int uid) {
        int addSize = addFriendList.size();
        for (int i = 0; i < addSize; i++) {
            if (addFriendList.get(i).getUid() == uid) {
                User user = getUser(uid);
                if (user.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                    user.setIs_temp_ourstory(User.IS_TEMP_OURSTORY_YES);
                    WPStore.getInstance().saveAsync(user, null);
                }
                addFriendList.remove(i);
                break;
            }
        }
    }

    /**
     * The cache entry is removed first, then ContactManager is notified, then the add_friend row
     * is deleted synchronously.
     */
    public void deleteFriendInDisk(int uid) {
        deleteFriendInCache(uid);
        ContactManager.getInstance().doFriendAddStateChange(uid);
        String sql = "delete from add_friend where uid=" + uid;
        WPStore.getInstance().execSqlSync(sql);
    }

    // 将未查看的好友请求标记为已查看
    public void resetViewState() {
        // Each request that changes is saved on its own through saveAsync.
        int size = requestFriendList.size();
        for (int i = 0; i < size; i++) {
            RequestFriend friend = requestFriendList.get(i);
            if (friend.getChecked() == RequestFriend.CHECKED_NO) {
                friend.setChecked(RequestFriend.CHECKED_YES);
                WPStore.getInstance().saveAsync(friend, null);
            }
        }
    }

    // 获取AddFriend列表
    public ArrayList<AddFriend> getAddFriendsWithOutBlock() {
        // Keeps friends that have no block entry for their uid. Blocked friends remain in
        // addFriendList and are returned by getAddFriendsWithBlock.
        ArrayList<AddFriend> array = new ArrayList<>();
        int addFriendSize = addFriendList.size();
        int blockSize = blocks.size();
        for (int i = 0; i < addFriendSize; i++) {
            AddFriend friend = addFriendList.get(i);
            int uid = friend.getUid();
            boolean blocked = false;
            for (int j = 0; j < blockSize; j++) {
                if (blocks.get(j).getUid().equals("" + uid)) {
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                array.add(friend);
            }
        }
        return array;

    }

    public ArrayList<AddFriend> getAddFriendsWithBlock() {
        // Live list, not a copy.
        return addFriendList;

    }

    // 获取ReFriend列表
    public ArrayList<RequestFriend> getRequestFriendsWithOutRemove() {
        ArrayList<RequestFriend> array = new ArrayList<>();
        int requestFriendSize = requestFriendList.size();
        for (int i = 0; i < requestFriendSize; i++) {
            RequestFriend friend = requestFriendList.get(i);
            if (friend.getRemoved() == RequestFriend.REMOVED_NO) {
                array.add(friend);
            }
        }
        return array;
    }

    public ArrayList<RequestFriend> getRequestFriendsWithRemove() {
        // Live list, including requests whose removed flag is set.
        return requestFriendList;

    }

    public ArrayList<Block> getBlocks() {
        return blocks;
    }

    /**
     * Real friends are checked before temp users. A temp user comes back as a fresh AddFriend
     * holding only uid and user, and an unknown uid as an empty AddFriend, which
     * getDisplayNameByUid treats as not found through getUid() != 0.
     */
    public AddFriend getAddFriendWithTempOurStory(int uid) {
        int addFriendSize = addFriendList.size();
        for (int i = 0; i < addFriendSize; i++) {
            AddFriend friend = addFriendList.get(i);
            if (friend.getUid() == uid) {
                return friend;
            }
        }
        int ourStoryUserSize = tempOurStoryUserList.size();
        for (int i = 0; i < ourStoryUserSize; i++) {
            User user = tempOurStoryUserList.get(i);
            if (user.getUid() == uid) {
                AddFriend friend = new AddFriend();
                friend.setUid(user.getUid());
                friend.setUser(user);
                return friend;
            }
        }
        return new AddFriend();
    }


    public boolean isAddFriendUser(int uid) {
        boolean isAddFriend = false;
        int addSize = addFriendList.size();
        for (int i = 0; i < addSize; i++) {
            if (addFriendList.get(i).getUid() == uid) {
                isAddFriend = true;
                break;
            }
        }
        return isAddFriend;
    }

    public boolean isRequestFriendUser(int uid) {
        boolean isRequestFriend = false;
        int requestSize = requestFriendList.size();
        for (int i = 0; i < requestSize; i++) {
            if (requestFriendList.get(i).getUid() == uid) {
                isRequestFriend = true;
                break;
            }
        }
        return isRequestFriend;
    }


    public boolean isAddFriendByMobile(String mobile) {
        boolean isAddFriend = false;
        int addSize = addFriendList.size();

        for (int i = 0; i < addSize; i++) {
            // mobile is the receiver of equals, so it must be non-null, and each friend must carry
            // a User.
            if (mobile.equals(addFriendList.get(i).getUser().getMobile())) {
                isAddFriend = true;
                break;
            }
        }

        return isAddFriend;
    }

    public boolean isBlocked(int uid) {
        boolean isBlocked = false;
        int blockSize = blocks.size();
        for (int i = 0; i < blockSize; i++) {
            if (blocks.get(i).getUid().equals("" + uid)) {
                isBlocked = true;
                break;
            }
        }
        return isBlocked;
    }

    public boolean isBlockedByMobile(String mobile) {
        boolean isBlocked = false;
        int blockSize = blocks.size();
        for (int i = 0; i < blockSize; i++) {
            // Block uids are parsed back to int, so a non-numeric uid throws
            // NumberFormatException. A block with no cached user resolves through getUser to a
            // fallback user.
            int uid = Integer.valueOf(blocks.get(i).getUid());
            User user = getUser(uid);
            if (mobile.equals(user.getMobile())) {
                isBlocked = true;
                break;
            }
        }
        return isBlocked;
    }

    public boolean userExists(int uid) {
        // Relies on the placeholder from getUser reporting uid 0 for unknown uids. The current
        // user and the story and magic uids count as existing.
        return getUser(uid).getUid() != 0;
    }

    /**
     * Resolution order: the cached user; otherwise the current login user when the uid matches;
     * otherwise a named user for STORY_UID or MAGIC_UID; otherwise a blank new User. Fallbacks are
     * not cached, so each such call builds a new object.
     */
    public User getUser(int uid) {
        User currentUser = null;
        if (mUserMap.containsKey("" + uid)) {
            currentUser = mUserMap.get("" + uid);
        } else {
            currentUser = AccountManager.getInstance().getCurrentLoginUser();
            if (uid != currentUser.getUid()) {
                if (uid == MsgReceiverManager.STORY_UID) {
                    currentUser = new User();
                    currentUser.setUid(uid);
                    currentUser.setNickname("我的Fun圈");
                } else if (uid == WPSnap.MAGIC_UID) {
                    currentUser = new User();
                    currentUser.setUid(uid);
                    currentUser.setNickname("魔盒");
                } else {
                    LogUtil.e(TAG, "getUser null-->uid" + uid);
                    currentUser = new User();
                }
            }
        }
        return currentUser;
    }

    /**
     * 如果你本人，返回你的昵称
     * 如果你的好友，返回你给好友的设置的备注名
     * 非你的好友，返回User里面的昵称
     */
    public String getDisplayNameByUid(int uid) {
        User currentUser = AccountManager.getInstance().getCurrentLoginUser();
        String nickname;
        if (currentUser != null && uid == currentUser.getUid()) { // 我的昵称
            nickname = currentUser.getNickname();
        } else {
            AddFriend addFriend = getAddFriendWithTempOurStory(uid); // 好友备注名
            // A friend entry whose display name is null falls back to the cached nickname.
            if (addFriend.getUid() != 0) {
                nickname = addFriend.getDisplay_name();
                if (nickname == null) {
                    nickname = getUser(uid).getNickname();
                }
            } else {
                nickname = getUser(uid).getNickname();  // 非好友，本人的昵称
            }
        }
        return nickname;
    }

    /**
     * 请求列表好友的未读消息数
     */
    public int getRequestMsgCount() {
        // Counts only requests still CHECKED_NO. Removed requests are counted too, because the
        // removed flag is not checked here.
        int requestNum = 0;
        int size = requestFriendList.size();
        for (int i = 0; i < size; i++) {
            RequestFriend rf = requestFriendList.get(i);
            if (rf.getChecked() == RequestFriend.CHECKED_NO) {
                requestNum++;
            }
        }
        return (requestNum);
    }

    /**
     * 好友Tab页面未读消息个数
     */
    public int getNewFriendMsgCount(){
        // Adds ContactManager's recommendation count to the unread request count.
        int recommendNum = ContactManager.getInstance().getRecommendFriendCount();
        return getRequestMsgCount() + recommendNum;
    }

    /**
     * The current user is always valid. Any other uid missing from mUserMap, or cached with uid 0,
     * returns false and starts a remote fetch of that user through SnapHttpUtil. The story and
     * magic uids are not special-cased here.
     */
    public boolean checkUidValid(int uid) {
        boolean ret = true;
        User currentUser = AccountManager.getInstance().getCurrentLoginUser();
        if (uid != currentUser.getUid()) {
            User u = mUserMap.get("" + uid);
            if (u == null || u.getUid() == 0) {
                ret = false;
                LogUtil.w(TAG, "check uid valid failed -->" + uid);
                // 直接去服务器拉用户信息
                SnapHttpUtil.getRemoteUserInfo(uid);
            }
        }
        return ret;
    }

    /**
     * 是否是临时OurStory用户
     */
    public boolean isTempOurStoryFriend(int uid) {
        // Decided from the flags of whatever getUser returns, placeholders included.
        User user = getUser(uid);
        boolean ret = false;
        if (user.getIs_ourstory() == User.IS_OUR_STORY_YES
                && user.getIs_temp_ourstory() == User.IS_TEMP_OURSTORY_YES) {
            ret = true;
        }
        LogUtil.d(TAG, "------>isTempOurStoryFriend UID=" + uid + " ret=" + ret);
        return ret;
    }

    /**
     * Joins the temp user uids, then the uids of friends who are OurStory users, with commas and
     * no trailing comma. Temp users 5 and 9 plus OurStory friend 12 give "5,9,12", and empty lists
     * give an empty string. A uid in both lists appears twice.
     */
    public String getTempOurStoryUid() {
        int size = tempOurStoryUserList.size();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            sb.append(tempOurStoryUserList.get(i).getUid()).append(",");
        }
        size = addFriendList.size();
        for (int i = 0; i < size; i++) {
            User user = addFriendList.get(i).getUser();
            if (user.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                sb.append(user.getUid()).append(",");
            }
        }
        if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
        String result = sb.toString();
        LogUtil.i("FriendManagerNew", "FriendManager getTempOurStoryUid: " + result);
        return result;
    }

    /**
     * Builds fresh AddFriend wrappers on each call. updateTempOurStoryUser uses them to write temp
     * users as add_friend rows.
     */
    public ArrayList<AddFriend> getTempOurStoryFriends() {
        ArrayList<AddFriend> friends = new ArrayList<>();
        int size = tempOurStoryUserList.size();
        for (int i = 0; i < size; i++) {
            User user = tempOurStoryUserList.get(i);
            AddFriend friend = getTempAddFriend(user);
            friends.add(friend);
        }
        return friends;
    }

    /**
     * Sets uid, user and the pinyin name only; no display name is set here.
     */
    public AddFriend getTempAddFriend(User user) {
        AddFriend friend = new AddFriend();
        friend.setUid(user.getUid());
        friend.setUser(user);
        friend.setFullNamePinyin();
        return friend;
    }

    public boolean checkCanEditFriendInfo(int uid) {
        // Editing is refused for FUN_UID and for temporary OurStory users. Every other uid,
        // unknown ones included, is allowed.
        return User.FUN_UID != uid && !isTempOurStoryFriend(uid);

    }

}
