/*
 * Process-wide singleton that owns the receiver lists shown by the picker and the selection made
 * in it. initData rebuilds the story, recent and all-friends lists in place from the saved
 * recent-contact file and the friend manager. Because the lists are rebuilt in place, views that
 * hold these list objects see fresh data after a notify. updateRecentContact merges newly sent-to
 * friends into the saved file, keeping the latest five.
 */
package com.talvavia.fun.module.camerareceiver;

import android.content.Context;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.friend.FriendNameComparator;
import com.talvavia.fun.utils.FileObjectUtil;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;

public class MsgReceiverManager {

    public static final String TAG = "MsgReceiverManager";

    /** 显示最近联系人的最大值 **/
    private static final int RECENT_CONTACT_LIMIT = 5;
    /** fun圈uid **/
    public static final int STORY_UID = -1;

    /**
     * Views keep references to these three lists, so they are only cleared and refilled, never
     * reassigned.
     */
    private ArrayList<AddFriend> storyFriends = new ArrayList<>();
    private ArrayList<AddFriend> recentFriends = new ArrayList<>();
    private ArrayList<AddFriend> allFriends = new ArrayList<>();

    /** 选中的列表，这些列表之间不能有重复的项，不相交，如果不再显示了要重置数据 **/
    private ArrayList<AddFriend> selectedFriends = new ArrayList<>();

    private Context mContext;
    private static MsgReceiverManager mInstance;

    private int shareType;

    /**
     * The first getInstance call loads the lists, so they are filled before any view asks for
     * them.
     */
    private MsgReceiverManager() {
        mContext = FUNApplication.getInstance();
        initData();
    }

    public static MsgReceiverManager getInstance() {
        if (mInstance == null) {
            synchronized (MsgReceiverManager.class){
                if (mInstance == null){
                    mInstance = new MsgReceiverManager();
                }
            }
        }
        return mInstance;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getShareType() {
        return this.shareType;
    }

    public void initData() {
        /** 最近联系人列表 **/
        Object recentObj = FileObjectUtil.readObject(mContext,
                "recentcontact.data");
        // When the file yields nothing, the recent list keeps whatever it held before.
        if (recentObj != null) {
            recentFriends.clear();
            ArrayList<AddFriend> tempRecentList = (ArrayList<AddFriend>) recentObj;
            for (AddFriend f : tempRecentList) {
                // A saved contact is kept only while the friend manager still resolves its uid to
                // a user with a non-zero uid.
                if (FriendManagerNew.getInstance().getUser(f.getUid()).getUid() != 0) {
                    recentFriends.add(f);
                }
            }
        }

        /** 全部列表 **/
        allFriends.clear();
        allFriends.add(getMyself());
        allFriends.addAll(FriendManagerNew.getInstance().getAddFriendsWithOutBlock());
        allFriends.addAll(FriendManagerNew.getInstance().getTempOurStoryFriends());
        // Sorting here lets the adapter draw a header wherever the first character changes between
        // neighbours. The current user is placed by name like everyone else, not first.
        Collections.sort(allFriends, new FriendNameComparator());

        /** 我的fun圈 **/
        storyFriends.clear();
        // Adds exactly one synthetic story entry with uid STORY_UID, which the adapter's fixed
        // share-row position relies on.
        storyFriends.add(0, getMyStory());
    }

    private AddFriend getMyStory() {
        User user = new User();
        user.setUid(STORY_UID);

        AddFriend myStoryFriend = new AddFriend();
        myStoryFriend.setDisplay_name("我的Fun圈");
        myStoryFriend.setUid(user.getUid());
        myStoryFriend.setUser(user);
        myStoryFriend.setFullNamePinyin();

        return myStoryFriend;
    }

    private AddFriend getMyself() {
        User u = AccountManager.getInstance().getCurrentLoginUser();
        // Sets is_ourstory to 2 on the User object the account manager returns, before wrapping
        // it.
        u.is_ourstory = 2;
        AddFriend f = new AddFriend();
        f.setUid(u.getUid());
        f.setDisplay_name(u.getNickname() + "（我）");
        f.setUser(u);
        f.setFullNamePinyin();
        return f;
    }

    public ArrayList<AddFriend> getStoryFriends() {
        return storyFriends;
    }

    public ArrayList<AddFriend> getAllFriends() {
        return allFriends;
    }

    public ArrayList<AddFriend> getRecentFriends() {
        return recentFriends;
    }

    public ArrayList<AddFriend> getSelectedFriends() {
        return selectedFriends;
    }


    /**
     * 更新最近联系人
     */
    public void updateRecentContact(int uid) {
        ArrayList<AddFriend> friendList = new ArrayList<>();
        //本人
        if (AccountManager.getInstance().getCurrentLoginUser().getUid() == (uid)) {
            friendList.add(getMyself());
        } else {
            //好友或我的fun圈好友
            AddFriend f = FriendManagerNew.getInstance().getAddFriendWithTempOurStory(uid);
            // A uid the friend manager cannot resolve comes back with uid 0 and leaves the saved
            // contacts untouched.
            if (0 != f.getUid()) {
                friendList.add(f);
            } else {
                return;
            }
        }
        MsgReceiverManager.getInstance().updateRecentContact(friendList);
    }

    public void updateRecentContact(ArrayList<AddFriend> selectedFriends) {
        // 更新recentContact
        String x = "";
        for (AddFriend f: selectedFriends) {
            x += f.getDisplay_name() + " ";
        }
        LogUtil.d(TAG, "updateAndRefreshUI recent contact -->" + x);
        // 先踢掉我的Fun圈
        int indexRemove = -1;
        for (int i = 0; i < selectedFriends.size(); i++) {
            if (selectedFriends.get(i).getUid() == STORY_UID) {
                indexRemove = i;
            }
        }
        if (indexRemove != -1) {
            selectedFriends.remove(indexRemove);
        }

        // 只选了我的Fun圈时不更新
        if (selectedFriends.size() == 0) {
            return;
        }

        // 处理最近联系人
        ArrayList<AddFriend> recentFriends = new ArrayList<>();

        // Starts from the saved file rather than the recentFriends field, so the shown list
        // changes only at the next initData.
        Object recentObj = FileObjectUtil.readObject(mContext,
                "recentcontact.data");
        if (recentObj != null) {
            recentFriends = (ArrayList<AddFriend>) recentObj;
        }

        // 更新最近联系人的存储数据
        for (AddFriend f: selectedFriends) {

            for (int i = 0; i < recentFriends.size(); i++) {
                if (recentFriends.get(i).getUid() == f.getUid()) { // 已经存在，移除
                    recentFriends.remove(i);
                    break;
                }
            }
            // Each friend is moved or added to the front, so later ones end up first. For example,
            // saved [A, B, C] with selected [C, D] gives [C, A, B] and then [D, C, A, B].
            recentFriends.add(0, f);
        }

        // 最多存储RECENT_CONTACT_LIMIT个
        while (recentFriends.size() > 5) {
            // Removing index 5 until five remain keeps the five newest, because newest entries sit
            // at the front.
            recentFriends.remove(RECENT_CONTACT_LIMIT);
        }
        FileObjectUtil.writeObjectAsync(mContext,
                "recentcontact.data", recentFriends);
    }

    /**
     * Linear scan returning the index of the first entry with the same uid, or -1 when none
     * matches, including for an empty list.
     */
    public static int indexOfFriend(AddFriend f, ArrayList<AddFriend> friends) {
        int index = -1;
        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).getUid() == f.getUid()) {
                index = i;
                break;
            }
        }
        return index;
    }



}
