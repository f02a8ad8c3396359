/*
 * Renders three filtered copies of one photo in parallel: two GPUImage lookup-table filters and a
 * grayscale filter, each drawn into its own reusable output bitmap. getBitmaps records a timestamp
 * as the current job and submits one task per filter to a three-thread pool. Each task checks that
 * timestamp before drawing and again before reporting. Reports are counted on the main thread, and
 * the callback fires once all three tasks of the still-current job have reported. The output array
 * and filter list persist across calls, so every callback receives the same Bitmap array instance.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * 特效滤镜  创建3张不同的滤镜图
 */
public class EffectFilterHelper {

    private static final String TAG = "EffectFilterHelper";

    /**
     * Sizes the output array, the thread pool and the filter loop; getFilters builds exactly this
     * many filters, so the two must change together.
     */
    public static final int EFFECT_PAGE_NUM = 3;         //特效滤镜数量

    /**
     * Output bitmaps, one per filter index; checkBitmaps creates or replaces any slot that is null
     * or recycled, and each slot doubles as the lock for the task that draws into it.
     */
    private Bitmap[] bitmaps = null;
    private ArrayList<GPUImageFilter> filters = null;  //滤镜列表

    /**
     * Identifies the newest job; a task or posted runnable whose captured timestamp differs has
     * been superseded and does nothing. It is volatile because pool threads read it while
     * getBitmaps writes it.
     */
    private volatile long processTimeStamp = (new Date()).getTime();   //当前处理图片时间戳
    /**
     * Counts finished tasks of the current job; only the main-thread runnables increment it, and
     * getBitmaps resets it.
     */
    private int processSuccessNum = 0;                  //当前处理成功的图片数量
    private ExecutorService getBitmapMultipleExecutor = Executors.newFixedThreadPool(EFFECT_PAGE_NUM);  //并发执行滤镜处理任务

    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 图片处理回调接口
     * */
    public interface ProcessCallback{
        /**
         * Called on the main thread with the helper's own output array, whose bitmaps later calls
         * draw over.
         */
        public void onSuccess(Bitmap[] bitmaps);
    }

    public EffectFilterHelper(Context context) {
        checkBitmaps(context);
    }

    /**
     * Creates output bitmaps 640 pixels wide with the screen's aspect ratio; e.g. a 1080x1920
     * screen gives 640*1920/1080 = 1137 after integer division. Existing live bitmaps are kept as
     * they are, even if the screen size has since changed.
     */
    public void checkBitmaps(Context context) {
        int screenWidth = ScreenUtil.getScreenWidth(context);
        int screenHeight = ScreenUtil.getScreenHeight(context);
        int width = 640;
        int height = width * screenHeight / screenWidth;
        if (bitmaps == null) {
            bitmaps = new Bitmap[EFFECT_PAGE_NUM];
        }
        if (bitmaps[0] == null || bitmaps[0].isRecycled())
            bitmaps[0] = BitmapUtil.getEmptyBitmap(width, height);
        if (bitmaps[1] == null || bitmaps[1].isRecycled())
            bitmaps[1] = BitmapUtil.getEmptyBitmap(width, height);
        if (bitmaps[2] == null || bitmaps[2].isRecycled())
            bitmaps[2] = BitmapUtil.getEmptyBitmap(width, height);
    }

    /**
     * 异步方法处理图片
     * @param callback 处理成功回调方法。成功后callback参数会带上处理好的图片。如果失败则callback不会被调用
     * */
    public void getBitmaps(final Context context, final Bitmap originBitmap, final long timeStamp, final ProcessCallback callback) {

        final long processTime = timeStamp;

        LogUtil.d(TAG, "getBitmaps bitmaps = " + bitmaps);

        // Re-creates any output bitmap recycled since the last call; the filters are built once
        // and reused by later calls.
        checkBitmaps(context);
        if (filters == null)
            filters = getFilters(context);
        // Starting a new job invalidates any tasks from an earlier call that are still queued or
        // running, and the counter restarts from zero.
        processTimeStamp = timeStamp;
        processSuccessNum = 0;
        for ( int i=0; i< EFFECT_PAGE_NUM; ++i) {

            final int index = i;
            getBitmapMultipleExecutor.submit(
                    new Runnable() {
                        @Override
                        public void run() {
                            final Bitmap destBitmap = bitmaps[index];
                            // Locking on the slot keeps a task from an older job and one from this
                            // job from drawing into the same bitmap at once.
                            synchronized (destBitmap) {
                                // A task that waited behind an older one re-checks here, so a
                                // superseded job skips the GPU work entirely.
                                if (processTime == processTimeStamp)
                                    processBitmap(context, filters.get(index), originBitmap, destBitmap, index);
                            }

                            // A null or recycled source ends the task without reporting, so the
                            // count for that job never reaches three and the callback is not
                            // called.
                            if( originBitmap == null || originBitmap.isRecycled() )
                                return;

                            //在主线程中处理成功回调
                            if( processTime == processTimeStamp ) { //当前处理时间戳与创建时间戳一致，说明没有被新的任务打断，可以继续执行本次的回调
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Checked again on the main thread because a newer
                                                // getBitmaps call may have started between posting
                                                // and running.
                                                if (processTime != processTimeStamp)
                                                    return;
                                                processSuccessNum++;
                                                // The third report of the same job triggers the
                                                // callback, whatever order the indices finish in.
                                                if( processSuccessNum == EFFECT_PAGE_NUM ) {  //全部成功
                                                    callback.onSuccess(bitmaps);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
            );
        }
    }

    /**
     * Applies one filter through a fresh GPUImage instance, copies the result unscaled onto the
     * top-left of the destination and recycles the intermediate bitmap. The destination keeps its
     * own size, so any part of a larger result falls outside it.
     */
    private void processBitmap(Context context, GPUImageFilter filter, Bitmap sourceBitmap,
                               Bitmap destBitmap, int index) {
        LogUtil.i(TAG, "start process : " + index);
        GPUImage mGPUImage = new GPUImage(context);
        mGPUImage.setFilter(filter);
        Bitmap out = mGPUImage.getBitmapWithFilterApplied(sourceBitmap);
        new Canvas(destBitmap).drawBitmap(out, 0, 0, null);
        out.recycle();
        LogUtil.i(TAG, "end process : " + index);
    }


    /**
     * Order matters: index i of this list is drawn into bitmaps[i], and FilterView shows
     * bitmaps[i] as effect page i+1.
     */
    private ArrayList<GPUImageFilter> getFilters(Context context) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(getLookupFilter(context, R.drawable.lookup_sunny));
        filters.add(getLookupFilter(context, R.drawable.lookup_miss_etikate));
        filters.add(new GPUImageGrayscaleFilter());
        return filters;
    }

    /**
     * Decodes the lookup-table image from resources and attaches it to a lookup filter, which maps
     * the photo's colors through that table.
     */
    private GPUImageLookupFilter getLookupFilter(Context context, int rid) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rid);
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        filter.setBitmap(bitmap);
        return filter;
    }
}
