/*
 * Drives the settings screen end to end under Robolectric and checks the screen, the stored
 * preferences, toasts and the stub server's records after each tap. Every test first creates its
 * accounts and reaches the settings page through the private steps at the bottom. openSettings
 * signs up, logs out and calls openSettingsAs, which logs in through the app and opens settings
 * from the main activity. Asynchronous results are polled with waitFor-based helpers such as page,
 * waitForServer and waitForToast. openSettingsAs sets the shared field main, which later steps
 * need for activity results and back presses. offline saves the active connection in network, and
 * online puts it back.
 */
package com.talvavia.fun.module.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.clip.ClipActivity;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.snap.SnapHttpUtil;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.Screens;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubdevices.MediaGallery;
import stubserver.FunServer;

/**
 * The settings jobs, each from the start: log in on LoginActivity, MainActivity, the
 * story tab's settings icon, then the settings page's own rows.
 */
public class SettingJobsTest extends AppTestCase {

    /**
     * A is the mobile number most tests sign up with. B is only signed up by the block-list tests
     * and the snap setup. Both accounts share PASS.
     */
    private static final String A = "13800000901", B = "13800000902", PASS = "secret1";

    /**
     * Set by openSettingsAs, so it is null until a test has opened settings. nextForResult, clip,
     * takePicture and the back-press steps all use it.
     */
    private MainActivity main;

    // ---- avatar ----

    @Test
    public void avatarFromGalleryIsClippedUploadedAndShown() throws Exception {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.head_image_lay).performClick();
        // The second item of the avatar dialog is the gallery choice, so the app starts a chooser
        // for result rather than the camera.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_item02).performClick();
        Intent pick = nextForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Writes a real decodable JPEG so the clip screen has an actual image to work on.
        File photo = jpeg(new File(app.getCacheDir(), "picked.jpg"));
        // Hands the picked file's Uri back as the chooser's answer. The app then starts the clip
        // screen for result, and the next nextForResult call collects it.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Taps the clip screen's confirm text, and clip returns the clip_path extra from the
        // result.
        final String crop = clip(nextForResult(), R.id.clip_title_right_text);

        // A null value makes the wait accept any non-empty avatar_url, and the URL the server
        // stored is returned.
        final String url = waitForServer("avatar_url", null);
        // Compares the stored upload byte for byte with the clipped file, which shows that exactly
        // the clip was uploaded.
        assertArrayEquals(Files.readAllBytes(new File(crop).toPath()), FunServer.file(url));
        waitFor("the account keeps the new URL", new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(User.recoverFromPref().getAvatar_url());
            }
        });
        final ImageView head = (ImageView) settings.findViewById(R.id.head_image);
        // The head icon must show a rounded drawable, and the local clip's file URI must be in the
        // image loader's memory cache. Together these show the clip was displayed from disk, not
        // fetched back.
        waitFor("the clipped image on the head icon", new Callable<Boolean>() {
            public Boolean call() {
                return head.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable
                        && !MemoryCacheUtils.findCachedBitmapsForImageUri("file://" + crop, ImageLoader.getInstance().getMemoryCache()).isEmpty();
            }
        });
        // the head icon now opens the full-screen viewer, which loads the stored image
        settings.findViewById(R.id.head_image_icon).performClick();
        // The full-screen viewer appears as a popup window, not as an activity or dialog.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        waitFor("the stored avatar in the viewer", new Callable<Boolean>() {
            public Boolean call() {
                // The viewer loads by the server URL, so that URL, not the local file, must end up
                // in the memory cache.
                return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
            }
        });
    }

    @Test
    public void avatarFromCameraBackFromClipAndFailedUpload() throws Exception {
        // Installed before the first camera intent, because takePicture turns the camera's output
        // Uri into a file through MediaGallery.fileOf.
        MediaGallery.install();
        SettingView settings = openSettings(A);
        // the camera writes into the item it is given, which goes to the clip screen
        Intent camera = openCamera(settings);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        takePicture(camera);
        Intent clipIntent = nextForResult();
        String shot = clipIntent.getStringExtra("image_path");
        // The camera writes to the fixed SettingView.headImagePath, and that same path is passed
        // on to the clip screen as image_path.
        assertEquals(SettingView.headImagePath, shot);
        assertTrue(new File(shot).length() > 0);
        // back on the clip screen leaves the avatar as it was
        assertNull(clip(clipIntent, R.id.clip_title_back_image));
        settle(300);
        // The local_head_image preference stays empty after the back press.
        assertEquals("", PrefUidUtil.getInstance().getString("local_head_image", ""));
        // a picture taken sideways is turned upright first; a failed upload: toast, the clip is dropped
        takePicture(openCamera(settings));
        // Tags the second picture as rotated 90 degrees before it reaches the clip screen. The app
        // then writes an upright copy at the path plus "_rotate" and deletes the original.
        ExifInterface exif = new ExifInterface(shot);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
        exif.saveAttributes();
        // Stopping the stub server before the clip is confirmed makes the avatar upload fail.
        FunServer.stop();
        final String crop = clip(nextForResult(), R.id.clip_title_right_text);
        assertTrue(new File(shot + "_rotate").length() > 0);
        assertFalse(new File(shot).exists());
        waitFor("upload failure toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast("上传头像失败");
            }
        });
        // After the failed upload the preference is still empty, the clip file is deleted and the
        // account's avatar URL stays empty.
        assertEquals("", PrefUidUtil.getInstance().getString("local_head_image", ""));
        assertFalse(new File(crop).exists());
        assertEquals("", AccountManager.getInstance().getCurrentLoginUser().getAvatar_url());
    }

    // ---- nickname ----

    @Test
    public void nicknameShowsAtOnceAndIsSaved() {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.nick_lay).performClick();
        View page = page(SettingFlipperHelper.view_set_nickname);
        // The surrounding spaces check that the name is trimmed before it is shown and sent.
        Screens.type(page, R.id.set_nick_edit, "  Alicia ");
        page.findViewById(R.id.nick_name_done).performClick();
        // The flipper is back on the main page straight after the tap, before the server has
        // answered.
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);
        assertEquals("Alicia", text(settings, R.id.nick_tx));
        waitForServer("nickname", "Alicia");
        waitFor("the new name kept", new Callable<Boolean>() {
            public Boolean call() {
                return "Alicia".equals(User.recoverFromPref().getNickname());
            }
        });
    }

    @Test
    public void nicknameBlankRefusedTooLongRolledBackOfflineKept() {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.nick_lay).performClick();
        View page = page(SettingFlipperHelper.view_set_nickname);
        // Input made only of spaces counts as blank. It is refused locally with a toast, and the
        // page stays open.
        Screens.type(page, R.id.set_nick_edit, "   ");
        page.findViewById(R.id.nick_name_done).performClick();
        settle(100);
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingFlipperHelper.view_set_nickname, SettingFlipperHelper.getInstance().currentViewId);
        // the server refuses 21 characters: the old name comes back
        Screens.type(page, R.id.set_nick_edit, "ABCDEFGHIJKLMNOPQRSTU");
        page.findViewById(R.id.nick_name_done).performClick();
        // The row shows the new name optimistically at once. Once the refusal toast arrives, it is
        // put back to the signed-up name.
        assertEquals("ABCDEFGHIJKLMNOPQRSTU", text(settings, R.id.nick_tx));
        waitForToast("昵称需为1～20个字");
        assertEquals("Alice", text(settings, R.id.nick_tx));
        // offline: nothing is sent and the page stays
        settings.findViewById(R.id.nick_lay).performClick();
        page = page(SettingFlipperHelper.view_set_nickname);
        // The network goes off after the nickname page is open, so the check happens on the done
        // tap.
        offline();
        Screens.type(page, R.id.set_nick_edit, "Bob");
        page.findViewById(R.id.nick_name_done).performClick();
        waitForToast("网络没有连接");
        assertEquals(SettingFlipperHelper.view_set_nickname, SettingFlipperHelper.getInstance().currentViewId);
        // The server still has the name given at sign-up, which proves no request was sent.
        assertEquals("Alice", FunServer.user(A).get("nickname").getAsString());
    }

    // ---- Fun ID ----

    @Test
    public void userNameIsSetAndShown() {
        SettingView settings = openSettings(A);
        // An account without an ID shows 未设置 and a tip marker next to the row.
        assertEquals("未设置", text(settings, R.id.uname_tx));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.uname_tip_image).getVisibility());
        setUserName(settings, "alice_01");
        // A first ID needs no confirmation, so no dialog has been shown at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("alice_01", text(settings, R.id.uname_tx));
        assertEquals(View.GONE, settings.findViewById(R.id.uname_tip_image).getVisibility());
        waitForServer("username", "alice_01");
    }

    @Test
    public void userNameInvalidSameOrChangedOnceThenLocked() {
        SettingView settings = openSettings(A);
        // An ID starting with a digit is refused locally, and the returned page is reused to type
        // a valid ID.
        View page = setUserName(settings, "1alice");
        settle(100);
        assertEquals("Fun号必须以字母开头，6～20个字符", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingFlipperHelper.view_set_username, SettingFlipperHelper.getInstance().currentViewId);
        Screens.type(page, R.id.set_username_edit, "alice_01");
        page.findViewById(R.id.user_name_done).performClick();
        waitForServer("username", "alice_01");
        // the same ID again just goes back
        setUserName(settings, "alice_01");
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);
        // the one change asks first
        setUserName(settings, "alice_02");
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog's text is read from its decor view, since the content view is inside
        // the dialog window.
        assertEquals("确定使用这个Fun号? Fun号只能修改一次.", text(confirm.getWindow().getDecorView(), R.id.dialog_ensure_content));
        confirm.findViewById(R.id.dialog_sure).performClick();
        waitForServer("username", "alice_02");
        assertEquals("alice_02", text(settings, R.id.uname_tx));
        // then the row is locked
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.uname_arrow).getVisibility());
        settings.findViewById(R.id.uname_lay).performClick();
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);
    }

    // ---- privacy ----

    @Test
    public void privacyFriendsOnlyForSnapsAndStories() {
        SettingView settings = openSettings(A);
        // New accounts start with 所有人 on both privacy rows.
        assertEquals("所有人", text(settings, R.id.snap_control_tx));
        settings.findViewById(R.id.snap_control_lay).performClick();
        page(SettingFlipperHelper.view_set_snap_privacy).findViewById(R.id.privacy_friend_lay).performClick();
        assertEquals("仅好友", text(settings, R.id.snap_control_tx));
        settings.findViewById(R.id.story_control_lay).performClick();
        page(SettingFlipperHelper.view_set_story_privacy).findViewById(R.id.privacy_friend_lay).performClick();
        assertEquals("仅好友", text(settings, R.id.story_control_tx));
        waitFor("both settings on the server", new Callable<Boolean>() {
            public Boolean call() {
                // The test expects the value 2 for both fields once 仅好友 is chosen.
                return FunServer.user(A).get("snap_privacy").getAsInt() == 2 && FunServer.user(A).get("story_privacy").getAsInt() == 2;
            }
        });
    }

    @Test
    public void privacySameChoiceOfflineAndFailure() {
        SettingView settings = openSettings(A);
        // the choice already in effect sends nothing (even offline) and goes back
        offline();
        settings.findViewById(R.id.story_control_lay).performClick();
        // The "all" option is the one already in effect for stories. Choosing it returns to the
        // main page without any network check.
        page(SettingFlipperHelper.view_set_story_privacy).findViewById(R.id.privacy_all_lay).performClick();
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);
        settle(100);
        // No toast at all is shown, not even the offline one.
        assertNull(ShadowToast.getTextOfLatestToast());
        // a change offline: a toast, and the page stays
        settings.findViewById(R.id.snap_control_lay).performClick();
        page(SettingFlipperHelper.view_set_snap_privacy).findViewById(R.id.privacy_friend_lay).performClick();
        waitForToast("网络没有连接");
        assertEquals(SettingFlipperHelper.view_set_snap_privacy, SettingFlipperHelper.getInstance().currentViewId);
        // The row text is unchanged, because the offline check stops the change before the
        // optimistic update.
        assertEquals("所有人", text(settings, R.id.snap_control_tx));
        // a failed request: the old choice comes back
        online();
        // Leaves the snap privacy page that stayed open, so the story row can be tapped from the
        // main page.
        SettingFlipperHelper.getInstance().showPrevious(main);
        FunServer.stop();
        settings.findViewById(R.id.story_control_lay).performClick();
        page(SettingFlipperHelper.view_set_story_privacy).findViewById(R.id.privacy_friend_lay).performClick();
        // The new choice shows at once. When the request fails, the row and the account's story
        // privacy go back to the old value.
        assertEquals("仅好友", text(settings, R.id.story_control_tx));
        waitForToast("网络异常");
        assertEquals("所有人", text(settings, R.id.story_control_tx));
        assertEquals(1, AccountManager.getInstance().getCurrentLoginUser().getStory_privacy());
    }

    // ---- notification sound ----

    @Test
    public void notificationSoundTurnedOff() {
        SettingView settings = openSettings(A);
        View sw = settings.findViewById(R.id.notify_switch);
        // The switch is on by default. shows compares background drawables, because the switch
        // state is only visible as its background.
        assertTrue(shows(sw, R.drawable.switch_on));
        sw.performClick();
        assertTrue(shows(sw, R.drawable.switch_off));
        waitFor("sound off on the server", new Callable<Boolean>() {
            public Boolean call() {
                // Turning the sound off stores 2 both on the server and in the saved user.
                return FunServer.user(A).get("notification_sound_setting").getAsInt() == 2;
            }
        });
        waitFor("the setting kept", new Callable<Boolean>() {
            public Boolean call() {
                return User.recoverFromPref().getNotification() == 2;
            }
        });
    }

    @Test
    public void notificationSoundOfflineStaysFailureFlipsBack() {
        SettingView settings = openSettings(A);
        View sw = settings.findViewById(R.id.notify_switch);
        offline();
        sw.performClick();
        // The offline toast appears at once on the tap, so no waiting is needed, and the switch
        // does not move.
        assertEquals("网络没有连接", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(sw, R.drawable.switch_on));
        online();
        FunServer.stop();
        sw.performClick();
        // With the server stopped, the switch flips at once and then flips back once the request
        // fails.
        assertTrue(shows(sw, R.drawable.switch_off));
        waitForToast("网络异常");
        assertTrue(shows(sw, R.drawable.switch_on));
        assertEquals(1, AccountManager.getInstance().getCurrentLoginUser().getNotification());
    }

    // ---- magic box ----

    @Test
    public void magicBoxSwitchedOnAndOffInSettings() {
        SettingView settings = openSettings(A);
        final int uid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        final View sw = settings.findViewById(R.id.magic_box_switch);
        // The box switch starts off, unlike the sound switch.
        assertTrue(shows(sw, R.drawable.switch_off));
        sw.performClick();
        waitFor("box on", new Callable<Boolean>() {
            public Boolean call() {
                // The switch image and the server state are checked together: 1 after switching on
                // and 2 after switching off.
                return shows(sw, R.drawable.switch_on) && FunServer.mboxState(uid) == 1;
            }
        });
        assertTrue(PrefUidUtil.getInstance().getBoolean("magic_state", false));
        sw.performClick();
        waitFor("box off", new Callable<Boolean>() {
            public Boolean call() {
                return shows(sw, R.drawable.switch_off) && FunServer.mboxState(uid) == 2;
            }
        });
        // The default here is true, so the assertion only passes if false was actually stored.
        assertFalse(PrefUidUtil.getInstance().getBoolean("magic_state", true));
    }

    @Test
    public void magicBoxFromFriendPageOpensTheBoxAndAFailureKeepsItOff() {
        openSettings(A);
        final int uid = AccountManager.getInstance().getCurrentLoginUser().getUid();
        // a failure on the settings switch: toast, switch unchanged
        SettingView settings = (SettingView) SettingFlipperHelper.getInstance().getView(SettingFlipperHelper.view_set_main);
        View sw = settings.findViewById(R.id.magic_box_switch);
        FunServer.stop();
        sw.performClick();
        waitForToast("开启失败，请检查网络设置");
        assertTrue(shows(sw, R.drawable.switch_off));
        // The server is restarted so that the friend-page path can succeed.
        FunServer.start();
        // the 魔盒 row on the friend page asks, turns the box on and opens it
        main.onBackPressed();
        main.findViewById(R.id.story_title_friend_image).performClick();
        settle(300);
        View row = find(main.findViewById(R.id.main_friend_list), TextView.class, "魔盒");
        // Climbs from the matching label up to its row container, the view that carries the row's
        // click handler.
        while (row.getId() != R.id.friend_item_other_lay) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The friend-page path asks for confirmation before switching the box on.
        ShadowDialog.getLatestDialog().findViewById(R.id.sure_bt).performClick();
        waitFor("box on", new Callable<Boolean>() {
            public Boolean call() {
                return FunServer.mboxState(uid) == 1;
            }
        });
        // Advances 1100 ms on the clock so the app's delayed opening of the box view has run.
        pass(1100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_magic_view).getVisibility());
        assertTrue(PrefUidUtil.getInstance().getBoolean("magic_state", false));
    }

    // ---- block list ----

    @Test
    public void unblockFromTheBlockList() {
        // Bob is signed up first so his uid exists for blockerOf. He is then logged out so that
        // blockerOf can sign Alice up.
        final int bob = signUp(B, PASS, "Bob").getUid();
        logOut();
        final int alice = blockerOf(bob);
        // openSettingsAs is used because Alice already exists after blockerOf.
        SettingView settings = openSettingsAs(A);
        // Waits until the friend manager has loaded exactly one blocked user, so the block page
        // has a row to show.
        waitForBlocks(1);
        settings.findViewById(R.id.black_control_lay).performClick();
        final ListView list = (ListView) page(SettingFlipperHelper.view_block).findViewById(R.id.block_list);
        settle(100);
        assertEquals("Bob", text(list.getChildAt(0), R.id.block_name_tx));
        list.getChildAt(0).findViewById(R.id.block_delete_tx).performClick();
        settle(100);
        // The row disappears locally as soon as the delete is tapped. The server record is checked
        // afterwards by polling.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("unblocked on the server", new Callable<Boolean>() {
            public Boolean call() {
                return !FunServer.blocks(alice, bob);
            }
        });
    }

    @Test
    public void unblockOfflineKeepsTheRow() {
        final int bob = signUp(B, PASS, "Bob").getUid();
        logOut();
        int alice = blockerOf(bob);
        SettingView settings = openSettingsAs(A);
        waitForBlocks(1);
        settings.findViewById(R.id.black_control_lay).performClick();
        ListView list = (ListView) page(SettingFlipperHelper.view_block).findViewById(R.id.block_list);
        settle(100);
        offline();
        list.getChildAt(0).findViewById(R.id.block_delete_tx).performClick();
        // The offline toast is shown synchronously, and the row stays both in the list and on the
        // server.
        assertEquals("网络没有连接", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(FunServer.blocks(alice, bob));
    }

    // ---- clear the message list ----

    @Test
    public void clearTheMessageList() {
        int alice = snapFromBobToAlice();
        SettingView settings = openSettingsAs(A);
        // One conversation must be loaded before the clear, which rules out an empty list passing
        // by accident.
        waitForSnaps(1);
        settings.findViewById(R.id.clear_msg_lay).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定清空消息列表?", text(confirm.getWindow().getDecorView(), R.id.dialog_ensure_content));
        confirm.findViewById(R.id.dialog_sure).performClick();
        // The local list is empty right after confirming, before the server answers.
        assertEquals(0, conversations());
        waitForToast("清空消息成功");
        assertEquals(0, FunServer.snaps(alice).size());
    }

    @Test
    public void clearCancelKeepsServerFailureStillClearsLocally() {
        int alice = snapFromBobToAlice();
        SettingView settings = openSettingsAs(A);
        waitForSnaps(1);
        settings.findViewById(R.id.clear_msg_lay).performClick();
        // Cancelling leaves both the local list and the server's snaps untouched.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        settle(300);
        assertEquals(1, conversations());
        assertEquals(1, FunServer.snaps(alice).size());
        FunServer.stop();
        settings.findViewById(R.id.clear_msg_lay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        waitForToast("网络异常");
        // Even when the server call fails, the list has already been cleared locally.
        assertEquals(0, conversations());
    }

    // ---- update ----

    /** No newer version: 没有更新; once version 2 is published, the check finds it and goes to the update. */
    @Test
    public void checkForUpdateFindsNoneThenAPublishedVersion() {
        SettingView settings = openSettings(A);
        assertEquals("当前版本: v1.0", text(settings, R.id.update_tx));
        // The static flag is set beforehand so each check can show whether the update path clears
        // it.
        MainActivity.fromHome = true;
        settings.findViewById(R.id.update_lay).performClick();
        waitForToast("没有更新");
        // Gives the checking dialog 600 ms on the clock to close.
        pass(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(MainActivity.fromHome);

        // A version-2 response is published, so the next check finds an update. ShadowToast is
        // reset so that the toast count starts at zero.
        UmengUpdateAgent.publish(new UpdateResponse(2, "1.1"));
        ShadowToast.reset();
        settings.findViewById(R.id.update_lay).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        pass(600);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Finding an update clears fromHome and shows no toast.
        assertFalse(MainActivity.fromHome);
        assertEquals(0, ShadowToast.shownToastCount());
        // The published response is static, so it is set back to null to return the agent to its
        // no-update answer.
        UmengUpdateAgent.publish(null);
    }

    // ---- feedback ----

    @Test
    public void feedbackIsSentThroughTheFeedbackAgent() {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.feedback_lay).performClick();
        // Builds the feedback activity from the intent that Screens.started gives for that class,
        // because Robolectric does not launch started activities by itself.
        Activity feedback = Robolectric.buildActivity(UMConversationActivity.class, Screens.started(UMConversationActivity.class)).setup().get();
        View screen = feedback.getWindow().getDecorView();
        // The send control is found by its 发送 label.
        View send = find(screen, TextView.class, "发送");
        send.performClick();
        settle(100);
        // Sending with empty input is refused with a toast.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        // The reply count is taken beforehand, so the check does not depend on replies already
        // held by the agent.
        int before = FeedbackAgent.userReplies().size();
        // A null text makes find return the first EditText on the screen.
        find(screen, EditText.class, null).setText("拍照按钮太小了");
        send.performClick();
        settle(100);
        assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, FeedbackAgent.userReplies().size());
        assertEquals("拍照按钮太小了", FeedbackAgent.userReplies().get(before));
        // The sent text also appears in the conversation on screen.
        assertNotNull(find(screen, TextView.class, "拍照按钮太小了"));
    }

    // ---- help, agreement, welcome video ----

    @Test
    public void helpPageAgreementAndWelcomeVideo() throws Exception {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.user_helper_lay).performClick();
        View help = page(SettingFlipperHelper.view_user_helper);
        WebView web = (WebView) help.findViewById(R.id.user_helper_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://helper.example/help/index.html", url);
        // Until the page finishes loading, the title shows the loading text.
        assertEquals("正在载入...", text(help, R.id.purple_title_tx));
        // Opens the same URL directly to check that the served page contains the title the app
        // should show.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("使用帮助"));
        }
        // Calls onPageFinished by hand, because Robolectric's WebView loads nothing. The title
        // then switches to 使用帮助 after 50 ms.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        pass(50);
        assertEquals("使用帮助", text(help, R.id.purple_title_tx));
        help.findViewById(R.id.purple_title_back_lay).performClick();
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);

        settings.findViewById(R.id.agreement_lay).performClick();
        View agreement = page(SettingFlipperHelper.view_agreement);
        // The agreement must be substantial text with at least a second numbered section.
        assertTrue(text(agreement, R.id.set_agreement_tx).length() > 100);
        assertTrue(text(agreement, R.id.set_agreement_tx).contains("\n2. "));
        agreement.findViewById(R.id.purple_title_back_lay).performClick();

        // The guide video is addressed by its raw-resource Uri, the form under which it is
        // registered with the shadow player.
        Uri video = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.fun_guide_video);
        // Registers a 3000 ms duration for the video so ShadowMediaPlayer can play it. The second
        // help test leaves this out and expects 播放失败.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, video), new ShadowMediaPlayer.MediaInfo(3000, 0));
        settings.findViewById(R.id.welcome_lay).performClick();
        Dialog welcome = WelcomeDialog.mDialog;
        assertTrue(welcome.isShowing());
        // The dialog only starts the player once its surface exists, so surfaceCreated is fired by
        // hand.
        startSurface(welcome);
        settle(100);
        assertTrue(welcome.isShowing());
        assertFalse(ShadowToast.showedToast("播放失败"));
        // Advancing 3100 ms on the main looper passes the 3000 ms duration, so playback completes
        // and the dialog closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(welcome.isShowing());
    }

    @Test
    public void helpBackStepsThroughWebHistoryAndVideoFailureToasts() {
        SettingView settings = openSettings(A);
        settings.findViewById(R.id.user_helper_lay).performClick();
        View help = page(SettingFlipperHelper.view_user_helper);
        WebView web = (WebView) help.findViewById(R.id.user_helper_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // a link followed inside the page
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory("http://helper.example/help/more.html");
        // The first back press moves back in the web history and stays on the help page. The
        // second leaves for the main page.
        main.onBackPressed();
        assertEquals(SettingFlipperHelper.view_user_helper, SettingFlipperHelper.getInstance().currentViewId);
        main.onBackPressed();
        assertEquals(SettingFlipperHelper.view_set_main, SettingFlipperHelper.getInstance().currentViewId);

        settings.findViewById(R.id.welcome_lay).performClick();
        Dialog welcome = WelcomeDialog.mDialog;
        // No media info is registered in this test, so playback fails, a toast is shown and the
        // dialog closes.
        startSurface(welcome);
        waitForToast("播放失败");
        assertFalse(welcome.isShowing());
        // the skip text closes it too
        settings.findViewById(R.id.welcome_lay).performClick();
        welcome = WelcomeDialog.mDialog;
        welcome.findViewById(R.id.welcome_jump_text).performClick();
        settle(50);
        assertFalse(welcome.isShowing());
        // Skipping also clears the static dialog reference.
        assertNull(WelcomeDialog.mDialog);
    }

    // ---- steps ----

    /** Signs a user up, then opens the app, logs in and opens Settings. */
    private SettingView openSettings(String mobile) {
        // Every account opened this way gets the nickname "Alice", whatever number is given.
        signUp(mobile, PASS, "Alice");
        // Logging out first makes openSettingsAs log in through the login screen.
        logOut();
        return openSettingsAs(mobile);
    }

    /** Logs in through LoginActivity, then the story tab and its settings icon. */
    private SettingView openSettingsAs(String mobile) {
        main = Screens.logIn(mobile, PASS);
        // Switches to the story tab first, because that is where the settings icon sits.
        main.findViewById(R.id.table_left_lay).performClick();
        main.findViewById(R.id.story_title_setting_image).performClick();
        // Waits for the flipper's main page, so the returned view always exists.
        return (SettingView) page(SettingFlipperHelper.view_set_main);
    }

    /** Logs the signed-up user out (the server's logout, then the phone forgets the account). */
    private static void logOut() {
        // A one-element array lets the anonymous callback record completion for the poll below.
        final boolean[] done = new boolean[1];
        UserHttpUtil.logout(new CommonCallback() {
            public void onSuccess() {
                // The local account is forgotten only after the server logout succeeds.
                Screens.forgetUser();
                done[0] = true;
            }

            public void onFail(String msg) {
                throw new AssertionError("logout failed: " + msg);
            }
        });
        waitFor("logout", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** Signs Alice (A) up and has her block this user through the app's friend calls; logs her out. */
    private static int blockerOf(int uid) {
        int alice = signUp(A, PASS, "Alice").getUid();
        // Only the uid is set on the friend entry before it is passed to the block call.
        AddFriend bob = new AddFriend();
        bob.setUid(uid);
        final boolean[] done = new boolean[1];
        FriendHttpUtil.blockFriend(bob, new CommonCallback() {
            public void onSuccess() {
                done[0] = true;
            }

            public void onFail(String msg) {
                throw new AssertionError("block failed: " + msg);
            }
        });
        waitFor("block", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // Alice is logged out again so the test can log her in through the app.
        logOut();
        return alice;
    }

    /** Alice (A) and Bob (B) sign up; Bob sends Alice a text snap through the app's snap call. */
    private static int snapFromBobToAlice() {
        int alice = signUp(A, PASS, "Alice").getUid();
        // Alice is logged out before Bob signs up, so Bob is the logged-in user when the snap is
        // posted.
        logOut();
        User bob = signUp(B, PASS, "Bob");
        WPSnap snap = new WPSnap();
        // The snap id takes the current time so that it differs between runs.
        snap.setSnapId("s" + System.currentTimeMillis());
        snap.setSendUid(bob.getUid());
        snap.setRecvUid(alice);
        snap.setMediaType(4);
        snap.setViewTimeFloat(3);
        snap.setCaption_display_text("你好");
        final boolean[] done = new boolean[1];
        // The snap goes through the app's own upload call. Completion is then polled in the same
        // way as logOut.
        SnapHttpUtil.postSnap(snap, new SnapHttpUtil.PostSnapCallback() {
            public void onSuccess(long serverCreateTime, boolean needRefresh) {
                done[0] = true;
            }

            public void onFail(int failCode) {
                throw new AssertionError("snap failed: " + failCode);
            }
        });
        waitFor("snap sent", new Callable<Boolean>() {
            public Boolean call() {
                return done[0];
            }
        });
        // Bob is logged out so the test can log in as Alice.
        logOut();
        return alice;
    }

    private static void waitForBlocks(final int n) {
        waitFor(n + " blocked users loaded", new Callable<Boolean>() {
            public Boolean call() {
                // Counts the blocked users held by the friend manager, not the rows on screen.
                return FriendManagerNew.getInstance().getBlocks().size() == n;
            }
        });
    }

    /** Conversations in the message list, leaving out the magic box's own row. */
    private static int conversations() {
        int n = 0;
        // Each inner list is one conversation, judged by its first snap. This assumes every
        // conversation holds at least one snap.
        for (java.util.ArrayList<WPSnap> conversation : SnapManager.getInstance().getSnapList()) {
            // Conversations whose first snap has recvUid 2 are skipped, so only ordinary
            // conversations count.
            if (conversation.get(0).getRecvUid() != 2) {
                n++;
            }
        }
        return n;
    }

    private static void waitForSnaps(final int n) {
        waitFor(n + " snaps loaded", new Callable<Boolean>() {
            public Boolean call() {
                return conversations() == n;
            }
        });
    }

    /** Page n of the settings flipper, once it shows. */
    private static View page(final int n) {
        waitFor("settings page " + n, new Callable<Boolean>() {
            public Boolean call() {
                // Requires both the current page id and an existing view, so callers never get
                // null back.
                return SettingFlipperHelper.getInstance().currentViewId == n && SettingFlipperHelper.getInstance().getView(n) != null;
            }
        });
        return SettingFlipperHelper.getInstance().getView(n);
    }

    /** Opens the Fun ID page, types the ID and taps 完成; the page it leaves open. */
    private View setUserName(SettingView settings, String name) {
        settings.findViewById(R.id.uname_lay).performClick();
        View page = page(SettingFlipperHelper.view_set_username);
        Screens.type(page, R.id.set_username_edit, name);
        page.findViewById(R.id.user_name_done).performClick();
        // The page is returned so that a refused ID can be retyped without reopening it.
        return page;
    }

    /** Taps the avatar row and 拍照; the camera intent the app starts. */
    private Intent openCamera(SettingView settings) {
        settings.findViewById(R.id.head_image_lay).performClick();
        // The first item of the avatar dialog starts the camera for result.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_item01).performClick();
        return nextForResult();
    }

    /** Plays the camera app: writes a picture into its output and answers OK. */
    private void takePicture(Intent camera) throws Exception {
        // Writes the JPEG at the file behind the intent's output Uri, as a camera app would, and
        // then answers OK with no data intent.
        jpeg(MediaGallery.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
    }

    private Intent nextForResult() {
        // Each call takes the next activity started for result from main, so calls must follow the
        // order in which the app started them.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** Runs the clip screen, taps the given button and hands its result back; the clip path or null. */
    private String clip(Intent clipIntent, int button) {
        ClipActivity clip = Robolectric.buildActivity(ClipActivity.class, clipIntent).setup().get();
        clip.findViewById(button).performClick();
        // The tapped button must finish the clip screen. Its result code and intent are then
        // handed to main as the answer to clipIntent.
        assertTrue(clip.isFinishing());
        Intent result = shadowOf(clip).getResultIntent();
        shadowOf(main).receiveResult(clipIntent, shadowOf(clip).getResultCode(), result);
        // A back press leaves no result intent, which gives null here instead of a path.
        return result == null ? null : result.getStringExtra("clip_path");
    }

    /** Waits until user A's field on the server is this value (any but "" when null); the value. */
    private static String waitForServer(final String field, final String value) {
        // Holds the last value read inside the poll, so it can be returned once the condition
        // holds.
        final String[] v = new String[1];
        waitFor(field + " on the server", new Callable<Boolean>() {
            public Boolean call() {
                v[0] = FunServer.user(A).get(field).getAsString();
                // For example, the field "nickname" with the value "Alicia" waits until the server
                // stores exactly "Alicia". A null value accepts any non-empty string.
                return value == null ? !v[0].isEmpty() : value.equals(v[0]);
            }
        });
        return v[0];
    }

    /** Lets this much time pass, on the clock and for the app's delayed work. */
    private static void pass(long millis) {
        // Moves forward in 50 ms steps, each one settling and then idling the main looper.
        // pass(600) runs 12 steps, and a value that is not a multiple of 50 rounds up.
        for (long t = 0; t < millis; t += 50) {
            settle(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void waitForToast(final String text) {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /**
     * The active connection saved by offline and restored by online. It stays null if online runs
     * before offline.
     */
    private NetworkInfo network;

    private void offline() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current connection is saved before it is cleared, so online can restore exactly that
        // one.
        network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private void online() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    /** Whether the view's background is this drawable resource. */
    private boolean shows(View v, int drawable) {
        // Drawables inflated from the same resource share one ConstantState, so identity of the
        // states means the same resource.
        return v.getBackground().getConstantState() == app.getResources().getDrawable(drawable, null).getConstantState();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view of this type under root (showing exactly this text, unless text is null). */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Checks the root first, then its children depth-first in child order. When text is given,
        // type must be a TextView type, because the root is cast to one.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type, text);
                if (t != null) {
                    return t;
                }
            }
        }
        // Returns null when no view matches, so callers that dereference the result assume a match
        // exists.
        return null;
    }

    /** Makes the welcome video's surface appear, as the window would. */
    private static void startSurface(Dialog welcome) {
        SurfaceView surface = (SurfaceView) welcome.findViewById(R.id.fun_video_surface);
        // Fires surfaceCreated on every callback registered on the fake holder, which is how a
        // real window reports the surface.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(surface.getHolder());
        }
    }

    /** A small real JPEG at this path. */
    private static File jpeg(File file) throws Exception {
        // Creates missing parent folders, because the camera output path may not exist yet.
        file.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Draws a filled square, so the picture is not a single flat color.
        img.getGraphics().fillRect(10, 10, 20, 20);
        ImageIO.write(img, "jpg", file);
        return file;
    }
}
