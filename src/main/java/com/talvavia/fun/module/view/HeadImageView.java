/*
 * Shows a head image and lets the user replace it by taking a photo or picking one from the
 * gallery, then cropping it to a square. Each choice starts an activity through mContext, which
 * must be an Activity, and the chain goes on only when that Activity's results are passed to
 * onActivityResult. A camera or gallery result launches the crop activity, and a crop result
 * re-saves the cropped file and hands its path to the CropCallback. The static instance field
 * keeps the view that began the flow reachable while those activities run, and cropOutputPath and
 * galleryCopyPath carry state between the steps.
 */
package com.talvavia.fun.module.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.URIUtil;

import java.io.File;

public class HeadImageView extends LinearLayout {
	private static final String TAG = "HeadImageView";
	private Context mContext;
	private ImageView headImage;
	/**
	 * Request codes that tell onActivityResult which of the three result kinds arrived.
	 */
	public static final int CODE_CAMERA = 101;
	public static final int CODE_GALLERY = 102;
	public static final int CODE_CROP = 103;
	/**
	 * Fixed camera output file; each photo overwrites the previous one and then becomes the input
	 * to the crop step.
	 */
	public static final String headImagePath = FileConfig.imageBaseUri + "temp_head_img.jpg";
	/**
	 * Set by cropImageUri when a crop is launched and read back on CODE_CROP, because the crop
	 * result is written to this file rather than returned in the Intent.
	 */
	private String cropOutputPath = "";
	private CropCallback mCropCallback;
	/**
	 * Points at the view that last opened the picker dialog; onDetachedFromWindow clears it only
	 * if it still points at this view, so a newer view's entry is kept.
	 */
	public static HeadImageView instance = null;

	public HeadImageView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public HeadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.head_image_view, this);
		headImage = (ImageView) findViewById(R.id.head_image);
	}

	public void displayHeadImage(String url) {
		LogUtil.i(TAG, "displayHeadImage url=" + url);
		// Loads the image at a size of 90dp.
		ImageLoaderUtil.loadHeadImage(url, ScreenUtil.dip2px(mContext, 90), headImage);
	}

	public void registerCropCallback(CropCallback callback) {
		this.mCropCallback = callback;
	}

	public interface CropCallback {
		void onImageCropped(String path);
	}

	/**
	 * Dialog item 0 opens the camera and item 1 the gallery; any other index does nothing.
	 */
	public void onClick() {
		instance = this;
		DialogUtil.showHeadImageSelectDialog(mContext, "上传照片", "照相机", "相册",
				new DialogUtil.DialogItemCallback() {
					@Override
					public void onItemSelect(int item) {
						LogUtil.i("HeadImageView", "HeadImageView DialogUtil onItemSelect " + item);
						switch (item) {
						case 0:// 相机
							openSystemCamera();
							break;
						case 1:// 相册
							openSystemGallery();
							break;
						}
					}
				});
	}

	/**
	 * Same camera-or-gallery flow as onClick, but with different dialog wording.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			instance = HeadImageView.this;
			DialogUtil.showHeadImageSelectDialog(mContext, "设置头像", "拍照", "从手机相册选择",
					new DialogUtil.DialogItemCallback() {
						@Override
						public void onItemSelect(int item) {
							LogUtil.i(TAG, "HeadImageView DialogUtil onItemSelect " + item);
							switch (item) {
							case 0:// 相机
								openSystemCamera();
								break; 
							case 1:// 相册
								openSystemGallery();
								break;
							}
						}
					});
		}
	};

	 private void openSystemCamera() {
	 	File uploadFile = new File(headImagePath);
	 	// The file is created before the camera runs, so the EXTRA_OUTPUT Uri points at an
	 	// existing path.
	 	FileUtil.createFile(uploadFile);
	 	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	 	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(uploadFile));
	 	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	 	
		((Activity) mContext).startActivityForResult(intent, CODE_CAMERA);
	 }

	 /**
	  * Private copy of the picked gallery image, used as the crop input; it is deleted and nulled
	  * when a crop result arrives, whatever the result code.
	  */
	 String galleryCopyPath = null;
	 private void openSystemGallery() {
	 	try{
	 		Intent intent = new Intent();
	 		intent.setType("image/*");
	 		intent.setAction(Intent.ACTION_GET_CONTENT);
	 		((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "选择图片"), CODE_GALLERY);
	 	}catch(Exception e){
	 		LogUtil.e("Error", LogUtil.getExceptionString(e));
	 	}

	 }

	 /**
	  * Returns false without launching anything when the path is empty or the file is missing.
	  * Otherwise it starts the crop activity for a square (aspect 1:1) output of outputX by
	  * outputY pixels, written to a new file under the image base path, and keeps that file's
	  * location in cropOutputPath.
	  */
	 private boolean cropImageUri(Context context, String path, int outputX, int outputY, int requestCode){
	 	boolean result = false;
	 	if(!TextUtils.isEmpty(path)){
	 		File inputFile = new File(path);
	 		if(inputFile.exists()){
	 			LogUtil.d(TAG, "HeadImageView cropImageUri file exist, path = " + path + " size= " 
	 					+ inputFile.length()/1024 + "kb");
	 			Intent intent = new Intent("com.android.camera.action.CROP");
	 			intent.setDataAndType(Uri.fromFile(inputFile), "image/*");
	 			intent.putExtra("crop", "true");
	 			intent.putExtra("aspectX", 1);
	 			intent.putExtra("aspectY", 1);
	 			intent.putExtra("outputX", outputX);
	 			intent.putExtra("outputY", outputY);
	 			intent.putExtra("noFaceDetection", true);
	 		// 是否保留比例 
	 			intent.putExtra("scale", true);
	 		
	 			String cropImageName = FileUtil.getFileName(FileUtil.dateFormatter, "crop",
	 					"temp_head_image.a");
	 			cropOutputPath = FileConfig.imageBaseUri + cropImageName;
	 			File cropOutputFile = new File(cropOutputPath);
	 			// Only the parent directories are made; creating the file is left to the crop
	 			// activity.
	 			if(!cropOutputFile.exists()){
	 				FileUtil.makeDirs(cropOutputFile.getParentFile());
	 			}
	 			LogUtil.d(TAG, "HeadImageView cropImageUri, output file path = " + cropOutputPath);
	 			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropOutputFile));
	 			// return-data false asks the crop activity to deliver the result in the output
	 			// file rather than as a bitmap extra.
	 			intent.putExtra("return-data", false);
	 			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	 			intent.putExtra("noFaceDetection", true);
	 			((Activity) context).startActivityForResult(intent, requestCode);
	 			result = true;
	 		}else{
	 			LogUtil.d(TAG, "HeadImageView cropImageUri, source file not exit, path = " + path);
	 			result = false;
	 		}
	 	}
	 	return result;
	 }

	 @Override
	 protected void onDetachedFromWindow() {
	 	super.onDetachedFromWindow();
	 	if (instance == this) {
	 		instance = null;
	 	}
	 }

	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The crop output is 306dp on each side, converted to pixels.
		int outputWidth = ScreenUtil.dip2px(mContext, 306);
		int outputWidthHeight = ScreenUtil.dip2px(mContext, 306);
	 	switch (requestCode) {
	 		case CODE_CAMERA:
	 			if(resultCode == Activity.RESULT_OK){
	 				String pathResult = headImagePath;
	 				cropImageUri(mContext, pathResult, outputWidth, outputWidthHeight, CODE_CROP);
	 			}
	 			break;
	 		case CODE_GALLERY:
	 			if(resultCode == Activity.RESULT_OK){
	 				// The picked content Uri is resolved to a file path and copied, so the crop
	 				// reads a file that this view can later delete.
	 				Uri pickedUri = data.getData();
	 				String realPath = URIUtil.uri2Path(mContext, pickedUri);
	 				galleryCopyPath = FileUtil.copyFile(realPath);
	 				if(galleryCopyPath != null){
	 					cropImageUri(mContext, galleryCopyPath, outputWidth, outputWidthHeight, CODE_CROP);
	 				}
	 			}
	 			break;
	 		case CODE_CROP:
	 			LogUtil.d(TAG, "BY_PHOTO_CROP resultCode = " + resultCode);
	 			if(resultCode == Activity.RESULT_OK){
	 				// The cropped file is decoded and written back to the same path before the
	 				// callback receives it.
	 				Bitmap bitmap = BitmapUtil.decodeBitmapFromFile(cropOutputPath);
	 				File destFile = new File(cropOutputPath);
	 				BitmapUtil.saveBitmap(bitmap, destFile);
	 				BitmapUtil.recycleBitmap(bitmap);
	 				if(mCropCallback != null){
	 					mCropCallback.onImageCropped(cropOutputPath);
	 				}
	 			}else{
	 				LogUtil.d(TAG, "crop exception");
	 			}
	 			// This runs for both outcomes, so a cancelled crop also removes the gallery copy.
	 			if(galleryCopyPath != null){
	 				try {
	 					File f = new File(galleryCopyPath);
	 					FileUtil.deleteFile(f);
	 				} catch (Exception e) {
	 					LogUtil.e("Error", LogUtil.getExceptionString(e));
	 				}
	 				galleryCopyPath = null;
	 			}
	 			break;
	 		}
	}
}
