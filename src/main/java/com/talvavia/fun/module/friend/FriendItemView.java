/*
 * Renders one friend row: an optional index letter, the display name, and an expandable operation
 * panel. The panel shows the friend's fun number and matching phone-contact name, plus
 * send-message and settings buttons. update binds an AddFriend and must run before any click,
 * since every handler reads mFriend. Tapping the letter or name toggles the panel and reports it
 * through OnOperateShowListener. The settings menu's rename, delete and block actions change the
 * local cache and refresh the list at once. They write to disk only after FriendHttpUtil reports
 * success; a failed rename is rolled back, while a failed delete or block just shows a toast.
 */
package com.talvavia.fun.module.friend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

public class FriendItemView extends LinearLayout{
    private Context mContext;


    private TextView charText;
    private TextView nameText;


    /**
     * Handlers and dialogs read this field when they fire, not when they were attached, so they
     * act on whichever friend was bound last.
     */
    private AddFriend mFriend;
    private OnRefreshListener mOnRefreshListener;
    private OnOperateShowListener mOnOperateShowListener;

    private RelativeLayout operateLay;
    private TextView funNumText;
    private TextView SystemContactName;
    private ImageView sendMsgImage;
    private ImageView settingImage;

    /**
     * Fired only after a user tap toggles the panel. Opening it through update does not call it.
     */
    public interface OnOperateShowListener {
        public void onShow();

        public void onHide();
    }

    /**
     * isDelete is true after a delete or block, and false after a rename or a rename rollback.
     */
    public interface OnRefreshListener {
        public void onRefresh(boolean isDelete);
    }


    public FriendItemView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public FriendItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        // Inflates into this LinearLayout itself, so the lookups below search the inflated row.
        LayoutInflater.from(mContext).inflate(R.layout.friend_list_item, this);
        charText = (TextView) findViewById(R.id.friend_list_item_char);
        nameText = (TextView) findViewById(R.id.friend_list_item_name);

        operateLay = (RelativeLayout) findViewById(R.id.friend_list_item_operate);
        funNumText = (TextView) findViewById(R.id.operate_fun_num_tx);
        SystemContactName = (TextView) findViewById(R.id.operate_fun_contact_name);
        sendMsgImage = (ImageView) findViewById(R.id.operate_send_msg);
        settingImage = (ImageView) findViewById(R.id.operate_setting);
    }


    //update data
    public void update(AddFriend friend, boolean showChar, boolean showOperate) {

        mFriend = friend;

        // Panel visibility is reset on every bind from the showOperate flag, without notifying
        // OnOperateShowListener.
        if (showOperate) {
            showOperate();
        } else {
            operateLay.setVisibility(GONE);
        }


        // When shown, the letter is a second tap target for the same toggle as the name.
        if (showChar) {
            charText.setVisibility(VISIBLE);
            charText.setText("" + mFriend.getFirstNameChar());
            charText.setOnClickListener(itemClickListener);
        } else {
            charText.setVisibility(GONE);
        }

        nameText.setText("" + mFriend.getDisplay_name());
        nameText.setOnClickListener(itemClickListener);

    }

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // isShown also requires every ancestor to be visible. For a visible row, it follows
            // the panel's own VISIBLE or GONE state.
            if (operateLay.isShown()) {
                operateLay.setVisibility(GONE);
                if (mOnOperateShowListener != null) {
                    mOnOperateShowListener.onHide();
                }
            } else {
                showOperate();
                if (mOnOperateShowListener != null) {
                    mOnOperateShowListener.onShow();
                }
            }
        }
    };


    /*显示操作信息*/
    private void showOperate() {
        operateLay.setVisibility(VISIBLE);
        String funNumString = mFriend.getUser().getUsername();
        // Only an empty string is replaced by the placeholder; a null value is passed to setText
        // as is.
        if ("".equals(funNumString)) {
            funNumString = "未知";
        }
        funNumText.setText(funNumString);
        String mobile = mFriend.getUser().getMobile();
        // The contact name is looked up from the friend's mobile number through
        // SystemContactManager each time the panel opens.
        String systemContactString = SystemContactManager.getInstance().getSystemContactName(mobile);
        if ("".equals(systemContactString)) {
            systemContactString = "未知";
        }
        SystemContactName.setText(systemContactString);

        sendMsgImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("recvuid", "" + mFriend.getUid());
                data.put("from", "story");
                // Broadcasts the target uid with from=story, then switches to the center tab and
                // hides the friend fragment. mContext must be a MainActivity for the cast that
                // follows.
                BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);

                ((MainActivity)mContext).showTab(MainTabView.PAGE_CENTER);
                FragmentHelper.getInstance().hideFragment(mContext, "friend");

            }
        });
        settingImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens only when FriendManagerNew allows editing this uid; otherwise the
                // tap does nothing.
                if (FriendManagerNew.getInstance().checkCanEditFriendInfo(mFriend.getUid())) {
                    String[] strs = {"编辑备注", "删除", "拉黑"};
                    String title = mFriend.getDisplay_name();
                    DialogUtil.showItemSelectDialog(mContext, strs, true, title, true, new DialogUtil.DialogItemCallback() {
                        @Override
                        public void onItemSelect(int item) {
                            // Item indexes follow the order of strs: 0 edits the remark, 1 deletes
                            // and 2 blocks.
                            switch (item) {
                                case 0:
                                    showRemarkDialog();
                                    break;
                                case 1:
                                    showDeleteDialog();
                                    break;
                                case 2:
                                    showBlockDialog();
                                    break;
                            }
                        }
                    });
                }
            }
        });
    }

    /*编辑备注*/
    private void showRemarkDialog() {
        DialogUtil.showMsgSendDialog(mContext, "修改备注名", mFriend.getDisplay_name(), "", new DialogUtil.DialogSendCallback() {
            @Override
            public void onClickSure(String msg) {
                // The rename is applied locally and shown before the server answers. oldName is
                // kept so onFail can restore it.
                final AddFriend friend = mFriend;
                final String oldName = friend.getDisplay_name();
                friend.setDisplay_name("" + msg);
                // The pinyin is recomputed so that FriendNameComparator sorts by the new name.
                friend.setFullNamePinyin();
                FriendHttpUtil.setDisplayName(friend, friend.getDisplay_name(), new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        // The renamed friend is persisted asynchronously only after the server
                        // confirms.
                        WPStore.getInstance().saveAsync(friend,null);
                    }

                    @Override
                    public void onFail(String msg) {
                        // Restores oldName and its pinyin, then refreshes again so the list shows
                        // the old name. The toast comes from FriendHttpUtil.
                        friend.setDisplay_name(oldName);
                        friend.setFullNamePinyin();
                        doRefresh(false);
                        BroadcastHelper.sendBroadCast("story_refresh");
                    }
                });

                doRefresh(false);
                BroadcastHelper.sendBroadCast("story_refresh");//刷新视图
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
                // The uid is captured before the request, so the callbacks do not depend on
                // mFriend when they run.
                final int uid = mFriend.getUid();
                FriendHttpUtil.deleteFriend(mFriend, new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        LogUtil.d("FriendHttpUtil", "FriendHttpUtil deleteFriend onSuccess");
                        // Disk removal waits for server success, while the cache removal below
                        // happens at once. On failure, only a toast is shown.
                        FriendManagerNew.getInstance().deleteFriendInDisk(uid);
                    }

                    @Override
                    public void onFail(String msg) {
                        ToastHelper.show(msg);
                    }
                });

                // Runs right after the request is issued and before any reply, so the row
                // disappears immediately. doRefresh(true) tells the owner an item was removed.
                FriendManagerNew.getInstance().deleteFriendInCache(uid);
                doRefresh(true);
                BroadcastHelper.sendBroadCast("story_refresh");
            }

            @Override
            public void onClickCancel() {
            }
        });
    }

    /*拉黑*/
    private void showBlockDialog() {
        DialogUtil.showTipEnsureDialog(mContext, "确定把" + mFriend.getDisplay_name() + "加入黑名单?", new DialogUtil.DialogButtonCallback() {
            @Override
            public void onClickSure() {
                final int uid = mFriend.getUid();
                FriendHttpUtil.blockFriend(mFriend, new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        // As with delete, the disk update waits for server success.
                        FriendManagerNew.getInstance().blockFriendInDisk(uid);
                    }

                    @Override
                    public void onFail(String msg) {
                        ToastHelper.show(msg);
                    }
                });
                // The friend is blocked in the cache and the list is refreshed before the server
                // answers.
                FriendManagerNew.getInstance().blockFriendInCache(uid);
                doRefresh(true);
                BroadcastHelper.sendBroadCast("story_refresh");
            }

            @Override
            public void onClickCancel() {
            }
        });

    }


    /**
     * Does nothing when no refresh listener is registered.
     */
    private void doRefresh(boolean isDelete) {
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(isDelete);
        }
    }

    public void registerOnOperateShowListener(OnOperateShowListener onOperateShowListener) {
        mOnOperateShowListener = onOperateShowListener;
    }

    public void registerOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }
}
