/*
 * Downloads the media, overlay and thumbnail files for lists of friend stories in the background
 * and records where each file ended up. loadStory first filters the list with getNeedLoadArray,
 * which also sets statuses and queues missing thumbnails, then startLoad queues media downloads.
 * Each media task passes from the shared pool to a single-thread executor for the story's uid, so
 * one friend's files download one at a time. mediaFileMap and thumbnailMap group every story
 * waiting on the same url so one download serves them all; callbacks posted to the main looper
 * apply the result to the group, remove the entry, persist through StoryFileManager and WPStore,
 * and send "story_refresh" broadcasts.
 */
package com.talvavia.fun.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NewDownloadUtil;
import com.talvavia.fun.utils.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManagerNew {

    public static final int MAX_LOAD_COUNT_FOR_VIEW = 5;
    /**
     * Caps how many downloads one startLoad call queues when wifi-only loading is off and the
     * device is not on wifi.
     */
    private static final int MAX_TASK_IN_MOBILE_NET = 5;
	public static final String TAG = "DownloadManagerNew";
    private static final String THUMB_SUFFIX = "!storythumb";

	private static DownloadManagerNew mInstance = null;

    /**
     * An entry exists only while a download for that url is pending; stories added to it later get
     * the same result.
     */
    private HashMap<String, HashMap<String, Story>> mediaFileMap = new HashMap<String, HashMap<String, Story>>();  // Url -> {StoryId -> Story}
    private HashMap<String, HashMap<String, Story>> thumbnailMap = new HashMap<String, HashMap<String, Story>>();  // Url -> {StoryId -> Story}
    /**
     * Callbacks run on the main thread through this handler, so the maps are changed and
     * broadcasts are sent from there.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tasks in this pool only hand the real work to a per-uid executor, so this pool does not cap
     * parallel downloads.
     */
    private ExecutorService mExecutorService = Executors.newFixedThreadPool(3);
    /**
     * One single-thread executor per uid string, created on first use and kept until clear shuts
     * it down.
     */
    private HashMap<String, ExecutorService> executorUidMap = new HashMap<String, ExecutorService>();
    /**
     * Thumbnail downloads have their own pool, so they do not wait behind media downloads.
     */
    private ExecutorService thumbnailExecutor = Executors.newFixedThreadPool(3);

	/**
	 * Lazily created; after clear the next call builds a new instance with fresh executors and
	 * empty maps.
	 */
	public static DownloadManagerNew getInstance() {
		if (mInstance == null) {
			mInstance = new DownloadManagerNew();
		}
		return mInstance;
	}

	private DownloadManagerNew() {
	}

	public void clear() {
        // shutdownNow interrupts running downloads and drops queued tasks; callbacks already
        // posted to the handler still run.
        mExecutorService.shutdownNow();
        thumbnailExecutor.shutdownNow();
        for (ExecutorService executor : executorUidMap.values()) {
            executor.shutdownNow();
        }
		mInstance = null;
	}

	public void loadStory(ArrayList<Story> array, boolean byWifi, boolean needRefresh) {

        LogUtil.d(TAG, "DownloadManager loadStory needRefresh="+needRefresh);
        // getNeedLoadArray must run first because it sets statuses and starts thumbnail loads; the
        // full array is still passed on so status checks cover every story.
        ArrayList<Story> needLoadArray = getNeedLoadArray(array);
        LogUtil.d(TAG, "DownloadManager needLoadSize = " + needLoadArray.size());

        startLoad(array, needLoadArray, byWifi, needRefresh);
	}

    private void startLoad(final ArrayList<Story> srcArray, final ArrayList<Story> loadArray, boolean byWifi, final boolean needRefresh) {

        // 无载入：如果非 wifi 网络，且只允许 wifi 载入，不发起载入
        if (!isWifiConnected() && byWifi) {
            // 有待载入条目且需要刷新时，仍通知刷新显示
            if (loadArray.size() > 0 && needRefresh) {
                BroadcastHelper.sendBroadCast("story_refresh");
            }
            return;
        }

        if (loadArray.size() == 0) {
            return;
        }

        // 一个好友故事是一个单独线程在执行
        String uid = "" + loadArray.get(0).getUid();
        if (!executorUidMap.containsKey(uid)) {
            executorUidMap.put(uid, Executors.newSingleThreadExecutor());
        }
        final ExecutorService singleThreadExecutor = executorUidMap.get(uid);

        int size = loadArray.size();
        for (int i = 0; i < size; i++) {

            // 在移动网络下，实际载入限制为 5 条数据
            if (!byWifi && i >= MAX_TASK_IN_MOBILE_NET && !isWifiConnected()) {
                break;
            }

            final Story story = loadArray.get(i);
            final String url = story.getMedia_url();
            final String overlayUrl = story.getOverlay_url();

            // 同一 url 已在下载中，加入等待列表
            if (mediaFileMap.containsKey(url)) {
                mediaFileMap.get(url).put(story.getStory_id(), story);
                story.setStatus(Story.STATUS_LOADING);
            } else {
                HashMap<String, Story> map = new HashMap<String, Story>();
                map.put(story.getStory_id(), story);
                mediaFileMap.put(url, map);
                story.setStatus(Story.STATUS_LOADING);

                final String localMediaPath = StoryFileManager.url2LocalPath(url);
                final String localOverlayPath = StoryFileManager.url2LocalPath(overlayUrl);

                mExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {

                        singleThreadExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {

                                    boolean dlMediaSuc = NewDownloadUtil.downloadFile(
                                            url, localMediaPath, CameraResource.isUnencryptedType(story.getMedia_type()));

                                    // 下载水印
                                    boolean dlOverlaySuc = true;
                                    // The overlay is fetched only after the media succeeds and
                                    // only when an overlay url is set; otherwise it counts as
                                    // done.
                                    if(dlMediaSuc && !"".equals(overlayUrl)){
                                        dlOverlaySuc = NewDownloadUtil.downloadFile(
                                                overlayUrl,  localOverlayPath ,CameraResource.isUnencryptedType(story.getMedia_type()));
                                    }

                                    if (dlMediaSuc && dlOverlaySuc) {
                                        // Success checks status over the whole source list, while
                                        // failure gets only the loaded list.
                                        onMediaLoadSuccess(srcArray, story, localMediaPath, localOverlayPath);
                                    } else {
                                        onMediaLoadFail(loadArray, story, localMediaPath, localOverlayPath);
                                    }
                                } catch (Exception e){
                                    e.printStackTrace();
                                    onMediaLoadFail(loadArray, story, localMediaPath, localOverlayPath);
                                }
                            }
                        });

                    }
                });
            }

        }

        // Sent after the loop so views see the STATUS_LOADING values just set.
        if (needRefresh) {
            BroadcastHelper.sendBroadCast("story_refresh");
        }
    }

    /**
     * Decoding runs on the download thread before posting; the map and statuses are only touched
     * on the main thread. Status is read before and after marking the group, so a broadcast goes
     * out only when the list moves from not OK to OK.
     */
    private void onMediaLoadSuccess(final ArrayList<Story> srcArray, final Story story, final String mediaPath, final String overlayPath) throws Exception {
        // 解压缩 && 解码 视频文件
        final String path = decodeLoadFile(story, mediaPath);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AccountManager.getInstance().isLogin()) {

                    int lastStatus = StoryManager.getInstance().getStoryArrayStatus(srcArray);
                    boolean lastStatusOk = lastStatus == StoryManager.FRIEND_STORY_STATUS_OK;

                    if (mediaFileMap.containsKey(story.getMedia_url())) {
                        HashMap<String, Story> map = mediaFileMap.get(story.getMedia_url());

                        for (Map.Entry<String, Story> entry : map.entrySet()) {
                            Story st = entry.getValue();
                            st.setStatus(Story.STATUS_VIEW);
                            // Every story in the group gets the same decoded path; the empty
                            // thumbnail argument leaves any stored thumbnail path as it is.
                            StoryFileManager.getInstance().addStoryLocalFile(st.getStory_id(), st.getUid(), path, "", overlayPath);
                            WPStore.getInstance().saveAsync(st, null);
                        }

                        mediaFileMap.remove(story.getMedia_url());
                    }
                    // If the list was already OK, no broadcast is sent, so each finished download
                    // does not trigger another refresh.
                    if (!lastStatusOk) {
                        int curStatus = StoryManager.getInstance().getStoryArrayStatus(srcArray);
                        LogUtil.d(TAG, "onMediaLoadSuccess, uid=" + story.getUid() + " last status loading now status =" + curStatus);
                        if (curStatus == StoryManager.FRIEND_STORY_STATUS_OK) {
                            BroadcastHelper.sendBroadCast("story_refresh");
                        }
                    }
                }
            }
        });
    }

    private void onMediaLoadFail(final ArrayList<Story> srcArray, final Story story, final String mediaPath, final String overlayPath) {
        // Runs on the main thread 100 ms later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AccountManager.getInstance().isLogin()) {

                    if (mediaFileMap.containsKey(story.getMedia_url())) {
                        HashMap<String, Story> map = mediaFileMap.get(story.getMedia_url());

                        for (Map.Entry<String, Story> entry : map.entrySet()) {
                            Story s = entry.getValue();
                            s.setStatus(Story.STATUS_LOAD_FAIL);
                            WPStore.getInstance().saveAsync(s, null);
                        }

                        // Removing the entry lets a later startLoad submit this url again, since a
                        // task is only submitted when the url has no entry.
                        mediaFileMap.remove(story.getMedia_url());
                    }
                    // Unlike success, a refresh is sent whenever the list is not OK, not only on a
                    // change.
                    if (StoryManager.getInstance().getStoryArrayStatus(srcArray) != StoryManager.FRIEND_STORY_STATUS_OK) {
                        LogUtil.d(TAG, "onMediaLoadFail sendBroadCast");
                        BroadcastHelper.sendBroadCast("story_refresh");
                    }
                }
            }
        }, 100);
    }

    private String decodeLoadFile(final Story story, final String mediaPath) throws Exception {

        // Media types below 5 are decrypted in place, with the same source and target path. The
        // zip type is then also extracted beside it, e.g. "/s/abc.a" into "/s/abc.a_zip/". The
        // returned path is always the downloaded path.
        String path = mediaPath;
        if (story.getMedia_type() < 5) {
            JNCryptorUtil.decryptFile(path, path);
            if (story.getMedia_type() == CameraResource.MEDIA_TYPE_ZIP) {
                ZipUtil.unZip(path, path + "_zip/");
                LogUtil.i(TAG, "decodeLoadFile type=3, unzip path="+path + "_zip/");
            }
        }
        return path;
    }

    /**
     * 获取需要下载的故事
     */
    private ArrayList<Story> getNeedLoadArray(ArrayList<Story> array) {
        // Skips text stories and stories in any of the four statuses tested below. For each other
        // story it queues a missing thumbnail and returns the story if its media or overlay file
        // is missing. Stories whose files are all present are set to STATUS_VIEW.
        ArrayList<Story> newArray = new ArrayList<Story>();
        int size = array.size();
        for (int i = 0; i < size; i++) {
            Story st = array.get(i);
            if (st.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT) {
                continue;
            }
            if (st.getStatus() != Story.STATUS_START && st.getStatus() != Story.STATUS_SENDING && st.getStatus() != Story.STATUS_FAILED_UPY && st.getStatus() != Story.STATUS_FAILED_POST) {

                // 判断缩略图存在
                String thumbnailFile = StoryFileManager.getInstance().getStoryThumbnailFile(st);
                // getStoryThumbnailFile returns "" when no non-empty file exists, and creates a
                // record for unknown stories.
                if ("".equals(thumbnailFile)) {
                    loadThumbnail(array, i, st);
                }

                // 检查本地文件是否存在。如果不存在，重新下载
                String mediaFile = StoryFileManager.getInstance().getStoryMediaFile(st);
                String overlayFile = StoryFileManager.getInstance().getStoryOverlayFile(st);
                // Example: media present, overlay url "o.png" and no overlay file gives true; with
                // an empty overlay url only the media file counts.
                boolean needLoad = "".equals(mediaFile) || ("".equals(st.getOverlay_url()) ? false : "".equals(overlayFile));

                if (needLoad) {
                    // A story whose url is already downloading keeps its status; others wait as
                    // NEED_MANUAL_LOAD until startLoad marks them loading.
                    if(!mediaFileMap.containsKey(st.getMedia_url())) {
                        st.setStatus(Story.STATUS_NEED_MANUAL_LOAD);
                    }
                    newArray.add(st);
                } else {
                    // Saves only when the status actually changes, so repeated calls do not
                    // rewrite unchanged stories.
                    if(st.getStatus() != Story.STATUS_VIEW) {
                        st.setStatus(Story.STATUS_VIEW);
                        WPStore.getInstance().saveAsync(st, null);
                    }
                }
            }
        }

        LogUtil.d(TAG, "------>getNeedLoadArray size="+size);
        return newArray;
    }

    private void loadThumbnail(final ArrayList<Story> stories, final int curIndex, final Story story) {

        // Thumbnails are grouped by url in thumbnailMap the same way media is grouped in
        // mediaFileMap.
        final String url = story.getThumb_url();

        // 如果正在下载，直接返回
        if (thumbnailMap.containsKey(url)) {
            HashMap<String, Story> map = thumbnailMap.get(url);
            map.put(story.getStory_id(), story);
            return;
        }

        // 加入到下载队列
        HashMap<String, Story> map = new HashMap<String, Story>();
        map.put(story.getStory_id(), story);
        thumbnailMap.put(url, map);

        thumbnailExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final String localThumbnailPath = StoryFileManager.url2LocalPath(url);
                try {
                    // 下载缩略图，视频类型的地址带缩略图后缀
                    if (!NewDownloadUtil.downloadFile(CameraResource.isVideo(story.getMedia_type()) ? url + THUMB_SUFFIX : url, localThumbnailPath, CameraResource.isUnencryptedType(story.getMedia_type()))) {
                        // Throwing sends a failed download into the same cleanup path as any other
                        // exception.
                        throw new Exception("thumbnail download failed: " + url);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (AccountManager.getInstance().isLogin()) {
                                // 更新缩略图
                                if (thumbnailMap.containsKey(url)) {
                                    HashMap<String, Story> map = thumbnailMap.get(url);
                                    for (Map.Entry<String, Story> entry : map.entrySet()) {
                                        Story st = entry.getValue();
                                        // Only the thumbnail path is set; the empty media and
                                        // overlay arguments keep whatever is stored.
                                        StoryFileManager.getInstance().addStoryLocalFile(st.getStory_id(), st.getUid(), "", localThumbnailPath, "");
                                    }
                                    thumbnailMap.remove(url);
                                }

                                int index = StoryManager.getInstance().getRecentPlayIndex(stories);
                                if (index == curIndex) {
                                }
                            }

                        }
                    });
                } catch (Exception e) {
                    LogUtil.e(TAG, LogUtil.getExceptionString(e));
                    // The partial file is deleted and the entry removed on the main thread, so a
                    // later getNeedLoadArray call can queue this url again.
                    File file = new File(localThumbnailPath);
                    FileUtil.deleteFile(file);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            thumbnailMap.remove(url);
                        }
                    });
                }
            }
        });
    }

    private boolean isWifiConnected() {
        // False when there is no manager, no active network, or an active network that is not
        // wifi.
        ConnectivityManager connectMgr = (ConnectivityManager) FUNApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null) {
            return false;
        }
        NetworkInfo activeNetInfo = connectMgr.getActiveNetworkInfo();
        return (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
