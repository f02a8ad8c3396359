/*
 * Directory paths under a "fun" folder in the public Downloads directory, one each for crash logs,
 * logs, share files, images, head images, stories, camera and snaps. There is also a download
 * folder at the external storage root. Each value is computed once when the class loads and ends
 * in a slash, so a file name can be appended directly.
 */
package com.talvavia.fun.config;

import android.os.Environment;

/**
 * 文件路径相关配置
 */
public class FileConfig {
    // 崩溃日志存放目录
    public static final String crashBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/crash/";
    // 日志存放目录
    public static final String logBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/log/";
    // 分享文件存放目录
    public static final String shareFileBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/share/";
    /**
     * Same pattern as the folders above: Downloads, then "fun", then the folder name.
     */
    public static final String imageBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/image/";
    public static final String headImageBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/headimage/";
    public static final String storyBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/story/";
    public static final String cameraBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/camera/";
    public static final String snapBaseUri = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            + "/fun/snap/";
    /**
     * Unlike the others, this sits directly under the external storage root, in a folder spelled
     * "Fun" with a capital F.
     */
    public static final String downloadBaseUri = Environment.getExternalStorageDirectory()+"/Fun/";

}
