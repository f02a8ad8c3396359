/*
 * Application subclass that, on start, sets up the shared image loader and crash handler, deletes
 * the share folder, and publishes itself through a static getter. It also holds a bitmap from
 * camera capture for other code to fetch, and counts running share tasks. When the count rises
 * from zero it posts onShow to the main thread, and when it falls back to zero it posts onHide.
 */
package com.talvavia.fun.basic;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;

public class FUNApplication extends Application {
	public static final String TAG = "FUNApplication";
	/**
	 * Assigned in onCreate, so getInstance returns null before onCreate has run.
	 */
	private static FUNApplication mApplication = null;
	private Bitmap tempCameraTakeBitmap = null;
	private int currentShareTasks = 0;
	private OnShareStateChangeListener shareStateChangeListener;
	/**
	 * Tied to the main looper so listener callbacks run on the UI thread even when counts change
	 * on worker threads.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate() {
		LogUtil.i(TAG, "FUNApplication onCreate start:" + System.currentTimeMillis());
		super.onCreate();
		initImageLoader(this);
		mApplication = this;
		// 开启异常处理
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
		// Runs at every process start, so share files left from an earlier run are removed.
		FileUtil.safeDeleteFolder(new File(FileConfig.shareFileBaseUri));
	}

	public static FUNApplication getInstance() {
		return mApplication;
	}

	private void initImageLoader(Context context) {
		// Image loading runs below normal thread priority, names disk cache files by hash code,
		// and handles the most recently queued task first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				// 设置硬盘上图片存储的名称
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO) // LIFO: 后进先出
				.build();
		// Done in onCreate so the loader is ready before any activity uses it.
		ImageLoader.getInstance().init(config);
	}

	/**
	 * 设置相机拍照得到的临时Bitmap
	 * 
	 * @param tempCameraTakeBitmap
	 */
	public void setTempCameraTakeBitmap(Bitmap tempCameraTakeBitmap) {
		this.tempCameraTakeBitmap = tempCameraTakeBitmap;
	}
	
	public Bitmap getTempCameraTakeBitmap() {
		return tempCameraTakeBitmap;
	}
	/**
	 * 增加分享任务数
	 */
	public synchronized void incrShareTasks() {
		// Only the step from 0 to 1 notifies: three increments in a row fire onShow once.
		if (currentShareTasks == 0) {
			if (shareStateChangeListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						shareStateChangeListener.onShow();
					}
				});
			}
		}
		currentShareTasks++;
	}

	/**
	 * 减少分享任务数
	 */
	public synchronized void decrShareTasks() {
		// Each call should pair with one incrShareTasks; only the step from 1 back to 0 fires
		// onHide.
		currentShareTasks--;
		if (currentShareTasks == 0) {
			if (shareStateChangeListener != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The listener field is read when the runnable runs, not when it was
						// posted.
						shareStateChangeListener.onHide();
					}
				});
			}
		}
	}

	/**
	 * Replaces any earlier listener; only one is held at a time.
	 */
	public void setOnShareStateChangeListener(OnShareStateChangeListener listener) {
		this.shareStateChangeListener = listener;
	}

	public static interface OnShareStateChangeListener {
		public void onShow();

		public void onHide();
	}
}
