/*
 * A baseline count of matching MediaStore images is read when observing starts. A polling loop on
 * the executor or a new thread then rereads the count every 100 ms, and any rise sets a new
 * baseline and posts the callback to the main looper. The loop and the delayed recheck scheduled
 * by unObserveScreenShot compare and update screenShotCount under the instance lock, so one rise
 * is reported by only one of them. Calls go observeScreenShot then unObserveScreenShot. needCheck
 * is never set back to true, so after unObserveScreenShot a later observeScreenShot loop exits on
 * its first pass.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;

/**
 * Detects screenshots during playback by counting screenshot-like images in MediaStore and
 * watching for the count to rise. Each detection calls back once, on the main thread.
 */
public class ObserveScreenShotUtil {

    public interface ScreenShotCallback {
        void onScreenShotDown();
    }

    private Context context;
    private int timeSecond;
    private ScreenShotCallback mCallback;
    private Executor mExecutor;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int screenShotCount = 0;
    /**
     * Volatile so the loop thread sees the clear that unObserveScreenShot makes from the caller's
     * thread without taking the lock.
     */
    private volatile boolean needCheck = true;

    /**
     * Watches for the given seconds plus one, or until unObserveScreenShot.
     */
    public ObserveScreenShotUtil(Context context, int seconds, ScreenShotCallback callback) {
        this(context, seconds, callback, null);
    }

    /**
     * The loop runs on the executor when one is given, otherwise on its own thread.
     */
    public ObserveScreenShotUtil(Context context, int seconds, ScreenShotCallback callback, Executor executor) {
        this.context = context;
        this.timeSecond = seconds;
        this.mCallback = callback;
        this.mExecutor = executor;
    }

    /**
     * The baseline is read first, so earlier shots are not counted.
     */
    public void observeScreenShot() {
        // This write is made before the loop starts, so the loop's first comparison is against the
        // count at start time.
        screenShotCount = getScreenShotCount(context);
        final long startTime = System.currentTimeMillis();
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The loop runs for the play time plus one second, e.g. 7 s gives 8000 ms,
                        // or until unObserveScreenShot clears needCheck.
                        if (System.currentTimeMillis() - startTime > (timeSecond + 1) * 1000L || !needCheck) {
                            break;
                        }
                        int shotCount = getScreenShotCount(context);
                        synchronized (ObserveScreenShotUtil.this) {
                            // Several new images between two polls still give a single callback
                            // because the baseline jumps to the new count. For example, a baseline
                            // of 10 and a poll of 12 give one callback and a baseline of 12.
                            if (shotCount - screenShotCount >= 1) {
                                screenShotCount = shotCount;
                                onScreenShotDown();
                            }
                        }
                        // 每100毫秒查询
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        };
        if (mExecutor != null) {
            mExecutor.execute(loop);
        } else {
            new Thread(loop).start();
        }
    }

    /**
     * Clearing needCheck ends the loop on its next pass. The recheck 500 ms later catches a
     * screenshot saved just after stopping.
     */
    public void unObserveScreenShot() {
        synchronized (this) {
            // The baseline is reread under the lock so the delayed recheck compares against the
            // count at stop time.
            screenShotCount = getScreenShotCount(context);
            needCheck = false;
        }
        // 关闭0.5秒后，再检测一次
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int shotCount = getScreenShotCount(context);
                synchronized (ObserveScreenShotUtil.this) {
                    if (shotCount - screenShotCount >= 1) {
                        screenShotCount = shotCount;
                        onScreenShotDown();
                    }
                }
                // Cancelling after the single run ends the Timer's background thread.
                timer.cancel();
            }
        }, 500);
    }

    private void onScreenShotDown() {
        // Detection runs on the loop or Timer thread, and posting through the main-looper handler
        // moves the callback onto the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onScreenShotDown();
                }
            }
        });
    }

    private int getScreenShotCount(Context context) {
        int screenshotCount = 0;
        Cursor screenshotCursor = null;

        try {
            String[] columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

            Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // No selection is passed, so every external image row is read and the filtering is
            // done in Java below.
            screenshotCursor = context.getContentResolver().query(uriExternal, columns, null, null, null);
            int displayNameIndex = screenshotCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int bucketDisplayNameIndex = screenshotCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            while (screenshotCursor.moveToNext()) {
                String name = screenshotCursor.getString(displayNameIndex);
                String bucketname = screenshotCursor.getString(bucketDisplayNameIndex);

                if (bucketname != null && name != null) {
                    // Both names must be non-null, and either test is enough. For example, a
                    // display name starting with "S" in any bucket counts.
                    if (bucketname.startsWith("Screenshots") || name.startsWith("S")) {
                        screenshotCount++;
                    }
                }
            }
            screenshotCursor.close();
        } catch (Exception e) {
            // Failures are logged and the count reached so far is returned, so callers never see
            // an exception from the query.
            LogUtil.e("ObserveScreenShotUtil", LogUtil.getExceptionString(e));
            if (screenshotCursor != null) {
                try {
                    screenshotCursor.close();
                } catch (Exception ex) {
                    LogUtil.e("ObserveScreenShotUtil", LogUtil.getExceptionString(e));
                }
            }
        }

        return screenshotCount;
    }
}
