/*
 * Takes a photo or clip through CameraDevice and the CameraSteps helpers, then works the editing
 * screen with taps, drags and hand-built two-finger events. The checks read views, preferences,
 * toasts, the server's stories and the pixels of saved files. Pixel checks go through near and
 * count, which compare each RGB channel within 24 and sample every second pixel on both axes. save
 * taps a download icon, waits for the saved toast and returns the newest Fun_ file. The sticker
 * tests first register a geofilter on the server and bring the app back, so that its refresh
 * downloads the sticker.
 */
package com.talvavia.fun.module.camerascribble;

import static com.talvavia.fun.testing.CameraSteps.advance;
import static com.talvavia.fun.testing.CameraSteps.drag;
import static com.talvavia.fun.testing.CameraSteps.newest;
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

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.libs.wheelview.WheelView;
import com.talvavia.fun.module.camerascribble.ScribbleFilter.FilterPager;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPBigTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPLineTextView;
import com.talvavia.fun.module.cameraview.TextureCamera;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.snap.SnapLocationHelper;
import com.talvavia.fun.testing.AppTestCase;
import com.talvavia.fun.testing.CameraSteps;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Callable;

import stubdevices.CameraDevice;
import stubdevices.GpuDevice;
import stubdevices.MediaGallery;
import stubserver.FunServer;

/**
 * The editing screen over a capture: discard, pen, text, filters, view time and
 * saving, with CameraDevice as the phone's camera and keyboard.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraDevice.Preview.class, CameraDevice.Lenses.class, CameraDevice.Recorder.class, CameraDevice.Screen.class,
        CameraDevice.Retriever.class, GpuDevice.class}, instrumentedPackages = "jp.co.cyberagent.android.gpuimage")
public class ScribbleJobsTest extends AppTestCase {

    // Swatch 8 of the pen bar stores this value as pen_color, and the sticker bitmap is filled
    // with it.
    private static final int BLUE = 0xff007aff;
    // The two halves of the effect test's scene. RED equals the 0xffdd2222 that other tests expect
    // at the centre of a default capture.
    private static final int RED = 0xffdd2222, GREEN = 0xff22aa44;

    // Compares blue, green and red (shifts 0, 8, 16) within 24 each and ignores alpha. E.g.
    // 0xff0070f0 against BLUE: blue f0 vs ff differs 15, green 70 vs 7a differs 10, red 0, so it
    // is near.
    private static boolean near(int color, int expected) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((color >> shift & 0xff) - (expected >> shift & 0xff)) > 24) {
                return false;
            }
        }
        return true;
    }

    /** How many pixels of the picture come near the colour. */
    private static int count(Bitmap picture, int color) {
        int n = 0;
        // Stepping by 2 on both axes samples a quarter of the pixels, so thresholds such as 5000
        // count sampled pixels only.
        for (int y = 0; y < picture.getHeight(); y += 2) {
            for (int x = 0; x < picture.getWidth(); x += 2) {
                n += near(picture.getPixel(x, y), color) ? 1 : 0;
            }
        }
        return n;
    }

    private static Bitmap decode(File file) throws Exception {
        FileInputStream in = new FileInputStream(file);
        // An unreadable file decodes to null, and the first pixel read on it then throws.
        Bitmap b = BitmapFactory.decodeStream(in);
        in.close();
        return b;
    }

    /** The download icon, then the album copy once the app says it is saved. */
    private static File save(MainActivity main, int download) {
        tap(main, main.findViewById(download));
        waitFor("saved toast", new Callable<Boolean>() {
            public Boolean call() {
                // Saving finishes some time after the tap, so the test waits for any toast before
                // checking its text.
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // 已保存到手机相册！ says that the picture was saved to the phone's album.
        assertEquals("已保存到手机相册！", ShadowToast.getTextOfLatestToast());
        // The saved copy is taken as the newest Fun_ file under the download folder.
        return newest(FileConfig.downloadBaseUri, "Fun_");
    }

    /** Pen open, a swatch of the bar chosen, a stroke across the middle of the picture. */
    private static void drawBlue(MainActivity main) {
        tap(main, main.findViewById(R.id.scribble_pen));
        // Swatch 8 gives BLUE, as the discarding test checks through the stored pen_color.
        tap(main, main.findViewById(R.id.scribble_pen_color_8));
        // A stroke from (60, 200) to (260, 220), nearly level across the picture.
        drag(main, 60, 200, 260, 220);
    }

    private static EditText bigEdit(MainActivity main) {
        return (EditText) main.findViewById(R.id.wpscribble_big_edit);
    }

    private static ViewGroup texts(MainActivity main) {
        return (ViewGroup) main.findViewById(R.id.wpscribble_text_parent);
    }

    @Test
    public void discardingACaptureClearsItAndResumesThePreview() {
        MainActivity main = openCamera("13800001201");
        shutter(main, 100);
        drawBlue(main);

        // Cancel drops the capture. The preview must run again, while the chosen pen colour stays
        // in preferences.
        tap(main, main.findViewById(R.id.camera_cancel));
        assertNull(shownPhoto(main));
        assertTrue(shadowOf(TextureCamera.getInstance().getCamera()).isPreviewing());
        assertEquals(BLUE, PrefUtil.getInstance().getInt("pen_color", 0));

        shutter(main, 100);
        assertNotNull(shownPhoto(main));
        // With a fresh capture the undo button stays hidden, so the earlier stroke did not carry
        // over.
        tap(main, main.findViewById(R.id.scribble_pen));
        assertFalse(main.findViewById(R.id.scribble_undo).isShown());
    }

    @Test
    public void backClosesTheReceiverPickerFirstThenTheCapture() {
        MainActivity main = openCamera("13800001202");
        shutter(main, 100);
        // Opening the receiver picker stacks it over the capture. This gives back two layers to
        // close in order.
        tap(main, main.findViewById(R.id.camera_send_btn));
        View picker = main.findViewById(R.id.scribble_msg_receiver_view);
        assertTrue(picker.isShown());

        // The first back closes only the picker and keeps the photo.
        main.onBackPressed();
        advance(50);
        assertFalse(picker.isShown());
        assertNotNull(shownPhoto(main));
        // The second back discards the capture and restarts the preview.
        main.onBackPressed();
        advance(50);
        assertNull(shownPhoto(main));
        assertTrue(shadowOf(TextureCamera.getInstance().getCamera()).isPreviewing());
    }

    @Test
    public void aStrokeOfThePenIsMergedIntoTheSavedPhoto() throws Exception {
        MediaGallery.install();
        MainActivity main = openCamera("13800001203");
        shutter(main, 100);
        drawBlue(main);
        // Undo appears once there is a stroke to take back.
        assertTrue(main.findViewById(R.id.scribble_undo).isShown());

        Bitmap saved = decode(save(main, R.id.camera_send_download));
        // Over 50 sampled blue pixels show that the stroke was merged. Over 10000 red ones show
        // that the photo beneath survived.
        assertTrue(count(saved, BLUE) > 50);
        assertTrue(count(saved, 0xffdd2222) > 10000);
    }

    @Test
    public void anOpenPenTakesATapAsADotAndUndoTakesStrokesBack() throws Exception {
        MediaGallery.install();
        MainActivity main = openCamera("13800001204");
        shutter(main, 100);
        drawBlue(main);
        // with the pen open a tap leaves a dot, not a text
        tap(main, 150, 300);
        // No text view and no big editor means the tap stayed with the pen.
        assertEquals(0, texts(main).getChildCount());
        assertFalse(bigEdit(main).isShown());
        View undo = main.findViewById(R.id.scribble_undo);
        // Two marks, the stroke and the dot, need two undos: undo stays shown after the first and
        // hides after the second.
        tap(main, undo);
        assertTrue(undo.isShown());
        tap(main, undo);
        assertFalse(undo.isShown());

        // Closing the pen hides its colour bar. With both marks undone, the saved photo holds no
        // blue at all.
        tap(main, main.findViewById(R.id.scribble_pen));
        assertFalse(main.findViewById(R.id.scribble_color_bar).isShown());
        Bitmap saved = decode(save(main, R.id.camera_send_download));
        assertEquals(0, count(saved, BLUE));
    }

    @Test
    public void typedTextIsPlacedOnThePhotoAndSavedWithIt() throws Exception {
        MediaGallery.install();
        MainActivity main = openCamera("13800001205");
        shutter(main, 100);
        // With the pen closed, a tap on the photo opens the big text editor.
        tap(main, 160, 200);
        advance(50);
        EditText edit = bigEdit(main);
        assertTrue(edit.isShown());

        edit.append("Hello");
        // A newline ends editing. It hides the editor and places exactly one text view holding the
        // typed text without the newline.
        edit.append("\n");
        advance(50);
        assertFalse(edit.isShown());
        assertEquals(1, texts(main).getChildCount());
        WPBigTextView text = (WPBigTextView) texts(main).getChildAt(0);
        assertEquals("Hello", text.getText().toString());

        Bitmap saved = decode(save(main, R.id.camera_send_download));
        // Over 30 sampled white pixels show that the text was drawn into the saved file.
        assertTrue(count(saved, 0xffffffff) > 30);
    }

    /** Two fingers about (160, 380): their spread goes from one length to another and they turn by degrees. */
    private static void pinch(MainActivity main, float from, float to, float degrees) {
        long down = android.os.SystemClock.uptimeMillis();
        // Fourteen events: k=-1 puts one finger down, k=0 adds the second, k=1..10 move, k=11
        // lifts the second and k=12 the first. Clamping k to 0..10 keeps the first two events at
        // the start pose and the last two at the end pose. E.g. pinch(100, 160, 0) at k=5 gives
        // r=130, with fingers at (30, 380) and (290, 380).
        for (int k = -1; k <= 12; k++) {
            float r = from + (to - from) * Math.max(0, Math.min(k, 10)) / 10f;
            double a = Math.toRadians(degrees * Math.max(0, Math.min(k, 10)) / 10f);
            MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
            MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
            for (int i = 0; i < 2; i++) {
                at[i] = new MotionEvent.PointerCoords();
                // The fingers sit at opposite ends of a line through (160, 380), turned by angle
                // a.
                at[i].x = (float) (160 + (i == 0 ? -r : r) * Math.cos(a));
                at[i].y = (float) (380 + (i == 0 ? -r : r) * Math.sin(a));
                at[i].pressure = 1;
                at[i].size = 1;
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            }
            // 1 << ACTION_POINTER_INDEX_SHIFT marks pointer index 1, the second finger, as the one
            // going down or up.
            int action = k == -1 ? MotionEvent.ACTION_DOWN : k == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
                    : k == 11 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : k == 12 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The first down and the last up carry one pointer, so only the first entry of ids and
            // at is read for them.
            int fingers = k == -1 || k == 12 ? 1 : 2;
            MotionEvent e = MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), action, fingers, ids, at, 0, 0, 1, 1, 0, 0,
                    android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
            main.dispatchTouchEvent(e);
            e.recycle();
            // Each event advances the clock 20 ms, and the 400 ms after the gesture lets the view
            // finish reacting.
            advance(20);
        }
        advance(400);
    }

    @Test
    public void placedTextMovesAndTwoFingersScaleItUpToFiveTimesAndTurnIt() {
        MainActivity main = openCamera("13800001211");
        shutter(main, 100);
        tap(main, 160, 200);
        bigEdit(main).append("Hi\n");
        advance(50);
        WPBigTextView text = (WPBigTextView) texts(main).getChildAt(0);
        int left = text.getLeft();
        int top = text.getTop();
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // Dragging from 5 px inside the text's corner by (40, 60) must move its layout position by
        // exactly that offset.
        drag(main, at[0] + 5, at[1] + 5, at[0] + 45, at[1] + 65);
        assertEquals(left + 40, text.getLeft());
        assertEquals(top + 60, text.getTop());

        // Each pinch spreads the fingers by a ratio of 1.6. Seven such pinches compound to about
        // 26.8, far past 5, so a scale in (4, 5] shows the cap at five times.
        for (int i = 0; i < 7; i++) {
            pinch(main, 100, 160, 0);
        }
        assertTrue(text.getScaleX() > 4 && text.getScaleX() <= 5);
        // Same spread, turned 30 degrees. The rotation must follow within 3 degrees, and no second
        // text may be created.
        pinch(main, 100, 100, 30);
        assertEquals(30, text.getRotation(), 3);
        assertEquals(1, texts(main).getChildCount());
    }

    @Test
    public void textRulesBlankLineModeEmojiAndTapToEdit() {
        MainActivity main = openCamera("13800001206");
        shutter(main, 100);
        // blank text adds nothing
        tap(main, 160, 200);
        bigEdit(main).append("   \n");
        advance(50);
        // Text of spaces only places nothing.
        assertEquals(0, texts(main).getChildCount());

        // an emoji from the popup, then line mode carries the text over
        advance(400);
        tap(main, 160, 200);
        tap(main, main.findViewById(R.id.wpscribble_emoji_btn));
        // The emoji button opens a popup. Its grid's first item inserts the surrogate pair checked
        // below.
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        android.widget.GridView grid = (android.widget.GridView) ((ViewGroup) popup.getContentView()).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("\uD83D\uDE00", bigEdit(main).getText().toString());
        // The mode button switches to the line editor and carries the text across.
        tap(main, main.findViewById(R.id.wpscribble_mode_btn));
        EditText line = (EditText) main.findViewById(R.id.wpscribble_line_edit);
        assertTrue(line.isShown());
        assertEquals("\uD83D\uDE00", line.getText().toString());
        line.append("ok");
        advance(400);
        // After a pause, a tap elsewhere on the photo ends line editing and places the text as a
        // line view.
        tap(main, 160, 120);
        advance(500);
        assertEquals(1, texts(main).getChildCount());
        WPLineTextView placed = (WPLineTextView) texts(main).getChildAt(0);
        assertEquals("\uD83D\uDE00ok", placed.getText().toString());

        // a tap on placed text takes it back into the edit box
        tap(main, placed);
        advance(50);
        // Editing removes the placed view and puts its text back into the line editor.
        assertEquals(0, texts(main).getChildCount());
        assertEquals("\uD83D\uDE00ok", line.getText().toString());
    }

    @Test
    public void theWheelSetsTheSecondsAPhotoIsShownFor() {
        MainActivity main = openCamera("13800001207");
        int uid = FunServer.user("13800001207").get("uid").getAsInt();
        shutter(main, 100);
        TextView seconds = (TextView) main.findViewById(R.id.camera_send_clock);
        tap(main, main.findViewById(R.id.camera_send_clock_lay));
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        WheelView wheel = (WheelView) find(popup.getContentView(), WheelView.class);
        // One row is a third of the wheel's height. A touch 2.5 rows down lands on the lower row,
        // and one at 1.5 rows on the middle row.
        int row = wheel.getHeight() / 3;
        // Two taps on the lower row step the wheel twice. A tap on the middle row then picks the
        // value and closes the popup, after which the clock reads 7.
        for (int i = 0; i < 2; i++) {
            touch(wheel, row * 5 / 2);
            advance(400);
        }
        touch(wheel, row * 3 / 2);
        advance(50);
        assertFalse(popup.isShowing());
        assertEquals("7", seconds.getText().toString());

        tap(main, main.findViewById(R.id.camera_send_addtostory));
        Dialog tip = ShadowDialog.getLatestDialog();
        // Adding to the story needs the tip dialog's sure button.
        tip.findViewById(R.id.dialog_sure).performClick();
        final JsonObject[] story = new JsonObject[1];
        waitFor("the photo among my stories", new Callable<Boolean>() {
            public Boolean call() {
                story[0] = FunServer.stories(uid).size() > 0 ? FunServer.stories(uid).get(0).getAsJsonObject() : null;
                return story[0] != null;
            }
        });
        // The server must store the chosen 7 exactly as the story's view_time.
        assertEquals(7f, story[0].get("view_time").getAsFloat(), 0f);
    }

    // Depth-first, in child order, the root itself included. Returns the first view of the type,
    // or null if none matches.
    private static View find(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static void touch(View v, int y) {
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up at x=20, with event times 50 ms apart and no move in between, so the
        // view sees a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
    }

    @Test
    public void savingAPhotoPutsTheComposedPictureInTheAlbum() throws Exception {
        MediaGallery.install();
        MainActivity main = openCamera("13800001208");
        shutter(main, 100);
        // The newest pic_ file before saving. Comparing it after saving shows that the composed
        // picture left no file behind.
        File before = newest(FileConfig.storyBaseUri, "pic_");

        File saved = save(main, R.id.camera_send_download);
        assertTrue(saved.getName().endsWith(".jpg"));
        Bitmap picture = decode(saved);
        // The saved JPEG is 640 wide, and its middle pixel is the default capture's red.
        assertEquals(640, picture.getWidth());
        assertTrue(near(picture.getPixel(320, picture.getHeight() / 2), 0xffdd2222));
        // The first MediaStore image row must point at the saved file, so the album lists it.
        Cursor rows = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertTrue(rows.moveToFirst());
        assertEquals(saved.getPath(), rows.getString(rows.getColumnIndex(MediaStore.Images.Media.DATA)));
        // the composed picture was a temporary file
        assertEquals(before, newest(FileConfig.storyBaseUri, "pic_"));
    }

    @Test
    public void savingAVideoCopiesTheClipAndAMissingClipFails() throws Exception {
        MediaGallery.install();
        MainActivity main = openCamera("13800001209");
        // A hold of 11000 on the shutter records a video_ clip, while 100 gives a photo.
        shutter(main, 11000);
        File clip = newest(FileConfig.storyBaseUri, "video_");
        File saved = save(main, R.id.camera_send_download);
        assertTrue(saved.getName().endsWith(".mp4"));
        // The album copy has the same byte length as the clip.
        assertEquals(clip.length(), saved.length());

        // Once the clip is gone, saving again must fail with 保存出错！ (save error).
        assertTrue(clip.delete());
        ShadowToast.reset();
        tap(main, main.findViewById(R.id.camera_send_download));
        waitFor("a toast", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("保存出错！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The two lookup effects, swiped to in turn over a photo of red above green: each shows and
     * saves both halves in the colours its table gives them, so the picture stays and the two
     * effects differ; the sticker page after them lays the sticker over the plain photo.
     */
    @Test
    public void anEffectSwipedOverAPhotoShowsAndIsBakedIntoTheSavedPicture() throws Exception {
        MediaGallery.install();
        MainActivity main = openCameraWithSticker("13800001212");
        // A 480×640 scene, red above and green below row 320. clipRect limits drawColor to the
        // lower half.
        CameraDevice.scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        CameraDevice.scene.eraseColor(RED);
        Canvas lower = new Canvas(CameraDevice.scene);
        lower.clipRect(0, 320, 480, 640);
        lower.drawColor(GREEN);
        shutter(main, 100);
        final View effects = main.findViewById(R.id.camera_effect_filter);
        waitFor("the effect pages", new Callable<Boolean>() {
            public Boolean call() {
                return effects.isShown();
            }
        });
        // The two lookup tables, in the order that leftward swipes reach them.
        int[] pages = {R.drawable.lookup_sunny, R.drawable.lookup_miss_etikate};
        int before = RED;
        for (int page : pages) {
            Bitmap table = BitmapFactory.decodeResource(main.getResources(), page);
            // The expected colours come from the table itself through lookedUp.
            int red = lookedUp(table, RED), green = lookedUp(table, GREEN);
            // Each effect's red must differ from the previous page's, starting from plain RED.
            // This shows that both effects change the picture and that they differ from each
            // other.
            assertFalse(near(red, before));
            before = red;
            // A leftward drag from x=280 to 40 turns to the next page.
            drag(main, 280, 250, 40, 250);
            View screen = main.getWindow().getDecorView();
            Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(shown));
            // Both looked-up colours must fill large parts of the drawn window.
            assertTrue(count(shown, red) > 5000 && count(shown, green) > 5000);

            ShadowToast.reset();
            Bitmap saved = decode(save(main, R.id.camera_send_download));
            assertTrue(count(saved, red) > 5000 && count(saved, green) > 5000);
            // No plain red may remain in the saved picture, so the effect covered all of it.
            assertEquals(0, count(saved, RED));
        }

        // back past the plain page to the last one, the sticker, laid over the photo
        for (int i = 0; i <= pages.length; i++) {
            // Three rightward drags (pages.length + 1) go back past both effects and the plain
            // page.
            drag(main, 40, 250, 280, 250);
        }
        ShadowToast.reset();
        Bitmap saved = decode(save(main, R.id.camera_send_download));
        // Blue shows the sticker. Plentiful RED shows that the photo beneath it is unfiltered.
        assertTrue(count(saved, BLUE) > 100);
        assertTrue(count(saved, RED) > 5000);
    }

    /** What a lookup table makes of a colour: in the cell of its blue, at its red and green. */
    private static int lookedUp(Bitmap table, int color) {
        // A 512×512 table of 64 cells of 64×64, 8 cells per row: blue picks the cell, red the
        // column and green the row within it. For RED: blue 34 gives round(8.4)=8, cell 8 at (0,
        // 64); red 221 gives 55 and green 34 gives 8, so the pixel read is (55, 72).
        int cell = Math.round((color & 0xff) * 63 / 255f);
        return table.getPixel(cell % 8 * 64 + Math.round((color >> 16 & 0xff) * 63 / 255f),
                cell / 8 * 64 + Math.round((color >> 8 & 0xff) * 63 / 255f));
    }

    /** A blue sticker for where the phone is on the server; the app, brought back, fetches it with its refresh. */
    private MainActivity openCameraWithSticker(String mobile) throws Exception {
        // a fresh process reads the time of the last upload from the new user's prefs
        ReflectionHelpers.setStaticField(SnapLocationHelper.class, "lastUploadedLocationTime", 0L);
        Bitmap sticker = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        sticker.eraseColor(BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        sticker.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 120×60 blue PNG is registered on the server as a geofilter named 长城.
        FunServer.addGeoFilter("长城", png.toByteArray(), 5);
        LocationManager where = (LocationManager) app.getSystemService(LocationManager.class);
        // Location and the network provider are switched on before the app starts.
        shadowOf(where).setLocationEnabled(true);
        shadowOf(where).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = openCamera(mobile);
        final int uid = FunServer.user(mobile).get("uid").getAsInt();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.36);
        fix.setLongitude(116.02);
        fix.setTime(System.currentTimeMillis());
        // A fix at 40.36, 116.02, stamped with the current time, is delivered to the app's
        // location listeners.
        shadowOf(where).simulateLocation(fix);
        settle(100);
        // the user leaves the app and comes back: the refresh carries the location
        CameraSteps.controller.pause().stop().restart().start().resume();
        // Downloads land in a files folder named by the uid. The wait needs both geofilter.list
        // and a geofilter_ file there.
        final File dir = new File(main.getFilesDir(), "" + uid);
        waitFor("the sticker downloaded", new Callable<Boolean>() {
            public Boolean call() {
                String[] names = dir.list();
                return names != null && java.util.Arrays.asList(names).contains("geofilter.list")
                        && newest(dir.getPath(), "geofilter_") != null;
            }
        });
        settle(300);
        return main;
    }

    @Test
    public void aLocationFilterFromTheSnapRefreshIsLaidOverAVideo() throws Exception {
        MainActivity main = openCameraWithSticker("13800001210");
        final int uid = FunServer.user("13800001210").get("uid").getAsInt();
        shutter(main, 11000);
        FilterPager pager = (FilterPager) main.findViewById(R.id.camera_filter_pager);
        // The pager's page parity is even before the drag and odd after it, on the sticker page.
        assertEquals(0, pager.getCurrentItem() % 2);
        drag(main, 280, 250, 40, 250);
        assertEquals(1, pager.getCurrentItem() % 2);
        ImageView shown = (ImageView) find(pager, ImageView.class);
        // Pixel (60, 30) is the middle of the 120×60 sticker.
        assertEquals(BLUE, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(60, 30));

        // posted to my story, the clip carries the sticker in its overlay
        tap(main, main.findViewById(R.id.camera_send_addtostory));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_sure).performClick();
        final JsonObject[] story = new JsonObject[1];
        waitFor("the clip among my stories", new Callable<Boolean>() {
            public Boolean call() {
                story[0] = FunServer.stories(uid).size() > 0 ? FunServer.stories(uid).get(0).getAsJsonObject() : null;
                return story[0] != null;
            }
        });
        // The story's overlay file, fetched from the server, must contain the sticker's blue.
        byte[] overlay = FunServer.file(story[0].get("overlay_url").getAsString());
        assertTrue(count(BitmapFactory.decodeByteArray(overlay, 0, overlay.length), BLUE) > 100);
    }
}
