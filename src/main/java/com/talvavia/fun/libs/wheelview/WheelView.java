/*
 * Shows a vertical list of rows inside a LinearLayout and moves through them by scrolling its own
 * content, with the view's height fixed to visibleItems rows. Rows are rebuilt from the adapter
 * whenever the adapter or visible count changes. All touches are taken by this view: drags move
 * the content within bounds, and a release projects the fling and animates to the nearest item
 * through setCurrentItem. A tap without movement maps the finger's y to an item index and notifies
 * each click listener. onLayout reapplies the scroll for mCurrentItem whenever no animation or
 * drag is in progress.
 */
package com.talvavia.fun.libs.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.talvavia.fun.libs.wheelview.adapters.WheelViewAdapter;

import java.util.ArrayList;

/**
 * 竖直滚轮选择器：显示visibleItems项，中间一项为当前项。上下拖动/快滑后停在最近的一项，点击某项回调
 * OnWheelClickedListener。
 * Items are stacked with visibleItems/2 empty items above and below, so item i is centred when
 * the view is scrolled to i * itemHeight.
 */
public class WheelView extends LinearLayout {
    /**
     * Length in milliseconds of animated moves to an item.
     */
    private static final int SCROLL_DURATION = 250;

    private WheelViewAdapter mAdapter;
    private int mVisibleItems = 5;
    private int mCurrentItem = 0;
    /**
     * Height of one row, taken from the first child in onMeasure; 0 before measuring or with no
     * rows.
     */
    private int mItemHeight = 0;
    private final ArrayList<OnWheelClickedListener> mClickingListeners = new ArrayList<>();

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private float mDownY;
    private float mLastY;
    /**
     * Set once the finger passes the slop; it also keeps onLayout from resetting the scroll
     * mid-drag.
     */
    private boolean mMoved;
    private Paint mLinePaint;

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        setWillNotDraw(false);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLinePaint = new Paint();
        mLinePaint.setColor(0xffdddddd);
        mLinePaint.setStrokeWidth(2);
    }

    public void setViewAdapter(WheelViewAdapter adapter) {
        mAdapter = adapter;
        if (adapter != null) {
            // Keeps the current item in range for the new adapter; with zero items the min gives
            // -1 and the max brings it back to 0.
            mCurrentItem = Math.max(0, Math.min(mCurrentItem, adapter.getItemsCount() - 1));
            mScroller.abortAnimation();
        }
        rebuildItems();
    }

    public void setVisibleItems(int count) {
        // The count sets both the padding rows added in rebuildItems and the height set in
        // onMeasure.
        mVisibleItems = count;
        rebuildItems();
    }

    public void addClickingListener(OnWheelClickedListener listener) {
        mClickingListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    public void setCurrentItem(int index, boolean animated) {
        if (mAdapter == null || mAdapter.getItemsCount() == 0) {
            return;
        }
        // Clamped, e.g. index 12 with 10 items becomes 9.
        mCurrentItem = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
        mScroller.abortAnimation();
        if (animated) {
            // Before the first measure mItemHeight is 0 and this targets 0; onLayout then applies
            // the right offset once rows are measured.
            mScroller.startScroll(0, getScrollY(), 0, mCurrentItem * mItemHeight - getScrollY(), SCROLL_DURATION);
            postOnAnimation(mScrollRunnable);
        } else {
            scrollTo(0, mCurrentItem * mItemHeight);
        }
    }

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // No snap at the end: startScroll already targets an exact row offset.
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, mScroller.getCurrY());
                postOnAnimation(this);
            }
        }
    };

    private void rebuildItems() {
        removeAllViews();
        if (mAdapter == null) {
            return;
        }
        // Example: 5 visible rows give 2 empty rows above and 2 below the items.
        int half = mVisibleItems / 2;
        for (int i = 0; i < half; i++) {
            // convertView is always null here, so each rebuild asks the adapter for new views.
            addView(mAdapter.getEmptyItem(null, this));
        }
        for (int i = 0; i < mAdapter.getItemsCount(); i++) {
            addView(mAdapter.getItem(i, null, this));
        }
        for (int i = 0; i < half; i++) {
            addView(mAdapter.getEmptyItem(null, this));
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Rows are measured with unbounded height so each takes its natural height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // All scroll and click math treats every row as this first row's height.
        mItemHeight = getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() : 0;
        // Example: 48-pixel rows with 5 visible give a 240-pixel view.
        setMeasuredDimension(getMeasuredWidth(), mItemHeight * mVisibleItems);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Realigns after each layout unless an animation or drag owns the scroll.
        if (mScroller.isFinished() && !mMoved) {
            scrollTo(0, mCurrentItem * mItemHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting everything means children never get touches, which is why clicks are
        // resolved from the touch position.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an adapter or measured rows there is nothing to scroll or hit-test.
        if (mAdapter == null || mItemHeight == 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        // Scroll range: at max the last item sits in the middle row.
        int max = (mAdapter.getItemsCount() - 1) * mItemHeight;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownY = event.getY();
                mLastY = mDownY;
                mMoved = false;
                if (getParent() != null) {
                    // Claimed at the down event, so parents cannot take the gesture.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mMoved = true;
                }
                if (mMoved) {
                    int y = (int) (getScrollY() + mLastY - event.getY());
                    scrollTo(0, Math.max(0, Math.min(y, max)));
                    mLastY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mMoved) {
                    // 快滑时多滚一段，再停到最近的一项
                    mVelocityTracker.computeCurrentVelocity(1000);
                    // Adds 0.2 s of fling travel: scrollY 300 with velocity -1000 px/s (finger
                    // moving up) gives 500, which with 50-pixel rows rounds to item 10.
                    float target = getScrollY() - mVelocityTracker.getYVelocity() * 0.2f;
                    target = Math.max(0, Math.min(target, max));
                    mMoved = false;
                    setCurrentItem(Math.round(target / mItemHeight), true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Row under the finger minus the padding rows: scrollY 100, y 130, row 50
                    // gives row 4, minus 2 gives item 2; taps on padding rows fall outside the
                    // range and are ignored.
                    int index = (int) ((getScrollY() + event.getY()) / mItemHeight) - mVisibleItems / 2;
                    if (index >= 0 && index < mAdapter.getItemsCount()) {
                        for (OnWheelClickedListener listener : mClickingListeners) {
                            listener.onItemClicked(this, index);
                        }
                    }
                }
                // Recycled after every up or cancel; the next event obtains a new one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    // 中间项上下的分隔线
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mItemHeight > 0) {
            // The canvas is already shifted by the scroll, so the middle row's top is offset by
            // scrollY to stay fixed on screen.
            float top = getScrollY() + (mVisibleItems / 2) * mItemHeight;
            canvas.drawLine(0, top, getWidth(), top, mLinePaint);
            canvas.drawLine(0, top + mItemHeight, getWidth(), top + mItemHeight, mLinePaint);
        }
    }
}
