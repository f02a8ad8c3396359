package com.talvavia.fun.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.libs.slide.SlideView;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubdevices.CameraDevice;
import stubserver.FunServer;

/**
 * Steps of the snap and magic-box tests, taken through the app's own screens: start the app,
 * log in and out, take a photo, find rows and touch them as a finger does.
 */
public final class SnapSteps {

    private static ActivityController<MainActivity> mainController;
    private static long downTime;

    private SnapSteps() {
    }

    /** The launcher as a device starts it: the start screen. */
    public static ActivityController<LoginActivity> launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup();
    }

    /** The launcher; a logged-in user is led on to MainActivity. */
    public static MainActivity openApp() {
        return enterMain(launch());
    }

    /** On the start screen: 手机号登录, mobile and password typed, 登录 pressed, the main screen. */
    public static MainActivity logIn(ActivityController<LoginActivity> login, String mobile, String password) {
        typeLogin(login, mobile, password);
        return enterMain(login);
    }

    /** On the start screen: 手机号登录, mobile and password typed, 登录 pressed, until it is done. */
    public static void typeLogin(final ActivityController<LoginActivity> login, String mobile, String password) {
        login.get().findViewById(R.id.mobile_login_lay).performClick();
        AppTestCase.settle(100);
        View page = LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_login);
        type(page.findViewById(R.id.phone_edit), mobile);
        type(page.findViewById(R.id.password_edit), password);
        View button = page.findViewById(R.id.loading_bt);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppTestCase.waitFor("login leads to the main screen", new Callable<Boolean>() {
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
    }

    /** The main screen the start screen started; the start screen goes once it is up. */
    public static MainActivity enterMain(ActivityController<LoginActivity> login) {
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertNotNull("the start screen led nowhere", next);
        assertTrue(next.getComponent().getClassName().endsWith("MainActivity"));
        login.pause();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        login.stop().destroy();
        AppTestCase.settle(300);
        return mainController.get();
    }

    /**
     * Stories tab → settings → 退出 → 确定; the main screen leads back to the start screen, which
     * comes up before the main screen goes, as on a device.
     */
    public static ActivityController<LoginActivity> logOut(final MainActivity main) {
        main.findViewById(R.id.table_left_lay).performClick();
        main.findViewById(R.id.story_title_setting_image).performClick();
        AppTestCase.settle(200);
        main.findViewById(R.id.logout_lay).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        sure.findViewById(R.id.dialog_sure).performClick();
        AppTestCase.waitFor("logout", new Callable<Boolean>() {
            public Boolean call() {
                return main.isFinishing();
            }
        });
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next.getComponent().getClassName().endsWith("LoginActivity"));
        mainController.pause();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, next).setup();
        mainController.stop().destroy();
        mainController = null;
        return login;
    }

    /** Logs out of the app and logs in as the other user. */
    public static MainActivity switchUser(MainActivity main, String mobile, String password) {
        return logIn(logOut(main), mobile, password);
    }

    /** The current user follows the one with this mobile, through the app's friend call. */
    public static int follow(String mobile) {
        final User friend = new User();
        friend.setUid(FunServer.user(mobile).get("uid").getAsInt());
        friend.setNickname(FunServer.user(mobile).get("nickname").getAsString());
        final boolean[] done = new boolean[1];
        FriendHttpUtil.addFriend(friend, "", "", new CommonCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFail(String msg) {
                throw new AssertionError("follow failed: " + msg);
            }
        });
        AppTestCase.waitFor("follow " + mobile, new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        return friend.getUid();
    }

    /**
     * The shutter pressed briefly on the camera page: a photo of CameraDevice.scene is taken and
     * the editing screen opens. The first time, the preview surface comes up as on a device.
     */
    public static void takePhoto(MainActivity main) {
        recordVideo(main, 0);
    }

    /**
     * The shutter held this long (400 ms or more records a video), then lifted. Meanwhile the
     * recording bar's frames do not move the clock on by themselves.
     */
    public static void recordVideo(MainActivity main, long millis) {
        Duration frame = ShadowChoreographer.getFrameDelay();
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        TextureView texture = (TextureView) main.findViewById(R.id.camera_texture);
        if (!texture.isAvailable()) {
            CameraDevice.surfaceReady(texture);
        }
        View shutter = main.findViewById(R.id.table_center_lay);
        finger(main, shutter, MotionEvent.ACTION_DOWN);
        run(millis);
        finger(main, shutter, MotionEvent.ACTION_UP);
        ShadowChoreographer.setFrameDelay(frame);
        AppTestCase.settle(300);
    }

    /** The shown view with this id in the activity, or null. */
    public static View shown(Activity activity, int id) {
        return shown(activity.getWindow().getDecorView(), id);
    }

    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = shown(g.getChildAt(i), id);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The shown TextView under root whose text is this, or null. */
    public static TextView shownText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView v = shownText(g.getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Waits, the clock running, until a TextView with this text shows in the activity. */
    public static TextView waitForText(final Activity activity, final String text) {
        final TextView[] found = new TextView[1];
        waitWithClock("\"" + text + "\" on screen", new Callable<Boolean>() {
            public Boolean call() {
                found[0] = shownText(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Like AppTestCase.waitFor, with the main looper's clock moving on as the test waits. */
    public static void waitWithClock(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }

    /** The shown list row (msg_item_lay) under root that shows all these texts, or null. */
    public static View rowShowing(View root, String... texts) {
        if (root.getId() == R.id.msg_item_lay && root.isShown()) {
            for (String t : texts) {
                if (shownText(root, t) == null) {
                    return null;
                }
            }
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = rowShowing(g.getChildAt(i), texts);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The slide menu entry with this label of a list row (in the SlideView around it). */
    public static View menu(View row, String label) {
        View v = row;
        while (!(v instanceof SlideView)) {
            v = (View) v.getParent();
        }
        return shownText(v, label);
    }

    /** Waits, the clock running, until a list row under root shows all these texts. */
    public static View waitForRow(final View root, final String... texts) {
        final View[] found = new View[1];
        waitWithClock("a row showing " + java.util.Arrays.toString(texts), new Callable<Boolean>() {
            public Boolean call() {
                found[0] = rowShowing(root, texts);
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The text of the shown view with this id in the activity. */
    public static String text(Activity activity, int id) {
        return ((TextView) shown(activity, id)).getText().toString();
    }

    /** Waits, the clock running, until a toast with this text was shown. */
    public static void toasted(final String text) {
        waitWithClock("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** The server's uid of the user with this mobile. */
    public static int uid(String mobile) {
        return FunServer.user(mobile).get("uid").getAsInt();
    }

    /** Types into an EditText, or into the EditText inside a compound input. */
    public static void type(View input, String text) {
        EditText edit = input instanceof EditText ? (EditText) input : (EditText) input.findViewById(R.id.edit);
        edit.setText(text);
    }

    /**
     * A finger event at the middle of the view, given to the activity's window as the screen
     * gives it: the window routes it to whatever view lies there.
     */
    public static void finger(Activity activity, View v, int action) {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        fingerAt(activity, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
    }

    private static void fingerAt(Activity activity, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        MotionEvent e = MotionEvent.obtain(downTime, now, action, x, y, 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger down and up on the view (a tap). */
    public static void tap(Activity activity, View v) {
        run(50);
        finger(activity, v, MotionEvent.ACTION_DOWN);
        finger(activity, v, MotionEvent.ACTION_UP);
        AppTestCase.settle(50);
    }

    /** A finger put on the view and held there while the clock runs on (a long press is 200 ms). */
    public static void hold(Activity activity, View v, long millis) {
        finger(activity, v, MotionEvent.ACTION_DOWN);
        run(millis);
    }

    /** The main looper's clock moves on by this much, its due work done on the way. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A finger drawn from the right end of the view to its left end, and lifted. */
    public static void swipeLeft(Activity activity, View v) {
        run(50);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float y = at[1] + v.getHeight() / 2f;
        fingerAt(activity, MotionEvent.ACTION_DOWN, at[0] + v.getWidth() - 5, y);
        for (int x = at[0] + v.getWidth() - 25; x > at[0]; x -= 20) {
            fingerAt(activity, MotionEvent.ACTION_MOVE, x, y);
        }
        fingerAt(activity, MotionEvent.ACTION_UP, at[0] + 5, y);
        run(300);
    }

    /** A finger drawn down from the top of the view, far enough to start a refresh, and lifted. */
    public static void pullDown(Activity activity, View v) {
        run(50);
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f;
        fingerAt(activity, MotionEvent.ACTION_DOWN, x, at[1] + 5);
        for (int dy = 25; dy <= 405; dy += 20) {
            fingerAt(activity, MotionEvent.ACTION_MOVE, x, at[1] + dy);
        }
        fingerAt(activity, MotionEvent.ACTION_UP, x, at[1] + 405);
    }
}
