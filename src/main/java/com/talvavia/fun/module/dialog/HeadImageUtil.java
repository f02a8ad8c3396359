/*
 * Shows a head image URL full screen in a PopupWindow. A square ImageView as wide as the screen is
 * filled by Universal Image Loader, which uses disk and memory caching and a default image on
 * failure. An ImageLoadingDialog is shown when loading starts and dismissed when it completes,
 * fails or is cancelled. Tapping anywhere on the popup content closes it. The popup is returned so
 * the caller can close it too.
 */
package com.talvavia.fun.module.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.talvavia.fun.R;
import com.talvavia.fun.utils.LogUtil;

public class HeadImageUtil {
    /**
     * 全屏查看头像框
     */
    public static PopupWindow showFullScreenHeadImagePopupWindow(Context context, String headImgUrl) {
        final PopupWindow popup = new PopupWindow(context);

        View layout = LayoutInflater.from(context).inflate(R.layout.full_screen_head_image_popup_window, null);
        ImageView headImageView = (ImageView) layout.findViewById(R.id.head_image);

        // 设置头像图片的布局，使图片大小能显示为全屏
        ViewGroup.LayoutParams params = headImageView.getLayoutParams();
        // Width and height both take the screen width, so on a 720 px wide screen the image is 720
        // × 720 px.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int screenWidth = manager.getDefaultDisplay().getWidth();
        params.height = screenWidth;
        params.width = screenWidth;
        headImageView.setLayoutParams(params);

        DisplayImageOptions headOption = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_head_image)
                .cacheOnDisc()
                .cacheInMemory()
                .build();
        final ImageLoadingDialog dialog = new ImageLoadingDialog(context);
        // Loading is started before the popup is shown, so the callbacks below may run before or
        // after the popup appears.
        ImageLoader.getInstance().displayImage(headImgUrl, headImageView, headOption, new ImageLoadingListener() {
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                LogUtil.d("HeadImageUtil", "cancel url = " + imageUri);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                LogUtil.d("HeadImageUtil", "fail url = " + imageUri);
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                LogUtil.i("HeadImageUtil", "start url = " + imageUri);
                try {
                    // Each show and dismiss of the loading dialog is wrapped so that a failure
                    // there, for example if its window is gone, is logged and does not break the
                    // load.
                    dialog.show();
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                }
            }
        });

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup.isShowing()) {
                    popup.dismiss();
                }
            }
        });

        popup.setContentView(layout);
        popup.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        popup.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // A background drawable is set together with outside-touchable and focusable so that
        // outside touches and back can close the popup.
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.color.head_iamge_pop_color));

        try {
            // Showing fails with BadTokenException when the context's window is no longer valid.
            // The exception is logged and the popup is returned without being shown.
            popup.showAtLocation(layout, Gravity.CENTER, 0, 0);
        } catch (WindowManager.BadTokenException e) {
            LogUtil.i("HeadImageUtil", e.getMessage());
        }

        return popup;
    }
}
