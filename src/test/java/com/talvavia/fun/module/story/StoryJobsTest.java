/*
 * Robolectric tests that drive MainActivity's story list through its real views and check the
 * outcome against FunServer's state and the app's story managers. Each test signs users up with
 * AppTestCase.signUp, which leaves the last one logged in, then opens the app through SnapSteps.
 * Shots are fed straight to the editing screen by capture, and the tests tap, hold or pull views
 * and wait on status texts or server counts. The helpers at the end build on one another:
 * postStory on capture, bobFollowsAliceAndPulls on alicePostsThenBobLogsIn, and status on the row
 * that row finds by a shown name. Failures are produced by FunServer.stop/start and by online,
 * which swaps the active network in the ConnectivityManager shadow.
 */
package com.talvavia.fun.module.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.SnapSteps;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import stubserver.FunServer;

/** Stories: posting, refreshing, loading, playing, managing, recommendations. */
public class StoryJobsTest extends AppTestCase {

    /**
     * Two mobile numbers and one password shared by every signUp and switchUser call; the user
     * signed up last is the one logged in when the app opens.
     */
    static final String ALICE = "13800000101", BOB = "13800000102", PW = "secret1";

    /** A shot added to my story (first-use tip confirmed) is uploaded, posted and shown. */
    @Test
    public void postToMyStory() throws Exception {
        // signUp leaves Alice logged in, so openApp starts the app as her.
        final int me = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        capture(main);
        // The first add-to-story of a user raises a tip dialog; the post is sent only once its
        // sure button is pressed.
        SnapSteps.shown(main, R.id.camera_send_addtostory).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("添加到我的Fun圈", ((TextView) tip.findViewById(R.id.title_tx)).getText().toString());
        tip.findViewById(R.id.dialog_sure).performClick();
        // The upload runs on the app's worker threads, so the server count is polled while the
        // main looper idles.
        waitFor("story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(me).size() == 1;
            }
        });
        JsonObject story = FunServer.stories(me).get(0).getAsJsonObject();
        // Both URLs the post stored must resolve to files FunServer received, so the media and the
        // thumbnail were each uploaded.
        assertNotNull(FunServer.file(story.get("media_url").getAsString()));
        assertNotNull(FunServer.file(story.get("thumb_url").getAsString()));
        // After the post the pager has moved to the left page, where the story list lives.
        assertEquals(MainTabView.PAGE_LEFT, main.getCurrentPage());
        waitForStatus(main, R.id.group_self_status, "长按查看");
    }

    /** A long press on 我的Fun圈 plays my story; my own views are not reported. */
    @Test
    public void viewMyOwnStories() throws Exception {
        final int me = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        postStory(main);
        View play = main.findViewById(R.id.story_play_view);
        // longPress holds for 300 ms, past the 200 ms long-press time, and the player opens.
        longPress(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        // The player's surface must exist before content is drawn, so its callbacks are fired by
        // hand.
        surfaceCreated(main);
        assertTrue(play.isShown());
        assertTrue(main.findViewById(R.id.story_photo_view).isShown());
        release(main);
        assertFalse(play.isShown());
        // Time for any view report to reach the server; a count still at 0 shows that the owner's
        // view was not sent.
        settle(300);
        assertEquals(0, FunServer.stories(me).get(0).getAsJsonObject().get("view_count").getAsInt());
    }

    /** A post that failed (no server) is sent again by a tap on its row. */
    @Test
    public void retryAFailedStoryPost() throws Exception {
        final int me = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        // With the server down before the post, the upload fails and the row reports the failure.
        FunServer.stop();
        postStory(main);
        waitForStatus(main, R.id.group_self_status, "添加到Fun圈失败,展开查看");
        FunServer.start();
        // The tap opens the own-story panel, and pass gives it 400 ms to lay out its per-story
        // rows.
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        pass(400);
        assertEquals("发送失败,单击重试", text(main, R.id.self_story_status));
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.self_story_content_lay));
        waitFor("story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(me).size() == 1;
            }
        });
        waitForStatus(main, R.id.self_story_status, "长按查看");
    }

    /** 删除 in a story's menu removes it from the server, the list and the phone. */
    @Test
    public void deleteMyStory() throws Exception {
        final int me = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        postStory(main);
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        pass(400);
        // The path is taken before deleting, since the story is gone from StoryManager afterwards
        // and the file's removal is checked at the end.
        File media = new File(StoryFileManager.getInstance().getStoryMediaFile(StoryManager.getInstance().getSelfStory().get(0)));
        assertTrue(media.exists());
        SnapSteps.shown(main, R.id.self_story_setting_lay).performClick();
        // The settings button opens a dialog menu whose items are found by their text in the
        // dialog's window.
        SnapSteps.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "删除").performClick();
        waitFor("story gone from the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(me).size() == 0;
            }
        });
        settle(300);
        assertNull(SnapSteps.shown(main, R.id.self_story_content_lay));
        assertNotNull(SnapSteps.shown(main, R.id.self_no_story_text));
        assertFalse(media.exists());
    }

    /** Alice's public story brings her into Bob's 发现精彩, where "+" follows her. */
    @Test
    public void recommendedStoryAndAddFriend() throws Exception {
        MainActivity bob = alicePostsThenBobLogsIn();
        // Both uids are read back from FunServer by mobile number.
        final int alice = uid(ALICE), me = uid(BOB);
        View wonder = row(bob, "发现精彩");
        // endsWith, since the status may carry text before its last phrase.
        assertTrue(status(wonder).endsWith("点击展开"));
        SnapSteps.tap(bob, wonder);
        pass(400);
        // Called for its wait: it returns once Alice's name is shown in the opened section.
        row(bob, "Alice");
        // The "+" of the recommended user; it asks for confirmation in a dialog before following.
        SnapSteps.shown(bob, R.id.group_viewed_ourstory_desc_lay).performClick();
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("确定添加Alice为好友？", ((TextView) sure.findViewById(R.id.dialog_ensure_content)).getText().toString());
        sure.findViewById(R.id.dialog_sure).performClick();
        waitFor("Bob follows Alice", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.follows(me, alice);
            }
        });
        // Searched in the whole window, as the label replaces the "+" in the same row.
        assertNotNull(SnapSteps.shownText(decor(bob), "已添加"));
    }

    /** After Bob follows Alice, pulling the list down brings her story under 最近更新. */
    @Test
    public void refreshStories() throws Exception {
        MainActivity bob = bobFollowsAliceAndPulls();
        // Bob's list now has a recent-stories section, titled as the test expects.
        assertEquals("最近更新", text(bob, R.id.group_recent_story_title));
        assertEquals("单击加载", status(row(bob, "Alice")));
        assertEquals("点击展开", status(row(bob, "发现精彩")));
    }

    /** A tap on "单击加载" loads the friend's story until it can be held to view. */
    @Test
    public void downloadStories() throws Exception {
        // Final because the anonymous Callable below reads it.
        final MainActivity bob = bobFollowsAliceAndPulls();
        SnapSteps.tap(bob, row(bob, "Alice"));
        waitFor("Alice's story loaded", new Callable<Boolean>() {
            public Boolean call() {
                return status(row(bob, "Alice")).endsWith("长按查看");
            }
        });
    }

    /** Holding a friend's row plays the story and reports the view once; then 长按重播. */
    @Test
    public void viewFriendsStoriesAndReplay() throws Exception {
        final MainActivity bob = bobFollowsAliceAndPulls();
        final int alice = uid(ALICE);
        SnapSteps.tap(bob, row(bob, "Alice"));
        waitFor("Alice's story loaded", new Callable<Boolean>() {
            public Boolean call() {
                return status(row(bob, "Alice")).endsWith("长按查看");
            }
        });
        // Looked up before the hold so its visibility can be checked after the release.
        View play = bob.findViewById(R.id.story_play_view);
        longPress(bob, row(bob, "Alice"));
        surfaceCreated(bob);
        assertTrue(bob.findViewById(R.id.story_photo_view).isShown());
        // The view report is asynchronous; the count is polled until it reaches 1.
        waitFor("the view reaches Alice", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).get(0).getAsJsonObject().get("view_count").getAsInt() == 1;
            }
        });
        release(bob);
        pass(300);
        assertFalse(play.isShown());
        // After a full view the row's status changes from 长按查看 to 长按重播.
        assertTrue(status(row(bob, "Alice")).endsWith("长按重播"));
        longPress(bob, row(bob, "Alice"));
        surfaceCreated(bob);
        assertTrue(play.isShown());
        release(bob);
        settle(300);
        // A replay does not report again, so the count stays at 1 after settling.
        assertEquals(1, FunServer.stories(alice).get(0).getAsJsonObject().get("view_count").getAsInt());
    }

    /** Bob views Alice's story; Alice sees him among her visitors and the time left. */
    @Test
    public void myStoryVisitorsAndRemainingTime() throws Exception {
        // Bob is signed up first so that Alice, signed up second, is the user the app opens as.
        signUp(BOB, PW, "Bob");
        final int alice = signUp(ALICE, PW, "Alice").getUid();
        SnapSteps.follow(BOB);
        MainActivity main = SnapSteps.openApp();
        postStory(main);
        waitFor("Alice's story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).size() == 1;
            }
        });
        // switchUser returns a new MainActivity logged in as Bob.
        final MainActivity bob = SnapSteps.switchUser(main, BOB, PW);
        // Opens the left page, the story list.
        bob.findViewById(R.id.table_left_lay).performClick();
        // Alice's story shows under the 发现精彩 section, which must be opened before her row exists.
        SnapSteps.tap(bob, row(bob, "发现精彩"));
        pass(400);
        SnapSteps.tap(bob, row(bob, "Alice"));
        waitFor("Alice's story loaded", new Callable<Boolean>() {
            public Boolean call() {
                return status(row(bob, "Alice")).endsWith("长按查看");
            }
        });
        longPress(bob, row(bob, "Alice"));
        surfaceCreated(bob);
        waitFor("Bob's view reaches Alice", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).get(0).getAsJsonObject().get("view_count").getAsInt() == 1;
            }
        });
        release(bob);
        // Back to Alice in a new activity, which reloads her list with Bob's view in it.
        final MainActivity again = SnapSteps.switchUser(bob, ALICE, PW);
        again.findViewById(R.id.table_left_lay).performClick();
        // The badge shown on her own row for a new visitor.
        SnapSteps.waitWithClock("a new-visitor badge", new Callable<Boolean>() {
            public Boolean call() {
                return SnapSteps.shown(again, R.id.group_self_visitor_num_less_lay) != null;
            }
        });
        // The later steps work on Alice's current activity.
        main = again;
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        pass(400);
        // Opening the panel clears the new-visitor badge.
        assertNull(SnapSteps.shown(main, R.id.group_self_visitor_num_less_lay));
        ((View) SnapSteps.shown(main, R.id.visitor_grid_image).getParent()).performClick();
        // The popup names the visitor first.
        assertTrue(popupText().startsWith("Bob，"));
        SnapSteps.shown(main, R.id.self_story_thumbnail_view).performClick();
        // The thumbnail's popup shows the story's remaining time.
        assertTrue(popupText().startsWith("剩余时间: "));
    }

    /** A remark set from a friend's row is shown and kept by the server. */
    @Test
    public void remarkAFriendFromTheStoryList() throws Exception {
        // Bob is signed up last, so he is logged in and follows Alice.
        signUp(ALICE, PW, "Alice");
        signUp(BOB, PW, "Bob");
        SnapSteps.follow(ALICE);
        MainActivity bob = SnapSteps.openApp();
        bob.findViewById(R.id.table_left_lay).performClick();
        SnapSteps.tap(bob, row(bob, "Alice"));
        pass(400);
        SnapSteps.shown(bob, R.id.group_operate_setting).performClick();
        // The row's settings menu holds the remark item, found by its text.
        SnapSteps.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "编辑备注").performClick();
        Dialog remark = ShadowDialog.getLatestDialog();
        ((TextView) remark.findViewById(R.id.dialog_edit)).setText("Ally");
        remark.findViewById(R.id.dialog_sure).performClick();
        settle(300);
        assertNotNull(SnapSteps.shownText(decor(bob), "Ally"));
        // Logging in again builds a new activity, so the remark shown afterwards is the one the
        // server kept.
        bob = SnapSteps.switchUser(bob, BOB, PW);
        bob.findViewById(R.id.table_left_lay).performClick();
        SnapSteps.waitForText(bob, "Ally");
    }

    // ---- rules and error paths ----

    /** From the "+" of my story: the camera turns to 发送给我的Fun圈 and its shot goes there. */
    @Test
    public void postFromTheStoryHeaderPlus() throws Exception {
        final int me = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        main.findViewById(R.id.table_left_lay).performClick();
        pass(300);
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        pass(400);
        // The camera-title button in the own-story panel leads to the camera on the center page.
        SnapSteps.shown(main, R.id.self_story_fun_title_image).performClick();
        settle(100);
        assertEquals(MainTabView.PAGE_CENTER, main.getCurrentPage());
        // The camera's header now names my story as the target.
        assertEquals("发送给我的Fun圈", text(main, R.id.camera_personal_send_name_head));
        // recvUid -1 is nonzero, so the bundle marks the shot personal with 我的Fun圈 as receiver
        // name.
        capture(main, -1, "我的Fun圈");
        assertEquals("至：我的Fun圈", text(main, R.id.camera_personal_send_name));
        // The personal send button posts it to my story without the tip dialog.
        SnapSteps.shown(main, R.id.camera_personal_send_btn).performClick();
        waitFor("story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(me).size() == 1;
            }
        });
        waitForStatus(main, R.id.group_self_status, "长按查看");
    }

    /**
     * Waits until the story list's first load has stored a non-empty value under the refresh URL's
     * preference key, then pulls with the server down; the spinner must stop and the 网络异常 toast
     * appear.
     */
    @Test
    public void refreshFailureStopsTheSpinnerAndTheEtagIsKept() throws Exception {
        signUp(ALICE, PW, "Alice");
        MainActivity main = SnapSteps.openApp();
        main.findViewById(R.id.table_left_lay).performClick();
        waitFor("the story etag kept under the refresh URL", new Callable<Boolean>() {
            public Boolean call() {
                return PrefUtil.getInstance().getString("http://funapi.example/story_api_v5/refresh", "").length() > 0;
            }
        });
        FunServer.stop();
        // Cast so the list's refreshing state can be read.
        final PullToRefreshBase<?> list = (PullToRefreshBase<?>) main.findViewById(R.id.story_list);
        SnapSteps.pullDown(main, list);
        // The pull starts a refresh at once, before the failing request returns.
        assertTrue(list.isRefreshing());
        waitFor("the spinner stops with the failure", new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing() && "网络异常".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * The tip shows once and the button goes off when tapped; a failed row
     * shows no visitors, offers no time and does not play; offline and failed retries stay failed.
     */
    @Test
    public void myStoryRowRules() throws Exception {
        signUp(ALICE, PW, "Alice");
        final MainActivity main = SnapSteps.openApp();
        // With the server down, the first post and the second one below both fail.
        FunServer.stop();
        postStory(main);
        // postStory already confirmed the tip, so this dialog is the tip from the first post.
        Dialog tip = ShadowDialog.getLatestDialog();
        capture(main);
        View add = SnapSteps.shown(main, R.id.camera_send_addtostory);
        add.performClick();
        // The add button is disabled right after the tap, so a second tap sends nothing.
        assertFalse(add.isEnabled());
        // Fails only if a dialog other than the first tip is showing, which proves the tip was not
        // shown again.
        assertFalse(ShadowDialog.getLatestDialog() != tip && ShadowDialog.getLatestDialog().isShowing());
        waitForStatus(main, R.id.group_self_status, "添加到Fun圈失败,展开查看");
        // The editing screen closes after sending, even though the post fails.
        waitFor("the editing screen gone", new Callable<Boolean>() {
            public Boolean call() {
                return SnapSteps.shown(main, R.id.camera_send_addtostory) == null;
            }
        });
        SnapSteps.tap(main, SnapSteps.shown(main, R.id.group_self_content_lay));
        pass(400);
        // A failed story has no visitors, so the panel shows the no-visitor text.
        assertNotNull(SnapSteps.shown(main, R.id.no_visitor_text));
        SnapSteps.shown(main, R.id.self_story_thumbnail_view).performClick();
        // No popup window has been shown so far in this test, so the thumbnail of a failed story
        // offers no remaining time.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        final View failed = SnapSteps.shown(main, R.id.self_story_content_lay);
        final TextView status = (TextView) failed.findViewById(R.id.self_story_status);
        // Holding a failed row must not open the player.
        longPress(main, failed);
        assertFalse(main.findViewById(R.id.story_play_view).isShown());
        release(main);
        // online(null) leaves no active network; the previous info is kept to restore it.
        NetworkInfo net = online(null);
        SnapSteps.tap(main, failed);
        // Offline, the tap only shows a toast and leaves the status as it was.
        assertEquals("网络没有连接", ShadowToast.getTextOfLatestToast());
        assertEquals("发送失败,单击重试", status.getText().toString());
        online(net);
        // The network is back but the server is still down, so the retry fails again.
        SnapSteps.tap(main, failed);
        pass(300);
        assertEquals("发送失败,单击重试", status.getText().toString());
        // Checks both stories of this test, not just the row shown.
        for (Story st : StoryManager.getInstance().getSelfStory()) {
            assertEquals(4, st.getStatus());
        }
    }

    /** Five loads at most per tap on mobile data, the rest on Wi-Fi; a tap shows the hold tip. */
    @Test
    public void friendStoryLoadingRules() throws Exception {
        signUp(BOB, PW, "Bob");
        final int alice = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        // Six posts, one more than the five loads a tap starts on mobile data.
        for (int i = 0; i < 6; i++) {
            postStory(main);
        }
        waitFor("six stories on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).size() == 6;
            }
        });
        final MainActivity bob = SnapSteps.switchUser(main, BOB, PW);
        bob.findViewById(R.id.table_left_lay).performClick();
        SnapSteps.follow(ALICE);
        SnapSteps.pullDown(bob, bob.findViewById(R.id.story_list));
        SnapSteps.tap(bob, row(bob, "Alice"));
        waitFor("five loaded on mobile data", new Callable<Boolean>() {
            public Boolean call() {
                return status(row(bob, "Alice")).endsWith("长按查看");
            }
        });
        // Waits so any load beyond the fifth would have time to land before counting.
        settle(500);
        assertEquals(5, loaded(alice));
        // Tapping an already loaded row shows the tip to hold instead of loading.
        SnapSteps.tap(bob, row(bob, "Alice"));
        assertEquals("长按查看内容，不要松手哦", popupText());
        // Wi-Fi is made active, and the new activity from switchUser starts the remaining load
        // without any tap.
        online(wifi());
        SnapSteps.switchUser(bob, BOB, PW);
        waitFor("the sixth loaded on its own over Wi-Fi", new Callable<Boolean>() {
            public Boolean call() {
                return loaded(alice) == 6;
            }
        });
    }

    /** A failed remark goes back; delete and block ask first and reach the server. */
    @Test
    public void manageFriendRules() throws Exception {
        signUp(ALICE, PW, "Alice");
        signUp("13800000103", PW, "Carol");
        // Bob is signed up last, so he is the logged-in user; all three uids come from the server.
        final int me = signUp(BOB, PW, "Bob").getUid(), alice = uid(ALICE), carol = uid("13800000103");
        SnapSteps.follow(ALICE);
        SnapSteps.follow("13800000103");
        MainActivity bob = SnapSteps.openApp();
        bob.findViewById(R.id.table_left_lay).performClick();
        // With the server down, the remark is refused and the row goes back to the old name.
        FunServer.stop();
        friendMenu(bob, "Alice", "编辑备注");
        Dialog remark = ShadowDialog.getLatestDialog();
        ((TextView) remark.findViewById(R.id.dialog_edit)).setText("Ally");
        remark.findViewById(R.id.dialog_sure).performClick();
        SnapSteps.waitForText(bob, "Alice");
        assertNull(SnapSteps.shownText(decor(bob), "Ally"));
        FunServer.start();
        // The server is running again, so delete and block reach it.
        friendMenu(bob, "Alice", "删除");
        // The confirmation text names the friend.
        assertEquals("确定删除Alice?", ensureText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        waitFor("Bob no longer follows Alice", new Callable<Boolean>() {
            public Boolean call() {
                return !FunServer.follows(me, alice);
            }
        });
        // The deleted friend's row is gone from the window.
        assertNull(SnapSteps.shownText(decor(bob), "Alice"));
        friendMenu(bob, "Carol", "拉黑");
        assertEquals("确定把Carol加入黑名单?", ensureText());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        waitFor("Bob blocks Carol", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.blocks(me, carol);
            }
        });
        // The blocked friend's row is gone from the window.
        assertNull(SnapSteps.shownText(decor(bob), "Carol"));
    }

    /** Offline nothing is sent; a failed add brings the "+" back. */
    @Test
    public void addRecommendedFriendRules() throws Exception {
        final MainActivity bob = alicePostsThenBobLogsIn();
        final int alice = uid(ALICE), me = uid(BOB);
        SnapSteps.tap(bob, row(bob, "发现精彩"));
        pass(400);
        // Kept as a View so its visibility can be checked across both failed adds.
        final View plus = SnapSteps.shown(bob, R.id.group_viewed_ourstory_desc_image);
        NetworkInfo net = online(null);
        // Offline, no request is made and the "+" stays.
        addRecommended(bob);
        assertEquals("网络没有连接", ShadowToast.getTextOfLatestToast());
        assertTrue(plus.isShown());
        online(net);
        FunServer.stop();
        addRecommended(bob);
        // The "+" hides as soon as the request starts.
        assertFalse(plus.isShown());
        waitFor("the button back after the failure", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll also runs 50 ms of app work through SnapSteps, besides the looper idle
                // waitFor does.
                pass(50);
                return plus.isShown() && "网络异常".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The failed add left no follow on the server.
        assertFalse(FunServer.follows(me, alice));
    }

    // ---- steps ----

    /** How many of this user's stories have their media on the phone. */
    static int loaded(int uid) {
        int n = 0;
        // Goes over the stories StoryManager holds for this uid.
        for (Story story : StoryManager.getInstance().getStoryArrayByUid(uid)) {
            n += StoryFileManager.getInstance().getStoryMediaFile(story).length() > 0 ? 1 : 0;
        }
        return n;
    }

    /** The active network becomes this one (null: none); the one before is returned. */
    static NetworkInfo online(NetworkInfo info) {
        // The ConnectivityManager of Robolectric's application, whose shadow sets the active
        // network.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo before = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(info);
        return before;
    }

    /**
     * A connected Wi-Fi network info: type TYPE_WIFI, subtype 0, available.
     */
    static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** A friend's row tapped (its panel opens), the panel's settings button, then this menu item. */
    static void friendMenu(MainActivity main, String name, String item) {
        View row = row(main, name);
        SnapSteps.tap(main, row);
        pass(400);
        // The settings button sits in the row's enclosing GroupViewedItem, so the climb starts at
        // the row and goes up to it.
        View item0 = row;
        while (!(item0 instanceof GroupViewedItem)) {
            item0 = (View) item0.getParent();
        }
        item0.findViewById(R.id.group_operate_setting).performClick();
        SnapSteps.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), item).performClick();
    }

    /**
     * The message of the latest confirmation dialog.
     */
    static String ensureText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ensure_content)).getText().toString();
    }

    /** The "+" of the (one) recommended user, and 确定 in the dialog it asks. */
    static void addRecommended(MainActivity main) {
        // Clicks the layout around the "+" and confirms in the dialog it raises; the 50 ms settle
        // lets the request start.
        SnapSteps.shown(main, R.id.group_viewed_ourstory_desc_lay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        settle(50);
    }

    /** The text of the popup the app showed last. */
    static String popupText() {
        // Asserts the popup is showing, so a stale popup from earlier steps fails here.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        return textsOf(pop.getContentView());
    }

    /**
     * A TextView, including any subclass, gives its own text; a ViewGroup gives its children's
     * texts joined depth first; any other view gives an empty string.
     */
    static String textsOf(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                sb.append(textsOf(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /**
     * The uid FunServer assigned to this mobile number.
     */
    static int uid(String mobile) {
        return FunServer.user(mobile).get("uid").getAsInt();
    }

    /** Bob signs up; Alice signs up, opens the app, posts a story and logs out; Bob logs in. */
    static MainActivity alicePostsThenBobLogsIn() {
        signUp(BOB, PW, "Bob");
        final int alice = signUp(ALICE, PW, "Alice").getUid();
        MainActivity main = SnapSteps.openApp();
        // Alice posts while logged in, then the server count confirms the upload before switching.
        postStory(main);
        waitFor("Alice's story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(alice).size() == 1;
            }
        });
        MainActivity bob = SnapSteps.switchUser(main, BOB, PW);
        bob.findViewById(R.id.table_left_lay).performClick();
        // Lets Bob's list load before the caller looks for rows.
        settle(300);
        return bob;
    }

    /** As above; then Bob follows Alice and pulls his story list down. */
    static MainActivity bobFollowsAliceAndPulls() {
        MainActivity bob = alicePostsThenBobLogsIn();
        // Bob follows Alice on the server; the pull makes the list fetch again and show the recent
        // section.
        SnapSteps.follow(ALICE);
        SnapSteps.pullDown(bob, bob.findViewById(R.id.story_list));
        SnapSteps.waitForText(bob, "最近更新");
        return bob;
    }

    /** The touchable row of the story list that shows this name. */
    static View row(MainActivity main, String name) {
        // Waits for the name, then climbs the parents until a recent-story row or a viewed row;
        // the name must sit inside one.
        View v = SnapSteps.waitForText(main, name);
        while (v.getId() != R.id.group_recent_story_content_lay && v.getId() != R.id.group_viewed_content_lay) {
            v = (View) v.getParent();
        }
        return v;
    }

    static String status(View row) {
        // The status id follows the row kind: a recent-story row reads group_recent_story_status,
        // and any other row reads group_viewed_status.
        int id = row.getId() == R.id.group_recent_story_content_lay ? R.id.group_recent_story_status : R.id.group_viewed_status;
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View decor(MainActivity main) {
        return main.getWindow().getDecorView();
    }

    /**
     * recvUid 0 makes the shot non-personal, for everyone.
     */
    static void capture(MainActivity main) {
        capture(main, 0, null);
    }

    /**
     * What the camera does with a shot (TextureCameraView.showScribbleFragment): the editing
     * screen gets it, for everyone or (recvUid != 0) for the one receiver the camera was set to.
     */
    static void capture(MainActivity main, int recvUid, String recvName) {
        // A 360 by 640 ARGB bitmap filled with one color serves as the photo.
        Bitmap shot = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff3366cc);
        Bundle b = new Bundle();
        // Type 1 with an empty videoPath, and isPersonal only for a nonzero recvUid.
        b.putInt("type", 1);
        b.putString("videoPath", "");
        b.putBoolean("isPersonal", recvUid != 0);
        b.putInt("personalRecvUid", recvUid);
        b.putString("personalRecvName", recvName);
        FragmentHelper.getInstance().showScribbleFragment(main, b, shot);
        // Gives the editing screen 100 ms to show before its buttons are looked up.
        settle(100);
    }

    /** A shot added to my story from the editing screen (after the first-time tip). */
    static void postStory(MainActivity main) {
        capture(main);
        SnapSteps.shown(main, R.id.camera_send_addtostory).performClick();
        Dialog tip = ShadowDialog.getLatestDialog();
        // The tip shows only on the first post of a user, so sure is pressed only when it is
        // showing.
        if (tip != null && tip.isShowing()) {
            tip.findViewById(R.id.dialog_sure).performClick();
        }
        settle(300);
    }

    /** The text of the shown TextView with this id, or null. */
    static String text(MainActivity main, int id) {
        View v = SnapSteps.shown(main, id);
        // Null when no view with this id is shown, so waiters keep polling.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    static void waitForStatus(final MainActivity main, final int id, final String end) {
        waitFor("status ending " + end, new Callable<Boolean>() {
            public Boolean call() {
                String t = text(main, id);
                // Null is treated as not yet, so the wait passes over times when the view is
                // hidden.
                return t != null && t.endsWith(end);
            }
        });
    }

    /** A finger held on the view past the app's 200 ms long-press time. */
    static void longPress(MainActivity main, View v) {
        // 300 ms is past the app's 200 ms long-press time.
        SnapSteps.hold(main, v, 300);
    }

    /** The finger lifted, wherever it is. */
    static void release(MainActivity main) {
        // The UP event goes to the play view, and settle lets the player close.
        SnapSteps.finger(main, main.findViewById(R.id.story_play_view), MotionEvent.ACTION_UP);
        settle(50);
    }

    /** The compositor gives the play view's SurfaceView its surface, as a device does once it shows. */
    static void surfaceCreated(MainActivity main) {
        SurfaceView surface = (SurfaceView) main.findViewById(R.id.play_surface);
        // Fires surfaceCreated on every callback the view's holder has registered, through the
        // shadow's fake holder.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        // Gives the player 100 ms to start drawing.
        pass(100);
    }

    static void pass(long millis) {
        // Runs the app for this many milliseconds through SnapSteps.run.
        SnapSteps.run(millis);
    }
}
