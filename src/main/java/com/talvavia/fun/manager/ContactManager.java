/*
 * Keeps the phone-book contacts matched against registered users, in memory and in the fun_contact
 * table. The constructor loads the saved rows and links registered ones to users held by
 * FriendManagerNew. updateContact reads the phone book on a worker thread and hands off to
 * findFriends on the main thread, which builds one contact per distinct number, asks the server,
 * marks matches, and passes the result to applyContacts to merge and save. Friend changes update
 * statuses through setStatusByUid with asynchronous saves. applyContacts assigns a new list, so a
 * list obtained earlier from getContacts keeps the old contents.
 */
package com.talvavia.fun.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.SystemContact;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPModel;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.PinYinUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Phone-book contacts matched against the server, kept in memory and in the fun_contact table.
 *
 * find_friends: R: uid, mobiles (JSON array of the numbers as stored in sys_contact).
 * Resp: {"code":200,"data":{"contact_list":[{"mobile":"<as sent>","user_info":User}, ...]}}, one
 * entry per registered number. Numbers not listed are not registered and can be invited by SMS.
 */
public class ContactManager {
    private static final String TAG = "ContactManager";
    /**
     * Created lazily by getInstance and dropped by clear.
     */
    private static ContactManager mInstance;

    private ArrayList<PhoneContact> mContacts = new ArrayList<>();
    /**
     * Main-thread handler used to run findFriends and every callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ContactManager() {
        // Queries synchronously on whichever thread first calls getInstance.
        Cursor cursor = WPStore.getInstance().querySync("select * from fun_contact");
        while (cursor.moveToNext()) {
            PhoneContact contact = PhoneContact.fromCursor(cursor);
            // The user is not stored with the contact; registered ones take it from the user table.
            if (contact.getUid() != PhoneContact.DEFAULT_UID) {
                contact.setUser(FriendManagerNew.getInstance().getUser(contact.getUid()));
            }
            mContacts.add(contact);
        }
        cursor.close();
    }

    public static ContactManager getInstance() {
        if (mInstance == null) {
            mInstance = new ContactManager();
        }
        return mInstance;
    }

    /**
     * Dropped on logout; the next getInstance loads the new user's table.
     */
    public void clear() {
        // Only the singleton reference is dropped; an instance already held by a caller keeps
        // working on its old list.
        mInstance = null;
    }

    public ArrayList<PhoneContact> getContacts() {
        return mContacts;
    }

    /**
     * Registered contacts who can be added and have not been looked at yet.
     */
    public int getRecommendFriendCount() {
        int count = 0;
        for (PhoneContact contact : mContacts) {
            if (contact.getStatus() == PhoneContact.STATUS_ADD && contact.getViewed() == PhoneContact.VIEWED_NO) {
                count++;
            }
        }
        return count;
    }

    public void resetViewState() {
        for (PhoneContact contact : mContacts) {
            if (contact.getStatus() == PhoneContact.STATUS_ADD && contact.getViewed() == PhoneContact.VIEWED_NO) {
                contact.setViewed(PhoneContact.VIEWED_YES);
                // Each changed contact is saved on its own, asynchronously and without a callback.
                WPStore.getInstance().saveAsync(contact, null);
            }
        }
    }

    // 添加好友后，对应联系人变为已添加
    public void doRefresh(AddFriend friend) {
        setStatusByUid(friend.getUid(), PhoneContact.STATUS_ADDED);
    }

    // 删除好友后，对应联系人恢复为可添加
    public void doFriendAddStateChange(int uid) {
        setStatusByUid(uid, PhoneContact.STATUS_ADD);
    }

    private void setStatusByUid(int uid, int status) {
        for (PhoneContact contact : mContacts) {
            // Every contact with that uid is updated; those already in the status are skipped so
            // no write is issued.
            if (contact.getUid() == uid && contact.getStatus() != status) {
                contact.setStatus(status);
                WPStore.getInstance().saveAsync(contact, null);
            }
        }
    }

    /**
     * Reads the phone book on a worker thread (again only when it changed), then asks the server
     * which numbers belong to users. cb may be null; it is called on the main thread.
     */
    public void updateContact(final CommonCallback cb) {
        new Thread() {
            public void run() {
                final boolean fresh;
                final ArrayList<SystemContact> systemContacts;
                try {
                    SystemContactManager manager = SystemContactManager.getInstance();
                    // fresh tells whether the phone book changed; it chooses a new read here and,
                    // later, whether applyContacts replaces or merges.
                    fresh = manager.needUpdateSystemContact();
                    // Copied into a new list before it crosses to the main thread.
                    systemContacts = new ArrayList<>(manager.getSystemContactSyn(fresh));
                } catch (final Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) cb.onFail("读取通讯录失败");
                        }
                    });
                    return;
                }
                // The server call and the list swap both run on the main thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        findFriends(systemContacts, fresh, cb);
                    }
                });
            }
        }.start();
    }

    private void findFriends(ArrayList<SystemContact> systemContacts, final boolean fresh, final CommonCallback cb) {
        final LinkedHashMap<String, PhoneContact> found = new LinkedHashMap<>();
        JsonArray mobiles = new JsonArray();
        for (SystemContact sc : systemContacts) {
            // Skips empty numbers and repeats, so for a number listed twice the first entry's name
            // and pinyin are kept.
            if (sc.getMobile() == null || "".equals(sc.getMobile()) || found.containsKey(sc.getMobile())) {
                continue;
            }
            PhoneContact contact = new PhoneContact();
            contact.setPhone(sc.getMobile());
            contact.setFullName(sc.getName());
            String pinyin = sc.getPinyin();
            // When the phone book has no pinyin it is computed from the name.
            contact.setPinyin(pinyin == null || "".equals(pinyin) ? PinYinUtil.getPinYin(sc.getName()) : pinyin);
            // Every contact starts as invitable; only numbers the server returns get a uid and
            // user.
            contact.setStatus(PhoneContact.STATUS_INVITE);
            found.put(sc.getMobile(), contact);
            mobiles.add(sc.getMobile());
        }
        if (found.isEmpty()) {
            // With nothing to send, a fresh read empties the list and table, while a cached read
            // keeps the old list unchanged.
            applyContacts(found, fresh);
            if (cb != null) cb.onSuccess();
            return;
        }
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + user.getUid());
        // The numbers go as one JSON array string, e.g. ["123","456"].
        map.put("mobiles", new Gson().toJson(mobiles));
        WPOKHttpClient.OKHttpPost("https://api.friendsvc.example/friend_api/find_friends", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "ContactManager findFriends onSuccess, result=" + json.toString());
                String error = null;
                try {
                    if (json.get("code").getAsInt() != OkHttpConfig.CODE_OK) {
                        error = json.get("msg").getAsString();
                    } else {
                        JsonArray list = json.get("data").getAsJsonObject().get("contact_list").getAsJsonArray();
                        for (int i = 0; i < list.size(); i++) {
                            JsonObject item = list.get(i).getAsJsonObject();
                            // Matched by the exact string sent; numbers not in found, or entries
                            // without a user object, are skipped.
                            PhoneContact contact = found.get(item.get("mobile").getAsString());
                            if (contact != null && item.has("user_info") && item.get("user_info").isJsonObject()) {
                                // The user comes from FriendManagerNew.addTempUser, given the
                                // whole response entry.
                                User friend = FriendManagerNew.getInstance().addTempUser(item);
                                contact.setUid(friend.getUid());
                                contact.setUser(friend);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    error = "网络异常";
                }
                // Any failure, including a parse error, leaves mContacts and the table unchanged;
                // marks already made on found are discarded.
                if (error != null) {
                    if (cb != null) cb.onFail(error);
                    return;
                }
                applyContacts(found, fresh);
                // Sent only after the list was replaced.
                BroadcastHelper.sendBroadCast("story_msg_num_refresh");
                if (cb != null) cb.onSuccess();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "ContactManager findFriends onFail:" + msg);
                if (cb != null) cb.onFail(msg);
            }
        });
    }

    /**
     * A fresh phone-book read replaces the list; a cached one only updates the numbers it holds.
     * A contact keeps its viewed flag and check time while it stays the same user; a newly found
     * user starts unviewed, checked now.
     */
    private void applyContacts(LinkedHashMap<String, PhoneContact> found, boolean fresh) {
        int selfUid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        ArrayList<PhoneContact> result = new ArrayList<>();
        HashMap<String, PhoneContact> old = new HashMap<>();
        for (PhoneContact contact : mContacts) {
            old.put(contact.getPhone(), contact);
            // A cached read keeps old contacts whose numbers were not read this time; a fresh read
            // keeps none.
            if (!fresh && !found.containsKey(contact.getPhone())) {
                result.add(contact);
            }
        }
        ArrayList<WPModel> models = new ArrayList<>();
        for (PhoneContact contact : found.values()) {
            int uid = contact.getUid();
            if (uid == selfUid) {
                // The user's own number is left out of both the list and the saved rows.
                continue;
            }
            if (uid != PhoneContact.DEFAULT_UID) {
                // Blocked takes precedence over already-added, which takes precedence over
                // addable.
                if (FriendManagerNew.getInstance().isBlocked(uid)) {
                    contact.setStatus(PhoneContact.STATUS_ADD_HIDE);
                } else if (FriendManagerNew.getInstance().isAddFriendUser(uid)) {
                    contact.setStatus(PhoneContact.STATUS_ADDED);
                } else {
                    contact.setStatus(PhoneContact.STATUS_ADD);
                }
            }
            PhoneContact before = old.get(contact.getPhone());
            // The previous state carries over only when the number maps to the same uid as before;
            // a number that was unregistered and now has a user gets a new check time.
            if (before != null && before.getUid() == uid) {
                contact.setViewed(before.getViewed());
                contact.setCheck_time(before.getCheck_time());
            } else if (uid != PhoneContact.DEFAULT_UID) {
                contact.setCheck_time(System.currentTimeMillis());
            }
            result.add(contact);
            // Only this read's contacts are saved; kept old contacts are not rewritten.
            models.add(contact);
        }
        mContacts = result;
        if (fresh) {
            // For a fresh read the table's rows are deleted before the new ones are saved.
            WPStore.getInstance().execSqlASync("delete from fun_contact", null);
        }
        WPStore.getInstance().saveListAsyncByTransaction(models, null);
    }

    // 短信邀请
    public static void sendSMS(Context context, String phone) {
        String username = AccountManager.getInstance().getCurrentLoginUser().getUsername();
        String body = "我在用Fun分享照片和视频，快来加我好友吧！";
        // The account's username is appended only when it is set.
        if (username != null && !"".equals(username)) {
            body = body + "我的Fun号：" + username;
        }
        sendSMS(context, phone, body);
    }

    /**
     * Opens the SMS app with the number and text filled in; the user sends it.
     */
    public static void sendSMS(Context context, String phone, String body) {
        // The smsto: URI puts the number in the recipient field.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", body);
        if (!(context instanceof Activity)) {
            // Starting an activity from a non-activity context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            // If no app can handle the intent, the exception is logged and a toast is shown
            // instead.
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.show("无法打开短信");
        }
    }
}
