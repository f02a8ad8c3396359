/*
 * Holds one captured item's media type, local paths, view time and overlay text, and offers static
 * checks that sort the integer type codes into text, photo, video, zip and unencrypted groups.
 */
package com.talvavia.fun.module.cameraresource;

public class CameraResource {


    /**
     * Type codes stored in mediaType; the two NEW codes are the ones isUnencryptedType accepts and
     * the only ones CameraResourceTask takes paths from.
     */
    public static final int MEDIA_TYPE_PICTURE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_ZIP = 3;
    public static final int MEDIA_TYPE_TEXT = 4;
    public static final int MEDIA_TYPE_PICTURE_NEW = 5;
    public static final int MEDIA_TYPE_VIDEO_NEW = 6;

    //定义相机模式
    private int mediaType ;

    //图片地址
    private String picPath = "";

    //视频地址
    private String videoPath = "";

    //缩略图地址
    private String thumbPath = "";

    //查看时长
    private float viewTime = 5;

    //文字
    private String overlayText = "";

    /**
     * Returns 0 until setMediaType is called, and 0 matches none of the codes, so every static
     * check rejects it.
     */
    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /**
     * Defaults to 5 when never set.
     */
    public float getViewTime() {
        return viewTime;
    }

    public void setViewTime(float viewTime) {
        this.viewTime = viewTime;
    }

    public String getOverlayText() {
        return overlayText;
    }

    public void setOverlayText(String overlayText) {
        this.overlayText = overlayText;
    }



    /**
     * The checks overlap: MEDIA_TYPE_ZIP passes both isVideo and isZip, and MEDIA_TYPE_VIDEO_NEW
     * passes both isVideo and isUnencryptedType.
     */
    public static boolean isText(int receivedMediaType) {
        return receivedMediaType == MEDIA_TYPE_TEXT;
    }

    public static boolean isPhoto(int receivedMediaType) {
        return receivedMediaType == MEDIA_TYPE_PICTURE || receivedMediaType == MEDIA_TYPE_PICTURE_NEW;
    }

    /**
     * ZIP counts as video here, so isVideo(3) is true even though isZip(3) is also true.
     */
    public static boolean isVideo(int receivedMediaType) {
        return receivedMediaType == MEDIA_TYPE_VIDEO || receivedMediaType == MEDIA_TYPE_VIDEO_NEW
                || receivedMediaType == MEDIA_TYPE_ZIP;
    }

    public static boolean isZip(int receivedMediaType) {
        return receivedMediaType == MEDIA_TYPE_ZIP;
    }

    /**
     * True only for codes 5 and 6; codes 1 to 4 return false.
     */
    public static boolean isUnencryptedType(int receivedMediaType) {
        return receivedMediaType == MEDIA_TYPE_PICTURE_NEW || receivedMediaType == MEDIA_TYPE_VIDEO_NEW;
    }



}
