/*
 * Shows the user's friend list as a LinearLayout screen, with a search row and five fixed action
 * rows above the friends. On construction, init inflates the layout, sets the title, attaches
 * MainFriendAdapter and calls update. update reloads and sorts the friends from FriendManagerNew
 * and redraws the list. The adapter maps positions 0 to 5 to the fixed rows and later positions to
 * friends. While attached to a window, a receiver calls update on the "story_msg_num_refresh"
 * broadcast, which the new-friend and contact rows send 400 ms after a click so their badge counts
 * reload.
 */
package com.talvavia.fun.module.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.share.UMShareHelper;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.login.RecommendView;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.mbox.MagicBoxDialogUtil;
import com.talvavia.fun.module.mbox.MagicBoxStateManager;
import com.talvavia.fun.module.view.MsgTipView;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MainFriendNew extends LinearLayout {
    private static final String TAG = "MainFriendNew";
    private ListView list;
    private MainFriendAdapter adapter;

    /**
     * Backing data for the friend rows; the adapter reads entry position minus COUNT, so list
     * position 6 shows entry 0.
     */
    private ArrayList<AddFriend> mAddFriends
            = new ArrayList<AddFriend>();
    /**
     * Keyed by the list position as a string; holds the row whose operation panel is open. onShow
     * clears it before adding, and update clears it, so it keeps at most one entry.
     */
    private HashMap<String, Integer> operateShowMap = new HashMap<>();

    /**
     * Rebuilds the list whenever the badge-refresh broadcast arrives, including the ones this view
     * sends itself after a row click.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("story_msg_num_refresh".equals(intent.getAction())) {
                update();
            }
        }
    };

    private Context mContext;

    /**
     * Both constructors set mContext before init, because init inflates and creates the adapter
     * through it.
     */
    public MainFriendNew(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MainFriendNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    private void init() {
        // Inflating with this as root adds the layout's children to this view, so the findViewById
        // calls below can find them.
        LayoutInflater.from(mContext).inflate(R.layout.main_friend_lay, this);
        initTitle();
        list = (ListView) findViewById(R.id.main_friend_list);
        adapter = new MainFriendAdapter();
        list.setAdapter(adapter);
        list.setDivider(null);

        // Must run after the adapter exists, since update ends with adapter.notifyDataSetChanged.
        update();
    }

    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.main_friend_title);
        titleView.setTitleTx("我的好友");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button hides the fragment tagged "friend", which hosts this view.
                FragmentHelper.getInstance().hideFragment(mContext, "friend");
            }
        });
    }


    /**
     * Reloads the friends (blocked ones left out, sorted by name), collapses any expanded friend
     * row and redraws all rows, which also reloads the badge counts in the fixed rows.
     */
    public void update() {
        // Clearing first keeps repeated calls from adding duplicates.
        mAddFriends.clear();
        mAddFriends.addAll(FriendManagerNew.getInstance().getAddFriendsWithOutBlock());
        // initFriendItem shows a letter header whenever an entry's first name char differs from
        // the entry before it, so this order decides where the headers fall.
        Collections.sort(mAddFriends, new FriendNameComparator());
        // Open panels are tracked by position, and positions can shift after a reload, so all
        // panels are collapsed.
        operateShowMap.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so broadcasts only rebuild the list while
        // the view is in a window.
        registerReceiver();
    }

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("story_msg_num_refresh");
        BroadcastHelper.registerBroadcastReceiver(mContext, intentFilter, mReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mReceiver);
    }


    /**
     * Lays out one search row, five action rows and then one row per friend, using three view
     * types.
     */
    class MainFriendAdapter extends BaseAdapter {
        private static final int TYPE_SEARCH = 0;
        private static final int TYPE_OTHER = 1;
        private static final int TYPE_ITEM = 2;
        private static final int TYPE_COUNT = 3;
        /**
         * One search row plus five action rows. With 3 friends, getCount is 9 and the friends sit
         * at positions 6, 7 and 8.
         */
        private static final int COUNT = 6;
        private LayoutInflater inflater;

        public MainFriendAdapter() {
            inflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mAddFriends.size() + COUNT;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is the search row, positions 1 to 5 are action rows, and everything from
            // 6 on is a friend row.
            int resType = TYPE_ITEM;
            if (position == 0) {
                resType = TYPE_SEARCH;
            } else if (position >= 1 && position <= 5) {
                resType = TYPE_OTHER;
            }
            return resType;
        }

        @Override
        public int getViewTypeCount() {
            // With three types, the ListView only hands back a recycled view of the same type,
            // which makes the FriendItemView cast in initFriendItem hold.
            return TYPE_COUNT;
        }


        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final int type = getItemViewType(position);
            // A new view is built only when nothing was recycled; the switch covers all three
            // types.
            if (view == null) {
                switch (type) {
                    case TYPE_SEARCH:
                        view = inflater.inflate(R.layout.main_friend_item_search, null);
                        break;
                    case TYPE_ITEM:
                        view = new FriendItemView(mContext);
                        break;
                    case TYPE_OTHER:
                        view = inflater.inflate(R.layout.main_friend_item_other, null);
                        break;
                }
            }

            // Binding runs on every call, including for recycled views, so labels, badges and
            // listeners are set again for the current position.
            switch (type) {
                case TYPE_SEARCH:
                    initSearchItem(view);
                    break;
                case TYPE_ITEM:
                    initFriendItem(view, position);
                    break;
                case TYPE_OTHER:
                    initOtherItem(view, position);
                    break;
            }

            return view;
        }


        private void initFriendItem(View view, final int position) {
            // Turns the list position into a friend index, for example position 7 becomes index 1.
            int index = position - COUNT;
            AddFriend addFriend = mAddFriends.get(index);

            boolean isShowfirstChar = false;
            // The first friend always gets a header, and later ones get one when their first char
            // changes. With first chars A, A, B, headers show at indexes 0 and 2.
            if (index == 0) {
                isShowfirstChar = true;
            } else {
                AddFriend addFriend2 = mAddFriends.get(index - 1);
                if (!addFriend2.getFirstNameChar().equals(addFriend.getFirstNameChar())) {
                    isShowfirstChar = true;
                }
            }

            // Open state is looked up by list position, not by friend, which is why update clears
            // the map after reloading.
            boolean isShowOpertion = operateShowMap.containsKey("" + position);


            FriendItemView friendItemView = (FriendItemView) view;
            // The listeners capture this row's position, so they are registered again on each bind
            // to follow whatever position the recycled view now shows.
            friendItemView.registerOnOperateShowListener(new FriendItemView.OnOperateShowListener() {
                @Override
                public void onShow() {
                    // Clearing before the put leaves only this row open. The redraw rebinds every
                    // visible row, so a row opened earlier draws collapsed.
                    operateShowMap.clear();
                    operateShowMap.put("" + position, position);
                    adapter.notifyDataSetChanged();

                    //滚到底部
                    if (position == getCount() - 1) {
                        list.setSelection(position);
                    }
                }

                @Override
                public void onHide() {
                    // Only the entry is removed and nothing is redrawn; the row itself handles its
                    // collapsed state.
                    operateShowMap.remove("" + position);
                }
            });

            friendItemView.registerOnRefreshListener(new FriendItemView.OnRefreshListener() {
                @Override
                public void onRefresh(boolean isDelete) {
                    // A deletion changes the friend data, so a full reload is needed; any other
                    // change only needs the rows redrawn.
                    if (isDelete) {
                        update();
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            friendItemView.update(addFriend, isShowfirstChar, isShowOpertion);
        }

        /**
         * Opens the search popup from the search row; the listener is set again on every bind.
         */
        private void initSearchItem(View view) {
            view.findViewById(R.id.search_item_lay).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtil.d(TAG, "onClick search");
                    SearchPopUtil.showSearchPop(mContext);
                }
            });
        }

        /**
         * The action row's layout is shared by all five positions, so each bind sets the icon,
         * label, click handler and badge for the given position.
         */
        private void initOtherItem(View view, int position) {
            LinearLayout lay = (LinearLayout) view.findViewById(R.id.friend_item_other_lay);
            ImageView image = (ImageView) view.findViewById(R.id.friend_item_other_image);
            TextView text = (TextView) view.findViewById(R.id.friend_item_other_text);
            TextView titleTx = (TextView) view.findViewById(R.id.friend_item_other_title);
            MsgTipView msgRemindView = (MsgTipView) view.findViewById(R.id.friend_item_msg_num_tx);

            //init magic
            titleTx.setVisibility(GONE);

            // Stays 0 for the invite, magic box and recommend rows. setNewMsgNum runs on every
            // bind, so a recycled row does not keep an older count.
            int msgCount = 0;

            // The title text was hidden above, and only position 4 shows it, so a recycled view
            // does not carry the title into another row.
            switch (position) {
                case 1:
                    image.setBackgroundResource(R.drawable.new_friend_image);
                    text.setText("谁加了我");
                    lay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickNewFriend();
                        }
                    });
                    msgCount = FriendManagerNew.getInstance().getRequestMsgCount();
                    break;
                case 2:
                    image.setBackgroundResource(R.drawable.friend_contact_image);
                    text.setText("通讯录好友");
                    lay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickContact();
                        }
                    });
                    msgCount = ContactManager.getInstance().getRecommendFriendCount();
                    break;
                case 3:
                    image.setBackgroundResource(R.drawable.friend_invite_image);
                    text.setText("邀请好友");
                    lay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickInvite();
                        }
                    });
                    break;

                case 4:
                    titleTx.setVisibility(VISIBLE);
                    image.setBackgroundResource(R.drawable.friend_mbox_icon);
                    text.setText("魔盒");
                    lay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickMagicBox();
                        }
                    });
                    break;

                case 5:
                    image.setBackgroundResource(R.drawable.friend_recommend_image);
                    text.setText("推荐好友");
                    lay.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onClickRecommend();
                        }
                    });
                    break;
            }

            msgRemindView.setNewMsgNum(msgCount);
        }

        /**
         * 谁加了我
         */
        private void onClickNewFriend() {
            // getView may return null, so the refresh is skipped then.
            FriendFlipper.getInstance().showNext(FriendFlipper.view_new_friend, mContext);
            // The view is fetched after showNext and cast to the type registered under
            // view_new_friend.
            NewFriendView newFriendView = (NewFriendView) FriendFlipper.getInstance().getView(FriendFlipper.view_new_friend);
            if (newFriendView != null) {
                newFriendView.refresh();
            }

            // The server call is made only while there are pending requests, and both callbacks
            // ignore the result.
            if (FriendManagerNew.getInstance().getRequestMsgCount() > 0) {
                FriendHttpUtil.updateFriendCheckVersion(new CommonCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                });
            }

            //清除
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 400 ms after the click. Once the state is reset, the broadcast reaches
                    // this view's receiver, which calls update and rebinds the rows, so the badge
                    // reloads its count.
                    FriendManagerNew.getInstance().resetViewState();
                    BroadcastHelper.sendBroadCast("story_msg_num_refresh");
                }
            }, 400);

        }

        /**
         * 通讯录好友
         */
        private void onClickContact() {
            // Flips to the contacts view and refreshes it if the flipper returns one.
            FriendFlipper.getInstance().showNext(FriendFlipper.view_contact, mContext);
            PhoneContactsView phoneContactsView = (PhoneContactsView) FriendFlipper.getInstance().getView(FriendFlipper.view_contact);
            if (phoneContactsView != null) {
                phoneContactsView.update();
            }

            //清除
            list.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The contact badge state is reset before the broadcast, so the rebind after
                    // it reads the new recommend count.
                    ContactManager.getInstance().resetViewState();
                    // 发送广播
                    BroadcastHelper.sendBroadCast("story_msg_num_refresh");
                }
            }, 400);
        }

        /**
         * 邀请好友
         */
        private void onClickInvite() {
            // The invite row only opens the share panel; it has no badge and sends no broadcast.
            UMShareHelper.getInstance().show();
        }

        //推荐好友
        private void onClickRecommend() {
            // Flips to the recommend view and updates it if the flipper returns one.
            FriendFlipper.getInstance().showNext(FriendFlipper.view_friend_recommend, mContext);
            RecommendView recommendView = (RecommendView) FriendFlipper.getInstance().getView(FriendFlipper.view_friend_recommend);
            if (recommendView != null) {
                recommendView.update();
            }
        }

        //点击魔盒
        private void onClickMagicBox() {
            // When the box is already on, the friend fragment is hidden and the magic view is
            // shown through MainActivity, so mContext must be a MainActivity here.
            if (MagicBoxStateManager.getInstance().isMagicBoxOn()) {
                FragmentHelper.getInstance().hideFragment(mContext, "friend");
                ((MainActivity) mContext).setMagicVisible(true);
            } else {
                // When the box is off, a dialog asks first. Cancel only closes the dialog, and
                // Sure tries to turn the box on.
                MagicBoxDialogUtil.showMagicBoxDialog(mContext, new DialogUtil.DialogButtonCallback() {
                    @Override
                    public void onClickCancel() {
                        MagicBoxDialogUtil.clearDialog();
                    }

                    @Override
                    public void onClickSure() {
                        // On failure nothing happens, so the dialog stays open.
                        MagicBoxStateManager.getInstance().doMagicBoxOn(mContext, new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                // After 1000 ms the fragment is hidden, the dialog is closed and
                                // the magic view is shown, the same end state as the branch where
                                // the box is already on.
                                MainFriendNew.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        FragmentHelper.getInstance().hideFragment(mContext, "friend");
                                        MagicBoxDialogUtil.clearDialog();
                                        ((MainActivity) mContext).setMagicVisible(true);
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onFail(String message) {
                            }
                        });
                    }
                });
            }
        }
    }
}
