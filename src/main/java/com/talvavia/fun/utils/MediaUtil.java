/*
 * Media helpers that read a clip's duration and write square thumbnails of images and videos to a
 * given path. Each thumbnail method checks that the source exists, gets a bitmap, makes it square,
 * saves it through BitmapUtil and recycles the bitmaps. Any failure is reported through LogUtil.e
 * and a false result.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public class MediaUtil {

	public static final String TAG = "MediaUtil";

	/**
	 * 获取媒体文件时长
	 * 
	 * @param mContext
	 * @param videoFile
	 * @return 时长(毫秒)，无法读取时为0
	 */
	public static int getRecordTime(Context mContext, String videoFile) {
		// create returns null when the file can't be opened or prepared, which leads to the 0
		// result below.
		MediaPlayer mp = MediaPlayer.create(mContext, Uri.fromFile(new File(videoFile)));
		int time = 0;
		if (mp == null) {
			return time;
		}

		time = mp.getDuration();
		// release frees the native player once the duration has been read.
		mp.release();
		return time;
	}

	/**
	 * 图片生成缩略图
	 * 
	 * @param picPath
	 * @param thumbPath
	 * @return 是否成功
	 */
	public static boolean createPictureThumb(String picPath, String thumbPath) {
		// Width and height of the picture thumbnail, in pixels.
		int thumbnailSize = 100;
		try {
			File file = new File(picPath);
			if (!file.exists()) {
				LogUtil.e(TAG, "createPictureThumb picPath not exists");
				return false;
			}
			// 获得Bitmap
			Bitmap b = BitmapUtil.decodeBitmapFromFile(picPath);
			if (b == null) {
				LogUtil.e(TAG, "decodeBitmap get null");
				return false;
			}
			// 生成缩略图
			Bitmap nb = ThumbnailUtils.extractThumbnail(b, thumbnailSize, thumbnailSize);
			// extractThumbnail scales and centre-crops the image to a 100x100 square. On null, the
			// decoded source is still recycled before returning.
			if (nb == null) {
				LogUtil.e(TAG, "extractThumbnail get null");
				BitmapUtil.recycleBitmap(b);
				return false;
			}
			// 保存缩略图
			if (BitmapUtil.saveBitmap(nb, new File(thumbPath))) {
				// 回收资源
				BitmapUtil.recycleBitmap(b);
				BitmapUtil.recycleBitmap(nb);
				return true;
			}
			// The save failed, so both bitmaps are recycled and control falls through to the false
			// return.
			BitmapUtil.recycleBitmap(b);
			BitmapUtil.recycleBitmap(nb);
		} catch (Exception e) {
			LogUtil.e(TAG, LogUtil.getExceptionString(e));
		}
		// 不足以上情况都返回false
		return false;
	}

	/**
	 * 获取视频首帧，生成bitmap，保存到thumbPath
	 * 
	 * @param videoPath
	 * @param thumbPath
	 * @return 是否成功
	 */
	public static boolean createVideoThumb(String videoPath, String thumbPath) {
		// 获得首帧图
		try {
			File file = new File(videoPath);
			if (!file.exists()) {
				LogUtil.e(TAG, "createVideoThumb videoPath not exists");
				return false;
			}

			// MICRO_KIND 96*96, MINI_KIND 512*384
			Bitmap b = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
			// The frame is requested at MINI_KIND size; null means no frame could be extracted
			// from the video.
			if (b == null) {
				LogUtil.e(TAG, "createVideoThumbnail get null");
				return false;
			}
			LogUtil.d(TAG, "createVideoThumb b-->" + b.getWidth() + "," + b.getHeight());
			Bitmap nb = null;
			try {
				int bw = b.getWidth();
				int bh = b.getHeight();
				// For a portrait frame, e.g. 384x512, diff is 64, so a centred 384x384 square is
				// kept. A landscape frame gives a negative diff, and a centred square is taken
				// horizontally instead.
				int side = Math.min(bw, bh);
				int diff = (bh - bw) / 2;// 去除底部黑边和顶部黑边
				// 目标缩放大小
				float s = (float) 400 / side;
				// s maps the square's side to 400 px. For example, a side of 384 gives s ≈ 1.042
				// and a 400x400 result.
				Matrix matrix = new Matrix();
				matrix.postScale(s, s);
				// 去黑边,缩放
				nb = Bitmap.createBitmap(b, Math.max(0, -diff), Math.max(0, diff), side, side, matrix, false);
			} catch (OutOfMemoryError e) {
				// Running out of memory while cropping counts as failure; the finally block still
				// recycles b.
				LogUtil.e(TAG, "createVideoThumbnail get null");
				return false;
			} finally {
				// b使用完毕后，立即回收
				BitmapUtil.recycleBitmap(b);
			}
			// nb is non-null here, because every failing branch of the crop block returns.
			LogUtil.d(TAG, "createVideoThumb nb-->" + nb.getWidth() + "," + nb.getHeight());
			if (!BitmapUtil.saveBitmap(nb, new File(thumbPath))) {
				LogUtil.e(TAG, "saveBitmap false");
				// 没有保存成功，不进行其他处理直接返回
				BitmapUtil.recycleBitmap(nb);
				return false;
			}
			// 回收资源
			BitmapUtil.recycleBitmap(nb);
		} catch (Exception e) {
			// Any exception, from the existence check through saving, ends in false.
			LogUtil.e(TAG, LogUtil.getExceptionString(e));
			return false;
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error rather than an Exception, so it needs its own catch,
			// for example when the frame is extracted.
			LogUtil.e(TAG, e.toString());
			return false;
		}
		// 成功生成缩略图返回true
		return true;
	}
}
