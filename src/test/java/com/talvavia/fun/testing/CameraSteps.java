package com.talvavia.fun.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.talvavia.fun.R;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import stubdevices.CameraDevice;

/**
 * Steps of the camera and editing tests: a new user on the camera page with CameraDevice as
 * the phone's camera and keyboard, fingers on the screen on the test clock, and what the
 * editing screen shows.
 */
public final class CameraSteps {

    public static ActivityController<MainActivity> controller;

    private CameraSteps() {
    }

    /** Signs a new user up, opens the app (launcher → camera page) and lets its preview start. */
    public static MainActivity openCamera(String mobile) {
        return openCamera(mobile, 2);
    }

    /** The same on a phone with this many lenses. */
    public static MainActivity openCamera(String mobile, int lenses) {
        CameraDevice.install(lenses);
        AppTestCase.signUp(mobile, "pass1234", "Cam");
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        login.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        AppTestCase.settle(200);
        CameraDevice.keyboard(main);
        CameraDevice.surfaceReady((TextureView) main.findViewById(R.id.camera_texture));
        advance(50);
        return main;
    }

    /** The test clock moves on by ms, running what falls due. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One finger event at window point (x, y), as the screen delivers it. */
    public static void finger(MainActivity main, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        main.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A tap at window point (x, y). */
    public static void tap(MainActivity main, float x, float y) {
        finger(main, MotionEvent.ACTION_DOWN, x, y);
        advance(50);
        finger(main, MotionEvent.ACTION_UP, x, y);
        advance(50);
    }

    /** A finger drawn from one window point to another in steps of 20 ms. */
    public static void drag(MainActivity main, float x0, float y0, float x1, float y1) {
        finger(main, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 10; i++) {
            advance(20);
            finger(main, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        finger(main, MotionEvent.ACTION_UP, x1, y1);
        advance(50);
    }

    /** A tap on the middle of a shown view. */
    public static void tap(MainActivity main, View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        tap(main, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    /** A finger on the shutter (the tab bar's centre) for ms, then lifted. */
    public static void shutter(MainActivity main, long ms) {
        View take = main.findViewById(R.id.table_center_lay);
        int[] at = new int[2];
        take.getLocationInWindow(at);
        float x = at[0] + take.getWidth() / 2f;
        float y = at[1] + take.getHeight() / 2f;
        finger(main, MotionEvent.ACTION_DOWN, x, y);
        advance(ms);
        finger(main, MotionEvent.ACTION_UP, x, y);
        advance(50);
    }

    /** The photo the editing screen shows, or null when it shows none. */
    public static Bitmap shownPhoto(MainActivity main) {
        ImageView photo = (ImageView) main.findViewById(R.id.scribble_image);
        return photo != null && photo.isShown() ? ((BitmapDrawable) photo.getDrawable()).getBitmap() : null;
    }

    /**
     * The newest file in dir whose name starts with prefix, or null. (The app's folders are fixed
     * when FileConfig loads, so they are the same for every test of a run.)
     */
    public static File newest(String dir, String prefix) {
        File newest = null;
        File[] files = new File(dir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().startsWith(prefix) && (newest == null || files[i].lastModified() >= newest.lastModified())) {
                newest = files[i];
            }
        }
        return newest;
    }

    /** Taps the row of the receiver list that shows this name. */
    public static void pick(MainActivity main, ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (SnapSteps.shownText(row, name) != null) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                advance(50);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
