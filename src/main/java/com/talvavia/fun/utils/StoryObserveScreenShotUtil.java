/*
 * Watches for screenshots while a list of stories plays, and credits each one to the story at
 * mCurIndex. The constructor snapshots the list and sums the remaining view time. start hands that
 * time and a callback to ObserveScreenShotUtil, setCurIndex tracks the story being played, and
 * stop ends the watch. Each screenshot is handled on the main thread, and a story is reported to
 * the server only while its screenshot_count is 0.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.story.StoryHttpUtil;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Detects screenshots during story playback through ObserveScreenShotUtil and reports each one
 * against the story on screen.
 */
public class StoryObserveScreenShotUtil {

    private Context context;
    private ArrayList<Story> mArray = new ArrayList<Story>();
    private int mCurIndex;
    private int timeSecond;
    private Handler mHandler;
    private ExecutorService mThreadPool;

    public StoryObserveScreenShotUtil(Context context, ArrayList<Story> curArray, int curIndex, ExecutorService threadPool) {

        this.context = context;
        this.mArray.clear();
        // The list is copied, so later changes to curArray are not seen here.
        this.mArray.addAll(curArray);
        this.mCurIndex = curIndex;
        // Computed once at construction; a later setCurIndex does not change it.
        this.timeSecond = getPlayTime();
        mHandler = new Handler(Looper.getMainLooper());
        this.mThreadPool = threadPool;

    }

    public void start() {
        // timeSecond and mThreadPool are passed through to the observer unchanged.
        mObserver = new ObserveScreenShotUtil(context, timeSecond, new ObserveScreenShotUtil.ScreenShotCallback() {
            @Override
            public void onScreenShotDown() {
                StoryObserveScreenShotUtil.this.onScreenShotDown();
            }
        }, mThreadPool);
        mObserver.observeScreenShot();
    }

    /**
     * Once the index changes, a later screenshot is credited to the new story.
     */
    public void setCurIndex(int curIndex) {
        mCurIndex = curIndex;
    }

    private ObserveScreenShotUtil mObserver;

    /**
     * Ends the watch; a screenshot saved within 500 ms after stopping is still reported.
     */
    public void stop() {
        // Without a prior start there is no observer, and stop does nothing.
        if (mObserver != null) {
            mObserver.unObserveScreenShot();
        }
    }

    private int getPlayTime() {
        int size = mArray.size();
        int time = 0;
        // Sums getViewtime, each cast to int, over the stories from mCurIndex to the end. For
        // example, view times 5, 8 and 3 with mCurIndex 1 give 11.
        for (int i = 0; i < size; i++) {
            if (i >= mCurIndex) {
                Story story = mArray.get(i);
                time += (int) story.getViewtime();
            }
        }
        return time;
    }

    private void onScreenShotDown() {
        // Posting to the main looper keeps reads of mCurIndex and the story updates on one thread,
        // whichever thread the observer calls back on.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 检查当前索引是否有效
                if (mCurIndex < 0 || mCurIndex >= mArray.size()) {
                    return;
                }
                final Story story = mArray.get(mCurIndex);
                // The count acts as a once-only flag. It is set to 1 and saved before the request,
                // so repeated screenshots of the same story send no second report.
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
                            // On failure the flag is reset and saved, so a later screenshot of
                            // this story tries the report again.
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
}
