package com.talvavia.fun.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.story.StoryHttpUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

/**
 * Detects screenshots during story playback by counting screenshot-like images in MediaStore and
 * watching for the count to rise.
 */
public class StoryObserveScreenShotUtil {

    private Context context;
    private ArrayList<Story> mArray = new ArrayList<Story>();
    private int mCurIndex;
    private int timeSecond;
    private Handler mHandler;
    private ExecutorService mThreadPool;

    /**
     * The list is copied, but the Story objects are shared with the caller, so screenshot_count
     * changes made here are seen by the caller.
     */
    public StoryObserveScreenShotUtil(Context context, ArrayList<Story> curArray, int curIndex, ExecutorService threadPool) {

        this.context = context;
        this.mArray.clear();
        this.mArray.addAll(curArray);
        this.mCurIndex = curIndex;
        // Computed once from mCurIndex onward. Later setCurIndex calls do not change the observing
        // time.
        this.timeSecond = getPlayTime();
        mHandler = new Handler(Looper.getMainLooper());
        this.mThreadPool = threadPool;

    }

    public void start() {
        startObserveThread();
    }

    public void setCurIndex(int curIndex) {
        mCurIndex = curIndex;
    }

    private int screenShotCount = 0;
    private boolean needCheck = true;

    /**
     * Clearing needCheck ends the loop on its next pass. The recheck 500 ms later catches a
     * screenshot saved just after stopping. The baseline is read first, so earlier shots are not
     * counted.
     */
    public void stop() {
        screenShotCount = getScreenShotCount(context);
        needCheck = false;
        // 关闭0.5秒后，再检测一次
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                int shotCount = getScreenShotCount(context);
                if (shotCount - screenShotCount >= 1) {
                    onScreenShotDown();
                }
            }
        }, 500);
    }

    /**
     * Sums viewtime from mCurIndex to the end, used as seconds by the loop. For example, viewtimes
     * 5, 3 and 4 with mCurIndex 1 give 7.
     */
    private int getPlayTime() {
        int size = mArray.size();
        int time = 0;
        for (int i = 0; i < size; i++) {
            if (i >= mCurIndex) {
                Story story = mArray.get(i);
                time += (int) story.getViewtime();
            }
        }
        return time;
    }

    private void startObserveThread() {
        screenShotCount = getScreenShotCount(context);
        final long startTime = System.currentTimeMillis();
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean flag = true;
                while (true) {
                    try {
                        // The loop runs for the play time plus one second, e.g. 7 s gives 8000 ms,
                        // or until stop() clears needCheck.
                        if (flag == false || System.currentTimeMillis() - startTime > (timeSecond + 1) * 1000 || !needCheck) {
                            break;
                        }
                        int shotCount = getScreenShotCount(context);
                        if (shotCount - screenShotCount >= 1) {
                            // Moving the baseline up means each new screenshot is reported once.
                            screenShotCount = shotCount;
                            onScreenShotDown();
                        }
                        // 每100毫秒查询
                        Thread.sleep(100L);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void onScreenShotDown() {
        // Story handling runs on the main thread through mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 检查当前索引是否有效
                if (mCurIndex < 0 || mCurIndex >= mArray.size()) {
                    return;
                }
                final Story story = mArray.get(mCurIndex);
                // screenshot_count acts as a flag. It is set to 1 before the request so a second
                // detection does not post again, and reset to 0 on failure so a later screenshot
                // can retry.
                if(story.getScreenshot_count() == 0){
                    LogUtil.d("","onScreenShotDown postStoryScreenshot");
                    story.setScreenshot_count(1);
                    WPStore.getInstance().saveAsync(story, null);
                    StoryHttpUtil.postStoryScreenshot(story, new WPOKHttpClient.OKHttpCallback() {
                        @Override
                        public void onSuccess(JsonObject json) {
                            LogUtil.d("","postStoryScreenshot onSuccess, json=" + json);
                        }

                        @Override
                        public void onFail(String error) {
                            LogUtil.d("","postStoryScreenshot onFail, msg=" + error);
                            story.setScreenshot_count(0);
                            WPStore.getInstance().saveAsync(story, null);
                        }
                    });
                }else {
                    LogUtil.d("","onScreenShotDown story has been screenShoted");
                }
            }
        });
    }

    /**
     * Counts images whose bucket starts with "Screenshots" or whose name starts with "S", skipping
     * rows with a null name or bucket. Any failure returns 0, which is below the baseline, so
     * nothing is reported.
     */
    private int getScreenShotCount(Context context) {
        int screenshotCount = 0;
        Cursor screenshotCursor = null;

        try {
            String[] columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.TITLE, MediaStore.Images.ImageColumns.DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};

            Uri uriExternal = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // query may return null; the resulting exception is caught and the count is 0.
            screenshotCursor = context.getContentResolver().query(uriExternal, columns, null, null, null);
            int displayNameIndex = screenshotCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME);
            int bucketDisplayNameIndex = screenshotCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            while (screenshotCursor.moveToNext()) {
                String name = screenshotCursor.getString(displayNameIndex);
                String bucketname = screenshotCursor.getString(bucketDisplayNameIndex);

                if (bucketname != null && name != null) {
                    if (bucketname.startsWith("Screenshots") || name.startsWith("S")) {
                        screenshotCount++;
                    }
                }
            }
            screenshotCursor.close();
        } catch (Exception e) {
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
