/*
 * Converts dp to pixels and reads screen size, status-bar height and the full-screen flag. These
 * come from the context's resources, its window manager, or an activity's window.
 */
package com.talvavia.fun.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen sizes in pixels.
 */
public class ScreenUtil {

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 3 dp at
        // density 1.5 is 4.5, plus 0.5 gives 5.0, so 5 rather than 4.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return getMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getMetrics(context).heightPixels;
    }

    /**
     * The height the system declares for the status bar, or 0 if it declares none.
     */
    public static int getStatusBarHeight(Context context) {
        // Looks the dimension up by name among the platform's own resources. An id of 0 means the
        // platform defines no such resource.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean isFullScreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // The metrics come from the default display, so width and height follow the current
        // orientation.
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
