/*
 * Keeps a stack of pages shown in a ViewFlipper. showNext asks the subclass to create a page view,
 * appends it as the newest child, records a FlipperItem and displays it. showPrevious displays the
 * second-to-last entry, removes the last child and pops its entry. indexArray maps each page id to
 * a child index or -1, and getView reads it. initFlipper must run before any navigation, and
 * cleanUp empties everything while destroy also drops the flipper.
 */
package com.talvavia.fun.libs.filpper;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;

public abstract class BaseFlipperHelper {
    public abstract int getCount();

    public abstract View createView(final int next_id, final Context mContext);

    public abstract boolean onBackPress(final Context mContext);

    public abstract void setLeftAnim(final ViewFlipper viewFlipper, final Context mContext);

    public abstract void setRightAnim(final ViewFlipper viewFlipper, final Context mContext);

    private ArrayList<FlipperItem> mRouteList = new ArrayList<FlipperItem>();
    private ViewFlipper viewFlipper = null;

    /**
     * Is -1 when no page is shown. The field is public, so outside writes change the duplicate
     * checks in the show methods.
     */
    public int currentViewId = -1;
    /**
     * Per page id, the child index of its newest route entry, or -1. A page can be pushed more
     * than once when its pushes are not consecutive.
     */
    private int[] indexArray;

    /**
     * 每次重新开始都要调用一次
     */
    public void initFlipper(final ViewFlipper viewFlipper) {
        this.viewFlipper = viewFlipper;
        indexArray = new int[getCount()];
        cleanUp();
    }

    public void showNext(final int next_id, final Context mContext) {
        LogUtil.i("BaseFlipperHelper", "BaseFlipperHelper showNext, viewFlipper=" + viewFlipper + " indexArray.len="
                + getCount() + " next_id=" + next_id);

        // Pushing the page already shown is ignored, so consecutive duplicates never enter the
        // route list.
        if (currentViewId == next_id) {
            LogUtil.i("BaseFlipperHelper", "BaseFlipperHelper showNext, currentViewI = next_id");
            return;
        }

        // Set before the range check, so an out-of-range next_id is still stored as currentViewId
        // even though no view is added.
        currentViewId = next_id;
        if (next_id <= getCount() - 1 && next_id >= 0) {
            final View nextView = createView(next_id, mContext);
            final int num = viewFlipper.getChildCount();
            viewFlipper.addView(nextView);
            // The new child's index is the child count before adding, e.g. with 2 children the new
            // view lands at index 2.
            indexArray[next_id] = num;
            FlipperItem item = new FlipperItem();
            item.id = indexArray[next_id];
            item.viewId = next_id;
            mRouteList.add(item);
            viewFlipper.setDisplayedChild(indexArray[next_id]);
        } else {
            LogUtil.e("BaseFlipperHelper", "BaseFlipperHelper showNext, next_id=" + next_id + " count=" + getCount()
                    + " , do nothing");
        }
    }

    public Boolean showPrevious(final Context mContext) {
        LogUtil.i("BaseFlipperHelper", "BaseFlipperHelper showPrevious, mRouteList.size = " + mRouteList.size());
        final int size = mRouteList.size();
        // With fewer than two entries there is no earlier page, and false reports that nothing was
        // popped.
        if (size < 2) {
            LogUtil.i("BaseFlipperHelper", "BaseFlipperHelper showPrevious, size<2, do nothing");
            return false;
        }
        final FlipperItem item = mRouteList.get(size - 2);

        // Returns true without popping when the earlier entry's page is already current.
        if (currentViewId == item.viewId) {
            LogUtil.i("BaseFlipperHelper", "BaseFlipperHelper showPrevious, currentViewI = next_id");
            return true;
        }
        currentViewId = item.viewId;
        viewFlipper.setDisplayedChild(item.id);
        // Switch to the earlier child first, then remove the top child and pop its route entry.
        // indexArray then maps the popped page to its earlier entry on the stack, or -1.
        viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
        // Example: with route A(0), B(1), A(2), popping A(2) leaves indexArray[A] at 0 again.
        releaseIndex(mRouteList.remove(size - 1).viewId);
        return true;
    }


    /**
     * 切换页面时需要的动画
     */
    public void showNextWithAnim(final int next_id, final Context mContext) {
        if (currentViewId == next_id) {
            return;
        }
        currentViewId = next_id;
        if (next_id <= getCount() - 1 && next_id >= 0) {
            final View nextView = createView(next_id, mContext);
            final int num = viewFlipper.getChildCount();
            viewFlipper.addView(nextView);
            indexArray[next_id] = num;
            FlipperItem item = new FlipperItem();
            item.id = indexArray[next_id];
            item.viewId = next_id;
            mRouteList.add(item);

            // setLeftAnim runs before setDisplayedChild so that whatever it configures on the
            // flipper applies to this switch.
            setLeftAnim(viewFlipper, mContext);
            viewFlipper.setDisplayedChild(indexArray[next_id]);
        }

    }

    /**
     * 选择性重载
     */
    public Boolean showPreviousWithAnim(final Context mContext) {
        final int size = mRouteList.size();
        if (size < 2) {
            return false;
        }
        final FlipperItem item = mRouteList.get(size - 2);
        if (currentViewId == item.viewId) {
            return true;
        }
        currentViewId = item.viewId;
        // Same ordering as in showNextWithAnim: setRightAnim configures the flipper before the
        // switch.
        setRightAnim(viewFlipper, mContext);
        viewFlipper.setDisplayedChild(item.id);
        viewFlipper.removeViewAt(viewFlipper.getChildCount() - 1);
        releaseIndex(mRouteList.remove(size - 1).viewId);
        return true;
    }

    /**
     * 清空所有页面，但保留Flipper。
     * 如需一次性清除Flipper，请调用destroy
     */
    public void cleanUp() {
        mRouteList.clear();
        currentViewId = -1;
        // indexArray is rebuilt using the current getCount(), so a changed page count takes effect
        // here.
        final int len = getCount();
        indexArray = new int[len];
        for (int i = 0; i < len; i++) {
            indexArray[i] = -1;
        }
        if (viewFlipper != null) {
            viewFlipper.removeAllViews();
        }
    }

    public void destroy() {
        cleanUp();
        if (viewFlipper != null) {
            viewFlipper.removeAllViews();
        }
        // After this, the show methods need initFlipper again, because they use viewFlipper
        // directly.
        viewFlipper = null;
    }


    private void releaseIndex(final int viewId) {
        // Resets the slot, then scans the remaining routes from oldest to newest. The slot ends at
        // the newest remaining entry for that page, or -1 if none remains.
        indexArray[viewId] = -1;
        for (FlipperItem route : mRouteList) {
            if (route.viewId == viewId) {
                indexArray[viewId] = route.id;
            }
        }
    }

    public View getView(int viewID) {
        // Returns null for ids outside 0..getCount()-1, for pages not on the stack, and when the
        // recorded index has no child.
        if (viewID > getCount() - 1 || viewID < 0 || indexArray[viewID] == -1) {
            return null;
        } else if (indexArray[viewID] != -1 && viewFlipper.getChildAt(indexArray[viewID]) == null) {
            return null;
        }

        return viewFlipper.getChildAt(indexArray[viewID]);
    }
}
