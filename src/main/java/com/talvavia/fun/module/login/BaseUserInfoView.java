/*
 * Runs the avatar flow shared by user-info screens. A tap on headImage offers the camera or the
 * gallery; the chosen image goes to ClipActivity, and the clipped result is shown and uploaded.
 * Every external screen is started through the host activity, which is cast to both Activity and
 * LoginActivity; its pause and resume hooks surround each trip. The static instance refers to this
 * view from the moment an option is chosen until it is detached. After a successful upload, the
 * returned URL is saved on the server and then on the current user.
 */
package com.talvavia.fun.module.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.libs.upyun.UpYunAPI;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.clip.ClipActivity;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.main.LoginActivity;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.URIUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 用户信息界面基类：拍照或者从相册选择 --> 剪切图片 --> 显示并上传头像
 */
public abstract class BaseUserInfoView extends LinearLayout {

	/**
	 * The fixed file the camera writes to and ClipActivity reads; each capture overwrites it.
	 */
	public static final String headImagePath = FileConfig.imageBaseUri + "temp_head_img.a";

	/**
	 * Request codes that tell apart the three results handled in onActivityResult.
	 */
	public static final int CODE_CAMERA = 201;
	public static final int CODE_GALLERY = 202;
	public static final int CODE_CLIP = 203;

	/**
	 * Set when a picture source is chosen and cleared in onDetachedFromWindow.
	 */
	public static BaseUserInfoView instance = null;

	protected ImageView headImage;

	/**
	 * The gallery copy handed to ClipActivity; it is null when the copy failed.
	 */
	String galleryCopyPath = null;

	protected Context mContext;

	public BaseUserInfoView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public BaseUserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * headImage is used right after this call, so doSelfInit must set it.
	 */
	private void init() {
		doSelfInit();
		setHeadImageIcon();
		setHeadImageEvent();
	}

	/**
	 * 设置头像
	 */
	private void setHeadImageIcon() {
		// An empty avatar URL falls back to the bundled default drawable; either image loads at 90
		// dp converted to pixels.
		User user = AccountManager.getInstance().getCurrentLoginUser();
		String defaultHead = "drawable://" + R.drawable.default_complete_avatar;
		String userAvatar = user.getAvatar_url();
		if ("".equals(userAvatar)) {
			ImageLoaderUtil.loadHeadImage(defaultHead, ScreenUtil.dip2px(mContext, 90), headImage);
		} else {
			ImageLoaderUtil.loadHeadImage(userAvatar, ScreenUtil.dip2px(mContext, 90), headImage);
		}
	}

	/**
	 * 设置头像点击事件
	 */
	private void setHeadImageEvent() {
		headImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtil.showHeadImageSelectDialog(mContext, "设置头像", "拍照", "从手机相册选择", new DialogUtil.DialogItemCallback() {
					@Override
					public void onItemSelect(int item) {
                        // Item 0 opens the camera and item 1 the gallery; any other value opens
                        // nothing, though instance is still set.
                        instance = BaseUserInfoView.this;
                        switch (item) {
							case 0:
								openSystemCamera();
								break;
							case 1:
								openSystemGallery();
								break;
						}
					}
				});
			}
		});
	}


    /**
     * 打开系统相机
     */
    private void  openSystemCamera(){
        ((LoginActivity)mContext).onCameraBackViewPause();

        // Creates the target file first and asks the camera to write its JPEG there, so the result
        // case reads headImagePath rather than the returned intent.
        File file = new File(headImagePath);
        FileUtil.createFile(file);
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        it.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());

        ((Activity)mContext).startActivityForResult(it, CODE_CAMERA);
    }

    /**
     * 打开系统相册
     */
    private void openSystemGallery(){
        // Any failure while starting the chooser, including a failed cast of the host, is only
        // logged.
        try {
            ((LoginActivity)mContext).onCameraBackViewPause();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            ((Activity)mContext).startActivityForResult(Intent.createChooser(intent, "选择图片"), CODE_GALLERY);
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CODE_GALLERY:
                // The picked URI is resolved to a path and copied. On success, clipping starts and
                // the case ends without resuming the host. A missing file shows a toast; that
                // case, a failed copy or a cancel all reach the resume call.
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    String absolutePath = URIUtil.uri2Path(mContext, uri);
                    File file = new File(absolutePath);

                    if (file.exists()) {
                        galleryCopyPath = FileUtil.copyFile(absolutePath);
                        if (galleryCopyPath != null) {
                            Intent clipIntent = new Intent(mContext, ClipActivity.class);
                            clipIntent.putExtra("image_path", galleryCopyPath);
                            ((Activity)mContext).startActivityForResult(clipIntent, CODE_CLIP);
                            break;
                        }
                    } else {
                        ToastHelper.show("操作失败");
                    }
                }
				((LoginActivity)mContext).onCameraBackViewResume();
				break;
			case CODE_CAMERA:
				// A successful capture goes straight to clipping; a cancel only resumes the host.
				if (resultCode == Activity.RESULT_OK) {
					String path = headImagePath;
					Intent clipIntent = new Intent(mContext, ClipActivity.class);
					clipIntent.putExtra("image_path", path);
					((Activity)mContext).startActivityForResult(clipIntent, CODE_CLIP);
					break;
				}
				((LoginActivity)mContext).onCameraBackViewResume();
				break;
			case CODE_CLIP:
				((LoginActivity)mContext).onCameraBackViewResume();
				if (resultCode == Activity.RESULT_OK) {
					// The clipped path is read from uid-scoped prefs and shown locally before the
					// upload. On success the URL goes to sendHeadImageRequest; on failure the
					// upload error is reported.
					String localPath = PrefUidUtil.getInstance().getString("local_head_image", "");
					updateHeadImage();
					UpYunAPI.upLoad(localPath, 1, 5, new UpYunAPI.UpYunCallback() {
						public void onLoadSuccess(String url) {
							sendHeadImageRequest(url);
						}

						public void onLoadFail(int errorCode, String message) {
							LogUtil.e("", "upload head image onLoadFail, code=" + errorCode + " msg=" + message);
							onUploadHeadImageFail();
						}
					});
				}
				break;
		}
	}

	/**
	 * 更新头像
	 */
	public void updateHeadImage() {
		// Shows the local file only if the pref names a file that exists and is non-empty;
		// otherwise it falls back to the account avatar or the default.
		String tempHeadPath = PrefUidUtil.getInstance().getString("local_head_image", "");
		LogUtil.i("", "temp head path=" + tempHeadPath);

		if (!"".equals(tempHeadPath)) {
			File file = new File(tempHeadPath);
			if (file.exists() && file.length() > 0) {
				LogUtil.i("", "display local path");
				ImageLoaderUtil.loadHeadImage("file://" + tempHeadPath, ScreenUtil.dip2px(mContext, 90), headImage);
			}else {
				setHeadImageIcon();
			}
		}else {
			setHeadImageIcon();
		}
	}

	private void sendHeadImageRequest( final String url) {
		// Sends the uid and the new URL as strings. The local user keeps its old avatar_url until
		// the server reports success, and the updated user is then stored back in AccountManager.
		HashMap<String, String> map = new HashMap<String, String>();
		User user = AccountManager.getInstance().getCurrentLoginUser();
		map.put("uid", "" + user.getUid());
		map.put("avatar_url", "" + url);
		UserHttpUtil.updateUserInfo(map, new CommonCallback() {

			@Override
			public void onSuccess() {
				User user = AccountManager.getInstance().getCurrentLoginUser();
				user.setAvatar_url(url);
				AccountManager.getInstance().setCurrentLoginUser(user);
			}

			@Override
			public void onFail(String msg) {
				onUploadHeadImageFail();
			}
		});
	}

	/**
	 * Shared by upload failures and profile-update failures; it shows a toast and calls
	 * MainActivity.clearTempHeadImage.
	 */
	private void onUploadHeadImageFail() {
		ToastHelper.show("上传头像失败");
		MainActivity.clearTempHeadImage();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Clears the static reference that was set when an option was chosen.
		instance = null;
	}

	public abstract void doSelfInit();
}
