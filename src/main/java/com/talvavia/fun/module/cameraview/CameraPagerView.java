/*
 * Vertical two-page pager that puts a camera page above a text page and keeps the host's tab bar
 * in step with the current page. Both pages are created once and reused by the adapter. A message
 * receiver view from the layout is exposed alongside them. Leaving the camera page hides the tabs
 * and tells the camera view it is scrolling. Settling on the camera page shows the tabs again,
 * while settling on text focuses the text. The hideTab and showTab helpers cast the context to
 * MainActivity, so this view only works inside that activity.
 */
package com.talvavia.fun.module.cameraview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.libs.viewpager.WPVerticalViewPager;
import com.talvavia.fun.module.camerareceiver.MsgReceiverView;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;

public class CameraPagerView extends RelativeLayout {
    private static final String TAG = CameraPagerView.class.getName();
    /**
     * These are indices into views, so the add order in init must match them.
     */
    private static final int PAGE_CAMERA = 0;
    private static final int PAGE_TEXT = 1;

    private Context mContext;
    private WPVerticalViewPager cameraPager;

    private TextureCameraView cameraView;
    private CameraTextView cameraTextView;
    private MsgReceiverView msgReceiverView;

    private ArrayList<View> views;

    public CameraPagerView(Context context) {
        super(context);
        this.mContext = context;
        init();
    }

    public CameraPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
    }

    // 加载子Views
    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.camera_pager_view, this);
        this.cameraPager = (WPVerticalViewPager) findViewById(R.id.camera_pager);
        this.msgReceiverView = (MsgReceiverView) findViewById(R.id.camera_msg_receiver_view);

        this.cameraView = new TextureCameraView(mContext);
        this.cameraTextView = new CameraTextView(mContext);
        // Each page gets a reference back to this pager.
        this.cameraView.setViews(this);
        this.cameraTextView.setViews(this);

        this.views = new ArrayList<>();
        this.views.add(this.cameraView);
        this.views.add(this.cameraTextView);

        // The views list must be filled before this line, because the adapter reads its size and
        // items.
        this.cameraPager.setAdapter(new CameraPagerAdapter());
        this.cameraPager.setOnPageChangeListener(new CameraPageChangeListener());
    }


    public TextureCameraView getTextureCameraView() {
        return this.cameraView;
    }

    public CameraTextView getCameraTextView() {
        return this.cameraTextView;
    }

    public MsgReceiverView getMsgReceiverView() {
        return msgReceiverView;
    }


    /**
     * Unlike jumpToCamera, this leaves the tab bar as it is and only notifies the camera view.
     */
    public void jumpToCameraOnLogout() {
        LogUtil.d(TAG, "jumpToCameraOnLogout called");
        this.cameraPager.setCurrentItem(PAGE_CAMERA, false);
        this.cameraView.onScrolledToCamera();
    }

    // 显示 相机
    public void jumpToCamera() {
        LogUtil.d(TAG, "jumpToCamera called");
        this.cameraPager.setCurrentItem(PAGE_CAMERA, false);
        showTab();
    }

    // 显示 文字面板
    public void  smoothJumpToText() {
        LogUtil.d(TAG, "smoothJumpToText called");
        // The tab bar hides straight away, without waiting for the animated scroll to finish.
        this.cameraPager.setCurrentItem(PAGE_TEXT, true);
        hideTab();
    }

    // 显示 文字面板
    public void jumpToText() {
        LogUtil.d(TAG, "jumpToText called");
        this.cameraPager.setCurrentItem(PAGE_TEXT, false);
        hideTab();
    }

    // 控制cameraPage是否可滚动
    public void setScrollEnabled(boolean enabled) {
        this.cameraPager.setScrollEnabled(enabled);
    }


    public boolean isCurrentPageCamera() {
        return this.cameraPager.getCurrentItem() == PAGE_CAMERA;
    }


    public boolean onBackPressed() {
        // Short-circuit: the camera view sees the back press only if the text view did not consume
        // it.
        return cameraTextView.onBackPressed() || cameraView.onBackPressed();
    }

    // 隐藏tab
    private void hideTab() {
        ((MainActivity) mContext).setTabVisible(false);
        // After the tabs are hidden, the camera view is told it is no longer settled on its page.
        cameraView.onScrolling();
    }

    // 显示tab
    private void showTab() {
        ((MainActivity) mContext).setTabVisible(true);
        cameraView.onScrolledToCamera();
    }

    class CameraPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtil.d(TAG, "instantiateItem : " + position);
            // The same View instances are added again each time, which works because destroyItem
            // removes them from the container first.
            View view = views.get(position);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            LogUtil.d(TAG, "destroyItem : " + position);
            container.removeView(views.get(position));
        }
    }


    ////////////////////////////////////////////////////////////
    // inner classes
    ////////////////////////////////////////////////////////////

    class CameraPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            LogUtil.d(TAG, "onPageScrolled");
        }

        @Override
        public void onPageSelected(int position) {
            LogUtil.d(TAG, "onPageSelected : " + position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            LogUtil.d(TAG, "onPageScrollStateChange : " + state);

            // 开始拖动
            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                // Any drag hides the tabs, even one that ends back on the camera page, and the
                // idle branch then shows them again.
                hideTab();
            }
            // 滑动停止
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // The state is read when scrolling stops, so the page chosen by a fling or a
                // programmatic jump decides the outcome.
                if (cameraPager.getCurrentItem() == PAGE_CAMERA) {            //停在相机页面
                    showTab();
                } else if (cameraPager.getCurrentItem() == PAGE_TEXT) {      //停在文字页面
                    cameraTextView.focusText();
                }
            }
        }

    }
}
