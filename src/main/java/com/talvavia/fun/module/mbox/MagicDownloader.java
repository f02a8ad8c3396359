/*
 * Downloads magic-box snap files, then decrypts them and unzips them when needed, reporting each
 * outcome through MagicBoxManager.onSnapDownload. addDownloadSnap gates each request and marks the
 * snap LOADING. downloadSnap then fetches the media file, followed by the overlay when one is set.
 * Encrypted types are processed on a three-thread pool, and their result is posted back to the
 * main looper. Because the state is set to LOADING up front, a repeated call for the same snap
 * stops at the TOLOAD check.
 */
package com.talvavia.fun.module.mbox;

import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.snap.SnapFileHelper;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.NewDownloadUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.ZipUtil;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MagicDownloader {
    public static final String TAG = MagicDownloader.class.getName();

    /**
     * The pool size limits how many snaps can be decrypted or unzipped at the same time.
     */
    private static final int THREAD_NUM = 3;
    private static ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUM);
    /**
     * Bound to the main looper, so results posted from pool threads reach MagicBoxManager on the
     * UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void addDownloadSnap(final WPSnap snap, boolean isUserClick) {

        LogUtil.d(TAG, "addDownloadSnap -->" + snap.getSnapId());
        // Automatic downloads need Wi-Fi. A user click (isUserClick true) skips this check.
        if (!isUserClick && !NetWorkUtil.isWifi()) {
            LogUtil.d(TAG, "is not wifi return");
            return;
        }

        if (snap.getSnapState() != WPSnap.STATUS_TOLOAD) {
            LogUtil.d(TAG, "state is not toload return");
            return;
        }

        // This is a reference comparison: a different object with the same snap id, or an id the
        // manager does not know, is rejected.
        if (MagicBoxManager.getInstance().getSnapBySnapId(snap.getSnapId()) != snap) {
            LogUtil.d(TAG, "not in snapmap , return");
            return;
        }

        LogUtil.d(TAG, "start download");

        // The snap is marked LOADING and the UI refreshed before the network call starts, so the
        // row's state changes right away.
        snap.setSnapState(WPSnap.STATUS_LOADING);

        MagicBoxManager.getInstance().updateAndRefreshUI();
        downloadSnap(snap, new NewDownloadUtil.DownloadFileCallback() {
            @Override
            public void onResult(boolean downloadSuccess) {
                if (!downloadSuccess) {
                    MagicBoxManager.getInstance().onSnapDownload(snap, false);
                } else {
                    // Unencrypted types skip processFile and report success on whichever thread
                    // invokes the download callback.
                    if (CameraResource.isUnencryptedType(snap.getMediaType())) {
                        MagicBoxManager.getInstance().onSnapDownload(snap, true);
                    } else {
                        // Decryption and unzip run on the pool. Only the onSnapDownload call is
                        // posted to the main thread.
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                final boolean res = processFile(snap);

                                // executing in ui
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MagicBoxManager.getInstance().onSnapDownload(snap, res);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The downloads are chained: media first, then the overlay only when the media succeeded and
     * the overlay URL is not the empty string. The final result passed on is the overlay's result.
     */
    private static void downloadSnap(final WPSnap snap, final NewDownloadUtil.DownloadFileCallback callback) {
        String mediaUrl = snap.getMediaUrl();
        String mediaPath = snap.getMediaLocalUrl();

        NewDownloadUtil.asyncDownloadFile(mediaUrl, mediaPath, new NewDownloadUtil.DownloadFileCallback() {

            @Override
            public void onResult(boolean mediaSuccess) {
                if (!mediaSuccess) {
                    callback.onResult(mediaSuccess);
                } else {
                    if ("".equals(snap.getOverlayUrl())) {
                        callback.onResult(mediaSuccess);
                    } else {
                        String overlayUrl = snap.getOverlayUrl();
                        String overlayPath = snap.getOverlayLocalUrl();
                        NewDownloadUtil.asyncDownloadFile(overlayUrl, overlayPath, new NewDownloadUtil.DownloadFileCallback() {

                            @Override
                            public void onResult(boolean overlaySuccess) {
                                callback.onResult(overlaySuccess);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Decrypts the media file in place, using the same path for input and output. Any decrypt or
     * unzip failure deletes the snap's loaded files, shows a toast and returns false. Non-zip
     * types are done after decryption.
     */
    private static boolean processFile(final WPSnap snap) {
        boolean result;

        String mediaPath = snap.getMediaLocalUrl();
        if (!JNCryptorUtil.decryptFile(mediaPath, mediaPath, false)) {
            result = false;
            SnapFileHelper.deleteSnapLoadFile(snap);
            ToastHelper.show("解密失败");
        } else {
            if (!CameraResource.isZip(snap.getMediaType())) {
                result = true;
            } else {
                // The archive is unpacked beside the media file. For example, /x/a.mp4 unpacks to
                // /x/a.mp4_zip/.
                String zipFolderPath = mediaPath + "_zip/";
                if (!ZipUtil.unzipFile(mediaPath, zipFolderPath, true)) {
                    result = false;
                    SnapFileHelper.deleteSnapLoadFile(snap);
                    ToastHelper.show("解压失败");
                } else {
                    boolean media = false;
                    boolean overlay = false;
                    File[] unzipFiles = new File(zipFolderPath).listFiles();
                    // An entry whose name starts with "Video" replaces the media file, and one
                    // starting with "Overlay" is moved to the overlay path. Other entries are
                    // discarded when the folder is deleted.
                    for (File file : unzipFiles) {
                        if (file.getName().startsWith("Video")) {
                            media = FileUtil.safeRenameFile(file, new File(mediaPath));
                        }
                        if (file.getName().startsWith("Overlay")) {
                            String overlayPath = snap.getOverlayLocalUrl();
                            overlay = FileUtil.safeRenameFile(file, new File(overlayPath));
                        }
                    }

                    FileUtil.safeDeleteFolder(new File(zipFolderPath));
                    // Both renames must succeed. A zip without an "Overlay" entry therefore yields
                    // false even when its video was extracted.
                    result = media && overlay;
                }
            }
        }
        return result;
    }
}
