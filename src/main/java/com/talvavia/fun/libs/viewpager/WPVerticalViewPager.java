/*
 * Stacks one child per adapter page, each as tall as the view, and switches pages by scrolling the
 * view's own content vertically. A touch gesture runs through onInterceptTouchEvent and
 * onTouchEvent, which share checkStartDrag to enter the dragging state. On release, settleTo picks
 * the target page, selects it at once, then animates with a Scroller stepped by a runnable posted
 * each frame. Every scroll, whether dragged, animated or jumped, reaches onScrollChanged, which
 * turns it into onPageScrolled. mCurItem, mScrollState and mItems are shared by all these paths.
 */
package com.talvavia.fun.libs.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

/**
 * 竖直方向翻页的ViewPager(上下滑动换页)，可用setScrollEnabled禁止滑动。
 * All pages are instantiated when the adapter is set (it is meant for a few pages), each one
 * page high, stacked from the top. Listener calls follow ViewPager's: onPageScrolled while the
 * pages move, onPageSelected when the current page changes, onPageScrollStateChanged with
 * ViewPager.SCROLL_STATE_IDLE / _DRAGGING / _SETTLING.
 */
public class WPVerticalViewPager extends ViewGroup {
    /**
     * Length in milliseconds of the animation settleTo starts.
     */
    private static final int SETTLE_DURATION = 300;

    private PagerAdapter mAdapter;
    /**
     * One adapter object per page, indexed by position; positionOf matches children against these
     * to decide where each child is laid out.
     */
    private final ArrayList<Object> mItems = new ArrayList<>();
    private ViewPager.OnPageChangeListener mListener;
    private int mCurItem = 0;
    private boolean mScrollEnabled = true;
    /**
     * Last state reported to the listener; setScrollState compares against it so each change is
     * reported once.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    /**
     * Four times the platform minimum, so only a quick flick overrides the nearest-page choice on
     * release.
     */
    private int mMinFlingVelocity;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    /**
     * Set when a vertical move passes the touch slop, cleared on up or cancel.
     */
    private boolean mDragging = false;

    public WPVerticalViewPager(Context context) {
        super(context);
        init(context);
    }

    public WPVerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        ViewConfiguration config = ViewConfiguration.get(context);
        mTouchSlop = config.getScaledTouchSlop();
        mMinFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(PagerAdapter adapter) {
        // The old adapter's items are destroyed inside a startUpdate/finishUpdate pair before the
        // list is cleared.
        if (mAdapter != null) {
            mAdapter.startUpdate(this);
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, i, mItems.get(i));
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        mScroller.abortAnimation();
        // Back to page 0; mCurItem is set directly, so no onPageSelected is sent for this reset.
        scrollTo(0, 0);
        if (adapter != null) {
            adapter.startUpdate(this);
            // Every page is instantiated now; onLayout only places existing children, so
            // instantiateItem must add the page view to this container for it to show.
            for (int i = 0; i < adapter.getCount(); i++) {
                mItems.add(adapter.instantiateItem(this, i));
            }
            if (!mItems.isEmpty()) {
                // Called directly because selectPage(0) would return early with mCurItem already
                // 0.
                adapter.setPrimaryItem(this, 0, mItems.get(0));
            }
            adapter.finishUpdate(this);
        }
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mItems.isEmpty()) {
            return;
        }
        // Clamped into range, e.g. item 7 with 3 pages becomes 2, and -1 becomes 0.
        item = Math.max(0, Math.min(item, mItems.size() - 1));
        if (smoothScroll) {
            settleTo(item);
        } else {
            mScroller.abortAnimation();
            // The jump goes through onScrollChanged, so onPageScrolled is still reported.
            scrollTo(0, item * getHeight());
            selectPage(item);
            // An in-flight settle runnable then sees a state other than SETTLING and stops without
            // snapping.
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
        }
    }

    /**
     * 是否允许上下滑动换页(不影响setCurrentItem)
     */
    public void setScrollEnabled(boolean enabled) {
        mScrollEnabled = enabled;
    }

    private void selectPage(int item) {
        if (item == mCurItem) {
            return;
        }
        mCurItem = item;
        // mAdapter is set here: both callers only reach this with a non-empty mItems.
        mAdapter.setPrimaryItem(this, item, mItems.get(item));
        if (mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    private void setScrollState(int state) {
        if (state == mScrollState) {
            return;
        }
        mScrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private void settleTo(int item) {
        // The page is selected before animating, so onPageSelected arrives at release rather than
        // when the motion ends.
        selectPage(item);
        // Example: height 1000, scrollY 1300, target page 2 gives dy = 2000 - 1300 = 700.
        int dy = item * getHeight() - getScrollY();
        mScroller.abortAnimation();
        if (dy == 0) {
            setScrollState(ViewPager.SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        mScroller.startScroll(0, getScrollY(), 0, dy, SETTLE_DURATION);
        // Frames are driven by this runnable; computeScroll is not overridden, so nothing else
        // advances the Scroller.
        postOnAnimation(mSettleRunnable);
    }

    private final Runnable mSettleRunnable = new Runnable() {
        @Override
        public void run() {
            // While the Scroller runs, its current y is applied and the runnable reposts itself
            // for the next frame.
            if (mScroller.computeScrollOffset()) {
                scrollTo(0, mScroller.getCurrY());
                postOnAnimation(this);
            } else if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
                // When the Scroller is finished the view is snapped exactly onto the page; the
                // state check makes a run left over after a drag or jump took over do nothing.
                scrollTo(0, mCurItem * getHeight());
                setScrollState(ViewPager.SCROLL_STATE_IDLE);
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int h = getHeight();
        // Skipped while height is 0 to avoid dividing by zero.
        if (mListener != null && h > 0) {
            // Page index, fraction and pixels past that page's top, e.g. h 1000 and t 2300 give
            // page 2, 0.3, 300.
            mListener.onPageScrolled(t / h, (t % h) / (float) h, t % h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec's size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        // Every child is forced to exactly the view's size, one page each.
        int cw = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Position comes from the adapter, not the child index; children matching no item are
            // not laid out.
            int position = positionOf(child);
            if (position >= 0) {
                // Page p occupies y from p*h to p*h + h, matching the scroll offset p*h that shows
                // it.
                child.layout(0, position * h, w, position * h + h);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScroller.abortAnimation();
        // Page offsets scale with height, so the scroll is recomputed to keep the current page
        // aligned after a resize.
        scrollTo(0, mCurItem * h);
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private boolean canDrag() {
        // With fewer than two pages, or scrolling disabled, neither touch method handles events
        // and touches go to the children.
        return mScrollEnabled && mItems.size() > 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Once dragging starts, returning true takes the rest of the gesture away from the child.
        return mDragging;
    }

    private void checkStartDrag(MotionEvent ev) {
        float dy = Math.abs(ev.getY() - mDownY);
        // Starts only when vertical travel exceeds the slop and the horizontal travel, e.g. slop
        // 16, dy 20, dx 25 does not start a drag.
        if (!mDragging && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)) {
            mDragging = true;
            // Starting from the current y avoids a first jump by the slop distance.
            mLastY = ev.getY();
            mScroller.abortAnimation();
            if (getParent() != null) {
                // Stops ancestors from intercepting the rest of this gesture.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) {
            return false;
        }
        if (mVelocityTracker == null) {
            // Obtained lazily and recycled on every up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                checkStartDrag(ev);
                if (mDragging) {
                    // Moving the finger up raises scrollY; the result is clamped to 0 through the
                    // last page's offset.
                    int max = (mItems.size() - 1) * getHeight();
                    int y = (int) (getScrollY() + mLastY - ev.getY());
                    scrollTo(0, Math.max(0, Math.min(y, max)));
                    mLastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getYVelocity();
                    // At least 1 so the division below never divides by zero.
                    int h = Math.max(1, getHeight());
                    // page is the upper page currently visible and offset the share of the next
                    // one showing.
                    int page = getScrollY() / h;
                    float offset = (getScrollY() % h) / (float) h;
                    // 快速上滑到下一页，快速下滑留在上一页，否则就近
                    if (velocity < -mMinFlingVelocity) {
                        page = page + 1;
                    } else if (velocity <= mMinFlingVelocity && offset > 0.5f) {
                        page = page + 1;
                    }
                    mDragging = false;
                    // Clamped because page + 1 can pass the last page.
                    settleTo(Math.min(page, mItems.size() - 1));
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        // Every event is consumed so the rest of the gesture keeps arriving after the down.
        return true;
    }
}
