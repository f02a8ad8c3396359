/*
 * Static helpers that decode, create, transform and save Android bitmaps. On the photo path,
 * getOrientation turns the EXIF tag into degrees. getCenterCropBitmap then decodes a downsampled
 * copy through decodeSampledBitmap and calculateInSampleSize, rotates it, and scales or
 * letterboxes it onto a 640-pixel-wide output shaped like the screen. getScaledSampledBitmap and
 * getSampledBitmap scale an already decoded bitmap to 640 wide and recycle the source only when
 * asked. The safe* decoders and the transform methods catch OutOfMemoryError and return null,
 * while the save methods return false on failure.
 */
package com.talvavia.fun.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtil {
    /**
     * Passed as both required dimensions to decodeSampledBitmap. Because calculateInSampleSize
     * compares half the image size against it, the decoded bitmap keeps at least one side at or
     * below about 700 pixels, twice this value.
     */
    public static final int HALF_WANTED_BITMAP_SIZE = 350;
    private static final String TAG = "BitmapUtil";

    /**
     * Encodes to JPEG in memory before touching the file, so the quality can be raised for small
     * results. The method returns true only after the whole byte array is written; on any
     * exception it deletes the file and returns false.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        boolean result = false;
        try {
            //是否会先回收文件
            FileUtil.safeDeleteFile(file);
            FileUtil.createFile(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //先压一次
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            // Integer KB, so the test means under 61440 bytes. For example, 45 KB at quality 60
            // re-encodes at 70, and if that gives 55 KB it re-encodes at 80. Images of 60 KB or
            // more stay at 60.
            if (baos.size() / 1024 < 60) {
                baos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                if (baos.size() / 1024 < 60) {
                    baos.reset();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                }
            }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            baos.reset();
            baos.close();
            result = true;
        } catch (Exception e) {
            FileUtil.safeDeleteFile(file);
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.debugShow("save bitmap failed --> " + LogUtil.getExceptionString(e));
        }
        return result;
    }

    /**
     * Does a single JPEG pass at the caller's quality, with the same delete, create, write and
     * cleanup steps as the adaptive overload.
     */
    public static boolean saveBitmap(Bitmap bitmap, File file, int quality) {
        boolean result = false;
        try {
            //是否会先回收文件
            FileUtil.safeDeleteFile(file);
            FileUtil.createFile(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            //先压一次
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(baos.toByteArray());
                fos.flush();
            } finally {
                fos.close();
            }
            baos.reset();
            baos.close();
            result = true;
        } catch (Exception e) {
            FileUtil.safeDeleteFile(file);
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.debugShow("save bitmap failed --> " + LogUtil.getExceptionString(e));
        }
        return result;
    }

    /**
     * PNG is lossless, so Bitmap.compress ignores the quality value 20. The bitmap streams
     * straight into the file without deleting it first; opening FileOutputStream truncates any old
     * content.
     */
    public static boolean savePNGBitmap(Bitmap bitmap, File file) {
        boolean result = false;
        try {
            FileUtil.createFile(file);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 20, fos);
            } finally {
                fos.close();
            }
            result = true;
        } catch (Exception e) {
            FileUtil.deleteFile(file);
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        }
        return result;
    }

    public static Bitmap decodeBitmapFromFile(String fileName) {
        return BitmapFactory.decodeFile(fileName);
    }

    /**
     * Returns null on OutOfMemoryError after requesting a GC. BitmapFactory.decodeFile also
     * returns null for unreadable or undecodable files, so callers must null-check either way.
     */
    public static Bitmap safeDecodeBitmapFromFile(String fileName) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(fileName);
        } catch (OutOfMemoryError err) {
            System.gc();
            LogUtil.e(TAG, err.toString());
            ToastHelper.debugShow("out of memory");
        }
        return bitmap;
    }

    public static Bitmap decodeBitmapFromResource(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Same null contract as safeDecodeBitmapFromFile, but reads a drawable resource id through the
     * context's Resources.
     */
    public static Bitmap safeDecodeBitmapFromResource(Context context, int id) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(context.getResources(), id);
        } catch (OutOfMemoryError err) {
            System.gc();
            LogUtil.e(TAG, err.toString());
            ToastHelper.debugShow("out of memory");
        }
        return bitmap;
    }


    /**
     * ARGB_8888 takes 4 bytes per pixel, so a 640x1137 result from getCenterCropBitmap needs about
     * 2.9 MB.
     */
    public static Bitmap getEmptyBitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap safeGetEmptyBitmap(int width, int height) {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError err) {
            System.gc();
            ToastHelper.debugShow("OutOfMemory error !!! (getEmptyBitmap)");
            LogUtil.e(TAG, err.toString());
        }
        return bitmap;
    }

    /**
     * Frees the pixel memory; the bitmap must not be drawn afterwards, and a null argument throws
     * NullPointerException.
     */
    public static void recycleBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    /**
     * Decodes in two passes with one Options object. The bounds-only pass fills outWidth and
     * outHeight without allocating pixels, then the real decode uses the computed inSampleSize.
     * Returns null on OutOfMemoryError.
     */
    public static Bitmap decodeSampledBitmap(String pathName,
                                             int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be cleared, or the second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        Bitmap ret = null;
        try {
            ret = BitmapFactory.decodeFile(pathName, options);
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, e.toString());
            ToastHelper.debugShow("选择相册时OOM");
            System.gc();
        }
        return ret;
    }

    /**
     * Returns a power of two, with the smaller side deciding when to stop. For example, a
     * 4000x3000 image with 350x350 gives halves 2000 and 1500; the loop passes 1, 2 and 4, then
     * stops at 8 because 1500/8 = 187 is not above 350, so the decode is 500x375.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;

        // Images no larger than the request in both dimensions keep a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // 这里是两个ratio的区别，记得就是尺寸有可能不一样，所以ratio也是有可能不一样的
            // Keep doubling the power-of-two sample size while both halved
            // dimensions still exceed the requested height and width.
            while (heightRatio / inSampleSize > reqHeight
                    && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Fits the whole image into a 640-wide output whose height follows the screen's aspect ratio,
     * padding any gap with black. orientation is in degrees as returned by getOrientation, and
     * screenWidth must be non-zero. The intermediate bitmaps are recycled on success.
     */
    public static Bitmap getCenterCropBitmap(String imagePath, int orientation, int screenWidth, int screenHeight) {
        Bitmap bitmap = BitmapUtil.decodeSampledBitmap(imagePath, HALF_WANTED_BITMAP_SIZE, HALF_WANTED_BITMAP_SIZE);
        if (bitmap == null) {
            LogUtil.e(TAG, "get gallery file , get bitmap null");
            return null;
        }
        //旋转
        if (orientation != 0) {
            LogUtil.d(TAG, "orientation : " + orientation);
            Matrix m = new Matrix();
            m.postRotate(orientation);
            Bitmap rotatedBitmap = bitmap;
            try {
                // createBitmap can return its input unchanged, so the old bitmap is recycled only
                // when a new one was made.
                bitmap = Bitmap.createBitmap(rotatedBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
                if (rotatedBitmap != bitmap) {
                    rotatedBitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, "get rotated bitmap error, OOM ");
                ToastHelper.debugShow("图片旋转时OOM");
                rotatedBitmap.recycle();
                return null;
            }
        }
        //输出宽度固定为640，高度按屏幕比例计算
        int dstWidth = 640;
        // For a 1080x1920 screen, 1920*640/1080 = 1137 after integer division, giving a 640x1137
        // target.
        int dstHeight = screenHeight * dstWidth / screenWidth;
        Bitmap ret = null;
        try {
            float screenRate = 1.0f * screenWidth / screenHeight;
            double srcBitmapRate = 1.0 * bitmap.getWidth() / bitmap.getHeight();

            //判断原图是否和拍照 的那块裁剪区域一样大，是就直接缩放
            if (Math.abs(srcBitmapRate - screenRate) < 0.01) {
                ret = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
                if (bitmap != ret) {
                    bitmap.recycle();
                }
                return ret;
            }
            //生成最后的大图
            if (1.0 * bitmap.getWidth() / bitmap.getHeight() > screenRate) {
                float sample = dstWidth * 1.0f / bitmap.getWidth();
                int drawOffsetY = (dstHeight - (int) (bitmap.getHeight() * sample)) / 2;
                int drawHeight = (int) (bitmap.getHeight() * sample);
                ret = BitmapUtil.getEmptyBitmap(dstWidth, dstHeight);
                //画背景
                Canvas canvas = new Canvas(ret);
                canvas.drawColor(Color.BLACK);
                //画图
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = new Rect(0, drawOffsetY, dstWidth, drawOffsetY + drawHeight);
                canvas.drawBitmap(bitmap, src, dest, null);
                // The source has been drawn into the new bitmap ret, so it can be freed here.
                bitmap.recycle();
                return ret;
            } else {
                // An image taller than the screen is scaled to full height and centred
                // horizontally between black side bars.
                float sample = dstHeight * 1.0f / bitmap.getHeight();
                int drawOffsetX = (dstWidth - (int) (bitmap.getWidth() * sample)) / 2;
                int drawWidth = (int) (bitmap.getWidth() * sample);
                ret = BitmapUtil.getEmptyBitmap(dstWidth, dstHeight);
                //画背景
                Canvas canvas = new Canvas(ret);
                canvas.drawColor(Color.BLACK);
                //画图
                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dest = new Rect(drawOffsetX, 0, drawOffsetX + drawWidth, dstHeight);
                canvas.drawBitmap(bitmap, src, dest, null);
                bitmap.recycle();
                return ret;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.debugShow(LogUtil.getExceptionString(e));
            return null;
        } catch (OutOfMemoryError err) {
            LogUtil.e(TAG, err.toString());
            ToastHelper.debugShow(err.toString());
            return null;
        }
    }

    /**
     * Crops a centred, full-height strip whose width is height*screenRate, then scales it to 640
     * wide with the same vertical factor. For a 1920x1080 source at rate 0.5625, the strip is 607
     * wide starting at x=656, and the result is about 640x1139.
     */
    public static Bitmap getScaledSampledBitmap(Bitmap sourceBitmap, float screenRate, boolean recycleSource) {
        // A source narrower than the screen ratio cannot supply the strip, so the method returns
        // null without recycling the source.
        if (sourceBitmap.getWidth() * 1.0 / sourceBitmap.getHeight() - screenRate < 0) {
            LogUtil.e(TAG, "sourceBitmap rate is smaller than screen rate");
            return null;
        }
        Bitmap dstBitmap = null;

        int sampleWidth = (int) (sourceBitmap.getHeight() * screenRate);
        int offsetX = (sourceBitmap.getWidth() - sampleWidth) / 2;
        LogUtil.d(TAG, "crop Width --> " + sampleWidth + "     offset --> " + offsetX +
                "    sourceWidth -->" + sourceBitmap.getWidth() + "    sourceHeight -->" + sourceBitmap.getHeight());
        int newWidth = 640;
        float scaleWidth = newWidth * 1.0f / sampleWidth;
        float scaleHeight = scaleWidth;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        try {
            dstBitmap = Bitmap.createBitmap(sourceBitmap, offsetX, 0, sampleWidth, sourceBitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.debugShow(LogUtil.getExceptionString(e));
            if (recycleSource) {
                sourceBitmap.recycle();
            }
            return null;
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, e.toString());
            ToastHelper.debugShow("OOM 拍照失败 getScaledSampledBitmap");
            if (recycleSource) {
                sourceBitmap.recycle();
            }
            return null;
        }
        LogUtil.d(TAG, "bitmap memory usage --> " + "sourceBitmap : " + sourceBitmap.getByteCount() * 1.0 / 1024 / 1024 + "MB" + "dstBitmap : " + dstBitmap.getByteCount() * 1.0 / 1024 / 1024 + "MB");
        LogUtil.d(TAG, "dst bitmap size --> " + dstBitmap.getWidth() + "," + dstBitmap.getHeight());
        // createBitmap may hand back the source itself; never recycle the result
        if (recycleSource && sourceBitmap != dstBitmap) {
            sourceBitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * Scales to 640 wide, keeping the aspect ratio through integer math; for example 3000x4000
     * gives 4000*640/3000 = 853. Smaller sources are upscaled.
     */
    public static Bitmap getSampledBitmap(Bitmap sourceBitmap, boolean recycleSource) {
        Bitmap dstBitmap = null;
        int newWidth = 640;
        int newHeight = sourceBitmap.getHeight() * newWidth / sourceBitmap.getWidth();
        try {
            dstBitmap = Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
            ToastHelper.debugShow(LogUtil.getExceptionString(e));
            if (recycleSource) {
                sourceBitmap.recycle();
            }
            return null;
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, e.toString());
            ToastHelper.debugShow("OOM 拍照失败 getSampledBitmap");
            if (recycleSource) {
                sourceBitmap.recycle();
            }
            return null;
        }
        LogUtil.d(TAG, "bitmap memory usage --> " + "sourceBitmap : " + sourceBitmap.getByteCount() * 1.0 / 1024 / 1024 + "MB" + "dstBitmap : " + dstBitmap.getByteCount() * 1.0 / 1024 / 1024 + "MB");
        // The source is recycled only when it is a different object from the returned bitmap.
        if (recycleSource && sourceBitmap != dstBitmap) {
            sourceBitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * Maps the EXIF orientation tag to the rotation degrees used by getCenterCropBitmap. Flipped
     * or normal values, a missing tag or an unreadable file all give 0.
     */
    public static int getOrientation(String imagePath) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

            }
        } catch (Exception e) {

            LogUtil.e("Error", LogUtil.getExceptionString(e));

        }
        return degree;
    }
}
