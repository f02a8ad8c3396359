/*
 * Applies the same three filters as EffectFilterHelper inside an AsyncTask, one after another on
 * its background thread, and draws each result into the caller's bitmap array. The filters are
 * rebuilt on every run, and the outcome is reported on the main thread through onSuccess or
 * onFail.
 */
package com.talvavia.fun.module.camerascribble.ScribbleFilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;

import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLookupFilter;

/**
 * Parameters and progress are unused; the Boolean result only selects which callback runs.
 */
public class EffectFilterTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "EffectFilterTask";

    public interface TaskCallback { //回调函数实现接口
        public void onSuccess();

        public void onFail();
    }

    private Context mContext;
    private Bitmap bitmap;
    private Bitmap[] bitmaps;
    private TaskCallback taskCallback;

    /**
     * The array is used in place rather than copied, and it must hold at least three bitmaps, one
     * per filter index.
     */
    public EffectFilterTask(Context context, Bitmap bitmap, Bitmap[] bitmaps, TaskCallback taskCallback) {
        mContext = context;
        this.bitmap = bitmap;
        this.bitmaps = bitmaps;
        this.taskCallback = taskCallback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Any Throwable, including errors while decoding the lookup images or rendering, stops the
        // loop and yields false; bitmaps already drawn keep their new content.
        try {
            ArrayList<GPUImageFilter> filters = getFilters(mContext);

            for (int i = 0; i < filters.size(); ++i) {
                processBitmap(mContext, filters.get(i), bitmap, bitmaps[i], i);
            }
        } catch (Throwable ex) {
            LogUtil.e(TAG, ex.getMessage());
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        //AsyncTask结束后更新界面
        if (result) {
            taskCallback.onSuccess();
        } else {
            taskCallback.onFail();
        }
    }

    /**
     * Draws the filtered result unscaled at the top-left of destBitmap and then recycles the
     * intermediate output.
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
     * Index i is drawn into bitmaps[i], so this order fixes which output slot each filter fills.
     */
    private ArrayList<GPUImageFilter> getFilters(Context context) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        filters.add(getLookupFilter(context, R.drawable.lookup_sunny));
        filters.add(getLookupFilter(context, R.drawable.lookup_miss_etikate));
        filters.add(new GPUImageGrayscaleFilter());
        return filters;
    }

    private GPUImageLookupFilter getLookupFilter(Context context, int rid) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), rid);
        GPUImageLookupFilter filter = new GPUImageLookupFilter();
        filter.setBitmap(bitmap);
        return filter;
    }

}
