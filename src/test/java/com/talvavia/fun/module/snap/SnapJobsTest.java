package com.talvavia.fun.module.snap;

import static org.junit.Assert.assertArrayEquals;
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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.Tencent;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.SnapSteps;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import stubdevices.CameraDevice;
import stubdevices.MediaGallery;
import stubserver.FunServer;

/** The snap jobs: Amy and Bob, on one phone, one after the other. */
@Config(shadows = {CameraDevice.Preview.class, CameraDevice.Recorder.class, CameraDevice.Screen.class, CameraDevice.Retriever.class})
public class SnapJobsTest extends AppTestCase {

    static final String AMY = "13800000001", BOB = "13800000002", PW = "pass1234";

    @Before
    public void camera() {
        CameraDevice.install();
    }

    /** Amy ticks Bob in the picker and sends a photo; Bob's refresh lists it. */
    @Test
    public void sendSnapToChosenFriend() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        row(main, "Bob", "图片已发送");
        JsonArray bobs = FunServer.snaps(SnapSteps.uid(BOB));
        assertEquals(1, bobs.size());
        JsonObject snap = bobs.get(0).getAsJsonObject();
        assertEquals(SnapSteps.uid(AMY), snap.get("send_uid").getAsInt());
        assertEquals(5, snap.get("media_type").getAsInt());
        assertNotNull(FunServer.file(snap.get("media_url").getAsString()));

        main = SnapSteps.switchUser(main, BOB, PW);
        row(main, "Amy", "点击加载");
    }

    /**
     * A tap on Amy's row with Bob opens the camera for Bob alone (发送给Bob); the photo goes
     * to him by the personal send button, which then stays disabled.
     */
    @Test
    public void sendToOnePresetPerson() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        SnapSteps.tap(main, row(main, "Bob", "图片已发送"));
        assertEquals(MainTabView.PAGE_CENTER, main.getCurrentPage());
        assertEquals("发送给Bob", SnapSteps.text(main, R.id.camera_personal_send_name_head));
        SnapSteps.takePhoto(main);
        assertEquals("至：Bob", SnapSteps.text(main, R.id.camera_personal_send_name));
        View send = SnapSteps.shown(main, R.id.camera_personal_send_btn);
        send.performClick();
        assertFalse(send.isEnabled());
        final int bob = SnapSteps.uid(BOB);
        waitFor("a second snap for Bob", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.snaps(bob).size() == 2;
            }
        });
        row(main, "Bob", "图片已发送");
        assertEquals(MainTabView.PAGE_RIGHT, main.getCurrentPage());
    }

    /**
     * A photo shared to QQ空间 alone from the picker: it is uploaded, and the share stand-in
     * gets the uploaded picture with the share page's link.
     */
    @Test
    public void shareCaptureToSocialNetwork() throws Exception {
        MainActivity main = amyFollowingBob();
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_send_btn).performClick();
        settle(200);
        SnapSteps.finger(main, SnapSteps.shown(main, R.id.qzone_share), MotionEvent.ACTION_DOWN);
        assertEquals("QQ空间", SnapSteps.text(main, R.id.receiver_names_text));
        SnapSteps.shown(main, R.id.send_bt).performClick();
        waitFor("the uploaded picture reaches Qzone", new Callable<Boolean>() {
            public Boolean call() {
                Bundle share = Tencent.lastShareParams();
                return "qzone".equals(Tencent.lastShareTarget()) && share != null
                        && FunServer.file(share.getStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL).get(0)) != null;
            }
        });
        assertTrue(Tencent.lastShareParams().getString(QzoneShare.SHARE_TO_QQ_TARGET_URL).startsWith("http"));
        assertEquals(0, FunServer.snaps(SnapSteps.uid(BOB)).size());
    }

    /**
     * Bob's app starts offline: the refresh fails with 网络异常 and nothing is listed; back
     * online, a pull on the list fetches Amy's snap and the spinner stops.
     */
    @Test
    public void refreshInboxByPullingDown() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        row(main, "Bob", "图片已发送");
        ActivityController<LoginActivity> login = SnapSteps.logOut(main);
        SnapSteps.typeLogin(login, BOB, PW);
        ShadowConnectivityManager net = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        net.setActiveNetworkInfo(null);
        main = SnapSteps.enterMain(login);
        SnapSteps.toasted("网络异常");
        main.findViewById(R.id.table_right_lay).performClick();
        assertNull(rowOf(main, "Amy"));

        net.setActiveNetworkInfo(online);
        final PullToRefreshListView list = (PullToRefreshListView) main.findViewById(R.id.snap_list_lay_new_list);
        SnapSteps.pullDown(main, list);
        assertTrue(list.isRefreshing());
        row(main, "Amy", "点击加载");
        SnapSteps.waitWithClock("the spinner stops", new Callable<Boolean>() {
            public Boolean call() {
                return !list.isRefreshing();
            }
        });
    }

    /**
     * Bob taps the row reading 点击加载; the photo comes down, the row reads 长按查看 and the
     * messages tab shows its unread mark.
     */
    @Test
    public void downloadReceivedSnap() throws Exception {
        MainActivity main = bobReceivedAPhoto();
        SnapSteps.tap(main, row(main, "Amy", "点击加载"));
        row(main, "Amy", "长按查看");
        assertNotNull(SnapSteps.shown(main, R.id.snap_msg_remind));
        JsonObject snap = FunServer.snaps(SnapSteps.uid(BOB)).get(0).getAsJsonObject();
        File media = new File(FileConfig.snapBaseUri + "media_" + snap.get("snap_id").getAsString());
        assertArrayEquals(FunServer.file(snap.get("media_url").getAsString()), Files.readAllBytes(media.toPath()));
    }

    /**
     * Bob holds the loaded row: the photo shows full screen with the seconds left; when they
     * run out the row reads 图片已查看, the file and the unread mark are gone; Amy's row then
     * reads 对方已查看.
     */
    @Test
    public void viewReceivedSnap() throws Exception {
        MainActivity main = bobReceivedAPhoto();
        SnapSteps.tap(main, row(main, "Amy", "点击加载"));
        View loaded = row(main, "Amy", "长按查看");
        SnapSteps.hold(main, loaded, 300);
        assertTrue(main.findViewById(R.id.snap_list_lay_new_play).isShown());
        assertNotNull(SnapSteps.shown(main, R.id.big_image_video_overlay));
        String left = SnapSteps.text(main, R.id.big_image_life_text);
        assertTrue(left, left.matches("[1-5]"));
        final int bob = SnapSteps.uid(BOB);
        waitFor("the server hears it was viewed", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.snaps(bob).get(0).getAsJsonObject().get("snap_state").getAsInt() == 3;
            }
        });
        row(main, "Amy", "图片已查看");
        SnapSteps.finger(main, loaded, MotionEvent.ACTION_UP);
        assertFalse(main.findViewById(R.id.snap_list_lay_new_play).isShown());
        assertNull(SnapSteps.shown(main, R.id.snap_msg_remind));
        JsonObject snap = FunServer.snaps(bob).get(0).getAsJsonObject();
        assertFalse(new File(FileConfig.snapBaseUri + "media_" + snap.get("snap_id").getAsString()).exists());

        main = SnapSteps.switchUser(main, AMY, PW);
        row(main, "Bob", "对方已查看");
    }

    /** A screenshot while Bob views the snap is reported; Amy's row reads 对方截图了！. */
    @Test
    public void screenshotOfSnapIsReported() throws Exception {
        MediaGallery.install();
        MainActivity main = bobReceivedAPhoto();
        SnapSteps.tap(main, row(main, "Amy", "点击加载"));
        View loaded = row(main, "Amy", "长按查看");
        SnapSteps.hold(main, loaded, 300);
        MediaGallery.screenshot();
        final int bob = SnapSteps.uid(BOB);
        SnapSteps.waitWithClock("the server hears of the screenshot", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.snaps(bob).get(0).getAsJsonObject().get("snap_state").getAsInt() == 4;
            }
        });
        SnapSteps.finger(main, loaded, MotionEvent.ACTION_UP);

        main = SnapSteps.switchUser(main, AMY, PW);
        row(main, "Bob", "对方截图了！");
    }

    /**
     * The upload fails while the server is away (网络错误, the row reads 点击再次发送); a tap
     * once it is back sends the snap again.
     */
    @Test
    public void resendFailedSnap() throws Exception {
        MainActivity main = amyFollowingBob();
        FunServer.stop();
        sendPhotoTo(main, "Bob");
        SnapSteps.toasted("网络错误");
        View failed = row(main, "Bob", "点击再次发送");
        FunServer.start();
        SnapSteps.tap(main, failed);
        row(main, "Bob", "图片已发送");
        assertEquals(1, FunServer.snaps(SnapSteps.uid(BOB)).size());
    }

    /** Amy slides her row with Bob open and taps 删除: the row goes, and the server hides it from her. */
    @Test
    public void deleteConversation() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        View row = row(main, "Bob", "图片已发送");
        SnapSteps.swipeLeft(main, row);
        SnapSteps.tap(main, SnapSteps.menu(row, "删除"));
        final int amy = SnapSteps.uid(AMY);
        waitFor("the server hides the conversation from Amy", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.snaps(amy).size() == 0;
            }
        });
        assertNull(rowOf(main, "Bob"));
        assertEquals(1, FunServer.snaps(SnapSteps.uid(BOB)).size());
    }

    /**
     * Rules: with nobody ticked there is no send bar, unticking hides it again; a photo to
     * Bob and to Amy herself goes as one group send, split into one snap per recipient with the
     * same time in their ids, and the one to herself comes back to be loaded.
     */
    @Test
    public void pickerRulesAndGroupSend() throws Exception {
        MainActivity main = amyFollowingBob();
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_send_btn).performClick();
        settle(200);
        View list = SnapSteps.shown(main, R.id.receiver_list);
        assertNull(SnapSteps.shown(main, R.id.send_bt_lay));
        tick(main, list, "Bob");
        assertEquals("Bob", SnapSteps.text(main, R.id.receiver_names_text));
        tick(main, list, "Bob");
        assertNull(SnapSteps.shown(main, R.id.send_bt_lay));
        tick(main, list, "Bob");
        tick(main, list, "Amy（我）");
        assertEquals("Bob、Amy（我）", SnapSteps.text(main, R.id.receiver_names_text));
        SnapSteps.shown(main, R.id.send_bt).performClick();
        row(main, "Bob", "图片已发送");
        row(main, "Amy", "点击加载");
        String toBob = FunServer.snaps(SnapSteps.uid(BOB)).get(0).getAsJsonObject().get("snap_id").getAsString();
        JsonArray amys = FunServer.snaps(SnapSteps.uid(AMY));
        assertEquals(2, amys.size());
        String time = toBob.substring(toBob.lastIndexOf('_'));
        for (JsonElement e : amys) {
            JsonObject snap = e.getAsJsonObject();
            assertEquals(SnapSteps.uid(AMY) + "_" + snap.get("recv_uid").getAsInt() + time, snap.get("snap_id").getAsString());
        }
    }

    /**
     * Rules: a video cannot be shared (视频暂不支持分享到社交网络) but goes to a friend as
     * media type 6 with its thumbnail and its length as view time.
     */
    @Test
    public void videoCannotBeSharedButGoesToAFriend() throws Exception {
        MainActivity main = amyFollowingBob();
        SnapSteps.recordVideo(main, 2000);
        SnapSteps.shown(main, R.id.camera_send_btn).performClick();
        settle(200);
        SnapSteps.finger(main, SnapSteps.shown(main, R.id.qzone_share), MotionEvent.ACTION_DOWN);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("视频暂不支持分享到社交网络", ((TextView) tip.findViewById(R.id.content_tx)).getText().toString());
        tip.findViewById(R.id.dialog_sure).performClick();
        assertNull(SnapSteps.shown(main, R.id.send_bt_lay));
        tick(main, SnapSteps.shown(main, R.id.receiver_list), "Bob");
        SnapSteps.shown(main, R.id.send_bt).performClick();
        row(main, "Bob", "视频已发送");
        JsonObject snap = FunServer.snaps(SnapSteps.uid(BOB)).get(0).getAsJsonObject();
        assertEquals(6, snap.get("media_type").getAsInt());
        assertEquals(1.6, snap.get("view_time").getAsDouble(), 0.1);
        assertNotNull(FunServer.file(snap.get("thumb_url").getAsString()));
    }

    /** A video of a landscape scene gets its square thumbnail and goes out like any other. */
    @Test
    public void landscapeVideoGoesToAFriendWithItsThumbnail() throws Exception {
        MainActivity main = amyFollowingBob();
        CameraDevice.scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        SnapSteps.recordVideo(main, 2000);
        SnapSteps.shown(main, R.id.camera_send_btn).performClick();
        settle(200);
        tick(main, SnapSteps.shown(main, R.id.receiver_list), "Bob");
        SnapSteps.shown(main, R.id.send_bt).performClick();
        row(main, "Bob", "视频已发送");
        JsonObject snap = FunServer.snaps(SnapSteps.uid(BOB)).get(0).getAsJsonObject();
        assertNotNull(FunServer.file(snap.get("thumb_url").getAsString()));
    }

    /**
     * Rules: on Wi-Fi a received snap loads by itself; a tap on a loaded row only shows
     * the tip to hold it, and nothing plays.
     */
    @Test
    public void wifiLoadsByItselfAndATapOnlyTips() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        row(main, "Bob", "图片已发送");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        main = SnapSteps.switchUser(main, BOB, PW);
        View loaded = row(main, "Amy", "长按查看");
        SnapSteps.tap(main, loaded);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertNotNull(SnapSteps.shownText(tip.getContentView(), "长按查看内容，不要松手哦"));
        assertFalse(main.findViewById(R.id.snap_list_lay_new_play).isShown());
        assertEquals(1, FunServer.snaps(SnapSteps.uid(BOB)).get(0).getAsJsonObject().get("snap_state").getAsInt());
    }

    /**
     * Rules: a failed snap stays through a refresh that does not list it; once its picture
     * is gone from the phone, a tap drops it without sending anything.
     */
    @Test
    public void failedSnapStaysThroughRefreshAndGoesWithoutItsFile() throws Exception {
        MainActivity main = amyFollowingBob();
        FunServer.stop();
        sendPhotoTo(main, "Bob");
        row(main, "Bob", "点击再次发送");
        FunServer.start();
        SnapSteps.pullDown(main, main.findViewById(R.id.snap_list_lay_new_list));
        SnapSteps.run(500);
        View failed = row(main, "Bob", "点击再次发送");
        for (File f : new File(FileConfig.storyBaseUri).listFiles()) {
            if (f.getName().startsWith("pic_")) {
                assertTrue(f.delete());
            }
        }
        SnapSteps.tap(main, failed);
        SnapSteps.run(500);
        assertNull(rowOf(main, "Bob"));
        assertEquals(0, FunServer.snaps(SnapSteps.uid(BOB)).size());
    }

    /**
     * Rules: when the server cannot delete, 删除失败 shows and the row comes back; the 魔盒
     * row does not slide open.
     */
    @Test
    public void failedDeleteBringsTheRowBackAndTheBoxRowDoesNotSlide() throws Exception {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        View row = row(main, "Bob", "图片已发送");
        FunServer.stop();
        SnapSteps.swipeLeft(main, row);
        SnapSteps.tap(main, SnapSteps.menu(row, "删除"));
        SnapSteps.toasted("删除失败");
        row(main, "Bob", "图片已发送");
        FunServer.start();
        View box = rowOf(main, "魔盒");
        SnapSteps.swipeLeft(main, box);
        int[] at = new int[2];
        box.getLocationOnScreen(at);
        assertEquals(0, at[0]);
    }

    /**
     * Friends' stories: Bob views Amy's story and takes two screenshots; the server counts
     * one.
     */
    @Test
    public void screenshotOfFriendsStoryIsReportedOnce() throws Exception {
        MediaGallery.install();
        MainActivity main = amyFollowingBob();
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_send_addtostory).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        final int amy = SnapSteps.uid(AMY);
        waitFor("Amy's story on the server", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(amy).size() == 1;
            }
        });
        main = SnapSteps.switchUser(main, BOB, PW);
        SnapSteps.follow(AMY);
        main.findViewById(R.id.table_left_lay).performClick();
        SnapSteps.pullDown(main, main.findViewById(R.id.story_list));
        View story = storyRow(main, "Amy", "单击加载");
        SnapSteps.tap(main, story);
        storyRow(main, "Amy", "长按查看");
        SnapSteps.hold(main, story, 300);
        SurfaceView surface = (SurfaceView) main.findViewById(R.id.play_surface);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
        MediaGallery.screenshot();
        SnapSteps.run(500);
        MediaGallery.screenshot();
        SnapSteps.waitWithClock("the server counts the screenshot", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.stories(amy).get(0).getAsJsonObject().get("screenshot_count").getAsInt() > 0;
            }
        });
        SnapSteps.run(1000);
        assertEquals(1, FunServer.stories(amy).get(0).getAsJsonObject().get("screenshot_count").getAsInt());
        SnapSteps.finger(main, story, MotionEvent.ACTION_UP);
    }

    // ---- steps ----

    /** Bob and Amy have accounts, Amy follows Bob, and Amy has the app open. */
    static MainActivity amyFollowingBob() {
        signUp(BOB, PW, "Bob");
        signUp(AMY, PW, "Amy");
        SnapSteps.follow(BOB);
        return SnapSteps.openApp();
    }

    /** Amy sent Bob a photo and logged out; Bob logged in. */
    static MainActivity bobReceivedAPhoto() {
        MainActivity main = amyFollowingBob();
        sendPhotoTo(main, "Bob");
        row(main, "Bob", "图片已发送");
        return SnapSteps.switchUser(main, BOB, PW);
    }

    /** On the camera page: a photo, the send button, the friends ticked in the picker, 发送. */
    static void sendPhotoTo(MainActivity main, String... names) {
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_send_btn).performClick();
        settle(200);
        View list = SnapSteps.shown(main, R.id.receiver_list);
        for (String name : names) {
            tick(main, list, name);
        }
        SnapSteps.shown(main, R.id.send_bt).performClick();
        settle(200);
    }

    /** The messages tab's row of this friend, once it reads this status. */
    static View row(MainActivity main, String nick, String status) {
        main.findViewById(R.id.table_right_lay).performClick();
        return SnapSteps.waitForRow(main.findViewById(R.id.main_snap_view), nick, status);
    }

    /** A tap on the picker's row of this name, scrolled to when below the fold. */
    static void tick(MainActivity main, View list, String name) {
        if (SnapSteps.shownText(list, name) == null) {
            ((ListView) list).setSelection(((ListView) list).getCount() - 1);
            SnapSteps.run(100);
        }
        SnapSteps.tap(main, SnapSteps.shownText(list, name));
        SnapSteps.run(200);
    }

    /** The story list's row of this friend, once its status ends so. */
    static View storyRow(final MainActivity main, final String name, final String status) {
        final View[] found = new View[1];
        SnapSteps.waitWithClock(name + "'s story " + status, new Callable<Boolean>() {
            public Boolean call() {
                View v = SnapSteps.shownText(main.findViewById(R.id.story_list), name);
                while (v != null && v.getId() != R.id.group_recent_story_content_lay) {
                    v = (View) v.getParent();
                }
                found[0] = v;
                return v != null && SnapSteps.text(main, R.id.group_recent_story_status).endsWith(status);
            }
        });
        return found[0];
    }

    static View rowOf(MainActivity main, String nick) {
        return SnapSteps.rowShowing(main.findViewById(R.id.main_snap_view), nick);
    }
}
