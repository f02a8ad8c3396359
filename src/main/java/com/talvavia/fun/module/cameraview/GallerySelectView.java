/*
 * Shows a thumbnail of the newest camera photo and, when tapped, opens the system image chooser.
 * Construction inflates the layout, queries MediaStore for the latest photo and sets up the click
 * handler. The host activity must pass its onActivityResult calls into this view, which routes a
 * CODE_GALLERY result to onGalleryResult. That method resolves the returned Uri to a path, copies
 * the file, reads its orientation and hands the results to the registered ImageSelectCallback.
 */
package com.talvavia.fun.module.cameraview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.http.RefreshHelper;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.URIUtil;

public class GallerySelectView extends LinearLayout {
    public static final String TAG = "GallerySelectView";
    private Context mContext;
    /**
     * Request code given to startActivityForResult; onActivityResult handles only results carrying
     * it.
     */
    public static final int CODE_GALLERY = 10010;
    private ImageSelectCallback mImageSelectCallback;
    private RelativeLayout lay;
    private ImageView image;


    public GallerySelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public GallerySelectView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init(){
        LayoutInflater.from(mContext).inflate(R.layout.gallery_select_view, this);
        lay = (RelativeLayout) findViewById(R.id.wp_camera_image_select_lay);
        image = (ImageView) findViewById(R.id.wp_camera_image_selected);

        // A null path, meaning no matching photo, clears the thumbnail; otherwise BitmapUtil is
        // asked for a sampled decode at 30 by 30.
        String path = getLastImage(mContext);
        if(path != null){
            LogUtil.d(TAG , "path is -->" + path);
            image.setImageBitmap(BitmapUtil.decodeSampledBitmap(path , 30 , 30));
        }else {
            image.setImageBitmap(null);
        }

        lay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // RefreshHelper is told to skip its next refresh before the chooser takes over the
                // screen.
                RefreshHelper.setNextDoNotRefresh();
                openSystemGallery(mContext, CODE_GALLERY);
            }
        });
    }

    public void registerImageSelectCallback(ImageSelectCallback callback){
        mImageSelectCallback = callback;
    }

    /**
     * The chooser result is delivered to the activity, not to this view, so the activity must
     * forward it here; other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case CODE_GALLERY:
                onGalleryResult(resultCode, data);
                break;
            default:
                break;
        }
    }

    private String getLastImage(Context context){
        String[] imageInfo = new String[] {
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.TITLE,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
        };

        // Matches only images in buckets named Camera or 100MEDIA; the sort string also carries a
        // limit, so at most one row comes back.
        String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "= ? or " + MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "= ?";
        String[] selectionArgs = { "Camera" ,"100MEDIA"};
        String limitIfImage = "date_added desc limit " + "0" + "," + "1"; // 取出按时间戳排序的第一行

        String imagePath = null;
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageInfo, selection, selectionArgs, limitIfImage);
        // The cursor is closed whether or not a row was found, and a null cursor yields a null
        // path.
        if ((cursor != null) && cursor.moveToFirst()) {
            int dataIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            imagePath = cursor.getString(dataIdx);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }


        return imagePath;
    }



    private void openSystemGallery(Context context, int requestCode){
        // The Activity cast is inside the try, so a non-Activity context is also caught and shown
        // as a long toast plus an error log.
        try{
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            Intent wrapperIntent = Intent.createChooser(intent, "选择图片");
            ((Activity) context).startActivityForResult(wrapperIntent , requestCode);
        }catch (Exception e){
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            LogUtil.e("Error" , LogUtil.getExceptionString(e));
        }
    }

    private void onGalleryResult(int resultCode, Intent data){
        String imagePath = null;
        int orientation = 0;
        // A cancelled pick skips this block, so the callback still runs with a null path and
        // orientation 0.
        if (resultCode == Activity.RESULT_OK) {
            try {
                Uri selectedImageUri = data.getData();
                String path = URIUtil.uri2Path(mContext , selectedImageUri);
                imagePath = FileUtil.copyFile(path);

                // Orientation is read from the resolved source path, not from the copy.
                orientation = BitmapUtil.getOrientation(path);
            } catch (Exception e) {
                LogUtil.e(TAG , LogUtil.getExceptionString(e));
                ToastHelper.show("读取图片失败");
                return;
            }
        }

        if(mImageSelectCallback != null){
            mImageSelectCallback.onImageSelect(imagePath, orientation);
        }
    }
}
