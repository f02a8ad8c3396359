package com.talvavia.fun.libs.wheelview;

/**
 * 滚轮项点击回调
 */
public interface OnWheelClickedListener {
    /**
     * @param wheel     被点击的滚轮
     * @param itemIndex 被点击项的序号
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
