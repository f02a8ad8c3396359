/*
 * Provides a styled text button that sends an add-friend request for a bound user when tapped. A
 * tap does nothing until setAddUser has supplied a user. It then checks connectivity and either
 * sends at once or first asks for a self-description in a dialog. sendRequest picks the
 * description and calls FriendHttpUtil.addFriend. On success it can broadcast and trigger a story
 * refresh before notifying the registered OnAddFriendListener. The setters only store values read
 * at tap time, so they can be called in any order before the tap.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.module.story.StoryHttpUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.ToastHelper;

public class AddFriendBt extends TextView {

    /**
     * Sent in place of the description whenever useDefaultDesc is set, even when the user typed
     * one in the dialog.
     */
    public static final String DEFAULT_DESC = "从热门推荐中添加";

    private User addUser;
    private Context mContext;

    /**
     * When true, and the user is not flagged as our-story, a tap opens the description dialog
     * before sending.
     */
    private boolean needShowDescDialog = true;
    /**
     * Controls whether a successful add also broadcasts a refresh and re-fetches stories.
     */
    private boolean needRefreshStory = true;
    /**
     * Passed unchanged to addFriend; stays null unless setDisplay_name was called.
     */
    private String display_name = null;
    private boolean useDefaultDesc = false;

    private OnAddFriendListener mOnAddFriendListener;

    public AddFriendBt(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public AddFriendBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (addUser != null) {
                    
                        // Connectivity is checked before the dialog, so the user is not asked to
                        // type when the request cannot go out.
                        if (!NetWorkUtil.isNetworkConnected()) {
                            ToastHelper.show("网络没有连接");
                            return;
                        }
                    
                    // Our-story users skip the dialog even when needShowDescDialog is true, so
                    // they are sent with a null description, or DEFAULT_DESC if useDefaultDesc is
                    // set.
                    if (!needShowDescDialog || addUser.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                        sendRequest(null);
                    } else {
                        showDialog();
                    }
                }
            }
        });

        this.setGravity(Gravity.CENTER);
        this.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        this.setTextColor(Color.WHITE);
        this.setText("添加");
        this.setBackgroundResource(R.drawable.search_add_bt_selector);
    }

    public void setAddUser(User addUser) {
        this.addUser = addUser;
    }

    public void setUseDefaultDesc(boolean useDefaultDesc) {
        this.useDefaultDesc = useDefaultDesc;
    }

    public void setNeedShowDescDialog(boolean needShowDescDialog) {
        this.needShowDescDialog = needShowDescDialog;
    }

    public void setNeedRefreshStory(boolean needRefreshStory) {
        this.needRefreshStory = needRefreshStory;
    }

    public void setDisplay_name(String display_name) {
        this.display_name = display_name;
    }

    private void showDialog() {
        // Cancel does nothing, so no request is made and the listener never sees onStart.
        DialogUtil.showMsgSendDialog(mContext,
                "个人描述",
                "",
                "我是...",
                new DialogUtil.DialogSendCallback() {
                    @Override
                    public void onClickCancel() {

                    }

                    @Override
                    public void onClickSure(String content) {
                        sendRequest(content);
                    }
                });
    }

    private void sendRequest(String content) {
        // onStart fires before the request is issued; onSuccess or onFailed follows from the
        // callback.
        if (mOnAddFriendListener != null) {
            mOnAddFriendListener.onStart();
        }

        // For example, with useDefaultDesc true and "我是..." typed, DEFAULT_DESC is sent. With it
        // false on the no-dialog path, null is sent.
        String addDesc = useDefaultDesc ? DEFAULT_DESC : content;

        FriendHttpUtil.addFriend(addUser, display_name, addDesc, new CommonCallback() {
            @Override
            public void onSuccess() {
                // The story refresh starts before the listener's onSuccess runs.
                if (needRefreshStory) {
                    doRefreshStory();
                }
                if (mOnAddFriendListener != null) {
                    mOnAddFriendListener.onSuccess();
                }
            }

            @Override
            public void onFail(String errMsg) {
                // The error is toasted here whether or not a listener is registered, so listeners
                // need not show it again.
                ToastHelper.show(errMsg);
                if (mOnAddFriendListener != null) {
                    mOnAddFriendListener.onFailed(errMsg);
                }
            }
        });
    }


    /**
     * Sends the refresh broadcast first and then requests fresh stories. Both outcomes of that
     * request are ignored.
     */
    private void doRefreshStory() {
        BroadcastHelper.sendBroadCast("story_refresh");
        StoryHttpUtil.refreshStory(new CommonCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFail(String errMsg) {

            }
        });
    }

    /**
     * Holds a single listener: a later call replaces the earlier one, and null stops
     * notifications.
     */
    public void registerOnAddFriendListener(OnAddFriendListener listener) {
        this.mOnAddFriendListener = listener;
    }


    public interface OnAddFriendListener {
        public void onStart();

        public void onSuccess();

        public void onFailed(String errMsg);
    }
}
