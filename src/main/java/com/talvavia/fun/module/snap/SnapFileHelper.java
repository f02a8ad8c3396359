/*
 * Static file operations on a snap's local files: deleting sent media unless a story still uses
 * it, deleting downloaded files, checking that they exist, and creating the base snap directory.
 */
package com.talvavia.fun.module.snap;

import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.FileUtil;

import java.io.File;

/**
 * 与Snap相关的文件操作
 */
public class SnapFileHelper {
    /**
     * 删除发送的snap文件（未被story使用时）
     */
    public static void deleteSnapSendFile(WPSnap snap) {
        String path = snap.getMediaLocalUrl();
        if(new File(path).exists()){
            // The file is kept when StoryFileManager reports the path as still used.
            if(!StoryFileManager.getInstance().checkStoryFileUsed(path)){
                FileUtil.safeDeleteFile(new File(path));
            }
        }
    }

    public static void deleteSnapLoadFile(WPSnap snap) {
        String mediaPath = snap.getMediaLocalUrl() ;

        // The media file is deleted for every type.
        FileUtil.safeDeleteFile(new File(mediaPath));

        boolean isZip = CameraResource.isZip(snap.getMediaType());
        if (isZip) {
            // The overlay path is derived from the media path by replacing every "Video" with
            // "Overlay", for example .../Video_1 becomes .../Overlay_1.
            String overlayPath = mediaPath.replace("Video", "Overlay");
            FileUtil.safeDeleteFile(new File(overlayPath));
        }
    }

    public static boolean checkSnapFileExists(WPSnap snap){
        String mediaPath = snap.getMediaLocalUrl() ;
        final String overlayUrl = snap.getOverlayUrl();
        final String overlayPath = snap.getOverlayLocalUrl();

        boolean mediaFileExists = new File(mediaPath).exists();
        boolean overlayFileExists = "".equals(overlayUrl) || new File(overlayPath).exists();//如果不需要贴纸或者贴纸已存在 ，相当于是true

        // True only when the media file exists and the overlay is either not needed or present.
        return mediaFileExists && overlayFileExists ;
    }

    /**
     * 创建snap文件目录
     */
    public static void createSnapDir(){
        // Creates the directory at FileConfig.snapBaseUri.
        FileUtil.makeDirs(new File(FileConfig.snapBaseUri));
    }
}
