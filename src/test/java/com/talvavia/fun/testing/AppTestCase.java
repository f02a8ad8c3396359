package com.talvavia.fun.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ViewFlipper;

import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.module.login.UserHttpUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.concurrent.Callable;

import stubserver.FunServer;
import stubserver.SmsCarrier;

/**
 * Base of the app's Robolectric tests: the app from its manifest, the manifest's permissions
 * granted as an install grants them, the replacement server running with fresh state, and the
 * app's singletons cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        resetSingletons();
        // a static flag of MainActivity, true in a fresh process
        MainActivity.fromHome = true;
        app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        FunServer.start();
        FunServer.reset();
    }

    /**
     * The app's worker threads (HTTP calls, contact reading) may still run when a test ends; their
     * results are let in here, or they would post into the next test while it is being set up.
     */
    @After
    public void letWorkersFinish() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (appWorkerRunning()) {
                Thread.sleep(20);
                continue;
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!appWorkerRunning()) {
                return;
            }
        }
    }

    private static boolean appWorkerRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Looper.getMainLooper().getThread()) continue;
            for (StackTraceElement e : t.getValue()) {
                if (e.getClassName().startsWith("com.talvavia.fun.")) return true;
            }
        }
        return false;
    }

    @AfterClass
    public static void stopServer() {
        FunServer.stop();
    }

    /** Runs the main looper and waits, up to 15 s, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
        assertTrue("timed out waiting for: " + what, false);
    }

    /** Lets the app's background work and the main looper run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Signs a new user up through the app's own HTTP code (code by SMS, register, nickname) and
     * leaves that user logged in.
     */
    public static User signUp(final String mobile, String password, String nickname) {
        final String[] code = new String[1];
        UserHttpUtil.getVCode("http://api.example/register_api/request_register_vcode", mobile, new CommonCallback() {
            public void onSuccess() {
            }

            public void onFail(String msg) {
                throw new AssertionError("code request failed: " + msg);
            }
        });
        waitFor("register code for " + mobile, new Callable<Boolean>() {
            public Boolean call() {
                code[0] = smsCode(mobile);
                return code[0] != null;
            }
        });
        final boolean[] done = new boolean[1];
        // Register success opens the complete-profile page of the login flipper, so it needs one.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginFlipperHelper.getInstance().initFlipper(new ViewFlipper(host));
        UserHttpUtil.register(host, mobile, password, code[0], new UserHttpUtil.LoginCallback() {
            public void onSuccess(User user) {
                done[0] = true;
            }

            public void onFail(int c, String msg, String field) {
                throw new AssertionError("register failed: " + msg);
            }
        });
        waitFor("register " + mobile, new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        HashMap<String, String> map = new HashMap<>();
        map.put("nickname", nickname);
        final boolean[] named = new boolean[1];
        final String name = nickname;
        UserHttpUtil.updateUserInfo(map, new UserHttpUtil.LoginCallback() {
            public void onSuccess(User ignored) {
                // As the complete-profile page does: the reply carries no user.
                User user = AccountManager.getInstance().getCurrentLoginUser();
                user.setNickname(name);
                AccountManager.getInstance().setCurrentLoginUser(user);
                named[0] = true;
            }

            public void onFail(int c, String msg, String field) {
                throw new AssertionError("nickname failed: " + msg);
            }
        });
        waitFor("nickname of " + mobile, new Callable<Boolean>() {
            public Boolean call() {
                return named[0];
            }
        });
        return AccountManager.getInstance().getCurrentLoginUser();
    }

    /** The current user takes this Fun ID (user name), through the app's call. */
    public static void named(final String username) {
        final boolean[] done = new boolean[1];
        UserHttpUtil.attachUserName(username, new CommonCallback() {
            public void onSuccess() {
                User user = AccountManager.getInstance().getCurrentLoginUser();
                user.setUsername(username);
                AccountManager.getInstance().setCurrentLoginUser(user);
                done[0] = true;
            }

            public void onFail(String msg) {
                throw new AssertionError(msg);
            }
        });
        waitFor("user name", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** The digits of the last SMS that the carrier stand-in brought to this number, or null. */
    public static String smsCode(String mobile) {
        String text = SmsCarrier.lastMessageTo(mobile);
        if (text == null) {
            return null;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d{4,6}").matcher(text);
        return m.find() ? m.group() : null;
    }

    /**
     * The app keeps its managers in static singletons, which outlive an activity and, in the
     * same test JVM, a test: each test starts with none, as a fresh process would.
     */
    private static void resetSingletons() throws Exception {
        File root = new File("target/classes");
        resetIn(root, root);
    }

    private static void resetIn(File root, File dir) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                resetIn(root, f);
                continue;
            }
            String path = root.toURI().relativize(f.toURI()).getPath();
            if (!path.startsWith("com/talvavia/fun/") || !path.endsWith(".class") || path.contains("/R$") || path.endsWith("/R.class")) {
                continue;
            }
            Class<?> c;
            try {
                c = Class.forName(path.substring(0, path.length() - 6).replace('/', '.'), false, AppTestCase.class.getClassLoader());
            } catch (Throwable e) {
                continue;
            }
            Field[] fields;
            try {
                fields = c.getDeclaredFields();
            } catch (Throwable e) {
                continue;
            }
            for (Field field : fields) {
                int m = field.getModifiers();
                // the Application instance is the one Robolectric made for this test: it stays
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c
                        && !android.app.Application.class.isAssignableFrom(c)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
