package com.talvavia.fun.module.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.talvavia.fun.R;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.SnapSteps;
import com.talvavia.fun.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import stubdevices.CameraDevice;
import stubdevices.MediaGallery;
import stubserver.FunServer;

/** The magic box jobs: Amy and Bob, on one phone, one after the other. */
@Config(shadows = {CameraDevice.Preview.class, CameraDevice.Recorder.class, CameraDevice.Screen.class, CameraDevice.Retriever.class})
public class MagicBoxJobsTest extends AppTestCase {

    static final String AMY = "13800000001", BOB = "13800000002", PW = "pass1234";

    @Before
    public void camera() {
        CameraDevice.install();
    }

    /** The locked 魔盒 row in the messages tab, 开启 in its dialog: the box is on and opens. */
    @Test
    public void turnOnAndOpenMagicBox() throws Exception {
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        main.findViewById(R.id.table_right_lay).performClick();
        View box = SnapSteps.waitForRow(main.findViewById(R.id.main_snap_view), "魔盒", "开启魔盒");
        SnapSteps.tap(main, box);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sure_bt).performClick();
        final int amy = SnapSteps.uid(AMY);
        waitFor("the server turns Amy's box on", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.mboxState(amy) == 1;
            }
        });
        SnapSteps.run(1100);
        assertTrue(main.findViewById(R.id.main_magic_view).isShown());
        assertEquals("给魔盒发照片", SnapSteps.text(main, R.id.msg_item_send_text));
    }

    /**
     * Bob puts a photo into the box; Amy sends one in and draws Bob's, views it (no distance
     * shows: her phone has no location), and answers him from his row; Bob finds the answer in his
     * box.
     */
    @Test
    public void sendIntoBoxDrawAndAnswer() throws Exception {
        MainActivity main = amyDrewBobsBoxPhoto();
        View drawn = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, drawn, 300);
        assertNull(SnapSteps.shown(main, R.id.magic_location_distance_lay));
        View viewed = boxRow(main, "Bob", "图片已查看");
        SnapSteps.finger(main, drawn, MotionEvent.ACTION_UP);
        SnapSteps.tap(main, viewed);
        assertEquals("发送给Bob", SnapSteps.text(main, R.id.camera_personal_send_name_head));
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_personal_send_btn).performClick();
        boxRow(main, "Bob", "图片已发送");

        main = SnapSteps.switchUser(main, BOB, PW);
        openBox(main);
        boxRow(main, "Amy", "点击加载");
    }

    /** Resend: a photo for the box fails while the server is away; a tap on 点击再次发送 sends it. */
    @Test
    public void resendIntoBox() throws Exception {
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        FunServer.stop();
        sendPhotoFromRow(main, "给魔盒发照片");
        SnapSteps.toasted("网络错误");
        View failed = boxRow(main, "魔盒", "点击再次发送");
        WPSnap snap = MagicBoxManager.getInstance().getSnapList().get(0).get(0);
        String thumbPath = snap.getThumb_local_url();
        FunServer.start();
        SnapSteps.tap(main, failed);
        boxRow(main, "没换到照片，再试试吧~");
        assertEquals(1, FunServer.mboxSnaps(SnapSteps.uid(AMY)).size());
        // The uploaded thumbnail's url is kept beside the snap's own thumbnail file, not over it.
        assertEquals(thumbPath, snap.getThumb_local_url());
        assertTrue(snap.getThumb_url().startsWith("http://"));
    }

    /**
     * Amy, about 1.1 km from where Bob put his photo into the box, holds the snap she drew:
     * it shows full screen, the tabs hidden, with its seconds and 距离1.11公里, and the server
     * hears it was viewed.
     */
    @Test
    public void viewBoxSnapWithDistance() throws Exception {
        signUp(AMY, PW, "Amy");
        signUp(BOB, PW, "Bob");
        phoneAt(39.900, 116.400);
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        sendPhotoFromRow(main, "给魔盒发照片");
        boxRow(main, "没换到照片，再试试吧~");

        phoneAt(39.910, 116.400);
        main = SnapSteps.switchUser(main, AMY, PW);
        openBox(main);
        sendPhotoFromRow(main, "给魔盒发照片");
        View drawn = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, drawn, 300);
        assertTrue(main.findViewById(R.id.magic_play_view).isShown());
        assertFalse(main.findViewById(R.id.main_tab_view).isShown());
        assertNotNull(SnapSteps.shown(main, R.id.big_image_video_overlay));
        assertEquals("距离1.11公里", SnapSteps.text(main, R.id.magic_location_distance_text));
        String left = SnapSteps.text(main, R.id.big_image_life_text);
        assertTrue(left, left.matches("[1-5]"));
        final int amy = SnapSteps.uid(AMY);
        waitFor("the server hears it was viewed", new Callable<Boolean>() {
            public Boolean call() {
                for (JsonElement e : FunServer.mboxSnaps(amy)) {
                    JsonObject snap = e.getAsJsonObject();
                    if (snap.get("recv_uid").getAsInt() == amy && snap.get("snap_state").getAsInt() == 3) {
                        return true;
                    }
                }
                return false;
            }
        });
        SnapSteps.finger(main, drawn, MotionEvent.ACTION_UP);
        assertFalse(main.findViewById(R.id.magic_play_view).isShown());
        assertTrue(main.findViewById(R.id.main_tab_view).isShown());
    }

    /**
     * Amy slides the row of the box user whose photo she viewed and taps 拉黑, then 确定: the
     * row goes, the server blocks him for her and drops the conversation from her box.
     */
    @Test
    public void blockBoxConversation() throws Exception {
        MainActivity main = amyViewedBobsBoxPhoto();
        View bob = boxRow(main, "Bob", "图片已查看");
        SnapSteps.swipeLeft(main, bob);
        SnapSteps.tap(main, SnapSteps.menu(bob, "拉黑"));
        Dialog sure = ShadowDialog.getLatestDialog();
        assertEquals("确定要拉黑该用户吗？", ((TextView) sure.findViewById(R.id.content_tx)).getText().toString());
        sure.findViewById(R.id.dialog_sure).performClick();
        final int amy = SnapSteps.uid(AMY), bobUid = SnapSteps.uid(BOB);
        waitFor("the server blocks Bob for Amy", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.blocks(amy, bobUid);
            }
        });
        assertNull(SnapSteps.rowShowing(main.findViewById(R.id.main_magic_view), "Bob"));
        for (JsonElement e : FunServer.mboxSnaps(amy)) {
            assertEquals(amy, e.getAsJsonObject().get("send_uid").getAsInt());
        }
    }

    /**
     * Amy draws a merchant's coupon from the box; holding it shows the
     * coupon, 抢到新的优惠券哦！~ and a badge on 优惠券; the list (which clears the badge) shows it
     * with its expiry, and its detail the number, description and place.
     */
    @Test
    public void couponsListAndDetail() throws Exception {
        long deadline = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
        FunServer.poolCoupon("咖啡买一送一", "NO.8801", "任意饮品第二杯免费", "中关村店", deadline);
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        sendPhotoFromRow(main, "给魔盒发照片");
        View coupon = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, coupon, 300);
        SnapSteps.toasted("抢到新的优惠券哦！~");
        assertNotNull(SnapSteps.shown(main, R.id.big_image_ticket));
        SnapSteps.finger(main, coupon, MotionEvent.ACTION_UP);
        assertNotNull(SnapSteps.shown(main, R.id.magic_title_right_remind_num));

        SnapSteps.shown(main, R.id.magic_title_right_text).performClick();
        settle(50);
        assertNull(SnapSteps.shown(main, R.id.magic_title_right_remind_num));
        View item = SnapSteps.waitForText(main, "咖啡买一送一");
        assertEquals("过期时间：" + TimeUtil.endTime2String(deadline * 1000), SnapSteps.text(main, R.id.magic_collection_item_end_time));
        assertTrue(main.findViewById(R.id.magic_collection_item_right_arrow).isShown());
        SnapSteps.tap(main, item);
        SnapSteps.run(200);
        assertTrue(main.findViewById(R.id.magic_collection_detail_view).isShown());
        assertEquals("NO.8801", SnapSteps.text(main, R.id.ticket_detail_num));
        assertEquals("任意饮品第二杯免费", SnapSteps.text(main, R.id.ticket_detail_desc));
        assertEquals("使用地点：中关村店", SnapSteps.text(main, R.id.ticket_use_location));
    }

    /** Rules: with the server away, 开启失败，请检查网络设置 shows and the box stays locked and shut. */
    @Test
    public void turnOnFailsWithoutServer() throws Exception {
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        main.findViewById(R.id.table_right_lay).performClick();
        View box = SnapSteps.waitForRow(main.findViewById(R.id.main_snap_view), "魔盒", "开启魔盒");
        FunServer.stop();
        SnapSteps.tap(main, box);
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_bt).performClick();
        SnapSteps.toasted("开启失败，请检查网络设置");
        SnapSteps.run(1100);
        assertFalse(main.findViewById(R.id.main_magic_view).isShown());
        SnapSteps.waitForRow(main.findViewById(R.id.main_snap_view), "魔盒", "开启魔盒");
    }

    /**
     * Rules: after the day's five photos the box row, once refreshed, reads 今日魔盒次数已用完,
     * and a tap on it shows 魔盒次数已用完 instead of opening the camera.
     */
    @Test
    public void noChanceLeftAfterFivePhotos() throws Exception {
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        for (int i = 0; i < 5; i++) {
            sendPhotoFromRow(main, i == 0 ? "给魔盒发照片" : "没换到照片，再试试吧~");
            boxRow(main, "没换到照片，再试试吧~");
        }
        SnapSteps.pullDown(main, main.findViewById(R.id.magic_box_list));
        SnapSteps.tap(main, boxRow(main, "今日魔盒次数已用完"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("魔盒次数已用完", ((TextView) dialog.findViewById(R.id.title_tx)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.content_tx)).getText().toString().startsWith("每天可以向魔盒发送5张照片"));
        assertTrue(main.findViewById(R.id.main_magic_view).isShown());
        assertEquals(MainTabView.PAGE_RIGHT, main.getCurrentPage());
    }

    /** Rules: with no coupons the list shows its placeholder; an expired coupon shows 已过期 and no arrow. */
    @Test
    public void couponListRules() throws Exception {
        signUp(AMY, PW, "Amy");
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        SnapSteps.shown(main, R.id.magic_title_right_text).performClick();
        assertNotNull(SnapSteps.shown(main, R.id.ticket_no_ticket));
        assertNull(SnapSteps.shown(main, R.id.magic_collection_list));
        SnapSteps.shown(main, R.id.magic_collection_title_lay).findViewById(R.id.purple_title_back_lay).performClick();

        FunServer.poolCoupon("过期券", "NO.1", "已过期的券", "某店", System.currentTimeMillis() / 1000 - 3600);
        sendPhotoFromRow(main, "给魔盒发照片");
        View coupon = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, coupon, 300);
        SnapSteps.finger(main, coupon, MotionEvent.ACTION_UP);
        SnapSteps.shown(main, R.id.magic_title_right_text).performClick();
        SnapSteps.waitForText(main, "过期券");
        assertNotNull(SnapSteps.shown(main, R.id.magic_collection_item_expired));
        assertNull(SnapSteps.shown(main, R.id.magic_collection_item_right_arrow));
    }

    /** Magic box: a screenshot while Amy views the snap she drew is reported to the server. */
    @Test
    public void screenshotOfBoxSnapIsReported() throws Exception {
        MediaGallery.install();
        MainActivity main = amyDrewBobsBoxPhoto();
        View drawn = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, drawn, 300);
        MediaGallery.screenshot();
        final int amy = SnapSteps.uid(AMY);
        SnapSteps.waitWithClock("the server hears of the screenshot", new Callable<Boolean>() {
            public Boolean call() {
                for (JsonElement e : FunServer.mboxSnaps(amy)) {
                    if (e.getAsJsonObject().get("snap_state").getAsInt() == 4) {
                        return true;
                    }
                }
                return false;
            }
        });
        SnapSteps.finger(main, drawn, MotionEvent.ACTION_UP);
    }

    // ---- steps ----

    /** Bob put a photo into the box; Amy sent one in and drew his: her main screen. */
    static MainActivity amyDrewBobsBoxPhoto() {
        signUp(AMY, PW, "Amy");
        signUp(BOB, PW, "Bob");
        MainActivity main = SnapSteps.openApp();
        openBox(main);
        sendPhotoFromRow(main, "给魔盒发照片");
        boxRow(main, "没换到照片，再试试吧~");
        assertEquals(1, FunServer.mboxSnaps(SnapSteps.uid(BOB)).size());
        main = SnapSteps.switchUser(main, AMY, PW);
        openBox(main);
        sendPhotoFromRow(main, "给魔盒发照片");
        return main;
    }

    /** Bob put a photo into the box; Amy drew it, and viewed it to the end. */
    static MainActivity amyViewedBobsBoxPhoto() {
        MainActivity main = amyDrewBobsBoxPhoto();
        View drawn = boxRow(main, "收到新的图片", "长按查看");
        SnapSteps.hold(main, drawn, 300);
        boxRow(main, "Bob", "图片已查看");
        SnapSteps.finger(main, drawn, MotionEvent.ACTION_UP);
        return main;
    }

    /** The phone's network location is now here (a fresh fix). */
    static void phoneAt(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(fix);
    }

    /** The messages tab's 魔盒 row; when locked, 开启 in its dialog; the box opens. */
    static void openBox(MainActivity main) {
        main.findViewById(R.id.table_right_lay).performClick();
        View box = SnapSteps.waitForRow(main.findViewById(R.id.main_snap_view), "魔盒");
        boolean locked = SnapSteps.shownText(box, "开启魔盒") != null;
        SnapSteps.tap(main, box);
        if (locked) {
            ShadowDialog.getLatestDialog().findViewById(R.id.sure_bt).performClick();
        }
        final View view = main.findViewById(R.id.main_magic_view);
        SnapSteps.waitWithClock("the box opens", new Callable<Boolean>() {
            public Boolean call() {
                return view.isShown();
            }
        });
    }

    /** A tap on the box's row showing this text opens the camera for it; a photo is sent there. */
    static void sendPhotoFromRow(MainActivity main, String text) {
        SnapSteps.tap(main, boxRow(main, text));
        SnapSteps.takePhoto(main);
        SnapSteps.shown(main, R.id.camera_personal_send_btn).performClick();
        settle(200);
    }

    /** The box's row showing these texts, once it does. */
    static View boxRow(MainActivity main, String... texts) {
        return SnapSteps.waitForRow(main.findViewById(R.id.main_magic_view), texts);
    }
}
