/*
 * Lets the user crop a picture into a head image and hands the saved result back to the screen
 * that started it. onCreate reads the "image_path" extra and passes it through getRotateImage,
 * which may write an upright copy and return that copy's path. It then loads the result into
 * ClipImageLayout. The right title button crops, writes the bitmap through compressBmpToFile,
 * stores the path in preferences and returns it as "clip_path" with RESULT_OK. The back button
 * finishes with no result set.
 */
package com.talvavia.fun.module.clip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;

/**
 * 剪切画面
 */
public class ClipActivity extends Activity {
    private ClipImageLayout mClipImageLayout;
    private ImageView mBackImage;
    private TextView mUserBt;

    public static final String TAG = ClipActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip);

        mClipImageLayout = (ClipImageLayout) findViewById(R.id.clip_image_view);

        // A missing extra gives null here, and that null is passed on to getRotateImage and
        // setImage unchanged.
        String image_path = getIntent().getStringExtra("image_path");
        LogUtil.d("ClipActivity", "ClipActivity onCreate image_path=" + image_path);
        // Orientation is corrected before the layout receives the path, so the crop is done on an
        // upright image.
        image_path = getRotateImage(image_path);
        mClipImageLayout.setImage(image_path);

        initTitle();

        // Clears the shared static flag on MainActivity each time this screen is created.
        MainActivity.fromHome = false;
    }

    private void initTitle() {
        mBackImage = (ImageView) findViewById(R.id.clip_title_back_image);
        mUserBt = (TextView) findViewById(R.id.clip_title_right_text);

        mBackImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mUserBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 执行截图，并保存
                Bitmap bitmap = mClipImageLayout.clip();
                // compressBmpToFile recycles the clipped bitmap, so it must not be used after this
                // line.
                String path = compressBmpToFile(bitmap);

                // 路径保存到本地，退出后重新进入显示
                PrefUidUtil.getInstance().setString("local_head_image", path);

                // 路径返回给设置页面
                Intent intent = new Intent();
                intent.putExtra("clip_path", path);
                setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    private String compressBmpToFile(Bitmap bitmap) {
        // file
        String imagePath = FileConfig.headImageBaseUri + System.currentTimeMillis() + "temp_head_image.a";
        File file = new File(imagePath);

        // 保存文件
        BitmapUtil.saveBitmap(bitmap, file);
        // The bitmap is freed here once it is written, which makes this method the owner of the
        // bitmap the caller passes in.
        BitmapUtil.recycleBitmap(bitmap);
        return imagePath;
    }

    /**
     * Returns a path to an upright version of the image. A degree of 0 returns the input
     * unchanged. Otherwise it decodes, rotates and saves to path + "_rotate", deletes the original
     * and returns the new path; "/x/a.jpg" at 90 becomes "/x/a.jpg_rotate". On any exception or
     * OutOfMemoryError both bitmaps are recycled and the original path is returned, since path is
     * reassigned only after every step succeeds.
     */
    private String getRotateImage(String path) {
        int degree = BitmapUtil.getOrientation(path);
        if (degree != 0) {
            Bitmap bitmap = null;
            Bitmap rotateBitmap = null;
            String newPath = path + "_rotate";
            try {
                bitmap = BitmapUtil.decodeBitmapFromFile(path);
                Matrix matrix = new Matrix();
                matrix.postRotate(degree);
                rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(),
                        matrix, false);
                // createBitmap may hand back the source object itself, so the source is recycled
                // only when it is a separate bitmap; otherwise the image about to be saved would
                // be freed.
                if (bitmap != rotateBitmap) {
                    bitmap.recycle();
                }
                BitmapUtil.saveBitmap(rotateBitmap, new File(newPath));
                rotateBitmap.recycle();
                FileUtil.safeDeleteFile(new File(path));
                path = newPath;
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (null != rotateBitmap && !rotateBitmap.isRecycled()) {
                    rotateBitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                LogUtil.e(TAG, e.getMessage());
                if (null != bitmap && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (null != rotateBitmap && !rotateBitmap.isRecycled()) {
                    rotateBitmap.recycle();
                }
            }
        }
        return path;
    }
}
