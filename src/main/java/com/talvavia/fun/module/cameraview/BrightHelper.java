/*
 * Changes the screen brightness of a single Activity window and plays a short white flash as a
 * capture effect. flashLight saves the window's current brightness, posts a white background at
 * full brightness, and then restores both after a delay.
 */
package com.talvavia.fun.module.cameraview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

public class BrightHelper {
    /**
     * 局部更改Activity亮度 0~255
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0–255 onto the window's 0.0–1.0 scale; 128 gives about 0.502. The float cast
        // matters, because integer division would give 0 for every value below 255.
        lp.screenBrightness = brightness / (float)255;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 实现拍照闪屏效果
     */
    public static void flashLight(final Activity activity, final View view) {
        // The value is read before anything is posted, so the restore returns to the brightness
        // from before the flash, not the flashed one.
        final float lastWindowBrightness = activity.getWindow().getAttributes().screenBrightness;
        // Both runnables run on the view's UI thread, where the window attributes and the
        // background are changed.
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
