/*
 * Lets the user tap an image to open the system image chooser and reports the picked file through
 * ImageSelectCallback, without the newest-photo thumbnail that GallerySelectView shows. The
 * hosting activity must forward its onActivityResult calls here. A CODE_GALLERY result is resolved
 * to a path, the file is copied and its orientation is read before the callback runs.
 */
package com.talvavia.fun.module.cameraview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.http.RefreshHelper;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.URIUtil;

public class GallerySelectView1 extends FrameLayout {
    public static final String TAG = GallerySelectView1.class.getName();
    private Context mContext;
    private ImageView image;
    /**
     * This is the same value as GallerySelectView.CODE_GALLERY, so the request code alone does not
     * tell the two views' results apart.
     */
    public static final int CODE_GALLERY = 10010;
    private ImageSelectCallback mImageSelectCallback;

    public GallerySelectView1(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GallerySelectView1(Context context) {
        super(context);
        init();
    }


    private void init() {
        // The context comes from the view itself. The Activity cast in the click handler works
        // only when the view sits in an Activity; otherwise the exception is caught and its
        // message is shown as a toast.
        this.mContext = getContext();
        LayoutInflater.from(mContext).inflate(R.layout.gallery_select_view1, this);
        image = (ImageView) findViewById(R.id.select_image);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RefreshHelper.setNextDoNotRefresh();
                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    Intent i = Intent.createChooser(intent, "选择图片");
                    ((Activity) mContext).startActivityForResult(i, CODE_GALLERY);
                } catch (Exception e) {
                    ToastHelper.show(e.getMessage());
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                }
            }
        });
    }


    private void onGalleryResult(int resultCode, Intent data) {
        String imagePath = null;
        int orientation = 0;
        // A cancelled pick still reaches the callback with a null path and orientation 0. An
        // exception shows a toast and returns without calling it.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedImageUri = data.getData();
                String path = URIUtil.uri2Path(mContext , selectedImageUri);
                imagePath = FileUtil.copyFile(path);

                orientation = BitmapUtil.getOrientation(path);
            } catch (Exception e) {
                LogUtil.e(TAG, LogUtil.getExceptionString(e));
                ToastHelper.show("读取图片失败");
                return;
            }
        }

        if (mImageSelectCallback != null) {
            mImageSelectCallback.onImageSelect(imagePath, orientation);
        }
    }


    public void registerImageSelectCallback(ImageSelectCallback callback) {
        mImageSelectCallback = callback;
    }

    /**
     * Results with any other request code are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CODE_GALLERY:
                onGalleryResult(resultCode, data);
                break;
            default:
                break;
        }
    }

}
