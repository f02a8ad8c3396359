/*
 * Supplies wheel rows from an array, inflating optional layouts or building a plain centred
 * TextView when none is set. getItem binds String.valueOf of the element to the row's text view,
 * and getEmptyItem returns a blank row.
 */
package com.talvavia.fun.libs.wheelview.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 数组滚轮适配器：每项的文字为items[i].toString()
 */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {

    private Context context;
    private T[] items;
    /**
     * A value of 0 means no layout; newView then builds a TextView.
     */
    private int itemResource = 0;
    private int itemTextResource = 0;
    private int emptyItemResource = 0;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /**
     * 项布局
     */
    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    /**
     * 项布局中显示文字的TextView的id
     */
    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    /**
     * 空白项布局
     */
    public void setEmptyItemResource(int emptyItemResource) {
        this.emptyItemResource = emptyItemResource;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(itemResource, parent);
        // The text view is looked up by id only when both the layout and the id are set; otherwise
        // the row itself is cast to TextView, so a custom layout without an id must have a
        // TextView root.
        TextView text = (TextView) (itemResource != 0 && itemTextResource != 0 ? view.findViewById(itemTextResource) : view);
        // A null element shows as "null".
        text.setText(String.valueOf(items[index]));
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        if (convertView != null) {
            return convertView;
        }
        View view = newView(emptyItemResource, parent);
        // Only the built-in row is known to be a TextView, so only it gets its text cleared.
        if (emptyItemResource == 0) {
            ((TextView) view).setText("");
        }
        return view;
    }

    private View newView(int resource, ViewGroup parent) {
        if (resource != 0) {
            return LayoutInflater.from(context).inflate(resource, parent, false);
        }
        TextView text = new TextView(context);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        // Padding is in pixels, text size in scaled pixels.
        text.setPadding(0, 12, 0, 12);
        return text;
    }
}
