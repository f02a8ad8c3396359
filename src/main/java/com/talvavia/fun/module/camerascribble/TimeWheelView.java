/*
 * Shows a popup holding a 1 to 10 number wheel at the bottom of the anchor's window and reports
 * the chosen number when the popup closes. The wheel starts at flashTime when it lies in 1 to 10,
 * and at 4 otherwise. Tapping a different item scrolls to it, and tapping the current item closes
 * the popup. Every dismissal reports the current index plus one.
 */
package com.talvavia.fun.module.camerascribble;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.libs.wheelview.OnWheelClickedListener;
import com.talvavia.fun.libs.wheelview.WheelView;
import com.talvavia.fun.libs.wheelview.adapters.ArrayWheelAdapter;

public class TimeWheelView {

    private static final String[] DEFAULT = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

    public static void showFlashTimeWheel(Context context, View anchor, int flashTime, TimeWheelView.WheelSelectListener wheelSelectListener) {
        int currentNum = 4;
        // For example, flashTime 7 selects index 6, while 0 or 11 falls back to 4, which is index
        // 3.
        if (flashTime - 1 >= 0 && flashTime - 1 <= 9) {
            currentNum = flashTime;
        }
        final WheelView wheel = new WheelView(context);
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<>(context, DEFAULT);
        adapter.setItemResource(R.layout.wheel_clock_item);
        adapter.setItemTextResource(R.id.wheel_clock_item_num);
        adapter.setEmptyItemResource(R.layout.wheel_clock_item_empty);
        wheel.setViewAdapter(adapter);
        wheel.setVisibleItems(3);
        wheel.setCurrentItem(currentNum - 1);

        RelativeLayout clockLay = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.scribble_clock_view, null);
        RelativeLayout lay = (RelativeLayout) clockLay.findViewById(R.id.scribble_clock_content);
        lay.addView(wheel);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wheel.setLayoutParams(params);

        clockLay.setPadding(20, 20, 20, 20);
        // Focusable, with a background drawable set, so an outside touch or back closes it, and
        // that close also fires the selection callback.
        final PopupWindow popupWindow = new PopupWindow(clockLay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This runs on every dismissal, so the listener gets the wheel's current value
                // even when the popup is closed by an outside touch.
                wheelSelectListener.onSelected(wheel.getCurrentItem() + 1);
            }
        });

        wheel.addClickingListener(new OnWheelClickedListener() {
            @Override
            public void onItemClicked(WheelView wheel, int itemIndex) {
                if (itemIndex != wheel.getCurrentItem()) {
                    wheel.setCurrentItem(itemIndex, true);
                } else {
                    popupWindow.dismiss();
                }
            }
        });
    }

    public interface WheelSelectListener {
        
        /**
         * selectedNum is 1-based, from 1 to 10.
         */
        void onSelected(int selectedNum);
    }
}
