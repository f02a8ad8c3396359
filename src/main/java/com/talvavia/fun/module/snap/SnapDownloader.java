/*
 * Downloads a snap's media and optional overlay, then decrypts and unzips them if the media type
 * requires it, and reports the result to SnapManager on the main thread. addDownloadSnap checks
 * Wi-Fi, snap state and manager identity, then marks the snap LOADING and refreshes the UI.
 * downloadSnap chains the two async downloads. Decryption runs on a three-thread pool, and the
 * result is posted back through a main-looper Handler.
 */
package com.talvavia.fun.module.snap;

import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.NewDownloadUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.ZipUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 照片下载管理类
 */
public class SnapDownloader {
    /**
     * THREAD_NUM is a compile-time constant, so its value of 3 is already available even though it
     * is declared below.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(SnapDownloader.THREAD_NUM);
    /**
     * Posting through this handler makes onSnapDownload run on the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()) ;

    private final static int THREAD_NUM = 3 ;
    public final static String TAG = "SnapDownloader" ;

    public static  void addDownloadSnap(final WPSnap snap ,boolean ignoreWifi) {
        // Continues when ignoreWifi is true or the device is on Wi-Fi; otherwise it returns
        // silently.
        if (!(ignoreWifi || NetWorkUtil.isWifi())) {//非Wifi条件下
            return;
        }

        // Only TOLOAD snaps start a download; the state becomes LOADING below, so a repeated call
        // for the same snap is ignored.
        if(snap.getSnapState() != WPSnap.STATUS_TOLOAD ) {
            return ;
        }

        // The snap must be the same instance the manager holds for its id; a copy with the same id
        // is ignored.
        if(SnapManager.getInstance().getSnapBySnapId(snap.getSnapId()) != snap) {
            return;
        }

        snap.setSnapState(WPSnap.STATUS_LOADING);
        SnapManager.getInstance().updateAndRefreshUI();
        downloadSnap(snap, new NewDownloadUtil.DownloadFileCallback() {
            @Override
            public void onResult(boolean downloadSuccess) {
                // A failed download is reported directly, without any decryption attempt.
                if (!downloadSuccess) {
                    SnapManager.getInstance().onSnapDownload(snap, false);
                    return ;
                }

                //如果是未加密的文件 不用处理
                if(CameraResource.isUnencryptedType(snap.getMediaType())) {
                    SnapManager.getInstance().onSnapDownload(snap, true);
                } else { //需要解密文件
                    // Decryption and unzipping run on the pool; only the boolean result returns to
                    // the main thread.
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            final boolean res = processFile(snap);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SnapManager.getInstance().onSnapDownload(snap, res);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * 需要一个完整的下载过程，才能回调
     */
    private static void downloadSnap(final WPSnap snap, final NewDownloadUtil.DownloadFileCallback callback) {
        final String mediaUrl = snap.getMediaUrl();
        final String mediaPath = snap.getMediaLocalUrl();

        // 先下载视频文件
        NewDownloadUtil.asyncDownloadFile(mediaUrl, mediaPath, new NewDownloadUtil.DownloadFileCallback() {
            @Override
            public void onResult(boolean mediaSuccess) {
                if (!mediaSuccess) {
                    callback.onResult(mediaSuccess);
                    return;
                }

                // 下载贴纸文件
                if ("".equals(snap.getOverlayUrl())) {
                    callback.onResult(mediaSuccess) ;
                    return;
                }

                final String overlayUrl = snap.getOverlayUrl();
                final String overlayPath = snap.getOverlayLocalUrl();

                NewDownloadUtil.asyncDownloadFile(overlayUrl, overlayPath, new NewDownloadUtil.DownloadFileCallback() {
                    @Override
                    public void onResult(boolean overlaySuccess) {
                        callback.onResult(overlaySuccess);
                    }
                });
            }
        });
    }

    /**
     * Decrypts the media file in place. Non-zip types then succeed at once. Zip types are
     * unpacked, and their "Video" and "Overlay" entries are moved to the snap's media and overlay
     * paths. On a decrypt or unzip failure, the downloaded files are deleted, a toast is shown,
     * and false is returned.
     */
    private static boolean processFile(WPSnap snap) {
        //mediaFile 永远是原始路径, 下面的解压流程会修改这里mediaFile的路径 , overlayFile可能出现没有 也可能需要修改
        String mediaPath = snap.getMediaLocalUrl();

        // Input and output are the same path, so the decrypted content replaces the downloaded
        // file.
        if (!JNCryptorUtil.decryptFile(mediaPath, mediaPath, false)) {
            SnapFileHelper.deleteSnapLoadFile(snap);
            ToastHelper.show("解密失败");
            return false;
        }

        // 不是 zip 文件，则直接接收即可
        if (!CameraResource.isZip(snap.getMediaType())) {
            return true;
        }

        // 对 zip 文件进行解压缩
        String zipFolderPath = mediaPath + "_zip/";
        if (!ZipUtil.unzipFile(mediaPath, zipFolderPath, true)) {
            SnapFileHelper.deleteSnapLoadFile(snap);
            ToastHelper.show("解压失败");
            return false;
        }

        boolean mediaRenameSuccess = false ;
        boolean overlayRenameSuccess = false ;
        // 将解压缩的文件名更改为统一标准
        for (File f : new File(zipFolderPath).listFiles()) {
            if (f.getName().startsWith("Video")) {
                String newPath = mediaPath;
                // The extracted video replaces the archive at the media path.
                mediaRenameSuccess = FileUtil.safeRenameFile(f, new File(newPath));
            }

            if (f.getName().startsWith("Overlay")) {
                String newPath = snap.getOverlayLocalUrl();
                overlayRenameSuccess = FileUtil.safeRenameFile(f, new File(newPath));
            }
        }
        // The temporary folder is deleted whether or not the renames succeeded.
        FileUtil.safeDeleteFolder(new File(zipFolderPath));

        // For zip types, true requires both an entry starting with "Video" and one starting with
        // "Overlay" to be renamed; if several entries share a prefix, the last rename's result
        // counts.
        return mediaRenameSuccess && overlayRenameSuccess ;
    }
}
