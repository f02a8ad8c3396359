/*
 * Stands for the animated expandable list widget (AnimatedExpandableListView with its nested
 * AnimatedExpandableListAdapter) that the app keeps in the pull-to-refresh package. Small
 * replacement written from the app's callers: groups expand and collapse for real; the "with
 * animation" forms fade the group's child rows in after expanding or out before collapsing.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * Unlike the library widget, which animates a group by growing or shrinking its height through a
 * placeholder child row (getChildrenCount then reports one row), this stub only fades alpha, so
 * row heights change at once and getChildrenCount always reports the real count.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 250;

    private AnimatedExpandableListAdapter mAdapter;
    private int mCollapsingGroup = -1;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter is accepted here and simply turns the fades off, whereas the library
        // widget throws ClassCastException for an adapter that is not an
        // AnimatedExpandableListAdapter.
        mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    public boolean expandGroupWithAnimation(final int groupPos) {
        if (mAdapter == null || isGroupExpanded(groupPos)) {
            return expandGroup(groupPos);
        }
        // Rows built for this group during the fade window start transparent and fade in.
        mAdapter.fadeInGroup = groupPos;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null && mAdapter.fadeInGroup == groupPos) {
                    mAdapter.fadeInGroup = -1;
                }
            }
        }, ANIMATION_DURATION);
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(final int groupPos) {
        if (!isGroupExpanded(groupPos)) {
            return false;
        }
        if (mCollapsingGroup == groupPos) {
            return true;
        }
        final ArrayList<View> rows = new ArrayList<>();
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packed = getExpandableListPosition(first + i);
            if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packed) == groupPos) {
                rows.add(getChildAt(i));
            }
        }
        if (rows.isEmpty()) {
            return collapseGroup(groupPos);
        }
        mCollapsingGroup = groupPos;
        for (View row : rows) {
            row.animate().alpha(0f).setDuration(ANIMATION_DURATION);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                mCollapsingGroup = -1;
                collapseGroup(groupPos);
                // The rows go back to the recycler, so they must be opaque again.
                for (View row : rows) {
                    row.animate().cancel();
                    row.setAlpha(1f);
                }
            }
        }, ANIMATION_DURATION);
        return true;
    }

    public boolean expandGroupNoAnimation(int groupPos) {
        return expandGroup(groupPos);
    }

    public boolean collapseGroupNoAnimation(int groupPos) {
        return collapseGroup(groupPos);
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private int fadeInGroup = -1;

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupPosition == fadeInGroup && view != null) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(ANIMATION_DURATION);
            }
            return view;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
