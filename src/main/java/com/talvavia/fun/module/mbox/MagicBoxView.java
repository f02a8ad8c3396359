/*
 * Magic-box panel that lists grouped snaps from MagicBoxManager in a pull-to-refresh list and
 * plays loaded groups in a MagicPlayView. A tap on a row branches on the tapped snap's state: it
 * downloads, resends, shows a tip or opens the send page. A long press on a loaded row calls
 * startPlay, which switches MainActivity to full screen until stopPlay reverses it. While the view
 * is attached, a broadcast receiver refreshes the list and the unread-ticket badge. The Context is
 * cast to MainActivity in several places, so the view must live in that activity.
 */
package com.talvavia.fun.module.mbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.cameraview.TextureCamera;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.module.snap.SnapRefreshListener;
import com.talvavia.fun.module.story.StoryPopUtil;
import com.talvavia.fun.module.view.MsgTipView;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MagicBoxView extends RelativeLayout {
    public static final String TAG = MagicBoxView.class.getName();
    private Context mContext;

    private PullToRefreshListView listView;
    private PullListView pullListView;
    private MsgTipView ticketRemindView;

    private MagicPlayView playView;
    private TicketView collectionView;

    private BroadcastReceiver mReceiver;

    private MagicBoxAdapter magicBoxAdapter;

    /**
     * This is the list object returned by MagicBoxManager, and the same object is handed to the
     * adapter. Changes made by the manager appear after notifyDataSetChanged. Each entry is one
     * row's group of snaps, indexed by list position.
     */
    private ArrayList<ArrayList<WPSnap>> snapList;

    /**
     * Set by setFromFriend and read by the back button, which resets it to false after using it
     * once.
     */
    private boolean jumpFromFriend;

    public MagicBoxView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public MagicBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public void setFromFriend(boolean isFromFriend) {
        jumpFromFriend = isFromFriend;
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.magic_box_view, this);
        initTitle();
        initViews();
    }

    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.magic_box_title_lay);
        titleView.setTitleColor(Color.rgb(127, 45, 109));
        titleView.setClickable(true);
        titleView.setTitleTx("魔盒");

        // When the panel was opened from the friend page, the back button first shows the "friend"
        // fragment and hides this view 300 ms later. Otherwise it hides the view at once. Both
        // paths call MagicBoxManager.refreshUI after hiding.
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jumpFromFriend) {
                    FragmentHelper.getInstance().showFragment(mContext, "friend");
                    jumpFromFriend = false;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                            MagicBoxManager.refreshUI();
                        }
                    }, 300);
                } else {
                    setVisibility(View.GONE);
                    MagicBoxManager.refreshUI();
                }
            }
        });

        TextView mManageBt = (TextView) findViewById(R.id.magic_title_right_text);
        // The right-hand title text opens the collection view. onBackPressed closes it again.
        mManageBt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collectionView.show();
                MagicBoxManager.refreshUI();
            }
        });
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.magic_box_list);
        pullListView = (PullListView) listView.getRefreshableView();
        playView = (MagicPlayView) findViewById(R.id.magic_play_view);
        collectionView = (TicketView) findViewById(R.id.magic_collection_view);
        ticketRemindView = (MsgTipView) findViewById(R.id.magic_title_right_remind_num);

        // startPlay switches this mode to DISABLED. Only restorePullRefresh sets it back, and
        // stopPlay does not call it.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // 需要先关联设置好关联视图，play View 和 pulllistview 关联
        playView.setViews(this);

        // The same list reference is shared with the adapter below. Click positions index into it
        // directly.
        snapList = MagicBoxManager.getInstance().getSnapList();
        MagicBoxAdapter.ItemTouchListener listener = new MagicBoxAdapter.ItemTouchListener() {
            @Override
            public void onClick(int position, WPSnap wpSnap) {
                snapItemClick(position, wpSnap);
            }

            @Override
            public void onLongClick(int position, WPSnap wpSnap) {
                snapItemLongClick(position, wpSnap);
            }

            @Override
            public void onMenu1Click(final int position, final WPSnap wpSnap) {
                // Menu 1 asks for confirmation, using the sender's display name, before it clears
                // and blocks. Cancel only refreshes the UI, while menu 2 clears without blocking
                // and without asking.
                int uid = MagicBoxManager.getUidBySnap(wpSnap);
                String name = FriendManagerNew.getInstance().getDisplayNameByUid(uid);
                DialogUtil.showAddStoryTipDialog(mContext, name, "确定要拉黑该用户吗？", new DialogUtil.DialogButtonCallback() {
                    @Override
                    public void onClickCancel() {
                        MagicBoxManager.refreshUI();
                    }

                    @Override
                    public void onClickSure() {
                        snapListItemMenuClick(position, wpSnap, true);
                    }

                });
            }

            @Override
            public void onMenu2Click(final int position, final WPSnap wpSnap) {
                snapListItemMenuClick(position, wpSnap, false);
            }
        };
        // The adapter gets playView's timer map, so rows and the player read the same timer data.
        // onSnapTimeChange redraws the rows when it changes.
        magicBoxAdapter = new MagicBoxAdapter(mContext, snapList, playView.getTimerMap(), listener, listView);
        listView.setAdapter(magicBoxAdapter);

        listView.setOnRefreshListener(new SnapRefreshListener(listView));

        // Sets the starting badge value. Later changes arrive through the
        // "action_ticket_num_change" broadcast.
        ticketRemindView.setNewMsgNum(TicketManager.getInstance().getUnreadNum());
    }

    /**
     * 处理篮子中的snap条目点击事件，开始下载，或播放
     *
     * @param position snap条目
     */
    private void snapItemClick(int position, WPSnap wpSnap) {
        // The whole group at this position is acted on, but the branch is chosen by the tapped
        // snap's state. TOLOAD queues every snap in the group with isUserClick true, so the Wi-Fi
        // check is skipped. SENDFAIL reposts the whole group.
        ArrayList<WPSnap> list = snapList.get(position);

        if (wpSnap.getSnapState() == WPSnap.STATUS_TOLOAD) {
            for (WPSnap snap1 : list) {
                MagicDownloader.addDownloadSnap(snap1, true);
            }
        } else if (wpSnap.getSnapState() == WPSnap.STATUS_SENDFAIL) {
            MagicBoxManager.getInstance().rePostSnaps(list);
        } else if (wpSnap.getSnapState() == WPSnap.STATUS_LOADED) {
            // Converts the adapter position to a visible child index. For example, position 5 with
            // 1 header and first visible position 3 gives child 3. The result is null when the row
            // is off screen, and then no tip is shown.
            View v = pullListView.getChildAt(position + pullListView.getHeaderViewsCount()
                    - pullListView.getFirstVisiblePosition());
            if (v != null) {
                StoryPopUtil.showLongClickTipPop(mContext, v);
            }
        } else {
            // For the magic UID, the send page opens only while haveChance is true. Otherwise the
            // no-chance dialog appears instead.
            if (SnapManager.getUidBySnap(wpSnap) == WPSnap.MAGIC_UID) {
                if (!MagicBoxStateManager.getInstance().haveChance()) {
                    MagicBoxDialogUtil.showMagicNoChanceDialog(mContext);
                } else {
                    jumpToSendPage(WPSnap.MAGIC_UID, "魔盒");
                }
            } else {
                int uid = SnapManager.getUidBySnap(wpSnap);
                String userName = FriendManagerNew.getInstance().getDisplayNameByUid(uid);
                jumpToSendPage(uid, userName);
            }
        }
    }

    /**
     * Broadcasts the recipient's uid as a string, the name, "from"="snap" and "magic"="true", then
     * switches MainActivity to the center tab and hides this panel.
     */
    public void jumpToSendPage(int uid, String userName) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("recvuid", uid + "");
        data.put("from", "snap");
        data.put("recvname", userName);
        data.put("magic", "true");
        BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);
        ((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
        setVisibility(GONE);
    }

    /**
     * 处理篮子中的snap条目长按事件，开始播放
     *
     * @param position snap条目
     */
    private void snapItemLongClick(int position, WPSnap wpSnap) {
        // Only a snap in LOADED state starts playback. Long presses on rows in other states do
        // nothing.
        ArrayList<WPSnap> list = snapList.get(position);

        if (wpSnap.getSnapState() == WPSnap.STATUS_LOADED) {
            startPlay(list);
        }
    }

    /**
     * 处理snap条目点击菜单之后，是否需要拉黑删除操作
     *
     * @param position snap条目
     * @param needBlock 是否需要拉黑
     */
    private void snapListItemMenuClick(int position, WPSnap wpSnap, boolean needBlock) {
        // Snaps that are SENDING or LOADING are left alone. Every other state clears all snaps for
        // the sender's uid.
        if (wpSnap.getSnapState() != WPSnap.STATUS_SENDING && wpSnap.getSnapState() != WPSnap.STATUS_LOADING) {
            int uid = MagicBoxManager.getUidBySnap(wpSnap);
            MagicBoxManager.getInstance().clearSnap(uid, needBlock);
        }
    }

    /**
     * 开始播放，关闭listView的下拉刷新，交给playView播放已下载的snap
     *
     * @param snaps snap条目list
     */
    private void startPlay(ArrayList<WPSnap> snaps) {
        // Only LOADED snaps are passed to the player. For example, a group of three with one still
        // TOLOAD plays two.
        ArrayList<WPSnap> list = new ArrayList<WPSnap>();
        for (WPSnap wpSnap : snaps) {
            if (wpSnap.getSnapState() == WPSnap.STATUS_LOADED) {
                list.add(wpSnap);
            }
        }
        // MainActivity 需要更改为全屏
        listView.setVisibility(View.GONE);

        ((MainActivity) mContext).requestMainFullScreen();
        ((MainActivity) mContext).setTabVisible(false);
        PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", true);
        TextureCamera.getInstance().MeizuRelease();
        // Pull-to-refresh is disabled for the whole playback, and the list's conflicting touches
        // are redirected to playView.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        // 设置冲突控件为播放窗口
        pullListView.setRedirectView(playView);
        playView.setVisibility(View.VISIBLE);
        playView.startPlay(list);
    }

    /**
     * 用于停止播放，退出全屏，恢复列表显示
     */
    public void stopPlay() {
        // Undoes startPlay: full screen, tab bar, the "is_playing_snap_or_story" flag and
        // MeizuRelease are each reversed here. The pull mode is left to restorePullRefresh.
        playView.setVisibility(View.GONE);

        ((MainActivity) mContext).requestMainNotFullScreen();
        ((MainActivity) mContext).setTabVisible(true);
        PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", false);
        TextureCamera.getInstance().MeizuRestore();

        listView.setVisibility(View.VISIBLE);
        magicBoxAdapter.notifyDataSetChanged();
    }

    public void restorePullRefresh() {
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    /**
     * 刷新计时器的时间
     */
    public void onSnapTimeChange() {
        magicBoxAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true whenever the panel is shown, so the back press is consumed. An open collection
     * view is handled first and is hidden only when its own onBackPressed returns false.
     */
    public boolean onBackPressed() {
        boolean result = false;

        if (isShown()) {
            result = true;
            if (collectionView.isShown()) {
                if (!collectionView.onBackPressed()) {
                    collectionView.setVisibility(View.GONE);
                }
            } else {
                setVisibility(View.GONE);
                MagicBoxManager.refreshUI();
            }
        }

        return result;
    }

    /**
     * Clears magic-box dialogs and hides both the collection view and the panel, so the panel
     * starts hidden afterwards.
     */
    public void onPause() {
        MagicBoxDialogUtil.clearDialog();
        collectionView.setVisibility(GONE);
        setVisibility(GONE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new receiver is created on each attach and unregistered in onDetachedFromWindow.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals("action_refresh_magic_snap")) {
                    magicBoxAdapter.notifyDataSetChanged();
                    // After a send, the first refresh scrolls to the top and clears the flag, so
                    // later refreshes keep the scroll position.
                    if (MagicBoxManager.getInstance().getJustSendSnap()) {
                        pullListView.setSelection(0);
                        MagicBoxManager.getInstance().setJustSendSnap(false);
                    }
                } else if (action.equals("action_ticket_num_change")) {
                    int num = TicketManager.getInstance().getUnreadNum();
                    LogUtil.d(TAG, "getTicketUnreadNum -->" + num);
                    ticketRemindView.setNewMsgNum(num);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_refresh_magic_snap");
        filter.addAction("action_ticket_num_change");
        BroadcastHelper.registerBroadcastReceiver(mContext, filter, mReceiver);

    }

    @Override
    protected void onDetachedFromWindow() {
        // The null check covers a detach with no earlier attach, since mReceiver is assigned only
        // in onAttachedToWindow.
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        super.onDetachedFromWindow();
    }

}
