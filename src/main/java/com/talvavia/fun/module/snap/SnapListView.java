/*
 * Hosts the snap list and the full-screen SnapPlayView in one layout. It connects SnapListAdapter
 * to SnapManager's shared list and to the play view's timer map, and turns row touches into
 * actions. A click acts on the row's first snap: the magic row opens or enables the magic box, a
 * failed snap is re-sent, a to-load group is downloaded, a loaded row shows a tip, and other
 * single snaps send a broadcast and switch to the center tab. A long click on a loaded row starts
 * playback. stopPlay undoes most of that, while pull-to-refresh comes back separately through
 * restorePullRefresh. A receiver registered while the view is attached refreshes the list on
 * broadcast.
 */
package com.talvavia.fun.module.snap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.handmark.pulltorefresh.library.PullListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMultiple;
import com.talvavia.fun.module.cameraview.TextureCamera;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.mbox.MagicBoxDialogUtil;
import com.talvavia.fun.module.mbox.MagicBoxStateManager;
import com.talvavia.fun.module.story.StoryPopUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SnapListView extends LinearLayout {

    private Context mContext;

    /**
     * The same object returned by SnapManager.getSnapList and handed to the adapter. Changes made
     * by the manager appear after notifyDataSetChanged.
     */
    private ArrayList<ArrayList<WPSnap>> snapList;
    private SnapListAdapter snapListAdapter;
    private PullToRefreshListView msgList;
    private PullListView msgPullListView;
    private SnapPlayView mSnapPlayView;

    private BroadcastReceiver mReceiver;

    public static final String TAG = "SnapListLay";

    public SnapListView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SnapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }


    private void init() {
        // The layout must be inflated into this view before initViews looks up its children.
        LayoutInflater.from(mContext).inflate(R.layout.snap_list_lay_new, this);
        initTitle();
        initViews();
    }

    private void initTitle() {

    }

    private void initViews() {

        msgList = (PullToRefreshListView) findViewById(R.id.snap_list_lay_new_list);
        mSnapPlayView = (SnapPlayView) findViewById(R.id.snap_list_lay_new_play);

        msgPullListView = (PullListView) msgList.getRefreshableView();

        msgList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // Gives the play view a reference to this list view.
        mSnapPlayView.setViews(this);

        snapList = SnapManager.getInstance().getSnapList();

        SnapListAdapter.ItemTouchListener itemTouchListener = new SnapListAdapter.ItemTouchListener() {

            @Override
            public void onClick(int position, WPSnap message) {
                snapListItemClick(position, message);
            }

            @Override
            public void onLongClick(int position, WPSnap message) {
                snapListItemLongClick(position, message);
            }

            @Override
            public void onMenuClick(int position, WPSnap snap) {
                snapListItemMenuClick(position, snap);
            }
        };

        // The adapter reads the play view's timer map, so running timers show up as life counts in
        // the rows.
        snapListAdapter = new SnapListAdapter(mContext, snapList, mSnapPlayView.getTimerMap(), itemTouchListener, msgList);

        View v = LayoutInflater.from(mContext).inflate(R.layout.story_list_footer, null);
        // The footer is added before setAdapter, which older Android ListView versions require.
        msgPullListView.addFooterView(v);
        msgPullListView.setFooterDividersEnabled(false);
        msgPullListView.setAdapter(snapListAdapter);
        msgList.setOnRefreshListener(new SnapRefreshListener(msgList));
    }

    /**
     * detailDesc  首次进入魔盒
     */
    private void enterMboxClickListener() {
        // When the box is off, confirming the dialog enables it. On success, the dialog is cleared
        // and the magic view shown after 1000 ms. A failure leaves the dialog open. Casting
        // mContext assumes this view lives in MainActivity.
        if (!MagicBoxStateManager.getInstance().isMagicBoxOn()) {
            MagicBoxDialogUtil.showMagicBoxDialog(mContext, new DialogUtil.DialogButtonCallback() {

                @Override
                public void onClickCancel() {

                    MagicBoxDialogUtil.clearDialog();
                }

                @Override
                public void onClickSure() {
                    MagicBoxStateManager.getInstance().doMagicBoxOn(mContext, new CommonCallback() {
                        @Override
                        public void onSuccess() {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    MagicBoxDialogUtil.clearDialog();
                                    ((MainActivity) mContext).setMagicVisible();
                                }
                            }, 1000);
                        }

                        @Override
                        public void onFail(String msg) {
                        }
                    });
                }
            });
        } else {
            ((MainActivity) mContext).setMagicVisible();
        }
    }

    private void snapListItemClick(int position, WPSnap message) {

        // The row's whole group, shadowing the field, so resend and download act on every snap in
        // it.
        ArrayList<WPSnap> snapList = this.snapList.get(position);
        int uid = SnapManager.getUidBySnap(message);
        if (uid == WPSnap.MAGIC_UID) {

            enterMboxClickListener();

        } else if (message.getSnapState() == WPSnap.STATUS_SENDFAIL) {
            SnapManager.getInstance().rePostSnaps(snapList);
        } else if (message.getSnapState() == WPSnap.STATUS_TOLOAD) {

            for (WPSnap snap : snapList) {
                SnapDownloader.addDownloadSnap(snap, true);
            }
        } else if (message.getSnapState() == WPSnap.STATUS_LOADED) {
            // Turns the adapter position into a child index. For example, position 5 with one
            // header is list position 6; with first visible position 3, that is child 3. A row
            // that is off screen gives null.
            View v = msgPullListView.getChildAt(position + msgPullListView.getHeaderViewsCount()
                    - msgPullListView.getFirstVisiblePosition());
            if (v != null) {
                StoryPopUtil.showLongClickTipPop(mContext, v);
            }

        } else if (!(message instanceof WPSnapMultiple)) {

            // Reached only for single-recipient snaps in other states. Multi-recipient snaps in
            // those states do nothing. The broadcast carries the recipient uid as a string.
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("recvuid", "" + SnapManager.getUidBySnap(message));
            map.put("from", "snap");
            BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", map);
            ((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
        }
    }

    private boolean snapListItemLongClick(int position, WPSnap message) {

        ArrayList<WPSnap> snapList = this.snapList.get(position);
        // Only a row whose first snap is loaded starts playback. Other long clicks are swallowed.
        if (message.getSnapState() == WPSnap.STATUS_LOADED) {

            startPlay(snapList);
        }

        return true;
    }

    private void snapListItemMenuClick(int position, WPSnap message) {

        // Snaps still sending or loading are never deleted. The adapter also turns off swiping for
        // them.
        if (message.getSnapState() == WPSnap.STATUS_SENDING
                || message.getSnapState() == WPSnap.STATUS_LOADING)
            return;
        int uid = SnapManager.getUidBySnap(message);
        // Clears every snap for the row's uid, not only the shown one.
        SnapManager.getInstance().clearSnap(uid);

    }


    /***
     * 播放snaplist
     */
    private void startPlay(ArrayList<WPSnap> playSnapList) {

        // Only the group's loaded snaps are played, so a partly downloaded group plays only what
        // has arrived.
        ArrayList<WPSnap> snapList = new ArrayList<WPSnap>();
        for (WPSnap snap : playSnapList) {
            if (snap.getSnapState() == WPSnap.STATUS_LOADED) {
                snapList.add(snap);
            }
        }
        msgList.setVisibility(View.GONE);

        ((MainActivity) mContext).requestMainFullScreen();
        ((MainActivity) mContext).setTabVisible(false);

        // Playback sets this preference flag, and stopPlay clears it.
        PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", true);

        // Paired with MeizuRestore in stopPlay.
        TextureCamera.getInstance().MeizuRelease();
        msgList.setMode(PullToRefreshBase.Mode.DISABLED);
        // List touches are routed to the play view while playback runs. stopPlay does not reset
        // this.
        msgPullListView.setRedirectView(mSnapPlayView);
        mSnapPlayView.setVisibility(View.VISIBLE);
        mSnapPlayView.startPlay(snapList);
    }


    /***
     * stop play
     */
    public void stopPlay() {

        mSnapPlayView.setVisibility(View.GONE);
        ((MainActivity) mContext).setTabVisible(true);
        ((MainActivity) mContext).requestMainNotFullScreen();


        PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", false);

        msgList.setVisibility(View.VISIBLE);
        TextureCamera.getInstance().MeizuRestore();
        // Rebinds the rows once the list is visible again.
        snapListAdapter.notifyDataSetChanged();
    }

    public void restorePullRefresh() {
        msgList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    public void onSnapTimeChange() {
        // Rebinding redraws each row's timer life value.
        snapListAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A new receiver is made on each attach and removed on detach. A refresh broadcast rebinds
        // the rows. If a snap was just sent, it also scrolls to the top and clears the flag, so
        // the scroll happens once per send.
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action.equals("com_talvavia_fun : action_refresh_snap")) {

                    snapListAdapter.notifyDataSetChanged();

                    if (SnapManager.getInstance().getJustSendSnap()) {

                        msgPullListView.setSelection(0);
                        SnapManager.getInstance().setJustSendSnap(false);
                    }

                }

                // 刷新魔盒状态
                if (action.equals("action_refresh_magic_snap")) {

                    SnapManager.getInstance().updateAndRefreshUI();
                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com_talvavia_fun : action_refresh_snap");
        filter.addAction("action_refresh_magic_snap");
        BroadcastHelper.registerBroadcastReceiver(mContext, filter, mReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        mContext.unregisterReceiver(mReceiver);
    }

}
