/*
 * Stands for the pull-to-refresh library's PullToRefreshBase (com.handmark.pulltorefresh.library).
 * A small replacement written from the app's callers: a vertical LinearLayout holding a header and
 * the refreshable view. Pulling down while the refreshable view is scrolled to its top opens the
 * header; releasing past the header height starts a refresh and calls
 * OnRefreshListener2.onPullDownToRefresh, and onRefreshComplete closes the header again.
 */
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Only pulling from the top is handled here, unlike the library, which can also refresh by pulling
 * up from the end; nothing in this stub ever calls onPullUpToRefresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /**
         * The library's Mode also has PULL_FROM_END, BOTH and MANUAL_REFRESH_ONLY, which this stub
         * leaves out.
         */
        DISABLED, PULL_FROM_START
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LinearLayout mHeader;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private final int mHeaderHeight;
    private final int mTouchSlop;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mListener;
    private boolean mRefreshing;
    private boolean mDragging;
    private float mDownX, mDownY;
    private ValueAnimator mAnimator;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (60 * context.getResources().getDisplayMetrics().density);

        mHeader = new LinearLayout(context);
        mHeader.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderProgress.setVisibility(GONE);
        mHeader.addView(mHeaderProgress);
        mHeaderText = new TextView(context);
        mHeaderText.setPadding(mHeaderHeight / 6, 0, 0, 0);
        mHeader.addView(mHeaderText);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        mRefreshableView = createRefreshableView(context, attrs);
        // The view is built from the same attributes, so it must not take this layout's id too.
        mRefreshableView.setId(View.NO_ID);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final Mode getMode() {
        return mMode;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        mDragging = false;
        mHeaderProgress.setVisibility(GONE);
        animateHeaderTo(0);
    }

    private boolean isReadyForPull() {
        return mMode == Mode.PULL_FROM_START && !mRefreshing && isEnabled()
                && !mRefreshableView.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mDownY;
                if (!mDragging && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && isReadyForPull()) {
                    // Starts the pull from here, so the header does not jump by the slop.
                    mDownY = ev.getY();
                    mDragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the down event, e.g. an empty list.
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                return isReadyForPull();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    return onInterceptTouchEvent(ev);
                }
                if (mMode == Mode.DISABLED) {
                    mDragging = false;
                    animateHeaderTo(0);
                    return false;
                }
                int height = Math.max(0, (int) ((ev.getY() - mDownY) / FRICTION));
                setHeaderHeight(height);
                // The header labels are fixed Chinese strings, here and in startRefresh, whereas
                // the library takes its labels from string resources that can be set through its
                // layout attributes.
                mHeaderText.setText(height >= mHeaderHeight ? "松开刷新" : "下拉刷新");
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                if (mMode != Mode.DISABLED && mHeader.getLayoutParams().height >= mHeaderHeight) {
                    startRefresh();
                } else {
                    animateHeaderTo(0);
                }
                return true;
        }
        return false;
    }

    private void startRefresh() {
        mRefreshing = true;
        mHeaderText.setText("正在刷新…");
        mHeaderProgress.setVisibility(VISIBLE);
        animateHeaderTo(mHeaderHeight);
        if (mListener != null) {
            mListener.onPullDownToRefresh(this);
        }
    }

    private void setHeaderHeight(int height) {
        LayoutParams params = (LayoutParams) mHeader.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            mHeader.setLayoutParams(params);
        }
    }

    private void animateHeaderTo(int height) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofInt(mHeader.getLayoutParams().height, height);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderHeight((Integer) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }
}
