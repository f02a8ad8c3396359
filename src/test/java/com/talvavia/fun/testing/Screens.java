package com.talvavia.fun.testing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Steps a user takes on the app's own screens: typing into its fields, pressing its buttons,
 * following the activities it starts, and logging in through LoginActivity.
 */
public final class Screens {

    private Screens() {
    }

    /** Types into a field under root: an EditText, or the app's ErrorTipsEditText around one. */
    public static void type(View root, int id, String text) {
        View field = root.findViewById(id);
        EditText edit = field instanceof EditText ? (EditText) field : (EditText) field.findViewById(R.id.edit);
        edit.requestFocus();
        edit.setText(text);
    }

    /** The error an ErrorTipsEditText under root shows, or null when it shows none. */
    public static String error(View root, int id) {
        TextView text = (TextView) root.findViewById(id).findViewById(R.id.error_msg_text);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /** A finger down and up on the LoadingBt under root (it acts on the touch-down). */
    public static void press(View root, int id) {
        View button = root.findViewById(id).findViewById(R.id.loading_bt);
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        AppTestCase.settle(0);
    }

    /** Page n of the login flow, once LoginActivity shows it. */
    public static View loginPage(final int n) {
        waitWithClock("login page " + n, new Callable<Boolean>() {
            public Boolean call() {
                return LoginFlipperHelper.getInstance().currentViewId == n;
            }
        });
        return LoginFlipperHelper.getInstance().getView(n);
    }

    /**
     * The next of the app's own activities that it starts, waiting for it; it must be of the given
     * class. Intents for other apps (a chooser, the SMS app) that a test handled already are passed.
     */
    public static Intent started(Class<?> activity) {
        final Intent[] next = new Intent[1];
        waitWithClock("start of " + activity.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                do {
                    next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                } while (next[0] != null && next[0].getComponent() == null);
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        assertEquals(activity.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Like AppTestCase.waitFor, but the main looper's clock moves on with real time, so the app's
     * delayed steps (postDelayed) come due while the test waits for their outcome.
     */
    public static void waitWithClock(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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

    /** This phone forgets its user, as a fresh install does; the account stays on the server. */
    public static void forgetUser() {
        AccountManager.getInstance().setCurrentLoginUser(null);
    }

    /** Opens the app, logs in with mobile number and password (手机号登录), and opens MainActivity. */
    public static MainActivity logIn(String mobile, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.mobile_login_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_login);
        type(page, R.id.phone_edit, mobile);
        type(page, R.id.password_edit, password);
        press(page, R.id.login_loading_bt);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        AppTestCase.settle(300);
        return main;
    }
}
