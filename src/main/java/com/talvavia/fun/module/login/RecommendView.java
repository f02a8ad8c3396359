/*
 * A LinearLayout that lists phone-contact rows first and recommended users after them, each row
 * with an add-friend button, and whose jump controls send the user on to the main view. It has two
 * modes: update(contacts, recommends) takes both lists from the caller and shows the title bar,
 * while update() clears needShowComplete, shows a purple title and fetches recommendations itself
 * behind a loading dialog. The adapter's getView feeds each row through initItem and setUserInfo,
 * which read the shared mContacts, mRecommendUsers, addUidMap and needShowComplete fields. Tapping
 * add records the uid in addUidMap so the row shows its status text; a failed add removes the uid
 * 100 ms later, which brings the button back.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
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
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.RecommendUser;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.module.friend.FriendFlipper;
import com.talvavia.fun.module.view.AddFriendBt;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendView extends LinearLayout {

    private Context mContext;

    private LayoutInflater inflater;

    private TitlePurpleBackView titleView;

    private ListView list;

    private TextView jumpTx;

    private TextView recommend_no_friend_text;

    private RecommendAdapter adapter;

    private RelativeLayout titleLay;

    private RelativeLayout completelay;

    private ProgressDialogUtil mProgressDialogUtil;

    /**
     * Starts as an empty list so getCount works before any update; update(contacts, recommends)
     * then stores the caller's list object itself, which the adapter reads on every redraw.
     */
    private ArrayList<PhoneContact> mContacts = new ArrayList<>();

    private ArrayList<RecommendUser> mRecommendUsers = new ArrayList<>();

    // 点击添加之后记录的用户uid
    private HashMap<String, Integer> addUidMap = new HashMap<>();

    public RecommendView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public RecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * Inflates the layout into this view, binds the child views and creates the adapter. Because
     * the adapter exists from here on, the code in update() can call notifyDataSetChanged without
     * a null check.
     */
    private void init() {
        inflater = LayoutInflater.from(mContext);
        inflater.inflate(R.layout.recommend_user_view, this);

        titleLay = (RelativeLayout) findViewById(R.id.recommend_title_lay);
        titleView = (TitlePurpleBackView) findViewById(R.id.recommend_back_title_lay);
        list = (ListView) findViewById(R.id.recommend_user_list);
        completelay = (RelativeLayout) findViewById(R.id.recommend_complete_lay);
        jumpTx = (TextView) findViewById(R.id.recommend_jump);
        recommend_no_friend_text = (TextView) findViewById(R.id.recommend_no_friend_text);

        // Both the complete layout and the jump text use the same listener. Field initializers run
        // before the constructor body, so clickJumpListener is already set when init() attaches
        // it.
        completelay.setOnClickListener(clickJumpListener);
        jumpTx.setOnClickListener(clickJumpListener);

        adapter = new RecommendAdapter();
        list.setAdapter(adapter);
        // Removes the dividers between rows.
        list.setDivider(null);
    }

    private OnClickListener clickJumpListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stores the new_user flag and broadcasts center_view_login; this view does not change
            // pages itself.
            jump2MainActivity();
        }
    };

    /**
     * 跳转到主界面
     */
    private void jump2MainActivity() {
        // 设置新用户首次登陆的标示
        PrefUtil.getInstance().setBoolean("new_user", true);
        // 发送跳转到main view的通知
        BroadcastHelper.sendBroadCast("center_view_login");
    }


    /**
     * Rows run contacts first, then recommends. needShowComplete keeps its value, so the recommend
     * header and the complete layout still appear unless update() was called earlier. A null list
     * would make getCount throw.
     */
    public void update(ArrayList<PhoneContact> contacts, ArrayList<RecommendUser> recommends) {
        titleLay.setVisibility(View.VISIBLE);

        mContacts = contacts;
        mRecommendUsers = recommends;

        // init() always sets the adapter, so this branch only acts as a guard.
        if (adapter == null) {
            adapter = new RecommendAdapter();
            list.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * True by default and set to false by update(). It decides whether the recommend section
     * header shows, whether the complete layout appears after an add, and whether already-added
     * friends are hidden using FriendManagerNew.
     */
    private boolean needShowComplete = true;

    public void update() {
        needShowComplete = false;

        initPurpleTitle();

        // Each call makes a new dialog. The callbacks hide whichever instance the field holds at
        // the moment they run.
        mProgressDialogUtil = new ProgressDialogUtil();
        mProgressDialogUtil.showLoading(mContext, "", true);
        UserHttpUtil.getRecommendUser(new UserHttpUtil.RecommendCallback() {
            @Override
            public void onSuccess(final ArrayList<RecommendUser> recommends) {
                LogUtil.d("", "getRecommendUser onSuccess, size=" + recommends.size());

                // post() moves the list swap and the view changes onto the UI thread that owns
                // this view, where the adapter can be refreshed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialogUtil.hideLoading();
                        mRecommendUsers = recommends;
                        // An empty result shows the no-friend text.
                        if (mRecommendUsers.size() == 0) {
                            recommend_no_friend_text.setVisibility(View.VISIBLE);
                            // Once shown, the no-friend text is never hidden again by this method,
                            // even if a later fetch returns users.
                            adapter.notifyDataSetChanged();
                        } else {
                            LogUtil.d("", "getRecommendUser onSuccess, size=" + mRecommendUsers.size());
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFail() {
                LogUtil.d("", "getRecommendUser onFail");
                post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the old lists stay in place and only the empty-state text is
                        // shown.
                        mProgressDialogUtil.hideLoading();
                        recommend_no_friend_text.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    private void initPurpleTitle() {
        LogUtil.d("", "----initPurpleTitle");
        titleView.setVisibility(View.VISIBLE);
        titleView.setTitleTx("推荐好友");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps the FriendFlipper to its previous page, not the login flow.
                FriendFlipper.getInstance().showPrevious(mContext);
            }
        });
    }

    /**
     * Contact rows show the section header only on the first contact (position 0). The second line
     * shows the contact's full name rather than a recommendation text.
     */
    private void initItem(ViewHolder holder, PhoneContact contact, boolean showTtile) {
        if (showTtile) {
            holder.titleTx.setText("通讯录好友");
            holder.titleTx.setVisibility(View.VISIBLE);
        } else {
            holder.titleTx.setVisibility(View.GONE);
        }

        User user = contact.getUser();
        setUserInfo(holder, user);

        holder.bottomTx.setText(contact.getFullName());
    }

    private void initItem(ViewHolder holder, RecommendUser recommendUser, boolean showTtile) {
        // The header needs both conditions, so after update() recommend rows never show a section
        // header.
        if (needShowComplete && showTtile) {
            holder.titleTx.setText("推荐好友");
            holder.titleTx.setVisibility(View.VISIBLE);
        } else {
            holder.titleTx.setVisibility(View.GONE);
        }

        User user = recommendUser.getUser();
        setUserInfo(holder, user);

        holder.bottomTx.setText(recommendUser.getRecommend_desc());
    }

    // 设置用户基本信息
    private void setUserInfo(ViewHolder holder, User user) {
        // The avatar is requested at 90dp converted to pixels for this screen.
        holder.topTx.setText(user.getNickname());
        ImageLoaderUtil.loadHeadImage(user.getAvatar_url(), ScreenUtil.dip2px(mContext, 90.0F), holder.image);

        // add bt
        holder.addBt.setVisibility(View.VISIBLE);

        int uid = user.getUid();

        // Rows are recycled, so every bind sets both the button and the status visibility. Uids
        // are stored as strings, for example uid 42 under the key "42".
        if (addUidMap.containsKey("" + uid)) {
            holder.addBt.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.addBt.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.GONE);

            // The add listener is registered again on each bind so that it always refers to the
            // user this row now shows.
            setAddBt(holder, user);
        }

        // In fetch mode this runs last and overrides the branch above for users FriendManagerNew
        // reports as added. setAddBt may already have run for such a row.
        if (!needShowComplete && FriendManagerNew.getInstance().isAddFriendUser(uid)) {
            holder.addBt.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.VISIBLE);
        }
    }

    private void setAddBt(final ViewHolder holder, final User user) {
        AddFriendBt addBt = holder.addBt;

        addBt.setNeedRefreshStory(false);
        addBt.setNeedShowDescDialog(false);
        addBt.setUseDefaultDesc(true);
        addBt.setAddUser(user);
        // A new listener is registered on the recycled button each time a row is bound.
        addBt.registerOnAddFriendListener(new AddFriendBt.OnAddFriendListener() {
            @Override
            public void onStart() {
                // The uid is recorded when the request starts, not when it succeeds, so the row
                // turns into status text right away. INVISIBLE hides the jump text but keeps its
                // space in the layout.
                addUidMap.put("" + user.getUid(), user.getUid());
                adapter.notifyDataSetChanged();
                completelay.setVisibility(needShowComplete ? VISIBLE : GONE);
                jumpTx.setVisibility(INVISIBLE);
            }

            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailed(String msg) {
                ToastHelper.show(msg);
                // After 100 ms the uid is dropped so the button returns. Any exception during that
                // refresh is swallowed.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addUidMap.remove("" + user.getUid());
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        });
    }

    /**
     * Maps one index range over both lists. For example, with 2 contacts and 3 recommends,
     * getCount is 5, positions 0–1 are contacts, position 2 is recommend 0 with the header, and
     * position 4 is recommend 2.
     */
    private class RecommendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mContacts.size() + mRecommendUsers.size();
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
            LogUtil.d("", "---->getView position=" + position);
            if (convertView == null) {
                // A new row is inflated only when no recycled view is passed in; its holder is
                // stored as the tag so later binds can skip findViewById.
                convertView = inflater.inflate(R.layout.recommend_item, null);

                ViewHolder holder = new ViewHolder();
                holder.titleTx = (TextView) convertView.findViewById(R.id.recommend_item_title);
                holder.image = (ImageView) convertView.findViewById(R.id.recommend_item_thumbnail);
                holder.topTx = (TextView) convertView.findViewById(R.id.recommend_item_top_tx);
                holder.bottomTx = (TextView) convertView.findViewById(R.id.recommend_item_bottom_tx);
                holder.addBt = (AddFriendBt) convertView.findViewById(R.id.recommend_item_add_bt);
                holder.statusText = (TextView) convertView.findViewById(R.id.recommend_item_status_tx);

                convertView.setTag(holder);

            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Same as position < mContacts.size(). With no contacts, every position goes to the
            // recommend branch and position 0 gets that header.
            if (position <= mContacts.size() - 1) {
                boolean showTitle = position == 0;
                PhoneContact contact = mContacts.get(position);
                initItem(holder, contact, showTitle);

                // Runs after initItem, so for contact rows it overrides the
                // setUseDefaultDesc(true) that setAddBt applies.
                holder.addBt.setUseDefaultDesc(false);
            } else {
                RecommendUser recommendUser = mRecommendUsers.get(position - mContacts.size());
                boolean showTitle = position == mContacts.size();
                initItem(holder, recommendUser, showTitle);
            }

            return convertView;
        }
    }


    /**
     * Caches one row's child views. It is attached to the row as its tag.
     */
    class ViewHolder {
        private TextView titleTx;
        private ImageView image;
        private TextView topTx;
        private TextView bottomTx;
        private AddFriendBt addBt;
        private TextView statusText;
    }

}
