/*
 * Shows the user's phone contacts in three ordered groups: addable contacts not yet viewed,
 * addable contacts already viewed, and contacts to invite. Each row offers an add button or an SMS
 * invite. update asks ContactManager to refresh the contacts. sortList then rebuilds mContacts,
 * and the screen shows the list, a "no contacts" message or a permission-denied message. The
 * adapter is created on the first successful load and only notified after that.
 */
package com.talvavia.fun.module.friend;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.SystemContactManager;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.view.AddFriendBt;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

public class PhoneContactsView extends LinearLayout {

    /**
     * Exactly one of the list, this message and noContactTx is visible after each update; see
     * doUpdateContactSuccess, doNoContact and doPermissionDenied.
     */
    private TextView permissionDeniedTx;
    private TextView noContactTx;
    /**
     * Filtered and ordered copy that the adapter reads; only sortList changes it.
     */
    private ArrayList<PhoneContact> mContacts = new ArrayList<PhoneContact>();
    private ListView list;
    private Context mContext;
    /**
     * Stays null until the first successful update with at least one contact to show.
     */
    private PhoneContactsAdapter adapter;

    private static final String TAG = "PhoneContactsView";

    public PhoneContactsView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public PhoneContactsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * The list gets no adapter here, so it stays empty until update succeeds.
     */
    private void init() {
        LogUtil.d(TAG, "PhoneContactsView init");
        LayoutInflater.from(mContext).inflate(R.layout.phone_contact_view, this);
        initTitle();
        initPhoneContactsListView();
    }

    private void initPhoneContactsListView() {
        list = (ListView) findViewById(R.id.phone_contacts_list);
        permissionDeniedTx = (TextView) findViewById(R.id.permission_denied_tips);
        noContactTx = (TextView) findViewById(R.id.no_contact_tips);
        list.setDivider(null);
    }

    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.phone_contact_title);
        titleView.setTitleTx("通讯录好友");
        //返回
        titleView.setBackClickEvent(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back only flips to the previous page; no state is reset.
                FriendFlipper.getInstance().showPrevious(mContext);
            }
        });
    }

    /**
     * Refreshes the contacts asynchronously and picks the empty state from the permission flag. A
     * denied permission shows the permission message; otherwise the "no contacts" message is
     * shown.
     */
    public void update() {
        ContactManager.getInstance().updateContact(new CommonCallback() {
            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "PhoneContactsView getPhoneContact onFail:" + msg);
                // On failure, the permission flag decides which message replaces the list.
                if (!SystemContactManager.getInstance().isPermissionDenied()) {
                    doNoContact();
                } else {
                    doPermissionDenied();
                }
            }

            @Override
            public void onSuccess() {
                ArrayList<PhoneContact> contacts = ContactManager.getInstance().getContacts();
                // Rebuilds mContacts from the fresh data; the emptiness check below reads
                // mContacts after filtering, not the raw contact count.
                sortList(contacts);
                LogUtil.i(TAG, "PhoneContactsView getPhoneContact onContactUpload size=" + contacts.size());
                // Non-empty input can still end here when every contact has the hidden-add status
                // and sortList drops them all.
                if (mContacts.size() == 0) {
                    if (!SystemContactManager.getInstance().isPermissionDenied()) {
                        doNoContact();
                    } else {
                        doPermissionDenied();
                    }
                } else {
                    // Shows the list and creates the adapter on first use, or notifies it
                    // afterwards.
                    doUpdateContactSuccess();
                }
            }
        });
    }

    private void doUpdateContactSuccess() {
        list.setVisibility(VISIBLE);
        noContactTx.setVisibility(GONE);
        permissionDeniedTx.setVisibility(GONE);
        // The adapter is created lazily so an empty or denied first load never attaches one.
        if (adapter == null) {
            LogUtil.i(TAG, "PhoneContactsView onShow contact adapter");
            adapter = new PhoneContactsAdapter();
            list.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hides the list and permission message and shows the "no contacts" message.
     */
    private void doNoContact() {
        list.setVisibility(GONE);
        permissionDeniedTx.setVisibility(GONE);
        noContactTx.setVisibility(VISIBLE);
    }

    /**
     * Hides the list and "no contacts" message and shows the permission message.
     */
    private void doPermissionDenied() {
        LogUtil.i(TAG, "PhoneContactsView getPhoneContact doPermissionDenied");
        list.setVisibility(GONE);
        noContactTx.setVisibility(GONE);
        permissionDeniedTx.setVisibility(VISIBLE);
    }

    //跳过状态为4的联系人，其余分为三组排列
    //新好友按时间排序在前+已查看按时间排序+邀请成为好友按字母排序
    private void sortList(ArrayList<PhoneContact> contacts) {
        // Contacts with the add status are split by the viewed flag, and every other non-hidden
        // status goes to the invite group. For example, A (add, not viewed), B (invite), C (add,
        // viewed) and D (hidden) give A, C, B.
        ArrayList<PhoneContact> newContact = new ArrayList<PhoneContact>();
        ArrayList<PhoneContact> viewedAddContact = new ArrayList<PhoneContact>();
        ArrayList<PhoneContact> inviteContact = new ArrayList<PhoneContact>();
        int size = contacts.size();
        for (int i = 0; i < size; i++) {
            PhoneContact phoneContact = contacts.get(i);
            if (phoneContact.getStatus() != PhoneContact.STATUS_ADD_HIDE) {
                if (phoneContact.getStatus() != PhoneContact.STATUS_ADD) {
                    inviteContact.add(phoneContact);
                } else {
                    if (phoneContact.getViewed() == PhoneContact.VIEWED_YES) {
                        viewedAddContact.add(phoneContact);
                    } else {
                        newContact.add(phoneContact);
                    }
                }
            }
        }
        // Both add groups use ContactTimeComparator; the invite group uses ContactNameComparator.
        Collections.sort(newContact, new ContactTimeComparator());
        Collections.sort(viewedAddContact, new ContactTimeComparator());
        Collections.sort(inviteContact, new ContactNameComparator());
        // mContacts is cleared and refilled in place so the adapter keeps the same list instance.
        mContacts.clear();
        mContacts.addAll(newContact);
        mContacts.addAll(viewedAddContact);
        mContacts.addAll(inviteContact);
    }

    class PhoneContactsAdapter extends BaseAdapter {
        /**
         * The inflater is taken from the outer view's context when the adapter is built.
         */
        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        public PhoneContactsAdapter() {
        }

        @Override
        public int getCount() {
            return mContacts.size();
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
            // Child views are looked up only when a row is first inflated and are cached in its
            // tag for recycled rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.phone_contacts_item, null);

                ViewHolder holder = new ViewHolder();
                holder.item_lay = (RelativeLayout) convertView.findViewById(R.id.contact_item_lay);
                holder.headImage = (ImageView) convertView.findViewById(R.id.contact_thumbnail_image);
                holder.nameTxCenter = (TextView) convertView.findViewById(R.id.contact_name_tx_center);
                holder.nameTx = (TextView) convertView.findViewById(R.id.contact_name_tx);
                holder.signTx = (TextView) convertView.findViewById(R.id.contact_sign_tx);
                holder.addBt = (AddFriendBt) convertView.findViewById(R.id.contact_add_bt);
                holder.inviteBt = (Button) convertView.findViewById(R.id.contact_invite_bt);
                holder.statusTx = (TextView) convertView.findViewById(R.id.contact_add_tx);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final PhoneContact contact = mContacts.get(position);
            initItem(holder, contact);
            return convertView;
        }

        /**
         * Binds one contact row: name layout, avatar, background, the action view chosen by
         * status, and the invite listener.
         */
        private void initItem(ViewHolder holder, final PhoneContact phoneContact) {
            RelativeLayout item_lay = holder.item_lay;
            final TextView nameTxCenter = holder.nameTxCenter;
            final TextView nameTx = holder.nameTx;
            final TextView signTx = holder.signTx;
            final AddFriendBt addBt = holder.addBt;
            final Button inviteBt = holder.inviteBt;
            final TextView statusTx = holder.statusTx;

            nameTx.setText(phoneContact.getFullName());
            nameTx.setBackgroundColor(Color.TRANSPARENT);
            User user = phoneContact.getUser();
            // Name plus username as subtitle only when the linked user has a non-empty username;
            // otherwise the full name alone is centred.
            if ((user != null && user.getUsername() != null) && (!"".equals(user.getUsername()))) {
                nameTxCenter.setVisibility(View.INVISIBLE);
                nameTx.setVisibility(View.VISIBLE);
                signTx.setVisibility(View.VISIBLE);
                nameTx.setText(phoneContact.getFullName());
                signTx.setText("" + user.getUsername());
            } else {
                nameTxCenter.setVisibility(View.VISIBLE);
                nameTx.setVisibility(View.INVISIBLE);
                signTx.setVisibility(View.INVISIBLE);
                nameTxCenter.setText(phoneContact.getFullName());
            }
            //加载头像
            int avatarSize = ScreenUtil.dip2px(mContext, 90.0F);
            // A missing user or uid 0 loads the bundled default head image through the image
            // loader's drawable scheme.
            if(user==null||user.getUid()==0){
                ImageLoaderUtil.loadHeadImage("drawable://"+R.drawable.default_head_image, avatarSize, holder.headImage);
            }else{
                ImageLoaderUtil.loadHeadImage(user.getAvatar_url(), avatarSize, holder.headImage);
            }
            // Background is reset on each bind so a recycled row does not keep the unviewed
            // highlight; only unviewed add rows set it again.
            item_lay.setBackgroundColor(Color.TRANSPARENT);

            int status = phoneContact.getStatus();
            // Other status values leave the views as they were.
            switch (status) {
                case PhoneContact.STATUS_ADD:
                    addBt.setVisibility(View.VISIBLE);
                    setAddBt(addBt, inviteBt, statusTx, phoneContact);
                    inviteBt.setVisibility(View.GONE);
                    statusTx.setVisibility(View.GONE);
                    // Unviewed addable contacts get the same highlight colour used for unchecked
                    // friend requests.
                    if (phoneContact.getViewed() == PhoneContact.VIEWED_NO) {
                        item_lay.setBackgroundColor(getResources().getColor(R.color.friend_uncheck_color));
                    }
                    break;
                case PhoneContact.STATUS_INVITE:
                    addBt.setVisibility(View.GONE);
                    inviteBt.setVisibility(View.VISIBLE);
                    statusTx.setVisibility(View.GONE);
                    break;
                case PhoneContact.STATUS_ADDED:
                    addBt.setVisibility(View.GONE);
                    inviteBt.setVisibility(View.GONE);
                    statusTx.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            // The SMS invite targets the contact's phone number. The listener is set on every
            // bind, whatever the status.
            inviteBt.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactManager.getInstance().sendSMS(mContext, phoneContact.getPhone());
                }
            });

        }

    }

    /**
     * Configures the add button for one contact. The description dialog is skipped when this uid
     * already sent the user a friend request, and the contact's full name is passed as the display
     * name.
     */
    private void setAddBt(final AddFriendBt addBt, final Button inviteBt, final TextView statusTx, final PhoneContact contact) {
        int uid = contact.getUid();
        addBt.setNeedShowDescDialog(!FriendManagerNew.getInstance().isRequestFriendUser(uid));
        addBt.setNeedRefreshStory(true);
        addBt.setDisplay_name(contact.getFullName());
        addBt.setAddUser(contact.getUser());
        // onStart swaps the buttons for the status text. onFailed restores the add button after
        // 100 ms. On success the row keeps showing the status text set in onStart.
        addBt.registerOnAddFriendListener(new AddFriendBt.OnAddFriendListener() {
            @Override
            public void onStart() {
                addBt.setVisibility(View.GONE);
                inviteBt.setVisibility(View.GONE);
                statusTx.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(String msg) {
                ToastHelper.show(msg);
                addBt.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addBt.setVisibility(View.VISIBLE);
                        inviteBt.setVisibility(View.GONE);
                        statusTx.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });
    }

    /**
     * Child views of one contact row, cached at inflation.
     */
    class ViewHolder {
        ImageView headImage;
        RelativeLayout item_lay;
        TextView nameTx;
        TextView nameTxCenter;
        TextView signTx;
        TextView statusTx;
        AddFriendBt addBt;
        Button inviteBt;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

}
