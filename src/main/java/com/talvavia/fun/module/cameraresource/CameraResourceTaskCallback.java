/*
 * Declares what a CameraResourceTask calls: it supplies the resource to upload and receives
 * process failure, upload start with local paths, and upload failure or URLs.
 */
package com.talvavia.fun.module.cameraresource;

/**
 * 摄像头处理多媒体回调，上传流程全部完成后，此接口的
 * onUploadSuccess方能触发
 */
public interface CameraResourceTaskCallback {

    CameraResource onGetCameraResource();

    void onProcessFailed();

    void onStartUpload(String encryptPath, String thumbPath, String overlayPath);

    void onUploadFailed();

    void onUploadSuccess(String url, String thumbUrl, String overlayUrl);
}
