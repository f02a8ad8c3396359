package com.talvavia.fun.module.cameraview;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.talvavia.fun.utils.LogUtil;

public class BrightHelper {
    private static final String TAG = "BrightHelper";

    /**
     * 获取当前屏幕亮度值 0~255
     */
    private static int getScreenBrightness(Activity activity) {
        // If the setting can't be read, the error is logged and 0 is returned.
        int nowBrightnessValue = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            nowBrightnessValue = Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        }
        return nowBrightnessValue;
    }

    /**
     * 局部更改Activity亮度 0~255
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0..255 to the window's 0..1 fraction; for example, 128 gives about 0.502. This
        // changes only this window, not the system setting.
        lp.screenBrightness = brightness / (float)255;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 实现拍照闪屏效果
     */
    public static void flashLight(final Activity activity, final View view) {
        // Read before the flash is posted, so the value restored is the brightness from before the
        // flash.
        final int lastScreenBrightness = getScreenBrightness(activity);
        final float lastWindowBrightness = activity.getWindow().getAttributes().screenBrightness;
        view.post(new Runnable() {
            public void run() {
                /**
                 * 叠加一个全屏白色
                 */
                view.setBackgroundColor(Color.WHITE);
                /**
                 * 调亮屏幕
                 */
                setBrightness(activity, 255);
            }
        });
        // Runs about 500 ms after the first runnable is posted. It writes the saved window
        // brightness back, including the "follow system" value.
        view.postDelayed(new Runnable() {
            public void run() {
                /**
                 * 去除叠加的全屏白色
                 */
                view.setBackgroundColor(Color.TRANSPARENT);
                /**
                 * 亮度调回
                 */
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                lp.screenBrightness = lastWindowBrightness;
                activity.getWindow().setAttributes(lp);
            }
        }, 500);

    }
}
