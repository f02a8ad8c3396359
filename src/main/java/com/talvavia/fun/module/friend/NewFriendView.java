/*
 * Shows the pending friend requests ("谁加了我") as a list and lets the user add, message, rename or
 * delete each requester. initData copies the requests from FriendManagerNew into friends and sorts
 * them, and refresh reloads that list and redraws it. For each row, NewFriendAdapter.getView calls
 * initItem, which fills the row and, through setEvent, attaches the tap menu. A broadcast receiver
 * lives only while the view is attached to a window. It reloads the list and closes the progress
 * dialog opened by showLoadingDialog.
 */
package com.talvavia.fun.module.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.SystemContactManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.RequestFriend;
import com.talvavia.fun.model.entity.SystemContact;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.dialog.ProgressDialog;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.view.AddFriendBt;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class NewFriendView extends LinearLayout {
    /**
     * Backing list for the adapter; initData replaces its contents and onClickDelete removes
     * entries in place, so it must only be changed on the UI thread before notifyDataSetChanged.
     */
    private ArrayList<RequestFriend> friends = new ArrayList<RequestFriend>();
    private ListView list;

    private Context mContext;
    private NewFriendAdapter adapter;
    /**
     * Non-null only between showLoadingDialog and the next matching broadcast; the receiver uses
     * it as the signal that a reload is awaited.
     */
    private ProgressDialog mDialog;

    private static final String TAG = "NewFriendView";

    /**
     * Ignores broadcasts unless a loading dialog is open, so a broadcast with no pending load does
     * not reload or redraw the list.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "----->NewFriendView onReceive Broadcast");
            if (mDialog != null) {
                refresh();
                mDialog.hide();
                // Clearing the field makes any later broadcast a no-op until showLoadingDialog is
                // called again.
                mDialog = null;
            }
        }
    };


    public NewFriendView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public NewFriendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }


    /**
     * initData must run before notifyDataSetChanged so the adapter reads the new contents of
     * friends.
     */
    public void refresh() {
        initData();
        adapter.notifyDataSetChanged();
    }

    private void init() {
        LogUtil.d(TAG, "NewFriendView init");
        LayoutInflater.from(mContext).inflate(R.layout.new_friend_view, this);
        initTitle();
        list = (ListView) findViewById(R.id.new_friend_list);

        // The adapter is created with an empty list; rows appear only after initData or refresh
        // has been called.
        adapter = new NewFriendAdapter();
        list.setAdapter(adapter);
        list.setDivider(null);
    }

    /**
     * Back resets the friend manager's view state and broadcasts a refresh of the message count
     * before flipping back to the previous page.
     */
    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.new_friend_title);
        titleView.setTitleTx("谁加了我");
        //返回
        titleView.setBackClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FriendManagerNew.getInstance().resetViewState();
                BroadcastHelper.sendBroadCast("story_msg_num_refresh");
                FriendFlipper.getInstance().showPrevious(mContext);
            }
        });
    }

    /**
     * Clears and refills the same list instance the adapter reads, then sorts it with
     * FriendTimeComparator.
     */
    public void initData() {
        friends.clear();
        ArrayList<RequestFriend> requestFriendList = FriendManagerNew.getInstance().getRequestFriendsWithOutRemove();
        friends.addAll(requestFriendList);
        Collections.sort(friends, new FriendTimeComparator());
    }

    //检查系统通信录中是否存在该用户，存在则返回名字
    private String checkSystemContactName(RequestFriend friend) {
        // Linear scan of the cached system contacts for one whose mobile equals the requester's.
        // It returns that contact's name, or "" if the cache is empty or nothing matches.
        ArrayList<SystemContact> contacts = SystemContactManager.getInstance().getSystemContactCache();
        int size = contacts.size();
        if (size == 0) return "";
        // Compares with phone.equals, so the requester's mobile is expected to be non-null
        // whenever the cache is non-empty.
        String phone = friend.getUser().getMobile();
        SystemContact contact;
        for (int i = 0; i < size; i++) {
            contact = contacts.get(i);
            if (phone.equals(contact.getMobile())) {
                return contact.getName();
            }
        }
        return "";
    }


    /**
     * Binds one row, resetting every view that a recycled row may have changed: visibility of the
     * name fields, the add button or status text, the background and the click listener.
     */
    private void initItem(ViewHolder holder, final RequestFriend friend) {
        final RelativeLayout item_lay = holder.item_lay;
        final TextView nameTX = holder.nameTX;
        final TextView name_center_tx = holder.name_center_tx;
        TextView signTx = holder.signTx;
        final AddFriendBt addBt = holder.addBt;
        final TextView statusTx = holder.statusTx;

        //加载头像
        int avatarSize = ScreenUtil.dip2px(mContext, 90.0F);
        // Avatar is requested at 90dp converted to pixels for this screen.
        ImageLoaderUtil.loadHeadImage(friend.getUser().getAvatar_url(), avatarSize, holder.headImage);
        AddFriend addFriend = FriendManagerNew.getInstance().getAddFriendWithTempOurStory(friend.getUid());
        // A uid of 0 in the returned AddFriend means the requester is not yet a friend; any other
        // uid means they are.
        final Boolean isAddFriend = addFriend.getUid() != 0;
        // The contact name is only shown when the request has no description (see the branch
        // below).
        String systemContactName = checkSystemContactName(friend);
        nameTX.setVisibility(VISIBLE); //初始化visible
        signTx.setVisibility(VISIBLE);
        name_center_tx.setVisibility(INVISIBLE);

        String desc = friend.getDesc();

        // An existing friend is shown under the display name stored on the friend record;
        // otherwise the request's own display name is used.
        final String showName = isAddFriend ? addFriend.getDisplay_name() : friend.getDisplayName();
        nameTX.setText(showName);
        // Subtitle priority: the request description, then the matching system contact name, and
        // if both are empty the name alone is centred. For example, desc "" and contact "Mum"
        // gives name plus "Mum".
        if (!"".equals(desc)) {
            signTx.setText(desc);
        } else if (!"".equals(systemContactName)) {
            signTx.setText(systemContactName);
        } else {
            nameTX.setVisibility(INVISIBLE);
            signTx.setVisibility(INVISIBLE);
            name_center_tx.setVisibility(VISIBLE);
            name_center_tx.setText(showName);
        }

        // For a friend, the add button is hidden and the status text shown; otherwise the add
        // button is set up for this requester.
        if (isAddFriend) {
            addBt.setVisibility(View.GONE);
            statusTx.setVisibility(View.VISIBLE);
        } else {
            addBt.setVisibility(View.VISIBLE);
            statusTx.setVisibility(View.GONE);
            // No description dialog when adding from this list; a story refresh is requested after
            // the add.
            addBt.setNeedShowDescDialog(false);
            addBt.setNeedRefreshStory(true);
            addBt.setAddUser(friend.getUser());
            addBt.registerOnAddFriendListener(new AddFriendBt.OnAddFriendListener() {
                @Override
                public void onStart() {
                    // Swaps the button for the status text as soon as the add starts, before the
                    // result is known.
                    addBt.setVisibility(View.GONE);
                    statusTx.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess() {
                    // Reloads the friend record after a successful add, so the row's tap menu
                    // switches to the friend options without rebuilding the list.
                    AddFriend newAddFriend = FriendManagerNew.getInstance().getAddFriendWithTempOurStory(friend.getUid());
                    setEvent(item_lay, newAddFriend, friend, true, showName);
                }

                @Override
                public void onFailed(String msg) {
                    ToastHelper.show(msg);
                    // Restores the add button 100 ms after the failure toast, undoing the swap
                    // made in onStart.
                    addBt.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addBt.setVisibility(View.VISIBLE);
                            statusTx.setVisibility(View.GONE);
                        }
                    }, 100);
                }
            });
        }

        // Unchecked requests are highlighted. The transparent branch clears a
        // highlight left by a recycled row.
        if (friend.getChecked() == RequestFriend.CHECKED_NO) {
            item_lay.setBackgroundColor(getResources().getColor(R.color.friend_uncheck_color));
        } else {
            item_lay.setBackgroundColor(Color.TRANSPARENT);
        }
        // Installs the tap menu that matches the state found at bind time; onSuccess replaces it
        // once an add completes.
        setEvent(item_lay, addFriend, friend, isAddFriend, showName);

    }

    /**
     * Replaces the row's click listener. Non-friends get only a delete-record confirmation.
     * Friends get a four-item menu whose indexes 0–2 map to message, edit remark and delete, and
     * the last item falls through to default.
     */
    private void setEvent(View view, final AddFriend addFriend, final RequestFriend requestFriend, final Boolean isAddFriend, final String showName) {

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "");
                if (!isAddFriend) {
                    DialogUtil.showSnapDeleteDialog(mContext, showName, "删除记录", new DialogUtil.DialogItemCallback() {
                        @Override
                        public void onItemSelect(int item) {
                            onClickDelete(requestFriend);
                        }
                    });
                } else {
                    String[] strs = {"发消息", "编辑备注", "删除", "取消"};
                    DialogUtil.showItemSelectDialog(mContext, strs, false, null, false, new DialogUtil.DialogItemCallback() {
                        @Override
                        public void onItemSelect(int item) {
                            switch (item) {
                                case 0:
                                    doSendMsg(addFriend);
                                    break;
                                case 1:
                                    showRemarkDialog(addFriend);
                                    break;
                                case 2:
                                    // Delete goes through the same confirmation dialog as for
                                    // non-friends before onClickDelete runs.
                                    DialogUtil.showSnapDeleteDialog(mContext, showName, "删除记录", new DialogUtil.DialogItemCallback() {
                                        @Override
                                        public void onItemSelect(int item) {
                                            onClickDelete(requestFriend);
                                        }
                                    });
                                    break;

                                default:
                                    break;
                            }
                        }
                    });
                }

            }
        };

        view.setOnClickListener(listener);
    }

    /**
     * Broadcasts a personal-snap request with the friend's uid as a string and source "story",
     * switches to the centre tab, then hides the "friend" fragment. The cast requires this view to
     * be hosted in MainActivity.
     */
    private void doSendMsg(AddFriend addFriend) {
        HashMap<String, String> data = new HashMap<>();
        data.put("recvuid", "" + addFriend.getUid());
        data.put("from", "story");

        BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);
        ((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
        FragmentHelper.getInstance().hideFragment(mContext, "friend");
    }

    //显示编辑备注框
    private void showRemarkDialog(final AddFriend addFriend) {
        // The input is prefilled with the current display name.
        String defaultMsg = addFriend.getDisplay_name();
        DialogUtil.showMsgSendDialog(mContext, "修改备注名", defaultMsg, "", new DialogUtil.DialogSendCallback() {
            @Override
            public void onClickSure(String msg) {
                // Keeps the previous name so a failed server update can be rolled back.
                final String displayName = addFriend.getDisplay_name();
                // The new name is applied locally and the list refreshed at once (below), before
                // the server answers. Success then persists it to the store, and failure restores
                // the old name and refreshes again.
                addFriend.setDisplay_name("" + msg);
                addFriend.setFullNamePinyin();
                FriendHttpUtil.setDisplayName(addFriend, addFriend.getDisplay_name(),
                        new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                //数据库储存
                                WPStore.getInstance().saveAsync(addFriend, null);
                            }

                            @Override
                            public void onFail(String msg) {
                                addFriend.setDisplay_name(displayName);
                                addFriend.setFullNamePinyin();
                                BroadcastHelper.sendBroadCast("story_refresh");
                                refresh();
                            }
                        });

                BroadcastHelper.sendBroadCast("story_refresh");
                refresh();
            }

            @Override
            public void onClickCancel() {
            }
        });
    }

    /**
     * The entry is flagged as removed and saved instead of deleted, and it is dropped from the
     * in-memory list so the row disappears at once.
     */
    private void onClickDelete(RequestFriend friend) {
        LogUtil.i(TAG, "NewFriendView onClickDelete");
        friend.setRemoved(RequestFriend.REMOVED_YES);
        friends.remove(friend);
        adapter.notifyDataSetChanged();
        WPStore.getInstance().saveAsync(friend, null);
    }

    class NewFriendAdapter extends BaseAdapter {
        LayoutInflater inflater;

        public NewFriendAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Row count tracks friends directly, so every change to that list must be followed by
            // notifyDataSetChanged.
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates and caches the row's child views only for new rows; recycled rows reuse the
            // ViewHolder stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_friend_item, null);

                ViewHolder holder = new ViewHolder();
                holder.item_lay = (RelativeLayout) convertView.findViewById(R.id.new_friend_item_lay);
                holder.headImage = (ImageView) convertView.findViewById(R.id.new_friend_thumbnail_image);
                holder.nameTX = (TextView) convertView.findViewById(R.id.name_tx);
                holder.name_center_tx = (TextView) convertView.findViewById(R.id.name_center_tx);
                holder.signTx = (TextView) convertView.findViewById(R.id.sign_tx);
                holder.statusTx = (TextView) convertView.findViewById(R.id.add_tx);
                holder.addBt = (AddFriendBt) convertView.findViewById(R.id.add_bt);
                convertView.setTag(holder);
            }
            // Every row, new or recycled, is rebound through initItem.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            RequestFriend friend = friends.get(position);
            initItem(holder, friend);
            return convertView;
        }
    }

    /**
     * Child views of one row, looked up once at inflation and kept in the row's tag.
     */
    class ViewHolder {
        ImageView headImage;
        RelativeLayout item_lay;
        TextView nameTX;
        TextView name_center_tx;
        TextView signTx;
        TextView statusTx;
        AddFriendBt addBt;
    }

    /**
     * The receiver is registered on attach and unregistered on detach, so each registration has
     * exactly one matching unregistration while the view is reattached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com_talvavia_fun : action_refresh_snap");
        mContext.registerReceiver(mBroadcastReceiver,filter);
        LogUtil.d(TAG,"----->NewFriendView onAttachedToWindow");
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtil.d(TAG,"----->NewFriendView onDetachedFromWindow");
        mContext.unregisterReceiver(mBroadcastReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Opens a progress dialog that stays up until the refresh broadcast arrives and the receiver
     * closes it.
     */
    public void showLoadingDialog(){
        mDialog = new ProgressDialog(mContext);
        mDialog.show();
    }
}
