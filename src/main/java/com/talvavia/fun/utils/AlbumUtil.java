/*
 * Saves a picture or video to the device gallery. It copies the file into
 * FileConfig.downloadBaseUri under a timestamped name, then inserts a MediaStore row that points
 * at the copy. Each save runs on its own new thread, and any exception from the copy or the insert
 * is logged. Afterwards a toast with the success or error text is posted to the main looper.
 * Picture saves can also delete the source file.
 */
package com.talvavia.fun.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.talvavia.fun.config.FileConfig;

import java.io.File;
import java.util.Date;

public class AlbumUtil {
    private static final String TAG = "AlbumUtil";

    public static void savePictureToAlbum(final Context context, final String picturePath) {
        savePictureToAlbum(context, picturePath, false);
    }

    /**
     * Returns at once; the copy, the gallery insert and the toast happen later on the spawned
     * thread.
     */
    public static void savePictureToAlbum(final Context context, final String picturePath, final boolean deletePicture) {
        new Thread() {
            // toast text telling whether saving succeeded
            private String msg = "已保存到手机相册！";

            @Override
            public void run() {
                try {
                    File picture = new File(picturePath);
                    // A missing source is sent to the catch block, so the user sees the error
                    // toast instead of an empty copy.
                    if (!picture.exists()) {
                        throw new RuntimeException("picture does not exists");
                    }
                    // The name comes from the current epoch milliseconds, so a value of 123 gives
                    // Fun_123.jpg. Two saves in the same millisecond produce the same path.
                    String destFilePath = FileConfig.downloadBaseUri + "Fun_" + new Date().getTime() + ".jpg";
                    FileUtil.copyFile(picturePath, destFilePath);
                    addBitmapToAlbum(context, destFilePath);
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    msg = "保存出错！";
                }

                // use uihandler to show toast
                Handler UIHandler = new Handler(Looper.getMainLooper());
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
                // Deletion runs whether or not the copy succeeded, and after the toast has been
                // posted.
                if(deletePicture){
                    FileUtil.safeDeleteFile(new File(picturePath));
                }
            }

        }.start();
    }

    /**
     * Registers a path-based entry by putting the file path in the DATA column, so no bytes are
     * streamed. Insert failures throw into the caller's catch, and the result is always true.
     */
    private static boolean addBitmapToAlbum(final Context context, final String picPath){
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Orientation 0 means the image is registered as unrotated.
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.Images.Media.DATA, picPath);
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return true;
    }

    /**
     * Unlike the picture path, there is no existence check here, so a missing source fails inside
     * copyFile. The source is never deleted.
     */
    public static void saveVideoToAlbum(final Context context, final String videoPath) {
        new Thread() {
            // toast text telling whether saving succeeded
            private String msg = "已保存到手机相册！";

            @Override
            public void run() {
                try {
                    String destFilePath = FileConfig.downloadBaseUri + "Fun_" + new Date().getTime() + ".mp4";
                    FileUtil.copyFile(videoPath, destFilePath);
                    addVideoToAlbum(context, destFilePath);
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    msg = "保存出错！";
                }

                // use uihandler to show toast
                Handler UIHandler = new Handler(Looper.getMainLooper());
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }.start();
    }

    private static boolean addVideoToAlbum(final Context context, final String videoPath){
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(3);
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // The Images.Media MIME_TYPE and DATA keys name the same shared MediaColumns columns as
        // the Video ones, so the row is valid for the video table.
        values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Images.Media.DATA, videoPath);
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        return true;
    }
}
