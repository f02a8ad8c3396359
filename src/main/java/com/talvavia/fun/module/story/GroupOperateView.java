/*
 * Shows a friend's Fun number and address-book name above two actions: sending that friend a snap,
 * and a settings menu for remark, delete or block. update stores the friend in mFriend and shows
 * or hides the bar at full size. The animated version comes from AnimView's startShowAnim, with a
 * 66 dp height, the screen width and 200 ms. Click handlers read mFriend only when clicked, so
 * they act on whichever friend the last update set. Each edit changes local state first, then
 * calls the server, and reports through OnRefreshListener.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.SystemContactManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

public class GroupOperateView extends AnimView {
    private RelativeLayout operateLay;
    private LinearLayout infoLay;
    private TextView funNumText;
    private TextView systemContactName;
    private TextView funNumCenterText;
    private RelativeLayout sendMsgImage;
    private RelativeLayout settingImage;
    /**
     * Starts as an empty AddFriend and is replaced by update; all click handlers and dialogs read
     * this field rather than a captured copy.
     */
    private AddFriend mFriend = new AddFriend();
    private OnOperateShowListener mOnOperateShowListener;
    private OnRefreshListener mOnRefreshListener;

    public GroupOperateView(Context context) {
        super(context);
        init();
    }

    public GroupOperateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Runs after AnimView's constructor, so the layout is inflated only once the animation sizes
     * have already been read.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.group_operate_view, this);
        operateLay = (RelativeLayout) findViewById(R.id.group_operate_lay);
        infoLay = (LinearLayout) findViewById(R.id.group_operate_info_lay);

        // 0. fun号和通讯录
        funNumText = (TextView) findViewById(R.id.group_operate_fun_num_tx);
        systemContactName = (TextView) findViewById(R.id.group_operate_fun_contact_tx);

        // 0. 没有通讯录时显示这个
        funNumCenterText = (TextView) findViewById(R.id.group_operate_fun_num_center_tx);

        // 1. 发消息
        sendMsgImage = (RelativeLayout) findViewById(R.id.group_operate_send_msg);

        // 2. 设置(备注，删除，拉黑)
        settingImage = (RelativeLayout) findViewById(R.id.group_operate_setting);
    }

    @Override
    public int getAnimWidth() {
        return ScreenUtil.getScreenWidth(mContext);
    }

    @Override
    public int getAnimHeight() {
        return ScreenUtil.dip2px(mContext, 66);
    }

    @Override
    public int getDuration() {
        // 200 ms, which AnimView turns into 50 animation steps.
        return 200;
    }

    /**
     * 设置好友并显示/隐藏操作区
     */
    public void update(AddFriend friend, boolean showOperate) {
        mFriend = friend;
        showOperate(showOperate);
    }

    /**
     * 显示/隐藏
     *
     * @param showOperate
     */
    private void showOperate(boolean showOperate) {
        // 隐藏/显示操作区
        setVisibility(showOperate ? VISIBLE : GONE);
        setViews();
        // Hiding uses GONE and leaves the layout params alone; showing also forces the full 66 dp
        // by screen-width size without animating.
        setMaxHeight(showOperate);
    }

    private void setViews() {
        // 0. fun号和系统通讯录
        String funNumString = mFriend.getUser().getUsername();
        // An empty username is shown as the 未设置 placeholder.
        if ("".equals(funNumString)) {
            funNumString = "未设置";
        }

        String mobile = mFriend.getUser().getMobile();
        String systemContactString = SystemContactManager.getInstance().getSystemContactName(mobile);
        LogUtil.d("GroupOperateView", "----->GroupOperateView systemContactString=" + systemContactString + " funNumString="+funNumString);
        // With no address-book match, only the centred Fun number is shown. The two-line info
        // block is hidden with INVISIBLE, so it keeps its space.
        if ("".equals(systemContactString)) {
            funNumCenterText.setVisibility(VISIBLE);
            infoLay.setVisibility(INVISIBLE);
            funNumCenterText.setText("Fun号：" + funNumString);
        } else {
            infoLay.setVisibility(VISIBLE);
            funNumCenterText.setVisibility(INVISIBLE);
            funNumText.setText("Fun号：" + funNumString);
            systemContactName.setText("通讯录：" + systemContactString);
        }

        // 1. 发消息
        sendMsgImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 给他发消息
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("recvuid", "" + mFriend.getUid());
                data.put("from", "story");
                // Passes the snap request on by broadcast, then switches the main activity to its
                // centre tab. The cast requires this view's context to be a MainActivity.
                BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);
                ((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
            }
        });


        // 2. 设置(备注，删除，拉黑)
        settingImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens when the friend manager says this uid's info cannot be edited. The
                // menu is chosen from the user record held by FriendManagerNew, not from mFriend's
                // own user object.
                if (FriendManagerNew.getInstance().checkCanEditFriendInfo(mFriend.getUid())) {
                    User user = FriendManagerNew.getInstance().getUser(mFriend.getUid());
                    if (user.getIs_ourstory() == User.IS_OUR_STORY_YES) {
                        showOurStoryFriendSettingDialog(mFriend);
                    } else {
                        showNormalFriendSettingDialog(mFriend);
                    }
                }
            }
        });
    }

    /**
     * OurStory好友的设置弹窗
     * @param friend
     */
    private void showOurStoryFriendSettingDialog(final AddFriend friend) {
        // friend only supplies the title; the delete choice acts on mFriend.
        DialogUtil.showHeadImageSelectDialog(mContext, friend.getDisplay_name(), "删除", "取消", new DialogUtil.DialogItemCallback() {
            @Override
            public void onItemSelect(int item) {
                switch (item) {
                    case 0://删除
                        showDeleteDialog();
                        break;
                    case 1://取消
                        break;
                }
            }
        });
    }

    /**
     * 普通好友的设置弹窗
     * @param friend
     */
    private void showNormalFriendSettingDialog(final AddFriend friend) {
        // The item order here must match the switch indexes below: 0 remark, 1 delete, 2 block.
        String[] strs = new String[]{"编辑备注", "删除", "拉黑"};
        String title = friend.getDisplay_name();
        DialogUtil.showItemSelectDialog(mContext, strs, true, title, true, new DialogUtil.DialogItemCallback() {
            @Override
            public void onItemSelect(int item) {
                switch (item) {
                    case 0://编辑备注名
                        showRemarkDialog();
                        break;
                    case 1://删除
                        showDeleteDialog();
                        break;
                    case 2://黑名单
                        showBlockDialog();
                        break;
                }
            }
        });
    }

    private void showRemarkDialog() {
        DialogUtil.showMsgSendDialog(mContext, "修改备注名", mFriend.getDisplay_name(), "",
                new DialogUtil.DialogSendCallback() {
                    @Override
                    public void onClickSure(String msg) {
                        // 修改名称
                        final String displayName = mFriend.getDisplay_name();
                        // The previous name, read just above, is what onFail restores.
                        mFriend.setDisplay_name("" + msg);
                        // Pinyin is recomputed after each name change, here and on rollback, so it
                        // stays in step with the display name.
                        mFriend.setFullNamePinyin();
                        // The UI is refreshed with true right after the request is sent, before
                        // its result is known; a failure later restores the old name and refreshes
                        // again with false.
                        FriendHttpUtil.setDisplayName(mFriend, mFriend.getDisplay_name(), new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                // Only a change the server has confirmed is saved to the local
                                // store.
                                WPStore.getInstance().saveAsync(mFriend, null);
                            }

                            @Override
                            public void onFail(String msg) {
                                mFriend.setDisplay_name(displayName);
                                mFriend.setFullNamePinyin();
                                // 刷新
                                doRefresh(false);
                            }
                        });
                        // 刷新
                        doRefresh(true);
                    }

                    @Override
                    public void onClickCancel() {

                    }
                });
    }

    private void showDeleteDialog() {
        DialogUtil.showTipEnsureDialog(mContext, "确定删除" + mFriend.getDisplay_name() + "?", new DialogUtil.DialogButtonCallback() {
            @Override
            public void onClickSure() {
                // uid is read before the request, so the callback and the cache removal use the
                // same id.
                final int uid = mFriend.getUid();

                FriendHttpUtil.deleteFriend(mFriend, new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtil.d("FriendHttpUtil", "FriendHttpUtil deleteFriend onSuccess");
                        FriendManagerNew.getInstance().deleteFriendInDisk(uid);
                    }

                    @Override
                    public void onFail(String msg) {
                        ToastHelper.show(msg);
                    }
                });
                // The friend leaves the in-memory cache right away, whatever the request's
                // outcome. The disk copy is deleted only in onSuccess, and a failure just shows
                // the server message.
                FriendManagerNew.getInstance().deleteFriendInCache(uid);
                // 刷新
                doRefresh(true);
            }

            @Override
            public void onClickCancel() {
            }
        });
    }

    private void showBlockDialog() {
        DialogUtil.showTipEnsureDialog(mContext, "确定把" + mFriend.getDisplay_name() + "加入黑名单?", new DialogUtil.DialogButtonCallback() {
            @Override
            public void onClickSure() {
                final int uid = mFriend.getUid();
                // 链接接口
                FriendHttpUtil.blockFriend(mFriend, new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        FriendManagerNew.getInstance().blockFriendInDisk(uid);
                    }

                    @Override
                    public void onFail(String msg) {
                        ToastHelper.show(msg);
                    }
                });
                // Same order as delete: the cache is marked blocked at once and the view
                // refreshed, while the disk copy is updated only after the server confirms, and a
                // failure is shown as a toast.
                FriendManagerNew.getInstance().blockFriendInCache(uid);
                // 刷新
                doRefresh(true);
            }

            @Override
            public void onClickCancel() {
            }
        });
    }

    /**
     * isDelete is passed through as given: delete, block and the immediate remark refresh pass
     * true, and the remark rollback passes false.
     */
    private void doRefresh(boolean isDelete) {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(isDelete);
        }
    }

    /**
     * Single slot: registering replaces the earlier listener.
     */
    public void registerOnOperateShowListener(OnOperateShowListener onOperateShowListener) {
        mOnOperateShowListener = onOperateShowListener;
    }

    public void registerOnRefreshListener(OnRefreshListener listener) {
        this.mOnRefreshListener = listener;
    }

    public interface OnOperateShowListener {
        void onShow();

        void onHide();
    }

    public interface OnRefreshListener {
        void onRefresh(boolean isDelete);
    }
}
