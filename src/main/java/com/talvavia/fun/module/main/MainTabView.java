/*
 * Bottom tab bar of the main screen, with a stories tab on the left, a camera button in the centre
 * and a messages tab on the right. Each showXTab sets currentPage and, when the context is
 * MainActivity, asks it to switch the visible page and full-screen mode. It then redraws the icons
 * and the story badge from currentPage. While attached, the view listens for unread-message and
 * story broadcasts to toggle the two badge dots. On the camera page the centre button passes raw
 * touches to the camera view instead of switching pages.
 */
package com.talvavia.fun.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.LogUtil;

/**
 * 底部选项卡：左边Fun圈(story)，中间相机(拍照键)，右边消息(snap)。
 * Page numbers are the ones MainActivity uses: 2 = left (stories), 1 = centre (camera),
 * 0 = right (messages).
 */
public class MainTabView extends RelativeLayout {
    private static final String TAG = "MainTabView";

    /**
     * These values must match the page numbers MainActivity uses.
     */
    public static final int PAGE_RIGHT = 0;
    public static final int PAGE_CENTER = 1;
    public static final int PAGE_LEFT = 2;

    private static final int COLOR_SELECTED = 0xff7b3fe4;
    private static final int COLOR_NORMAL = 0xff909090;

    private Context mContext;
    /**
     * Starts on the camera page. updateTabs, updateStoryRemind and the centre touch listener all
     * read it.
     */
    private int currentPage = PAGE_CENTER;

    private View bottomLay;
    private View leftLay;
    private View rightLay;
    private View centerLay;
    private ImageView leftImage;
    private ImageView rightImage;
    private ImageView centerImage;
    private ImageView centerHalfCircle;
    private TextView leftText;
    private TextView rightText;
    private View storyRemind;
    private View snapRemind;

    public MainTabView(Context context) {
        super(context);
        // The context is kept because it is cast to MainActivity and used to unregister the
        // broadcast receiver.
        mContext = context;
        init();
    }

    public MainTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.main_tab_lay, this);
        bottomLay = findViewById(R.id.tab_bottom_lay);
        leftLay = findViewById(R.id.table_left_lay);
        rightLay = findViewById(R.id.table_right_lay);
        centerLay = findViewById(R.id.table_center_lay);
        leftImage = (ImageView) findViewById(R.id.table_left_image);
        rightImage = (ImageView) findViewById(R.id.table_right_image);
        centerImage = (ImageView) findViewById(R.id.table_center_image);
        centerHalfCircle = (ImageView) findViewById(R.id.table_center_half_circle);
        leftText = (TextView) findViewById(R.id.table_left_text);
        rightText = (TextView) findViewById(R.id.tab_right_text);
        storyRemind = findViewById(R.id.story_msg_remind);
        snapRemind = findViewById(R.id.snap_msg_remind);

        leftLay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLeftTab();
            }
        });
        rightLay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRightTab();
            }
        });
        // 相机页：按下交给相机(短按拍照，长按400ms录像)；其它页：点击切到相机
        centerLay.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On the camera page the camera view's return value decides whether the gesture is
                // consumed. On other pages every event is consumed and the switch happens on up,
                // so a press that drags off the button still switches.
                if (currentPage == PAGE_CENTER && isMainActivity()) {
                    return ((MainActivity) mContext).getTextureCameraView().onCameraTakeLayEvent(event);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showCenterTab();
                }
                return true;
            }
        });
        // Draws the initial camera-page look.
        updateTabs();
    }

    /**
     * In any other context, the tab methods only change this bar's own look and the badge.
     */
    private boolean isMainActivity() {
        return mContext instanceof MainActivity;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * 显示Fun圈(story)
     */
    public void showLeftTab() {
        LogUtil.d(TAG, "showLeftTab");
        currentPage = PAGE_LEFT;
        if (isMainActivity()) {
            MainActivity activity = (MainActivity) mContext;
            // Each switch first hides the magic box, so showing it again after a switch is up to
            // the caller.
            activity.setMagicGone();
            activity.setStoryVisible();
            activity.requestMainNotFullScreen();
        }
        // Entering the story list counts its new stories as seen.
        StoryManager.getInstance().resetCheckState();
        updateTabs();
        // Because currentPage is now the left page, this hides the story dot.
        updateStoryRemind();
    }

    /**
     * 显示相机
     */
    public void showCenterTab() {
        LogUtil.d(TAG, "showCenterTab");
        currentPage = PAGE_CENTER;
        if (isMainActivity()) {
            MainActivity activity = (MainActivity) mContext;
            activity.setMagicGone();
            activity.setCameraVisible();
            activity.requestMainFullScreen();
        }
        updateTabs();
        updateStoryRemind();
    }

    /**
     * 显示消息(snap)，魔盒由调用者按需再显示
     */
    public void showRightTab() {
        LogUtil.d(TAG, "showRightTab");
        currentPage = PAGE_RIGHT;
        if (isMainActivity()) {
            MainActivity activity = (MainActivity) mContext;
            activity.setMagicGone();
            activity.setSnapVisible();
            activity.requestMainNotFullScreen();
        }
        updateTabs();
        updateStoryRemind();
    }

    private void updateTabs() {
        // On the camera page the bar is transparent with white labels over the preview; on other
        // pages it is white with grey labels. The selected side tab is purple in both cases.
        boolean camera = currentPage == PAGE_CENTER;
        bottomLay.setBackgroundColor(camera ? Color.TRANSPARENT : Color.WHITE);
        centerHalfCircle.setImageResource(camera ? R.drawable.tab_half_circle_camera : R.drawable.tab_half_circle_left);
        centerImage.setBackgroundResource(camera ? R.drawable.tab_camera_press : R.drawable.tab_camera_normal);
        leftImage.setImageResource(currentPage == PAGE_LEFT ? R.drawable.tab_fun_circle_select : R.drawable.tab_fun_circle_normal);
        rightImage.setImageResource(currentPage == PAGE_RIGHT ? R.drawable.tab_message_select : R.drawable.tab_message_normal);
        int normal = camera ? Color.WHITE : COLOR_NORMAL;
        leftText.setTextColor(currentPage == PAGE_LEFT ? COLOR_SELECTED : normal);
        rightText.setTextColor(currentPage == PAGE_RIGHT ? COLOR_SELECTED : normal);
    }

    private void updateStoryRemind() {
        // The dot shows only when the user is away from stories and the new-story count is
        // positive.
        boolean show = currentPage != PAGE_LEFT && StoryManager.getInstance().getNewStoryMsgCount() > 0;
        storyRemind.setVisibility(show ? VISIBLE : GONE);
    }

    private void updateSnapRemind(int unread) {
        snapRemind.setVisibility(unread > 0 ? VISIBLE : GONE);
    }

    /**
     * The background set here lasts until the next updateTabs, which resets it from currentPage.
     */
    public void setTabCenterImageBackground(int resId) {
        centerImage.setBackgroundResource(resId);
    }

    /**
     * 左右选项卡是否可点(拍摄中不可切换)
     */
    public void setTabEnabled(boolean enabled) {
        // This only blocks clicks; calling showLeftTab or showRightTab directly still switches
        // pages.
        leftLay.setEnabled(enabled);
        rightLay.setEnabled(enabled);
    }

    /**
     * 中间拍照键是否可用
     */
    public void setTabTakeLayEnabled(boolean enabled) {
        // A disabled view does not call its touch listener, so this stops both camera input and
        // the switch to the camera page.
        centerLay.setEnabled(enabled);
    }

    /**
     * 私发时隐藏左右选项卡(保留占位)
     */
    public void hideLeftRightTab(boolean invisible) {
        // INVISIBLE keeps the side tabs' space in the layout, so the centre button does not move.
        int visibility = invisible ? INVISIBLE : VISIBLE;
        leftLay.setVisibility(visibility);
        rightLay.setVisibility(visibility);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The unread count arrives as a string extra, and a missing extra counts as zero. Any
            // other registered action makes the view re-read the story count.
            if (BroadcastHelper.SNAP_UNREAD_NUM_CHANGE.equals(intent.getAction())) {
                String num = intent.getStringExtra("unreadSnapNum");
                updateSnapRemind(num == null ? 0 : Integer.parseInt(num));
            } else {
                updateStoryRemind();
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Counts are read fresh on attach because broadcasts sent while detached were not
        // received.
        updateSnapRemind(SnapManager.getInstance().getUnreadSnapMsgNum());
        updateStoryRemind();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastHelper.SNAP_UNREAD_NUM_CHANGE);
        filter.addAction(BroadcastHelper.ACTION_STORY_MSG_NUM_REFRESH);
        BroadcastHelper.registerBroadcastReceiver(mContext, filter, mReceiver);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters in detach, paired with the registration in onAttachedToWindow.
        mContext.unregisterReceiver(mReceiver);
    }
}
