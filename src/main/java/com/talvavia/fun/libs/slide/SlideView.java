/*
 * Wraps a list item so that a horizontal drag scrolls it left to reveal a menu area. The content
 * is sized to one screen width with the menu holder to its right inside mViewRoot. Dragging
 * scrolls mViewRoot between 0 and the holder's width, and on release a Scroller animates to open
 * or closed while computeScroll applies each frame. setOpen keeps mOpen in step and tells the
 * OnItemSlideListener only when the state changes, and the menu hit tests report hits only while
 * the row is open.
 */
package com.talvavia.fun.libs.slide;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.ScreenUtil;

/**
 * 列表项左滑显示菜单(如"拉黑"、"删除")。打开后菜单的点击由列表用clickOnMenu1/2按屏幕坐标判断。
 */
public class SlideView extends LinearLayout {

    private Context mContext;
    private LinearLayout mViewRoot;
    private FrameLayout mViewContent;
    private View mHolder;
    private TextView mMenu1;
    private TextView mMenu2;
    private Scroller mScroller;
    /**
     * Distance in pixels a finger must travel before a drag starts.
     */
    private int mTouchSlop;

    private boolean mSlideEnabled = true;
    private boolean mOpen = false;
    /**
     * True once a drag has started in the current touch sequence; each down resets it.
     */
    private boolean mDragging = false;
    private float mDownX;
    private float mDownY;
    /**
     * Each move scrolls by the distance from this X, then updates it.
     */
    private float mLastX;
    private OnItemSlideListener mListener;

    public SlideView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.slide_view, this);
        mViewRoot = (LinearLayout) findViewById(R.id.view_root);
        mViewContent = (FrameLayout) findViewById(R.id.view_content);
        mHolder = findViewById(R.id.view_holder);
        mMenu1 = (TextView) findViewById(R.id.text_view1);
        mMenu2 = (TextView) findViewById(R.id.text_view2);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContentView(View view) {
        // 内容占满一屏宽，菜单在屏幕右侧之外
        mViewContent.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(mContext),
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mViewContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setText(String menu1, String menu2) {
        mMenu1.setText(menu1);
        mMenu2.setText(menu2);
    }

    /**
     * 只保留第二个菜单
     */
    public void setOnlyOneItem() {
        mMenu1.setVisibility(GONE);
        // 菜单区固定宽度(内容已占满一屏，不能按内容自适应)
        mHolder.getLayoutParams().width = mMenu2.getLayoutParams().width;
        mHolder.requestLayout();
    }

    public void setSlideEnabled(boolean enabled) {
        mSlideEnabled = enabled;
    }

    public void setItemSlideListener(OnItemSlideListener listener) {
        mListener = listener;
    }

    public boolean clickOnMenu1(int rawX, int rawY) {
        return hit(mMenu1, rawX, rawY);
    }

    public boolean clickOnMenu2(int rawX, int rawY) {
        return hit(mMenu2, rawX, rawY);
    }

    private boolean hit(View menu, int rawX, int rawY) {
        // A closed menu lies outside the visible area, so hits are refused without measuring.
        if (!mOpen || menu.getVisibility() != VISIBLE) {
            return false;
        }
        int[] loc = new int[2];
        menu.getLocationOnScreen(loc);
        // Screen coordinates are compared, so callers pass raw event coordinates rather than
        // view-local ones.
        return new Rect(loc[0], loc[1], loc[0] + menu.getWidth(), loc[1] + menu.getHeight()).contains(rawX, rawY);
    }

    /**
     * 动画收起
     */
    public void shrink() {
        // mOpen becomes false at once, before the animation finishes.
        smoothTo(0);
        setOpen(false);
    }

    /**
     * 立即收起
     */
    public void close() {
        // Aborting first stops computeScroll from applying a leftover animation frame after the
        // jump.
        mScroller.abortAnimation();
        mViewRoot.scrollTo(0, 0);
        setOpen(false);
    }

    private void setOpen(boolean open) {
        if (open == mOpen) {
            return;
        }
        mOpen = open;
        if (mListener != null) {
            if (open) {
                mListener.onSlideOn();
            } else {
                mListener.onSlideOff();
            }
        }
    }

    private void smoothTo(int x) {
        int start = mViewRoot.getScrollX();
        mScroller.abortAnimation();
        // A 200 ms animation from the current scroll to x; invalidate leads to computeScroll on
        // the next draw.
        mScroller.startScroll(start, 0, x - start, 0, 200);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Scrolls mViewRoot rather than this view, so content and menu slide together;
            // postInvalidate keeps frames coming until the scroller finishes.
            mViewRoot.scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSlideEnabled) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                // Intercepts only moves past the slop that are more horizontal than vertical: 20
                // px right and 5 px down intercepts, 20 px right and 30 px down leaves the gesture
                // to the list.
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    startDrag(ev);
                }
                break;
        }
        // Once true, the rest of the sequence goes to onTouchEvent instead of the children.
        return mDragging;
    }

    private void startDrag(MotionEvent ev) {
        mDragging = true;
        mLastX = ev.getX();
        if (getParent() != null) {
            // Keeps the parent list from taking over the gesture while the row slides.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mSlideEnabled) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastX = mDownX;
                mDragging = false;
                // Claiming the down makes the rest of the sequence come to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only horizontal distance counts here, since this view already owns the touch.
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev);
                }
                if (mDragging) {
                    // Moving the finger left raises the scroll. For example, scroll 50, last X 300
                    // and current X 280 give 70, which is then clamped to between 0 and the holder
                    // width.
                    int x = (int) (mViewRoot.getScrollX() + mLastX - ev.getX());
                    mViewRoot.scrollTo(Math.max(0, Math.min(x, mHolder.getWidth())), 0);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // 拉出超过一半则打开
                boolean open = mViewRoot.getScrollX() > mHolder.getWidth() / 2;
                // With a 160 px holder, releasing at 81 animates open to 160, while releasing at
                // 80 closes to 0.
                smoothTo(open ? mHolder.getWidth() : 0);
                // The listener hears the new state at release, before the animation ends.
                setOpen(open);
                return true;
        }
        return true;
    }

    public interface OnItemSlideListener {
        void onSlideOn();

        void onSlideOff();
    }
}
