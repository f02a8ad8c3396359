/*
 * Keeps an in-memory cache, keyed by story id, of each story's StoryFile record with its download
 * urls and local media, thumbnail and overlay paths. The cache is loaded once from the story_file
 * table when the singleton is built, and each change is written back through WPStore. The get
 * methods report a local file only if it exists and is non-empty, and they create a record for
 * unknown stories. removeStory drops records and deletes their files, but keeps any path still
 * referenced by another record or reported in use by SnapManager.
 */
package com.talvavia.fun.manager;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.StoryFile;
import com.talvavia.fun.module.cameraresource.CameraFileManager;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.AlbumUtil;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class StoryFileManager {
	public static final String TAG = "StoryFileManager";

	private static StoryFileManager mInstance = null;
	/**
	 * Records are changed in place, so every caller shares the same StoryFile objects.
	 */
	private HashMap<String, StoryFile> storyFileMap = new HashMap<String, StoryFile>();

	/**
	 * The first call runs a synchronous query on the calling thread through the constructor.
	 */
	public static StoryFileManager getInstance() {
		if (mInstance == null) {
			mInstance = new StoryFileManager();
		}
		return mInstance;
	}

	private StoryFileManager() {
		initStoryFiles();
	}

	public void clear() {
		// Only drops the instance; the next getInstance reloads everything from the table.
		mInstance = null;
	}

	private void initStoryFiles() {
		String sql = "select * from story_file";
		Cursor cursor = WPStore.getInstance().querySync(sql);
		while (cursor.moveToNext()) {
			StoryFile storyFile = StoryFile.fromCursor(cursor);
			// If several rows share a story id, the last one read wins.
			storyFileMap.put(storyFile.getStory_id(), storyFile);
		}
		cursor.close();
	}

	// 添加故事本地资源文件信息
	public void addStoryLocalFile(String story_id, int story_uid, String local_media_path,
			String local_thumbnail_path , String overlayPath) {
		// An empty path means keep the stored value, so callers can update one path at a time,
		// e.g. a thumbnail download passes ("", thumb, "").
		StoryFile storyFile = null;
		if (!storyFileMap.containsKey(story_id)) {
			storyFile = new StoryFile();
			storyFile.setStory_id(story_id);
			storyFile.setStory_uid(story_uid);
			storyFileMap.put(story_id, storyFile);
		} else {
			storyFile = storyFileMap.get(story_id);
		}

		if (!"".equals(local_media_path)) {
			storyFile.setLocal_media_path(local_media_path);
		}
		if (!"".equals(local_thumbnail_path)) {
			storyFile.setLocal_thumbnail_path(local_thumbnail_path);
		}
		if (!"".equals(overlayPath)){
			storyFile.setLocal_overlay_path((overlayPath));
		}
		WPStore.getInstance().saveAsync(storyFile, null);
	}

	/** 添加资源下载的 Url */
	public void addStoryFileUrl(String story_id, int story_uid, String media_url, String thumbnail_url , String overlayUrl ) {
		StoryFile storyFile = null;
		if (!storyFileMap.containsKey(story_id)) {
			storyFile = new StoryFile();
			storyFile.setStory_id(story_id);
			storyFile.setStory_uid(story_uid);
			storyFileMap.put(story_id, storyFile);
		} else {
			storyFile = storyFileMap.get(story_id);
		}

		// Unlike addStoryLocalFile, all three urls are overwritten, empty strings included.
		storyFile.setMedia_url(media_url);
		storyFile.setThumbnail_url(thumbnail_url);
		storyFile.setOverlay_url(overlayUrl);
		WPStore.getInstance().saveAsync(storyFile, null);
	}
	
	public void removeStory(String story_id, int uid) {
		// A known story id removes only that story; otherwise every record for the uid is removed.
		if (storyFileMap.containsKey(story_id)) {
			StoryFile storyFile = storyFileMap.get(story_id);
			WPStore.getInstance().removeSyn(storyFile);
			// The record must leave the map before its files are deleted, because
			// checkStoryFileUsed scans the map and would otherwise find the record itself and keep
			// every file.
			storyFileMap.remove(story_id);

			String thumbnailFile = storyFile.getLocal_thumbnail_path();
			String mediaFile = storyFile.getLocal_media_path();
			String overlayFile = storyFile.getLocal_overlay_path();

			deleteThumbnail(thumbnailFile);
			deleteMedia(mediaFile);
            deleteOverlay(overlayFile);
		} else {
			// 遍历全部的好友故事
			Iterator<Map.Entry<String, StoryFile>> iter = storyFileMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, StoryFile> entry = iter.next();
				StoryFile storyFile = entry.getValue();
				if (storyFile.getStory_uid() == uid) {
					String thumbnailFile = storyFile.getLocal_thumbnail_path();
					String mediaFile = storyFile.getLocal_media_path();
                    String overlayFile = storyFile.getLocal_overlay_path();

					iter.remove();

					deleteThumbnail(thumbnailFile);
					deleteMedia(mediaFile);
                    deleteOverlay(overlayFile);
				}
			}
            // The table rows for the uid are deleted in one statement rather than one by one.
            String sql = "delete from story_file where story_uid=" + uid;
            WPStore.getInstance().execSqlSync(sql);
		}
	}

	private void deleteThumbnail(String thumbnailFile){
		if(!"".equals(thumbnailFile)){
			if(!checkFileUsed(thumbnailFile)){
				File file = new File(thumbnailFile);
				FileUtil.safeDeleteFile(file);

				// A sibling file named with a "temp" suffix is deleted along with the thumbnail.
				String tempThumbnail = thumbnailFile + "temp";
				File tempFile = new File(tempThumbnail);
				FileUtil.safeDeleteFile(tempFile);
			}
		}
	}

    private void deleteOverlay(String overlayFile){
        if(!"".equals(overlayFile)){
            if(!checkFileUsed(overlayFile)){
                File file = new File(overlayFile);
                FileUtil.safeDeleteFile(file);
            }
        }
    }

	private void deleteMedia(String mediaFile){
		if(!"".equals(mediaFile)){
			if(!checkFileUsed(mediaFile)){
				try {
					File file = new File(mediaFile);
					FileUtil.deleteFile(file);
					// The directory that decodeLoadFile may have extracted is emptied one level
					// deep and then removed; errors are only logged.
					String zipPath = mediaFile+"_zip/";
					File zipFile = new File(zipPath);
					if(zipFile.exists()) {
						File[] files = zipFile.listFiles();
						if(files != null) {
							for(File item : files){
								FileUtil.deleteFile(item);
							}
						}
						FileUtil.deleteFile(zipFile);
					}
				} catch (Exception e) {
					LogUtil.e("Error", LogUtil.getExceptionString(e));
				}
			}
		}
	}

    /**
     * 如果在下载列表中不存在该 story，添加到下载列表
     */
    public String getStoryOverlayFile(Story story) {
        String storyId = story.getStory_id();
        // Returns the path only for an existing non-empty file. An unknown story gets a record
        // holding just its overlay url and returns "". A known story with a missing file returns
        // "" and is left unchanged.
        if (storyFileMap.containsKey(storyId)) {
            StoryFile storyFile = storyFileMap.get(storyId);
            String localPath = storyFile.getLocal_overlay_path();
            File file = new File(localPath);
            if (file.exists() && file.length() > 0) {
                return localPath;
            }
        } else {
            StoryFile storyFile = new StoryFile();
            storyFile.setStory_id(story.getStory_id());
            storyFile.setStory_uid(story.getUid());
            storyFile.setOverlay_url(story.getOverlay_url());
            storyFileMap.put(story.getStory_id(), storyFile);
            WPStore.getInstance().saveAsync(storyFile, null);
        }
        return "";
    }

	/**
	 * 如果在下载列表中不存在该 story，添加到下载列表
	 */
	public String getStoryThumbnailFile(Story story) {
		// Same rules as getStoryOverlayFile, storing the thumbnail url for a new record.
		String storyId = story.getStory_id();
		if (storyFileMap.containsKey(storyId)) {
			StoryFile storyFile = storyFileMap.get(storyId);
			String localPath = storyFile.getLocal_thumbnail_path();
			File file = new File(localPath);
			if (file.exists() && file.length() > 0) {
				return localPath;
			}
		} else {
			StoryFile storyFile = new StoryFile();
			storyFile.setStory_id(story.getStory_id());
			storyFile.setStory_uid(story.getUid());
			storyFile.setThumbnail_url(story.getThumb_url());
			storyFileMap.put(story.getStory_id(), storyFile);
			WPStore.getInstance().saveAsync(storyFile, null);
		}
		return "";
	}
	
	/**
	 * 如果在下载列表中不存在该 story，添加到下载列表
	 */
	public String getStoryMediaFile(Story story) {
		// Same rules as getStoryOverlayFile, storing the media url for a new record.
		String storyId = story.getStory_id();
		if (storyFileMap.containsKey(storyId)) {
			StoryFile storyFile = storyFileMap.get(storyId);
			String localPath = storyFile.getLocal_media_path();
			File file = new File(localPath);
			if (file.exists() && file.length() > 0) {
				return localPath;
			}
		} else {
			StoryFile storyFile = new StoryFile();
			storyFile.setStory_id(story.getStory_id());
			storyFile.setStory_uid(story.getUid());
			storyFile.setMedia_url(story.getMedia_url());
			storyFileMap.put(story.getStory_id(), storyFile);
			WPStore.getInstance().saveAsync(storyFile, null);
		}
		return "";
	}
	
	/**
	 * 获取压缩视频文件路径
	 */
	private String getZipVideoPath(Story story) {
		// Returns the first entry in the extracted directory whose name starts with "Video".
		// Because listFiles gives no fixed order, any such entry may come first. Falls back to the
		// media path, which may be "".
		String path = getStoryMediaFile(story);
		try {
			File file = new File(path + "_zip/");
			File[] videoFiles = file.listFiles();
			if (videoFiles != null) {
				for (File videoFile : videoFiles) {
					if (videoFile.getName().startsWith("Video")) {
						return videoFile.getAbsolutePath();
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e("Error", LogUtil.getExceptionString(e));
		}
		return path;
	}
	
	public String getVideoFilePath(Story story) {
		if (story.getMedia_type() == CameraResource.MEDIA_TYPE_ZIP) {
			return getZipVideoPath(story);
		} else {
			return getStoryMediaFile(story);
		}
	}

	public static String url2LocalPath(String url) {
		String path = "";
		if (url != null) {
			int len = url.length();
			int index = url.lastIndexOf("/");
			if (index + 1 > len) {
				index = len;
			}
			String last = url.substring(index + 1);
			index = last.lastIndexOf(".");
			if (index == -1) {
				index = last.length();
			}
			last = last.substring(0, index);
			path = FileConfig.storyBaseUri + last + ".a";
		}
		return path;
	}
	
	public void saveMedia(Context context, Story story) {
		// The text branch needs an Activity context with that EditText on screen. The drawing
		// cache is cleared before it is re-enabled so the bitmap shows the new text, and the field
		// is emptied afterwards.
		if (story.getMedia_type() == CameraResource.MEDIA_TYPE_PICTURE || story.getMedia_type() == CameraResource.MEDIA_TYPE_PICTURE_NEW) {
			AlbumUtil.savePictureToAlbum(context, getVideoFilePath(story));
		} else if (story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT) {
			EditText mEditText = (EditText) ((Activity) context).findViewById(R.id.camera_edit_text);
			mEditText.setText(story.getTextString());
			mEditText.destroyDrawingCache();
			mEditText.setDrawingCacheEnabled(true);
			
			Bitmap temBitmap = mEditText.getDrawingCache();
			String filePath = CameraFileManager.getCameraTmpFile();
			BitmapUtil.saveBitmap(temBitmap, new File(filePath));
			AlbumUtil.savePictureToAlbum(context, filePath, true);
			
			mEditText.setText("");
		} else {
			AlbumUtil.saveVideoToAlbum(context, getVideoFilePath(story));
		}
	}
	
	/** 检查本地文件是否在使用中，若是，则不删除改下载文件 */
	private boolean checkFileUsed(String path){
        // A file counts as used if SnapManager reports it in use or any story record still points
        // to it.
        return SnapManager.getInstance().checkFileInUse(path)
                || checkStoryFileUsed(path);
	}

    /** 检查文件是否仍被故事的缩略图、媒体或覆盖层文件引用 */
    public boolean checkStoryFileUsed(String filePath) {
        // Linear scan comparing exact path strings, so a path written differently is not matched.
        for (Map.Entry<String, StoryFile> entry : storyFileMap.entrySet()) {
            StoryFile storyFile = entry.getValue();
            String thumbnailFile = storyFile.getLocal_thumbnail_path();
            String mediaFile = storyFile.getLocal_media_path();
            String overlayFile = storyFile.getLocal_overlay_path();
            if (filePath.equals(thumbnailFile) || filePath.equals(mediaFile)
                    || filePath.equals(overlayFile))
                return true;
        }
        return false;
    }
}
