/*
 * Drives the app's camera page end to end under Robolectric, with CameraDevice shadows standing in
 * for the preview, lenses, recorder, screen and media retriever. Each test opens the camera
 * through CameraSteps under its own account, then acts with taps, drags, fingers and key events,
 * moving the clock with advance. Assertions read the state that TextureCamera, the Robolectric
 * shadows, preferences, the stub FunServer and the storage folders in FileConfig leave behind.
 * Tests change shared statics such as CameraDevice.scene, Recorder.stopFails and the choreographer
 * frame delay before the steps they are meant to affect.
 */
package com.talvavia.fun.module.cameraview;

import static com.talvavia.fun.testing.CameraSteps.advance;
import static com.talvavia.fun.testing.CameraSteps.drag;
import static com.talvavia.fun.testing.CameraSteps.finger;
import static com.talvavia.fun.testing.CameraSteps.openCamera;
import static com.talvavia.fun.testing.CameraSteps.shownPhoto;
import static com.talvavia.fun.testing.CameraSteps.shutter;
import static com.talvavia.fun.testing.CameraSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.CameraSteps;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubdevices.CameraDevice;
import stubdevices.MediaGallery;
import stubserver.FunServer;

/**
 * The camera page: the shutter on the tab bar and the volume keys, the lens, flash and
 * focus controls, the gallery button and the text page, with CameraDevice as the phone's camera.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraDevice.Preview.class, CameraDevice.Lenses.class, CameraDevice.Recorder.class, CameraDevice.Screen.class,
        CameraDevice.Retriever.class})
public class CameraJobsTest extends AppTestCase {

    private static Camera camera() {
        // TextureCamera holds the open Camera as a singleton, and the tests read null here as "no
        // lens open", for example after a clip stops or when permission is denied.
        return TextureCamera.getInstance().getCamera();
    }

    private static boolean previewing() {
        // The null check comes first, so a released camera reads as not previewing instead of
        // making shadowOf fail.
        return camera() != null && shadowOf(camera()).isPreviewing();
    }

    /** How long the last clip the recorder left runs, in ms. */
    private static int clip() throws Exception {
        // newest picks the latest file in the story folder whose name starts with the given
        // prefix, which is the clip the recorder just wrote.
        File clip = CameraSteps.newest(FileConfig.storyBaseUri, "video_");
        // Reads the file as UTF-8 text, drops every non-digit character and parses what is left as
        // the length in ms, so only the digits the file holds count.
        return Integer.parseInt(new String(Files.readAllBytes(clip.toPath()), "UTF-8").replaceAll("[^0-9]", ""));
    }

    private static void volumeKey(MainActivity main) {
        // A press held only 100 ms before the up event counts as a short press, so on the camera
        // page it takes a photo rather than starting a clip.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        advance(100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        advance(50);
    }

    @Test
    public void shortPressOnTheShutterTakesAPhotoIntoTheEditor() {
        MainActivity main = openCamera("13800001101");
        // The preview must already be running when the page opens, before any input.
        assertTrue(previewing());

        shutter(main, 100);

        Bitmap photo = shownPhoto(main);
        assertEquals(640, photo.getWidth());
        // The width and an exact centre-pixel colour pin both the size and the content of the
        // photo the editor shows.
        assertEquals(0xffdd2222, photo.getPixel(320, photo.getHeight() / 2));
        // Taking the photo stops the preview while the editor is up.
        assertFalse(previewing());
        // The default true is passed, so false here proves the first shot stored the tip as seen.
        assertFalse(PrefUtil.getInstance().getBoolean("cameraTakeTip", true));
    }

    @Test
    public void volumeKeysShootOnTheCameraPageAndAFrameLessShotFails() {
        MainActivity main = openCamera("13800001102");
        volumeKey(main);
        assertNotNull(shownPhoto(main));

        tap(main, main.findViewById(R.id.camera_cancel));
        // Cancel closes the editor and starts the preview again.
        assertNull(shownPhoto(main));
        assertTrue(previewing());
        // the compositor gives no frame: a toast, and the preview runs on for the next try
        CameraDevice.scene = null;
        shutter(main, 100);
        assertEquals("拍照失败", ShadowToast.getTextOfLatestToast());
        assertNull(shownPhoto(main));
        assertTrue(previewing());
        // The shutter button is enabled again after the failure, so the user can retry.
        assertTrue(main.findViewById(R.id.table_center_lay).isEnabled());

        // off the camera page the keys set the volume
        tap(main, main.findViewById(R.id.table_right_lay));
        AudioManager audio = (AudioManager) main.getSystemService(AudioManager.class);
        // The volume starts at 5 so there is room above it, and it is read back in case the stream
        // stores a different value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeKey(main);
        // The same short key press now raises the music stream by exactly one step and takes no
        // photo.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertNull(shownPhoto(main));
    }

    @Test
    public void withoutTheCameraPermissionTheCameraPageSaysItCannotOpen() {
        // Permission is denied before the page opens, so the camera is never opened at all.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        openCamera("13800001114");
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tx);
        assertEquals("无法打开相机！", title.getText().toString());
        assertNull(camera());
    }

    @Test
    public void holdingTheShutterRecordsAClipThatStopsItselfAtTenSeconds() throws Exception {
        MainActivity main = openCamera("13800001103");
        View take = main.findViewById(R.id.table_center_lay);
        int[] at = new int[2];
        take.getLocationInWindow(at);
        // A down event with no up keeps the finger on the shutter, so recording continues until
        // the page stops it.
        finger(main, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20);
        // 11000 ms runs past the 10000 ms cap, and the assertion below allows 30 ms either way.
        advance(11000);

        assertEquals(10000, clip(), 30);
        assertTrue(main.findViewById(R.id.scribble_video).isShown());
        // Once recording stops, the recording clock is hidden and the clip plays in the editor
        // view.
        assertFalse(main.findViewById(R.id.camera_send_clock_lay).isShown());
        // The lens is released after recording.
        assertNull(camera());
    }

    @Test
    public void aReleasedClipIsKeptAndFailedRecordingsTellWhy() throws Exception {
        MainActivity main = openCamera("13800001104");
        // the bar's frames must not move the clock on by themselves
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        shutter(main, 3400);
        // A 3400 ms hold gives a clip of about 3000 ms, so about 400 ms of the hold passes before
        // recording starts.
        assertEquals(3000, clip(), 30);
        assertTrue(main.findViewById(R.id.scribble_video).isShown());
        tap(main, main.findViewById(R.id.camera_cancel));
        assertTrue(previewing());

        // the encoder got nothing: the clip is dropped
        CameraDevice.Recorder.stopFails = true;
        // A 600 ms hold with a failing stop leaves no clip, so the too-short toast is shown and
        // the editor stays hidden.
        shutter(main, 600);
        assertEquals("录制时间太短～", ShadowToast.getTextOfLatestToast());
        assertFalse(main.findViewById(R.id.scribble_video).isShown());
        assertTrue(previewing());

        // no microphone
        CameraDevice.Recorder.stopFails = false;
        // The microphone permission is taken away on the running application, so only the next
        // recording attempt is affected.
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shutter(main, 600);
        // Instead of a toast, the failure opens a dialog whose title says the video cannot be
        // recorded.
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_tx);
        assertEquals("无法录制视频！", title.getText().toString());
        assertFalse(main.findViewById(R.id.scribble_video).isShown());
        assertTrue(previewing());
    }

    @Test
    public void theSwitchAndADoubleTapTurnThePreviewToTheOtherLens() {
        MainActivity main = openCamera("13800001105");
        // The page opens on camera id 1, the front lens, by default.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        tap(main, main.findViewById(R.id.camera_switcher));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(previewing());
        // The default passed is true, so false proves the switch stored the back lens.
        assertFalse(PrefUtil.getInstance().getBoolean("KEY_CAMERA_FACING_FRONT", true));

        // Two taps at the same point, with no advance between them, form a double tap on the
        // preview.
        tap(main, 160, 200);
        tap(main, 160, 200);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(previewing());
        // Here the default is false, so true proves the double tap stored the front lens again.
        assertTrue(PrefUtil.getInstance().getBoolean("KEY_CAMERA_FACING_FRONT", false));
    }

    @Test
    public void aPhoneWithOneLensHasNoSwitchAndIgnoresDoubleTaps() {
        // The extra argument 1 opens the page on a phone with a single lens.
        MainActivity main = openCamera("13800001113", 1);
        assertFalse(main.findViewById(R.id.camera_switcher).isShown());
        assertFalse(TextureCamera.getInstance().isFacingFront());
        Camera lens = camera();
        tap(main, 160, 200);
        tap(main, 160, 200);
        // Comparing references shows the same Camera object stayed open, so the double tap
        // reopened nothing.
        assertTrue(lens == camera() && previewing());
    }

    @Test
    public void flashOnTheFrontLensLightsTheScreenForTheShot() {
        MainActivity main = openCamera("13800001106");
        ImageView flash = (ImageView) main.findViewById(R.id.camera_flash);
        tap(main, flash);
        // The flash icon changes to the on drawable, and the camera parameters carry
        // FLASH_MODE_ON.
        assertEquals(R.drawable.camera_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_ON, camera().getParameters().getFlashMode());

        shutter(main, 100);
        View cover = main.findViewById(R.id.camera_record_view);
        // The front lens has no flash, so the shot lights the screen instead, with a white cover
        // and full window brightness.
        assertEquals(0xffffffff, ((ColorDrawable) cover.getBackground()).getColor());
        assertEquals(1f, main.getWindow().getAttributes().screenBrightness, 0.01f);
        // 300 ms after the shutter the photo is in the editor, and 500 ms later the cover is
        // transparent again.
        advance(300);
        assertNotNull(shownPhoto(main));
        advance(500);
        assertEquals(0, ((ColorDrawable) cover.getBackground()).getColor());
    }

    @Test
    public void aTapOnTheBackLensPreviewFocusesThere() {
        MainActivity main = openCamera("13800001107");
        // The test switches to the back lens first, because the next test shows the front lens
        // ignores focus taps.
        tap(main, main.findViewById(R.id.camera_switcher));
        tap(main, 100, 150);
        advance(400);

        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera().getParameters().getFocusMode());
        RelativeLayout.LayoutParams ring = (RelativeLayout.LayoutParams) main.findViewById(R.id.camera_focus_lay).getLayoutParams();
        // The focus ring is placed 50 px left of and above the tap point on both axes.
        assertEquals(100 - 50, ring.leftMargin);
        assertEquals(150 - 50, ring.topMargin);
    }

    @Test
    public void lensRulesFrontLensDoesNotFocusAndFlashOnTheBackLensFocusesFirst() {
        MainActivity main = openCamera("13800001108");
        tap(main, 100, 150);
        advance(400);
        // On the front lens a tap neither requests autofocus nor shows the ring.
        assertFalse(shadowOf(camera()).hasRequestedAutoFocus());
        assertFalse(main.findViewById(R.id.camera_focus_lay).isShown());

        tap(main, main.findViewById(R.id.camera_switcher));
        tap(main, main.findViewById(R.id.camera_flash));
        shutter(main, 100);
        // With the back lens and flash on, the shutter first asks for autofocus and holds the
        // photo back.
        assertNull(shownPhoto(main));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());
        // Only after the shadow reports focus success is the photo taken and shown.
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        advance(50);
        assertNotNull(shownPhoto(main));
    }

    @Test
    public void aGalleryPhotoOpensInTheEditor() throws Exception {
        MainActivity main = openCamera("13800001109");
        Bitmap picked = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff22aa44);
        File file = new File(main.getCacheDir(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(file);
        picked.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();

        tap(main, main.findViewById(R.id.select_image));
        // The pick goes through an activity started for result with request code 10010, which
        // wraps a GET_CONTENT request for any image type.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10010, pick.requestCode);
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());
        // The activity is paused while the result arrives and resumed after, as when returning
        // from another app.
        CameraSteps.controller.pause();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        CameraSteps.controller.resume();
        advance(50);

        Bitmap photo = shownPhoto(main);
        assertEquals(640, photo.getWidth());
        int c = photo.getPixel(320, photo.getHeight() / 2);
        // JPEG compression moves the colours a little, so green and red are each allowed within 8
        // of the saved 0x22aa44.
        assertTrue(Integer.toHexString(c), Math.abs(((c >> 8) & 0xff) - 0xaa) < 8 && Math.abs((c >> 16 & 0xff) - 0x22) < 8);
        // Opening a picked photo copies nothing into the image folder.
        assertEquals(0, new File(FileConfig.imageBaseUri).list().length);
    }

    @Test
    public void anUnreadableOrCancelledPickOpensNothing() throws Exception {
        MainActivity main = openCamera("13800001110");
        File file = new File(main.getCacheDir(), "broken.jpg");
        // The file has a picture name but holds plain text, so decoding it fails.
        Files.write(file.toPath(), "not a picture".getBytes("UTF-8"));
        // Cancel is tried first, then OK with the broken file, in the same camera session.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            tap(main, main.findViewById(R.id.select_image));
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            CameraSteps.controller.pause();
            shadowOf(main).receiveResult(pick.intent, result, result == Activity.RESULT_OK ? new Intent().setData(Uri.fromFile(file)) : null);
            CameraSteps.controller.resume();
            advance(50);
            assertNull(shownPhoto(main));
            // A cancel must raise no toast at all, while the broken file raises the read-failure
            // toast.
            assertEquals(result == Activity.RESULT_OK ? "读取图片失败" : null, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(previewing());
    }

    @Test
    public void aTextCardWrittenOnTheTextPageIsPostedToMyStory() {
        MainActivity main = openCamera("13800001111");
        int uid = FunServer.user("13800001111").get("uid").getAsInt();
        // Dragging up from near the bottom of the preview opens the text page, and 400 ms lets it
        // open.
        drag(main, 160, 380, 160, 60);
        advance(400);
        EditText edit = (EditText) main.findViewById(R.id.camera_edit_text);
        assertTrue(edit.isShown() && edit.isFocused());

        edit.append("今天天气不错");
        // The counter shows how many characters are left: 40 minus the 6 typed gives 34.
        assertEquals("34", ((TextView) main.findViewById(R.id.camera_text_count)).getText().toString());
        // A newline ends the text, and the send bar appears instead of a line break.
        edit.append("\n");
        advance(50);
        assertTrue(main.findViewById(R.id.camera_text_send_lay).isShown());
        tap(main, main.findViewById(R.id.camera_text_send_btn));
        View picker = main.findViewById(R.id.camera_msg_receiver_view);
        assertTrue(picker.isShown());
        // The receiver picked is the user's own story entry, chosen from the list by its label.
        CameraSteps.pick(main, (ListView) picker.findViewById(R.id.receiver_list), "我的Fun圈");
        tap(main, picker.findViewById(R.id.send_bt));

        final JsonObject[] story = new JsonObject[1];
        // waitFor polls until the stub server lists a story for this user, because posting
        // completes asynchronously.
        waitFor("the text card among my stories", new Callable<Boolean>() {
            public Boolean call() {
                story[0] = FunServer.stories(uid).size() > 0 ? FunServer.stories(uid).get(0).getAsJsonObject() : null;
                return story[0] != null;
            }
        });
        assertEquals(4, story[0].get("media_type").getAsInt());
        // The story's text field is itself a JSON string, and its content field must equal the
        // typed text.
        assertEquals("今天天气不错", new JsonParser().parse(story[0].get("text").getAsString()).getAsJsonObject().get("content").getAsString());
        // After sending, the main view is on the left page.
        assertEquals(MainTabView.PAGE_LEFT, main.getCurrentPage());
    }

    @Test
    public void blankTextShowsNoSendBarAndLongTextIsCutToForty() {
        MainActivity main = openCamera("13800001112");
        drag(main, 160, 380, 160, 60);
        advance(400);
        EditText edit = (EditText) main.findViewById(R.id.camera_edit_text);
        edit.append("   \n");
        advance(50);
        // Spaces and a newline are trimmed to nothing, so no send bar appears for blank text.
        assertEquals("", edit.getText().toString());
        assertFalse(main.findViewById(R.id.camera_text_send_lay).isShown());

        // Tapping the field again brings the keyboard back before typing.
        tap(main, edit);
        edit.append("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多出来的");
        // 43 characters are typed, and only the first 40 are kept.
        assertEquals(40, edit.getText().length());
        // At the 40-character limit the counter reads 0.
        assertEquals("0", ((TextView) main.findViewById(R.id.camera_text_count)).getText().toString());

        // the user puts the keyboard away: the send bar comes, and the card can be saved
        ((InputMethodManager) main.getSystemService(InputMethodManager.class)).hideSoftInputFromWindow(edit.getWindowToken(), 0);
        advance(50);
        assertTrue(main.findViewById(R.id.camera_text_send_lay).isShown());
        // MediaGallery is installed before saving, since saving writes into the phone gallery.
        MediaGallery.install();
        tap(main, main.findViewById(R.id.camera_text_send_download));
        waitFor("saved toast", new Callable<Boolean>() {
            public Boolean call() {
                return "已保存到手机相册！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Saving leaves a JPEG whose name starts with Fun_ in the download folder.
        assertTrue(CameraSteps.newest(FileConfig.downloadBaseUri, "Fun_").getName().endsWith(".jpg"));
        // newest returns null here, so saving leaves no text_ file in the share folder.
        assertNull(CameraSteps.newest(FileConfig.shareFileBaseUri, "text_"));
    }
}
