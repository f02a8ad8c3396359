/*
 * Drives LoginActivity under Robolectric as a user would, by clicking views, typing into fields
 * and answering started intents. Each result is checked against both the app's current user in
 * AccountManager and the stub server's records in FunServer, plus the stub SMS inbox. Pages of the
 * login flipper are reached through Screens helpers, and background requests are awaited by
 * polling a condition with waitFor or by letting queued work run with settle. Every test signs up
 * under its own mobile number, and several call Screens.forgetUser between an earlier sign-up and
 * a fresh login.
 */
package com.talvavia.fun.module.login;

import static com.talvavia.fun.testing.Screens.error;
import static com.talvavia.fun.testing.Screens.loginPage;
import static com.talvavia.fun.testing.Screens.press;
import static com.talvavia.fun.testing.Screens.started;
import static com.talvavia.fun.testing.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvavia.fun.R;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.clip.ClipActivity;
import com.talvavia.fun.module.friend.FriendFlipper;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.Screens;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.SecurityUtil;
import com.talvavia.fun.wxapi.WXEntryActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubdevices.PhoneBook;
import stubserver.FunServer;
import stubserver.SmsCarrier;

/**
 * The account jobs from LoginActivity: register, the SMS-up fallback, the profile,
 * recommendations, login, password reset, QQ and WeChat login, binding a mobile, logout, the
 * forced logout, and push.
 */
public class AccountJobsTest extends AppTestCase {

    /**
     * setup() runs the activity through its whole start-up lifecycle, so callers can click its
     * views as soon as this returns.
     */
    private LoginActivity openApp() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Reads the singleton on every call, so the result follows each login and logout; after a
     * logout the tests expect uid 0 here.
     */
    private User me() {
        return AccountManager.getInstance().getCurrentLoginUser();
    }

    /** Types the number, taps the code button, and types the code the phone received. */
    private void codeBySms(View page, int phone, int button, int code, final String mobile) {
        // The inbox size is taken before the tap, so a code sent earlier to the same number cannot
        // satisfy the wait below; only a new message together with the success toast ends it.
        final int before = SmsCarrier.inbox(mobile).size();
        type(page, phone, mobile);
        page.findViewById(button).performClick();
        waitFor("code SMS to " + mobile, new Callable<Boolean>() {
            public Boolean call() {
                return SmsCarrier.inbox(mobile).size() > before && "验证码发送成功".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Typed only after the wait, because the new code is not in the inbox until then.
        type(page, code, smsCode(mobile));
    }

    /** Sign-up through the register page; returns the complete-profile page it leads to. */
    private View registerOnScreen(String mobile) {
        openApp().findViewById(R.id.mobile_register_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_register);
        codeBySms(page, R.id.phone_edit, R.id.auth_code_bt, R.id.auth_code_edit, mobile);
        type(page, R.id.password_edit, "secret1");
        press(page, R.id.register_loading_bt);
        // Returning the complete-profile page lets callers keep typing into it.
        return loginPage(LoginFlipperHelper.view_complete_info);
    }

    /**
     * The emptiness check comes before the equality check because FunServer.sid returns "" for a
     * logged-out user, and an empty sid on both sides must not pass as a session.
     */
    private void assertSessionOf(int uid) {
        assertEquals(uid, me().getUid());
        assertFalse(me().getSid().isEmpty());
        assertEquals(FunServer.sid(uid), me().getSid());
    }

    @Test
    public void registerWithSmsCodeLeadsToCompleteProfile() {
        registerOnScreen("13800000101");
        assertSessionOf(FunServer.user("13800000101").get("uid").getAsInt());
        // A session exists, yet isLogin stays false while the profile is unfinished.
        assertFalse(AccountManager.getInstance().isLogin());
    }

    @Test
    public void noCodeReceivedSendsAnSmsUpAndRegisters() {
        // The controller is kept because the test later pauses and resumes the activity.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.mobile_register_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_register);
        // No code is typed here, so the form can only finish through the fallback.
        type(page, R.id.phone_edit, "13800000201");
        type(page, R.id.password_edit, "secret1");
        page.findViewById(R.id.auth_code_bt).performClick();
        View noCode = page.findViewById(R.id.register_not_get_vcode_tx);
        assertEquals(View.INVISIBLE, noCode.getVisibility());
        // Advancing the paused main looper by 21 seconds runs the delayed work that reveals the
        // fallback, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(View.VISIBLE, noCode.getVisibility());

        noCode.performClick();
        // The tap starts an ACTION_SENDTO intent; the scheme-specific part of its data is the
        // recipient number, and sms_body is the prepared text.
        Intent sms = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // the user sends the prepared SMS from the SMS app and comes back
        assertTrue(SmsCarrier.sendUp("13800000201", sms.getData().getSchemeSpecificPart(), sms.getStringExtra("sms_body")));
        // Pausing and then resuming imitates a return from the SMS app, and the resume is what
        // leads the page on to complete-profile.
        login.pause().resume();

        loginPage(LoginFlipperHelper.view_complete_info);
        assertSessionOf(FunServer.user("13800000201").get("uid").getAsInt());
    }

    @Test
    public void completeProfileWithNicknameAndAvatarOpensMain() throws Exception {
        View page = registerOnScreen("13800000301");
        // The page's context is the LoginActivity, which is needed to answer its started
        // activities.
        LoginActivity login = (LoginActivity) page.getContext();
        type(page, R.id.complete_info_nick_edit, "Alice");
        type(page, R.id.complete_info_fun_number_edit, "alice01");

        page.findViewById(R.id.complete_info_head_image).performClick();
        // The avatar opens a choice dialog; its second item starts the image picker for a result.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_item02).performClick();
        Intent gallery = shadowOf(login).getNextStartedActivityForResult().intent;
        // A real 200x200 PNG is written into the cache directory so the picked uri points to a
        // readable image.
        File png = new File(app.getCacheDir(), "face.png");
        OutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Answering the picker with the file uri makes the login page start ClipActivity with it.
        shadowOf(login).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent clip = started(ClipActivity.class);
        ActivityController<ClipActivity> clipper = Robolectric.buildActivity(ClipActivity.class, clip).setup();
        clipper.get().findViewById(R.id.clip_title_right_text).performClick();
        // The clip screen's own result intent is handed back to LoginActivity as the answer to the
        // clip request.
        shadowOf(login).receiveResult(clip, Activity.RESULT_OK, shadowOf(clipper.get()).getResultIntent());
        // The avatar upload runs on its own, so the test waits until the server holds an
        // avatar_url before pressing finish.
        waitFor("avatar on the server", new Callable<Boolean>() {
            public Boolean call() {
                return !FunServer.user("13800000301").get("avatar_url").getAsString().isEmpty();
            }
        });

        press(page, R.id.complete_info_loading_bt);
        // started returns the intent LoginActivity launched; building MainActivity from it shows
        // which tab that intent selects.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        JsonObject user = FunServer.user("13800000301");
        assertEquals("Alice", user.get("nickname").getAsString());
        assertEquals("alice01", user.get("username").getAsString());
        assertTrue(FunServer.file(user.get("avatar_url").getAsString()).length > 0);
        // A just-registered user lands on PAGE_LEFT, while a plain login lands on PAGE_CENTER.
        assertEquals(MainTabView.PAGE_LEFT, main.getCurrentPage());
    }

    @Test
    public void addContactAndRecommendedUsersRightAfterSignUp() {
        // Two accounts exist before the new user registers; only the first goes into the phone
        // book, under a different name and with spaced digits.
        int bob = signUp("13800000402", "secret1", "Bob").getUid();
        int carol = signUp("13800000403", "secret1", "Carol").getUid();
        Screens.forgetUser();
        PhoneBook.fill("Bobby", "138 0000 0402");

        View page = registerOnScreen("13800000401");
        final int me = me().getUid();
        type(page, R.id.complete_info_nick_edit, "Alice");
        type(page, R.id.complete_info_fun_number_edit, "alice01");
        // Waits until any contact has been matched to an account; -1 is the uid of an unmatched
        // contact.
        waitFor("contacts matched", new Callable<Boolean>() {
            public Boolean call() {
                for (PhoneContact c : ContactManager.getInstance().getContacts()) {
                    if (c.getUid() != -1) return true;
                }
                return false;
            }
        });
        settle(300);
        press(page, R.id.complete_info_loading_bt);

        View recommend = loginPage(LoginFlipperHelper.view_recommend);
        settle(300);
        ViewGroup list = (ViewGroup) recommend.findViewById(R.id.recommend_user_list);
        // The first row is found by its contact-book name and the second by its nickname, which is
        // why row checks both text views.
        row(list, "Bobby").findViewById(R.id.recommend_item_add_bt).performClick();
        waitForFollow(me, bob);
        row(list, "Carol").findViewById(R.id.recommend_item_add_bt).performClick();
        waitForFollow(me, carol);
        // After the follow succeeds, the row shows its status text.
        assertEquals(View.VISIBLE, row(list, "Carol").findViewById(R.id.recommend_item_status_tx).getVisibility());

        recommend.findViewById(R.id.recommend_complete_lay).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        assertEquals(MainTabView.PAGE_LEFT, main.getCurrentPage());
    }

    /**
     * Throws instead of returning null, so a missing row fails with the text that was sought.
     */
    private View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(((TextView) row.findViewById(R.id.recommend_item_top_tx)).getText().toString())
                    || text.equals(((TextView) row.findViewById(R.id.recommend_item_bottom_tx)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void waitForFollow(final int uid, final int friend) {
        waitFor(uid + " follows " + friend, new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(uid, friend);
            }
        });
    }

    @Test
    public void logInWithMobileAndPasswordReachesMain() {
        int uid = signUp("13800000501", "secret1", "Eve").getUid();
        Screens.forgetUser();
        // Logging in as an existing user with a finished profile opens the centre tab.
        MainActivity main = Screens.logIn("13800000501", "secret1");
        assertSessionOf(uid);
        assertEquals(MainTabView.PAGE_CENTER, main.getCurrentPage());
    }

    @Test
    public void logInWithAnUnfinishedProfileReturnsToIt() {
        registerOnScreen("13800000502");
        Screens.forgetUser();
        openApp().findViewById(R.id.mobile_login_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_login);
        type(page, R.id.phone_edit, "13800000502");
        type(page, R.id.password_edit, "secret1");
        press(page, R.id.login_loading_bt);
        // The server still holds no profile for this user, so the login returns to
        // complete-profile instead of opening main.
        loginPage(LoginFlipperHelper.view_complete_info);
        assertSessionOf(FunServer.user("13800000502").get("uid").getAsInt());
    }

    @Test
    public void resetAForgottenPasswordWithACode() {
        int uid = signUp("13800000601", "oldpass1", "Dora").getUid();
        Screens.forgetUser();
        openApp().findViewById(R.id.mobile_login_lay).performClick();
        loginPage(LoginFlipperHelper.view_login).findViewById(R.id.retrieve_text).performClick();
        View page = loginPage(LoginFlipperHelper.view_retrieve_password);
        codeBySms(page, R.id.retrieve_phone_edit, R.id.pwd_auth_code_bt, R.id.pwd_auth_code_edit, "13800000601");
        type(page, R.id.retrieve_password_edit, "newpass1");
        press(page, R.id.retrieve_loading_bt);
        // A successful reset logs the user straight in and opens main under the same uid.
        started(MainActivity.class);
        assertSessionOf(uid);

        Screens.forgetUser();
        // The new password must now work for a normal login.
        Screens.logIn("13800000601", "newpass1");
        assertSessionOf(uid);
    }

    @Test
    public void logInWithQq() {
        openApp().findViewById(R.id.qq_login_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_third_login_welcome);
        assertTrue(me().getUid() > 0);
        assertSessionOf(me().getUid());
        // The welcome line is built from the nickname the server gives the third-party user,
        // followed by a fixed greeting.
        assertEquals(me().getNickname() + ", 欢迎来到这里！",
                ((TextView) page.findViewById(R.id.third_login_welcome_tip_text)).getText().toString());
    }

    @Test
    public void logInWithWeChat() {
        openApp().findViewById(R.id.wx_login_lay).performClick();
        // Building the entry activity from the intent it was started with delivers the login
        // response; it must finish itself afterwards.
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, started(WXEntryActivity.class)).setup();
        loginPage(LoginFlipperHelper.view_third_login_welcome);
        assertTrue(me().getUid() > 0);
        assertSessionOf(me().getUid());
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void bindAMobileAfterAFirstQqLogin() {
        openApp().findViewById(R.id.qq_login_lay).performClick();
        // The first third-party login must confirm the welcome and then verify a mobile before
        // main opens.
        press(loginPage(LoginFlipperHelper.view_third_login_welcome), R.id.third_login_welcome_loading_bt);
        View page = loginPage(LoginFlipperHelper.view_third_login_verify_mobile);
        codeBySms(page, R.id.verify_mobile_phone_edit, R.id.verify_mobile_auth_code_bt, R.id.verify_mobile_auth_code_edit, "13800000901");
        press(page, R.id.verify_mobile_loading_bt);
        started(MainActivity.class);
        int uid = me().getUid();
        // The bound number belongs to the same account the app is logged into.
        assertEquals(uid, FunServer.user("13800000901").get("uid").getAsInt());
        assertEquals("13800000901", me().getMobile());

        // the next QQ login of this user, who has a mobile now, goes straight to the main screen
        Screens.forgetUser();
        openApp().findViewById(R.id.qq_login_lay).performClick();
        started(MainActivity.class);
        assertSessionOf(uid);
    }

    @Test
    public void logOutFromSettings() {
        int uid = signUp("13800001001", "secret1", "Finn").getUid();
        openApp();
        // The settings screen is opened from the left tab's title image.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        main.findViewById(R.id.table_left_lay).performClick();
        main.findViewById(R.id.story_title_setting_image).performClick();
        settle(300);
        main.findViewById(R.id.logout_lay).performClick();
        // Logout asks for confirmation in a dialog; only its confirm button ends the session.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        started(LoginActivity.class);
        assertEquals(0, me().getUid());
        // The server drops the session too, leaving an empty sid.
        assertEquals("", FunServer.sid(uid));
    }

    @Test
    public void aLoginElsewhereForcesLogout() throws Exception {
        int uid = signUp("13800001101", "secret1", "Gus").getUid();
        openApp();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();
        // Lets the main screen's start-up requests finish before the session is replaced.
        settle(500);
        loginElsewhere("13800001101", "secret1");
        // The resume is what makes the app notice that its sid was replaced.
        main.pause().resume();
        started(LoginActivity.class);
        assertEquals("您的账号在别的设备上登录!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, me().getUid());
        settle(500);
        // After more time passes, nothing else is started, so the forced logout sends the user to
        // the login screen only once.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The session belonging to the other phone stays on the server.
        assertFalse(FunServer.sid(uid).isEmpty());
    }

    /** The same account logs in on another phone: a plain login request, as that phone sends it. */
    private static void loginElsewhere(String mobile, String password) throws Exception {
        // The timestamp is in whole seconds, and the signature is the SHA-1 of the shared token
        // followed by that timestamp.
        String ts = "" + System.currentTimeMillis() / 1000;
        // Empty sid and uid mark a request from a phone with no session; the password is
        // MD5-hashed, encrypted and then URL-encoded to fit in the form.
        String form = "timestamp=" + ts + "&sid=&uid=&signature=" + SecurityUtil.sha1Hash(OkHttpConfig.OK_HTTP_TOKEN + ts)
                + "&username=" + mobile + "&channel=9&push_id=&passwd="
                + URLEncoder.encode(JNCryptorUtil.encryptPwdString(SecurityUtil.md5String(password)), "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.service.example/login_api_v2/login").openConnection();
        // Enabling output makes HttpURLConnection send the form as a POST body.
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        // Reading the response completes the exchange; success is judged only by a code of 200 in
        // the JSON text.
        assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"code\":200"));
    }

    @Test
    public void pushRegistersAndNotificationsOpenTheirPage() {
        final int uid = signUp("13800003001", "secret1", "Hal").getUid();
        Intent first = tapNotification("1");
        // A notification of type "1" opens main on its right tab.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, first).setup();
        assertEquals(MainTabView.PAGE_RIGHT, main.get().getCurrentPage());
        // The registration id is read once; the wait below requires it to be non-null and equal to
        // the id the server stored for this user.
        final String regId = MiPushClient.getRegId(app);
        waitFor("push id on the server", new Callable<Boolean>() {
            public Boolean call() {
                return regId != null && regId.equals(FunServer.pushId(uid));
            }
        });
        assertEquals(regId, PrefUtil.getInstance().getString("mi_push_reg_id", ""));

        Intent second = tapNotification("2");
        // The second tap reaches the running activity through onNewIntent; the resume and settle
        // let it switch the friend flipper to the new-friend page.
        main.pause().newIntent(second).resume();
        settle(300);
        assertEquals(FriendFlipper.view_new_friend, FriendFlipper.getInstance().currentViewId);
    }

    /** A tap on a pushed notification: the push SDK opens the app's launcher with the message. */
    private Intent tapNotification(String type) {
        MiPushMessage message = new MiPushMessage();
        // The type extra picks the page the notification opens.
        message.getExtra().put("type", type);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("key_message", message);
        // The launcher activity receives the message and forwards it by starting MainActivity,
        // whose intent is returned.
        Robolectric.buildActivity(LoginActivity.class, launch).setup();
        return started(MainActivity.class);
    }

    @Test
    public void serverErrorsShowUnderTheirField() {
        signUp("13800002001", "secret1", "Ivy");
        Screens.forgetUser();
        openApp().findViewById(R.id.mobile_login_lay).performClick();
        View login = loginPage(LoginFlipperHelper.view_login);
        type(login, R.id.phone_edit, "13800002999");
        type(login, R.id.password_edit, "secret1");
        press(login, R.id.login_loading_bt);
        // An unknown number is reported under the phone field.
        waitForError(login, R.id.phone_edit, "用户不存在");
        type(login, R.id.phone_edit, "13800002001");
        type(login, R.id.password_edit, "wrong12");
        press(login, R.id.login_loading_bt);
        // A wrong password for a known number is reported under the password field.
        waitForError(login, R.id.password_edit, "密码错误");

        ((Activity) login.getContext()).onBackPressed();
        loginPage(LoginFlipperHelper.view_platform).findViewById(R.id.mobile_register_lay).performClick();
        View register = loginPage(LoginFlipperHelper.view_register);
        type(register, R.id.phone_edit, "13800002001");
        type(register, R.id.auth_code_edit, "1234");
        type(register, R.id.password_edit, "secret1");
        press(register, R.id.register_loading_bt);
        waitForError(register, R.id.phone_edit, "该手机号已注册");
        // After the already-registered error, the code button is hidden.
        assertEquals(View.INVISIBLE, register.findViewById(R.id.auth_code_bt).getVisibility());
        type(register, R.id.phone_edit, "13800002002");
        type(register, R.id.auth_code_edit, "1234");
        press(register, R.id.register_loading_bt);
        // With a new number but a code that was never sent, the error moves to the code field.
        waitForError(register, R.id.auth_code_edit, "验证码错误");
    }

    /**
     * Polls the error text under one field until it equals the expected message, failing with that
     * message as the description.
     */
    private void waitForError(final View page, final int field, final String msg) {
        waitFor(msg, new Callable<Boolean>() {
            public Boolean call() {
                return msg.equals(error(page, field));
            }
        });
    }

    @Test
    public void aTooShortPasswordIsRefusedOnTheScreen() {
        openApp().findViewById(R.id.mobile_register_lay).performClick();
        View page = loginPage(LoginFlipperHelper.view_register);
        // The code button stays disabled until a number is typed.
        assertFalse(page.findViewById(R.id.auth_code_bt).isEnabled());
        codeBySms(page, R.id.phone_edit, R.id.auth_code_bt, R.id.auth_code_edit, "13800002101");
        // The submit button is still disabled with no password typed.
        assertFalse(page.findViewById(R.id.register_loading_bt).findViewById(R.id.loading_bt).isEnabled());
        type(page, R.id.password_edit, "12345");
        press(page, R.id.register_loading_bt);
        // The five-character password is refused on the screen itself.
        assertEquals("密码最少6位", error(page, R.id.password_edit));
        settle(500);
        // Even after waiting, no account exists and the flipper is still on the register page, so
        // nothing was sent to the server.
        assertNull(FunServer.user("13800002101"));
        assertEquals(LoginFlipperHelper.view_register, LoginFlipperHelper.getInstance().currentViewId);
    }
}
