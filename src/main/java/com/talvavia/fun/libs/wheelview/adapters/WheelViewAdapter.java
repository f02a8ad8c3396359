/*
 * Gives WheelView an item count, a view per item index, and blank rows used as padding.
 */
package com.talvavia.fun.libs.wheelview.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * 滚轮数据适配器
 */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * 首尾空白项(让首项、末项也能滚到中间)
     */
    View getEmptyItem(View convertView, ViewGroup parent);
}
