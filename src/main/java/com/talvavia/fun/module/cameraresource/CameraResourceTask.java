/*
 * Takes a camera resource from the callback on a worker thread, picks out its media, thumbnail and
 * overlay paths, then on the main thread uploads them one after another through UpYunAPI. Each
 * stage records a status in taskStatus and, unless preUpload is set, notifies
 * CameraResourceTaskCallback at once. With preUpload the notifications are held back, and
 * performUploadResult later replays them from the recorded status or lets the rest of the run
 * notify directly. The static uploadFiles and uploadFile chain the uploads, report through
 * FileUploadCallback and can be used without a task.
 */
package com.talvavia.fun.module.cameraresource;

import android.os.AsyncTask;

import com.talvavia.fun.libs.upyun.UpYunAPI;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ThreadUtil;

import java.io.File;

/**
 * 文件上传 AsyncTask
 * <p/>
 * 使用者需要实现CameraResourceTaskCallback接口
 * <p/>
 * preUpload表示是否预上传处理，预上传时上传结果不通知回调，
 * 需由调用者通过performUploadResult取回
 */
public class CameraResourceTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "CameraResourceTask";
    private CameraResourceTaskCallback cameraResourceTaskCallback = null;

    private CameraResource cameraResource = null;

    //需要预处理时，不用通知界面进行后续数据接口操作
    private boolean preUpload = false;

    //是否上传缩略图
    private boolean needThumb = false;

    /**
     * Local paths chosen in doInBackground; they stay empty for media types other than the two NEW
     * types.
     */
    private String thumbEncryptPath = "";
    private String mediaEncryptPath = "";
    private String overlayPath = "";

    /**
     * Remote URLs set by the upload callback in onPostExecute; thumbUrl and overlayUrl stay empty
     * when those uploads are skipped.
     */
    private String thumbUrl = "";
    private String mediaUrl = "";
    private String overlayUrl = "";

    /**
     * Last stage reached, one of the STATUS_ constants; 0 means doInBackground has not yet run.
     * performUploadResult switches on it.
     */
    private int taskStatus = 0;

    public static final int STATUS_START_PROCESS = 1;
    public static final int STATUS_PROCESS_FAILED = 2;
    public static final int STATUS_START_UPLOAD = 3;
    public static final int STATUS_UPLOAD_FAILED = 4;
    public static final int STATUS_UPLOAD_SUCCESS = 5;

    public static final int THUMB_SIZE = 100;



    /**
     * needThumb is passed on as the isVideo flag of uploadFiles, so it alone decides whether the
     * thumbnail upload is tried.
     */
    public CameraResourceTask(boolean preUpload, boolean needThumb,CameraResourceTaskCallback callback) {
        this.preUpload = preUpload;
        this.needThumb = needThumb;
        this.cameraResourceTaskCallback = callback;
    }


    /**
     * Runs on the worker thread: fetches the resource through the callback and fails the task when
     * none is returned. It only copies paths, so it returns true for any non-null resource.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        onGetCameraResource();
        if (cameraResource == null) {
            return false;
        }

        //data is set current camera file
        int mediaType = cameraResource.getMediaType();
        // Only the two NEW types set paths; for any other type, e.g. MEDIA_TYPE_PICTURE, all three
        // stay empty and the upload is later given an empty media path.
        switch (mediaType) {
            case CameraResource.MEDIA_TYPE_PICTURE_NEW:
                mediaEncryptPath = cameraResource.getPicPath();
                thumbEncryptPath = cameraResource.getThumbPath();
                break;

            // For a NEW video the picture path is treated as the overlay image, so the overlay
            // upload runs whenever picPath is non-empty.
            case CameraResource.MEDIA_TYPE_VIDEO_NEW:
                mediaEncryptPath = cameraResource.getVideoPath();
                thumbEncryptPath = cameraResource.getThumbPath();
                overlayPath = cameraResource.getPicPath();
                LogUtil.d(TAG,"get overlay path -->"+overlayPath);
                break;
        }

        return true;
    }

    /**
     * Runs on the main thread after doInBackground; false stops at onProcessFailed, otherwise the
     * status moves to STATUS_START_UPLOAD before the uploads begin.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (!success) {
            onProcessFailed();
        } else {
            onStartUpload();
            uploadFiles(needThumb, mediaEncryptPath, thumbEncryptPath,overlayPath, cameraResource.getMediaType(), new
                    FileUploadCallback() {
                        // Stores the URLs on the task before onUploadSuccess, since both the
                        // direct notification and a later performUploadResult read them from these
                        // fields.
                        @Override
                        public void onFileUploadSuccess(String mediaUrl, String thumbUrl,String overlayUrl) {
                            CameraResourceTask.this.mediaUrl = mediaUrl;
                            CameraResourceTask.this.thumbUrl = thumbUrl;
                            CameraResourceTask.this.overlayUrl = overlayUrl;
                            LogUtil.d(TAG,"get overlay url -->"+CameraResourceTask.this.overlayUrl);
                            onUploadSuccess();
                        }

                        @Override
                        public void onFileUploadFailed() {
                            onUploadFailed();
                        }
                    });

        }
    }


    /**
     * Uploads in a fixed order, each step starting only from the previous step's success callback:
     * media with code 4, then thumbnail with code 2, then overlay with code 3. The first failure
     * calls onFileUploadFailed and ends the chain, so success is reported once and only after
     * every attempted upload succeeded. Example: isVideo true, temp an existing file and
     * overlayPath empty gives two uploads and success(videoUrl, thumbUrl, "").
     */
    public static void uploadFiles(final boolean isVideo, final String videoPath, final
    String temp, final String overlayPath, final int mediaType, final FileUploadCallback callback) {
        UpYunAPI.upLoad(videoPath, 4, mediaType, new UpYunAPI.UpYunCallback() {
            @Override
            public void onLoadFail(int errCode, String errMsg) {
                callback.onFileUploadFailed();
            }

            @Override
            public void onLoadSuccess(final String videoUrl) {

                // The thumbnail step is skipped, not failed, when the flag is false, the path is
                // empty or no file exists there; its URL is then reported as an empty string.
                if (isVideo && !temp.equals("") && new File(temp).exists()) {
                    UpYunAPI.upLoad(temp, 2, mediaType, new UpYunAPI.UpYunCallback() {
                        @Override
                        public void onLoadFail(int errCode, String errMsg) {
                            callback.onFileUploadFailed();
                        }

                        @Override
                        public void onLoadSuccess(final String thumbUrl) {

                            // An empty overlayPath means no overlay, so success is reported
                            // without a third upload.
                            if("".equals(overlayPath)){
                                callback.onFileUploadSuccess(videoUrl, thumbUrl,"");
                            }else{
                                UpYunAPI.upLoad(overlayPath, 3, mediaType, new UpYunAPI.UpYunCallback() {

                                    @Override
                                    public void onLoadFail(int errCode, String errMsg) {
                                        callback.onFileUploadFailed();
                                    }

                                    @Override
                                    public void onLoadSuccess(String overlayUrl) {
                                        callback.onFileUploadSuccess(videoUrl, thumbUrl,overlayUrl);
                                    }

                                });

                            }

                        }
                    });

                } else {
                    // Same overlay handling as the thumbnail branch, but with an empty thumbnail
                    // URL.
                    if("".equals(overlayPath)){
                        callback.onFileUploadSuccess(videoUrl, "","");
                    }else{
                        UpYunAPI.upLoad(overlayPath, 3, mediaType, new UpYunAPI.UpYunCallback() {

                            @Override
                            public void onLoadFail(int errCode, String errMsg) {
                                callback.onFileUploadFailed();
                            }

                            @Override
                            public void onLoadSuccess(String overlayUrl) {
                                callback.onFileUploadSuccess(videoUrl, "",overlayUrl);
                            }

                        });

                    }

                }
            }
        });
    }

    /**
     * Single-file variant: one upload with code 4, reporting the URL as mediaUrl with empty
     * thumbnail and overlay URLs.
     */
    public static void uploadFile(final String picPath, final int mediaType, final FileUploadCallback callback) {
        UpYunAPI.upLoad(picPath, 4, mediaType, new UpYunAPI.UpYunCallback() {
            @Override
            public void onLoadFail(final int errCode,final String errMsg) {
                callback.onFileUploadFailed();
            }

            @Override
            public void onLoadSuccess(String url) {
                callback.onFileUploadSuccess(url, "","");
            }
        });
    }


    /**
     * Called from doInBackground, so the callback's onGetCameraResource runs on the worker thread,
     * not the main thread.
     */
    private void onGetCameraResource() {
        taskStatus = STATUS_START_PROCESS;
        cameraResource = cameraResourceTaskCallback.onGetCameraResource();
    }


    /**
     * The status is recorded before the preUpload check in each of these notifiers, so a held-back
     * result can still be replayed by performUploadResult.
     */
    private void onProcessFailed() {
        taskStatus = STATUS_PROCESS_FAILED;
        if (!preUpload) {
            cameraResourceTaskCallback.onProcessFailed();
        }
    }

    private void onStartUpload() {
        taskStatus = STATUS_START_UPLOAD;
        if (!preUpload) {
            cameraResourceTaskCallback.onStartUpload(mediaEncryptPath, thumbEncryptPath,overlayPath);
        }
    }

    /**
     * Reads the URL fields, which the upload callback sets just before this call.
     */
    private void onUploadSuccess() {
        taskStatus = STATUS_UPLOAD_SUCCESS;
        if (!preUpload) {
            cameraResourceTaskCallback.onUploadSuccess(mediaUrl, thumbUrl,overlayUrl);
        }
    }

    private void onUploadFailed() {
        taskStatus = STATUS_UPLOAD_FAILED;
        if (!preUpload) {
            cameraResourceTaskCallback.onUploadFailed();
        }
    }

    /**
     * 预上传时，将当前任务状态对应的结果补发给 cameraResourceTaskCallback
     * 必须在主线程中调用
     */
    public void performUploadResult() {
        // Both checks throw rather than return, so calling this on a task built with preUpload
        // false, or off the main thread, is treated as a programming error.
        if (!preUpload) throw new RuntimeException("not preUpload , should not call this method");
        if (!ThreadUtil.isMainThread()) throw new RuntimeException("this method must be called in main thread");

        switch (taskStatus) {
            // Not started or still processing: clearing preUpload lets the remaining steps notify
            // the callback directly.
            case 0:
            case STATUS_START_PROCESS:
                preUpload = false;
                break;

            // Processing already failed, so only the failure is replayed; no further events
            // follow.
            case STATUS_PROCESS_FAILED:
                cameraResourceTaskCallback.onProcessFailed();
                break;

            // Upload is under way: the start is replayed now and preUpload is cleared so the
            // pending onUploadSuccess or onUploadFailed reaches the callback directly.
            case STATUS_START_UPLOAD:
                preUpload = false;
                cameraResourceTaskCallback.onStartUpload(mediaEncryptPath, thumbEncryptPath,overlayPath);
                break;

            // The run finished while held back, so onStartUpload is replayed first to keep the
            // order the direct path would give.
            case STATUS_UPLOAD_FAILED:
                cameraResourceTaskCallback.onStartUpload(mediaEncryptPath, thumbEncryptPath,overlayPath);
                cameraResourceTaskCallback.onUploadFailed();
                break;

            case STATUS_UPLOAD_SUCCESS:
                cameraResourceTaskCallback.onStartUpload(mediaEncryptPath, thumbEncryptPath,overlayPath);
                cameraResourceTaskCallback.onUploadSuccess(mediaUrl, thumbUrl, overlayUrl);
                break;

            default:
                LogUtil.e(TAG, "should not be here, taskStatus : " + taskStatus);
                break;
        }


    }


    /**
     * Result of uploadFiles and uploadFile; in the shown code, URLs of skipped uploads are passed
     * as empty strings, not null.
     */
    public interface FileUploadCallback {
        void onFileUploadSuccess(String mediaUrl, String thumbUrl,String overlayUrl);

        void onFileUploadFailed();
    }
}
