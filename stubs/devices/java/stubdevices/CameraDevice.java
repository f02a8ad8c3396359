// Stand-in for the phone's camera, microphone, compositor and keyboard, which Robolectric does not
// have: Robolectric shadows that the tests register.
package stubdevices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talvavia.fun.module.cameraview.TextureCamera;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone's camera, microphone, compositor and keyboard, which Robolectric does not have:
 * a back lens (0) and a front lens (1) in ShadowCamera that open only with the camera
 * permission, the preview surface the compositor gives a TextureView and the frame it shows
 * (scene), a recorder that writes the clip it was asked for and a decoder that reads it, and a
 * soft keyboard that takes KEYBOARD px off the window's visible frame while shown. Test classes
 * that use it run with @Config(shadows = {CameraDevice.Preview.class, CameraDevice.Lenses.class,
 * CameraDevice.Recorder.class, CameraDevice.Screen.class, CameraDevice.Retriever.class}).
 */
public final class CameraDevice {

    public static final int KEYBOARD = 180;

    /** What the lens sees; null: the compositor has no frame to give. */
    public static Bitmap scene;

    private static boolean keyboardUp;

    private CameraDevice() {
    }

    /** Two lenses with a low-quality video profile each, and a red scene. */
    public static void install() {
        install(2);
    }

    /** The back lens (and with two, the front one), as install() does. */
    public static void install(int lenses) {
        ShadowCamera.clearCameraInfo();
        ShadowCamcorderProfile.reset();
        for (int id = 0; id < lenses; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_LOW, 2, 2, 192000, 15, 176, 144, 3, 12200, 8000, 1));
        }
        // a timer of an earlier test's camera page may have made the camera helper before the lenses were in
        ReflectionHelpers.setStaticField(TextureCamera.class, "mInstance", null);
        scene = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        scene.eraseColor(0xffdd2222);
        Recorder.stopFails = false;
        keyboardUp = false;
    }

    /** The camera service: a lens opens only with the camera permission. */
    @Implements(Camera.class)
    public static class Lenses extends ShadowCamera {
        @Implementation
        protected static Camera open(int id) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(id);
        }
    }

    /** The compositor has made the TextureView's surface: its listener hears of it. */
    public static void surfaceReady(TextureView view) {
        SurfaceTexture surface = new SurfaceTexture(false);
        ReflectionHelpers.setField(view, "mSurface", surface);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
    }

    /** The soft keyboard: shown and hidden, a moment after the app asks InputMethodManager. */
    public static void keyboard(final Activity activity) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // down when the test starts, whatever earlier screens asked for
        manager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        shadowOf(manager).setSoftInputVisibilityHandler(new ShadowInputMethodManager.SoftInputVisibilityChangeHandler() {
            @Override
            public void handleSoftInputVisibilityChange(final boolean visible) {
                final View decor = activity.getWindow().getDecorView();
                decor.post(new Runnable() {
                    @Override
                    public void run() {
                        keyboardUp = visible;
                        decor.getViewTreeObserver().dispatchOnGlobalLayout();
                    }
                });
            }
        });
    }

    /**
     * The decoder's frames of a clip: the scene upright (as the rotation hint asks), fitted into
     * the size asked for. Robolectric lacks this form of the call.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
            float fit = Math.min(width / (float) scene.getWidth(), height / (float) scene.getHeight());
            return Bitmap.createScaledBitmap(scene, (int) (scene.getWidth() * fit), (int) (scene.getHeight() * fit), true);
        }
    }

    /** The display as a window's visible frame sees it (Robolectric asks its size): less the keyboard while it is up. */
    @Implements(Display.class)
    public static class Screen extends ShadowDisplay {
        @RealObject
        private Display real;

        @Implementation
        protected void getRectSize(Rect outRect) {
            DisplayMetrics metrics = new DisplayMetrics();
            real.getMetrics(metrics);
            outRect.set(0, 0, metrics.widthPixels, metrics.heightPixels - (keyboardUp ? KEYBOARD : 0));
        }
    }

    /** The GPU's copy of the preview texture: the scene, stretched over the bitmap; none without a scene. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject
        private TextureView real;

        @Implementation
        protected Bitmap getBitmap(Bitmap bitmap) {
            if (bitmap == null || !real.isAvailable() || scene == null) {
                return null;
            }
            new Canvas(bitmap).drawBitmap(scene, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            return bitmap;
        }
    }

    /**
     * The encoder: stop() leaves a clip as long as the recording ran (on the test clock), whose
     * length and size the media framework then reads; stopFails makes it throw as a device
     * does when it got no frames. Without the microphone permission the audio source is refused.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        public static boolean stopFails;
        private long startedAt;

        @Implementation
        protected void setAudioSource(int source) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(source);
        }

        @Implementation
        protected void start() {
            super.start();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation
        protected void stop() {
            if (stopFails) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
            String path = getOutputPath();
            int ms = (int) (SystemClock.uptimeMillis() - startedAt);
            try {
                FileOutputStream out = new FileOutputStream(path);
                out.write(("clip " + ms + " ms").getBytes("UTF-8"));
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Uri uri = Uri.fromFile(new File(path));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), new ShadowMediaPlayer.MediaInfo(ms, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + getVideoWidth());
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + getVideoHeight());
        }
    }
}
