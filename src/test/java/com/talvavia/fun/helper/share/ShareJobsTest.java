/*
 * Drives the app from sign-up and launch to the friend page or a posted photo story, then shares
 * through the WeChat, QQ, Qzone and Weibo SDK classes. Each check reads the last request or
 * parameters that the SDK class recorded, then waits for the activity that answers the share. The
 * steps depend on each other: postPhotoStory signs up, opens the app and posts a photo; share
 * opens the story menu and picks a target by its text; answer waits for the answering activity and
 * builds it. openApp must run before any step that reads main.
 */
package com.talvavia.fun.helper.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.talvavia.fun.R;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.friend.FriendFlipper;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.SnapSteps;
import com.talvavia.fun.wxapi.WXEntryActivity;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubdevices.CameraDevice;
import stubserver.FunServer;

/** Sharing: the invite panel of the friend page and a story's share menu. */
@Config(shadows = {CameraDevice.Preview.class, CameraDevice.Recorder.class})
public class ShareJobsTest extends AppTestCase {

    // The phone number and password of the single account that each test signs up.
    private static final String A = "13800000031", PASS = "secret1";

    // Set by openApp. Every step that taps through the app reads its activity.
    private ActivityController<MainActivity> main;

    @Before
    public void camera() {
        // Runs before each test, ahead of any photo taken by postPhotoStory.
        CameraDevice.install();
    }

    /** 邀请好友 → 微信好友: WeChat gets the invitation with the user's Fun ID, and answers. */
    @Test
    public void invitationGoesOutThroughTheSharePanel() throws Exception {
        signUp(A, PASS, "Alice");
        named("alice_fun");
        openApp();
        // The left tab, then the friend icon, opens the friend page whose list holds the invite
        // row.
        main.get().findViewById(R.id.table_left_lay).performClick();
        main.get().findViewById(R.id.story_title_friend_image).performClick();
        settle(200);
        ListView list = (ListView) FriendFlipper.getInstance().getView(FriendFlipper.view_friend_main).findViewById(R.id.main_friend_list);
        // ListView only has child views for visible rows, so row 3 is scrolled into view before
        // being looked up.
        list.setSelection(3);
        settle(50);
        // Subtracting the first visible position turns adapter position 3 into a child index, e.g.
        // first visible 1 gives child 2.
        list.getChildAt(3 - list.getFirstVisiblePosition()).findViewById(R.id.friend_item_other_lay).performClick();
        // Keeping the previous request lets the identity check below prove that the tap sent a new
        // one.
        BaseReq before = WXAPIFactory.lastRequest();
        // Item 0 of the share dialog is the WeChat-friend choice; the session scene asserted below
        // confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastRequest();
        assertTrue(req != before);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("http://www.app.example/", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // The description carries the Fun ID set earlier with named, so the invitation identifies
        // the user.
        assertTrue(req.message.description.contains("alice_fun"));
        // Starts WXEntryActivity as WeChat's reply would. Its handling shows the 分享成功 (shared
        // successfully) toast.
        answer(WXEntryActivity.class);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A photo posted to my story, shared from its menu to a WeChat friend, a QQ friend,
     * Qzone and Weibo (the last two with the server's short link, which opens a page showing the
     * photo); the menu remembers the choice.
     */
    @Test
    public void storyIsSharedToWeChatQqQzoneAndWeibo() throws Exception {
        Story story = postPhotoStory();
        final BaseReq before = WXAPIFactory.lastRequest();
        share("微信好友");
        // The request may not be sent at once, so the test polls for a new one instead of reading
        // it straight away.
        waitFor("WeChat share", new Callable<Boolean>() {
            public Boolean call() {
                return WXAPIFactory.lastRequest() != before;
            }
        });
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastRequest();
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        // A photo story goes out as an image object, unlike the invitation's web-page object.
        assertTrue(wx.message.mediaObject instanceof WXImageObject);
        answer(WXEntryActivity.class);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // Reopening the menu must now offer 分享给微信好友 (share to a WeChat friend) directly. This is
        // how the menu remembers the last choice; 取消 (cancel) then closes it.
        SnapSteps.shown(main.get(), R.id.self_story_setting_lay).performClick();
        assertNotNull(SnapSteps.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享给微信好友"));
        click("取消");

        share("QQ好友");
        assertEquals("qq", Tencent.lastShareTarget());
        // The QQ share must name a local image file that exists on the device.
        assertTrue(new File(Tencent.lastShareParams().getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL)).exists());

        share("QQ空间");
        waitFor("Qzone share", new Callable<Boolean>() {
            public Boolean call() {
                return "qzone".equals(Tencent.lastShareTarget());
            }
        });
        Bundle qzone = Tencent.lastShareParams();
        // Qzone gets the server's short link as its target: the API host's /s/ path followed by a
        // word-character code.
        assertTrue(qzone.getString(QzoneShare.SHARE_TO_QQ_TARGET_URL).matches("http://api\\.app\\.example/s/\\w+"));

        final SendMultiMessageToWeiboRequest weiboBefore = WeiboShareSDK.lastRequest();
        share("新浪微博");
        waitFor("Weibo share", new Callable<Boolean>() {
            public Boolean call() {
                return WeiboShareSDK.lastRequest() != weiboBefore;
            }
        });
        // Weibo carries the same kind of link inside its text, so the link is searched for rather
        // than matched against the whole text.
        Matcher link = Pattern.compile("http://api\\.app\\.example/s/\\w+").matcher(WeiboShareSDK.lastRequest().multiMessage.text);
        assertTrue(link.find());
        // The link must open a page holding an img tag whose src is the story's media URL.
        try (InputStream page = new URL(link.group()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("<img src=\"" + story.getMedia_url() + "\""));
        }
        assertTrue(new File(WeiboShareSDK.lastRequest().multiMessage.imagePath).exists());
        // Weibo answers into MainActivity, which already exists. The intent is therefore delivered
        // through newIntent, and answer does not build a new one for that class.
        main.newIntent(answer(MainActivity.class));
        settle(50);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }

    /** Share rule: with the story's file gone from the phone, WeChat and QQ get nothing. */
    @Test
    public void storyWithoutItsFileIsNotShared() throws Exception {
        Story story = postPhotoStory();
        // Deleting the story's media file from the phone sets up the refusal case.
        assertTrue(new File(StoryFileManager.getInstance().getStoryMediaFile(story)).delete());
        // Holding the last WeChat request and QQ parameters lets the final identity check prove
        // that neither SDK was called.
        BaseReq wx = WXAPIFactory.lastRequest();
        Bundle qq = Tencent.lastShareParams();
        for (String target : new String[]{"微信好友", "QQ好友"}) {
            // Resetting the toasts keeps the first target's refusal from satisfying the second
            // target's wait.
            ShadowToast.reset();
            share(target);
            waitFor("refusal", new Callable<Boolean>() {
                public Boolean call() {
                    // 分享失败，文件不存在 says that the share failed because the file does not exist.
                    return "分享失败，文件不存在".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        }
        assertTrue(WXAPIFactory.lastRequest() == wx && Tencent.lastShareParams() == qq);
    }

    // ---- steps ----

    /** A photo taken and added to my story; the stories tab shows it under my story, opened. */
    private Story postPhotoStory() {
        // The uid from sign-up is needed to check the server's story list.
        final int alice = signUp(A, PASS, "Alice").getUid();
        openApp();
        SnapSteps.takePhoto(main.get());
        SnapSteps.shown(main.get(), R.id.camera_send_addtostory).performClick();
        settle(100);
        // The confirmation dialog's sure button completes adding the photo to the story.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        // Waits on SnapSteps's clock until the server holds exactly one story for this user.
        SnapSteps.waitWithClock("story posted", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).size() == 1;
            }
        });
        main.get().findViewById(R.id.table_left_lay).performClick();
        SnapSteps.run(300);
        // The stories tab first gets 300 ms to appear; tapping my story's content then opens it,
        // and 500 ms lets it open.
        SnapSteps.tap(main.get(), SnapSteps.shown(main.get(), R.id.group_self_content_lay));
        SnapSteps.run(500);
        return StoryManager.getInstance().getSelfStory().get(0);
    }

    /** The launcher; the restored login leads on to MainActivity, whose delayed start-up runs. */
    private void openApp() {
        // With the login restored, LoginActivity starts MainActivity, whose intent is taken here
        // and built.
        ActivityController<LoginActivity> login = SnapSteps.launch();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The login activity is taken down, as the system would do once it has moved on.
        login.pause().stop().destroy();
        // 1100 ms lets MainActivity's delayed start-up run before any step touches it.
        SnapSteps.run(1100);
    }

    /** My story's menu → 分享到其他社交网络... → the target. */
    private void share(String target) {
        SnapSteps.shown(main.get(), R.id.self_story_setting_lay).performClick();
        click("分享到其他社交网络...");
        click(target);
    }

    private static void click(String text) {
        // The text is searched in the latest dialog's window, so each click acts on whichever
        // dialog opened last.
        TextView v = SnapSteps.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("\"" + text + "\" shown", v);
        v.performClick();
        settle(50);
    }

    /** The activity the share target answers with, started as the system would. */
    private Intent answer(Class<? extends android.app.Activity> activity) {
        // A one-element array lets the anonymous Callable hand back the intent it found.
        final Intent[] back = new Intent[1];
        waitFor("answer to " + activity.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so intents are taken in
                // the order they were started.
                back[0] = shadowOf(app).getNextStartedActivity();
                return back[0] != null;
            }
        });
        assertEquals(activity.getName(), back[0].getComponent().getClassName());
        // MainActivity already exists, so only the other answering activities are built and run
        // through setup.
        if (activity != MainActivity.class) {
            Robolectric.buildActivity(activity, back[0]).setup();
            settle(50);
        }
        return back[0];
    }

}
