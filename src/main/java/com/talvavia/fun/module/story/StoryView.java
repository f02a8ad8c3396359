package com.talvavia.fun.module.story;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullExpandListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.module.view.MsgTipView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Hosts the story page: it inflates story_view and wires the title buttons, the new-friend-message
 * badge, a pull-to-refresh expandable list backed by StoryExpandAdapter with a StoryPlayView for
 * playback, and a four-image share progress animation. Ending a refresh is deferred: onRefresh
 * ends it at once through mHandler unless PAGE_CENTER is current, in which case it sets
 * needRefresh and onShow sends the message later; the handler checks the page again before acting.
 * Attaching registers a broadcast receiver for refresh, scroll-to-top and badge updates, and
 * detaching unregisters it and cancels the share timer.
 */
public class StoryView extends LinearLayout {

    private static final String TAG = "StoryView";
    /**
     * Matches the 2000 ms timer period, so each image's slide lasts exactly one cycle.
     */
    private static final int ANIM_DURATION = 2000;
    private MsgTipView msgNumLessLay;


    private ImageView shareStatusImage0;
    private ImageView shareStatusImage1;
    private ImageView shareStatusImage2;
    private ImageView shareStatusImage3;

    private static final int POINT_COUNT = 4;


    private TextView story_title_tx;
    private RelativeLayout story_share_lay;


    private RelativeLayout titleLay;

    private StoryExpandAdapter adapter;
    private PullToRefreshExpandableListView pullToRefreshExpandableListView;
    private PullExpandListView list;
    private Context mContext;

    private StoryPlayView mStoryPlayView;

    private static final int MSG_REFRESH_DONE = 1;

    /**
     * Bound to the constructing thread's looper, and mContext must be a MainActivity.
     * MSG_REFRESH_DONE ends the pull indicator and calls adapter.doRefresh(false) only if
     * PAGE_CENTER is not current when the message is handled; otherwise the message has no effect
     * and needRefresh is not set again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_DONE:
                    if (((MainActivity) mContext).getCurrentPage() != MainTabView.PAGE_CENTER) {
                        pullToRefreshExpandableListView.onRefreshComplete();
                        if(adapter != null) {
                            adapter.doRefresh(false);
                        }
                    }
                    break;
            }
        }
    };

    public StoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public StoryView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Order matters: every lookup needs the inflated layout, mStoryPlayView must exist before the
     * adapter and setRedirectView receive it, and msgNumLessLay must be found before the closing
     * onNewFriendMsgRefreshed call uses it.
     */
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.story_view, this);
        initTitle();

        mStoryPlayView = (StoryPlayView) findViewById(R.id.story_play_view);

        initShareImage();

        initMsgNumLay();

        pullToRefreshExpandableListView = (PullToRefreshExpandableListView) findViewById(R.id.story_list);
        pullToRefreshExpandableListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ExpandableListView>() {
            // Resets reply status, arms an 8 s fallback that ends the pull indicator, then
            // requests a refresh. Both outcomes cancel the fallback, and success does not end the
            // indicator here.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
                LogUtil.d("StoryView", "onPullDownToRefresh refreshStory");
                // 刷新
                StoryManager.getInstance().resetAllReplyStatus(null);
                // A main-looper handler, so the fallback touches the view on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                final Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshExpandableListView.onRefreshComplete();
                    }
                };
                handler.postDelayed(run, 8000L);
                StoryHttpUtil.refreshStory(new CommonCallback() {
                    @Override
                    public void onSuccess() {
                        handler.removeCallbacks(run);
                    }

                    @Override
                    public void onFail(String msg) {
                        handler.removeCallbacks(run);
                        // Completion goes through onRefresh, so it is deferred to onShow while
                        // page 1 is current.
                        onRefresh();
                        ToastHelper.showFailToast(msg);
                    }
                });

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
            }
        });

        list = (PullExpandListView) pullToRefreshExpandableListView.getRefreshableView();

        adapter = new StoryExpandAdapter(mContext,
                pullToRefreshExpandableListView, list,mStoryPlayView);
        // The footer is added before setAdapter, which older ListView versions require.
        View footer = LayoutInflater.from(mContext).inflate(R.layout.story_list_footer, null);
        list.addFooterView(footer);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setGroupIndicator(null);
        list.setRedirectView(mStoryPlayView);
        onNewFriendMsgRefreshed();
    }

    private void initMsgNumLay() {
        msgNumLessLay = (MsgTipView) findViewById(R.id.story_msg_num_less_lay);
    }

    public void onStop() {
        if(adapter != null) {
            adapter.onPause();
        }
    }

    public void hideSelfStory() {
        if (list.isGroupExpanded(0)) {
            list.collapseGroup(0);
        }
    }

    private void initTitle() {
        titleLay = (RelativeLayout) findViewById(R.id.story_title);
        story_title_tx = (TextView) findViewById(R.id.story_title_tx);
        // Opening friends also resets reply status, collapses group 0 and requests a refresh,
        // which onRefresh may defer until onShow.
        findViewById(R.id.story_title_friend_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 进入好友
                FragmentHelper.getInstance().showFragment(mContext, "friend");
                StoryManager.getInstance().resetAllReplyStatus(null);
                hideSelfStory();
                onRefresh();
            }
        });
        settingTipImage = (ImageView) findViewById(R.id.story_setting_tip_image);
        findViewById(R.id.story_title_setting_image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.getInstance().showFragment(mContext, "setting");
                SnapManager.refreshUI();
                // The first tap while the tip is due writes the pref flag false permanently, so
                // the badge hides now and stays hidden.
                if (isNeedShowSettingTip()) {
                    PrefUtil.getInstance().setBoolean("snap_fun_num_tip", false);
                    setSettingTipImage();
                }
            }
        });
        setSettingTipImage();
    }

    private ImageView settingTipImage;

    private void setSettingTipImage() {
        boolean show = isNeedShowSettingTip();
        settingTipImage.setVisibility(show ? VISIBLE : GONE);
        if (show) {
            settingTipImage.setBackgroundResource(R.drawable.msg_badge);
        }
    }

    /**
     * The tip is due only while the logged-in user's username is empty and the pref flag
     * snap_fun_num_tip is still true; the flag reads as true when it has never been written.
     */
    private boolean isNeedShowSettingTip() {
        return "".equals(AccountManager.getInstance().getCurrentLoginUser().getUsername()) && PrefUtil.getInstance().getBoolean("snap_fun_num_tip", true);
    }

    /**
     * Set when onRefresh arrives while PAGE_CENTER is current; onShow consumes it and sends
     * MSG_REFRESH_DONE.
     */
    private boolean needRefresh = false;

    /**
     * Counts onRefresh calls for the log line only.
     */
    int refreshCount = 0;

    public void onRefresh() {
        LogUtil.i(TAG, "------>storyView onRefresh count=" + (++refreshCount));
        // E.g. a story_refresh broadcast while PAGE_CENTER is current only marks needRefresh; on
        // any other page the completion message is sent right away.
        if (((MainActivity) mContext).getCurrentPage() == MainTabView.PAGE_CENTER) {
            needRefresh = true;
        } else {
            needRefresh = false;
            mHandler.sendEmptyMessage(MSG_REFRESH_DONE);
        }
    }

    /**
     * Sends the pending completion once and clears the flag, so repeated onShow calls do nothing.
     */
    public void onShow() {
        if (needRefresh) {
            needRefresh = false;
            mHandler.sendEmptyMessage(MSG_REFRESH_DONE);
        }
    }

    public void onNewFriendMsgRefreshed() {
        int newMsgNum = FriendManagerNew.getInstance().getNewFriendMsgCount();
        LogUtil.i(TAG, "storyView onRefresh newMsgNum=" + newMsgNum);
        msgNumLessLay.setNewMsgNum(newMsgNum);
    }

    /**
     * Registers on each attach to balance the unregister in onDetachedFromWindow. Detaching
     * cancels the timer, so a share layout still visible on re-attach restarts its animation.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerStoryReceiver();
        if (story_share_lay.getVisibility() == VISIBLE && shareTimer == null) {
            startAnim();
        }
    }

    private void registerStoryReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("story_refresh");
        filter.addAction("story_list_to_top");
        filter.addAction("story_msg_num_refresh");
        BroadcastHelper.registerBroadcastReceiver(mContext, filter, mReceiver);
    }

    /**
     * Handles the three actions registered above; story_list_to_top jumps the list to its first
     * position.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("story_refresh".equals(action)) {
                onRefresh();
            } else if ("story_list_to_top".equals(action)) {
                list.setSelection(0);
            } else if ("story_msg_num_refresh".equals(action)) {
                onNewFriendMsgRefreshed();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mContext.unregisterReceiver(mReceiver);
        closeTimer();
    }

    /**
     * Returns true, consuming the back press, only when the play view is shown; in that case the
     * adapter hides the story first.
     */
    public boolean onBackPress() {
        if (mStoryPlayView.isShown()) {
            adapter.hideStory();
            return true;
        }
        return false;
    }

    // 显示分享动画
    public void showShareAnim() {
        // startAnim also makes the share layout visible before the title changes.
        startAnim();
        story_title_tx.setText("分享中...");
    }

    // 关闭分享动画
    public void hideShareAnim() {
        story_share_lay.setVisibility(GONE);
        closeTimer();
        story_title_tx.setText("Fun圈");
    }

    /**
     * The field is nulled after cancelling, so startAnim and onAttachedToWindow can tell that no
     * timer is running; with no timer this does nothing.
     */
    private void closeTimer() {
        if (shareTimer != null) {
            try {
                shareTimer.cancel();
                shareTimer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initShareImage() {
        story_share_lay = (RelativeLayout) findViewById(R.id.story_share_lay);
        shareStatusImage0 = (ImageView) findViewById(R.id.story_share_status_image0);
        shareStatusImage1 = (ImageView) findViewById(R.id.story_share_status_image1);
        shareStatusImage2 = (ImageView) findViewById(R.id.story_share_status_image2);
        shareStatusImage3 = (ImageView) findViewById(R.id.story_share_status_image3);
        // Share state changes reported by the application object show or hide the animation.
        FUNApplication.getInstance().setOnShareStateChangeListener(new FUNApplication.OnShareStateChangeListener() {
            @Override
            public void onShow() {
                showShareAnim();
            }

            @Override
            public void onHide() {
                hideShareAnim();
            }
        });
    }

    private Timer shareTimer;

    /**
     * Any running timer is cancelled first, so only one schedule exists. The task fires at once
     * and then every 2000 ms on the Timer's own thread, posting the four images at 0, 500, 1000
     * and 1500 ms; e.g. a tick at t=0 starts image3 at 1500 ms, and the next tick restarts image0
     * at 2000 ms.
     */
    private void startAnim() {
        story_share_lay.setVisibility(VISIBLE);
        closeTimer();

        shareTimer = new Timer();
        shareTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                showShareProgressAnim(shareStatusImage0, 0);
                showShareProgressAnim(shareStatusImage1, 500);
                showShareProgressAnim(shareStatusImage2, 1000);
                showShareProgressAnim(shareStatusImage3, 1500);
            }
        }, 0, 2000);
    }

    /**
     * View.postDelayed moves startAnimation from the Timer thread onto the view's UI thread.
     */
    private void showShareProgressAnim(final ImageView animView, long delay) {
        animView.postDelayed(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation anim = getAnim();
                animView.startAnimation(anim);
            }
        }, delay);
    }

    /**
     * Slides from x 0 to the screen width plus 7 dp in absolute pixels, ending past the right
     * screen edge and speeding up as it goes; each start gets a new instance.
     */
    private TranslateAnimation getAnim() {
        TranslateAnimation translateAnim = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, ScreenUtil.getScreenWidth(mContext)
                + ScreenUtil.dip2px(mContext, 7), Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        translateAnim.setDuration(ANIM_DURATION);
        translateAnim.setInterpolator(new AccelerateInterpolator(0.9f));

        return translateAnim;
    }
}
