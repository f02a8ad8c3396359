/*
 * Holds one story's media record and maps it to and from a row of the story_file table, with
 * story_id as the primary key. toContentValues writes every field under the column-name constants,
 * and fromCursor reads the same columns back by name into a new instance. The two must change
 * together whenever a column is added or renamed, or a round trip through the table will lose that
 * field.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

/**
 *
 * 类描述：Story文件信息
 *
 */
public class StoryFile extends WPModel {

    /**
     * Fixed so that serialized instances stay readable after the class changes; WPModel makes
     * every model Serializable.
     */
    private static final long serialVersionUID = -2041189118471687986L;

    public static final String TABLE_NAME = "story_file";

    /**
     * Column names shared by toContentValues and fromCursor, so changing one string changes both
     * the written and the read column.
     */
    private static final String STORY_ID = "story_id";
    private static final String LOCAL_MEDIA_PATH = "local_media_path";
    private static final String LOCAL_OVERLAY_PATH = "local_overlay_path";
    private static final String LOCAL_THUMBNAIL_PATH = "local_thumbnail_path";

    private static final String MEDIA_URL = "media_url";
    /**
     * The constant name differs from its column text: THUMB_NAIL_URL maps to the column
     * thumbnail_url.
     */
    private static final String THUMB_NAIL_URL = "thumbnail_url";
    private static final String OVERLAY_URL = "overlay_url";
    private static final String STORY_UID = "story_uid";

    /**
     * Has no default, so a new instance writes a null key until setStory_id is called. The path
     * and URL fields below start empty, so they write empty strings instead.
     */
    private String story_id;
    private String local_media_path = "";
    private String local_thumbnail_path = "";
    private String local_overlay_path = "";

    private String media_url = "";
    private String thumbnail_url = "";
    private String overlay_url = "";
    private int story_uid;

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryKeyName() {
        return STORY_ID;
    }

    @Override
    public String getPrimaryKey() {
        return story_id;
    }

    @Override
    public ContentValues toContentValues() {

        // Puts all eight columns on every call, so writing these values sets each column, empty
        // strings included.
        ContentValues values = new ContentValues();

        values.put(STORY_ID, story_id);
        values.put(STORY_UID, story_uid);
        values.put(LOCAL_MEDIA_PATH, local_media_path);
        values.put(LOCAL_OVERLAY_PATH, local_overlay_path);
        values.put(LOCAL_THUMBNAIL_PATH, local_thumbnail_path);
        values.put(MEDIA_URL, media_url);
        values.put(THUMB_NAIL_URL, thumbnail_url);
        values.put(OVERLAY_URL, overlay_url);

        return values;
    }

    /**
     * Expects the cursor to sit on a row that holds all eight columns. Each value is looked up by
     * name, so the column order of the query does not matter.
     */
    public static StoryFile fromCursor(Cursor cursor) {

        String story_id = cursor.getString(cursor
                .getColumnIndex(STORY_ID));
        int story_uid = cursor.getInt(cursor
                .getColumnIndex(STORY_UID));
        String local_media_path = cursor.getString(cursor
                .getColumnIndex(LOCAL_MEDIA_PATH));
        String local_overlay_path = cursor.getString(cursor
                .getColumnIndex(LOCAL_OVERLAY_PATH));
        String local_thumbnail_path = cursor.getString(cursor
                .getColumnIndex(LOCAL_THUMBNAIL_PATH));

        String media_url = cursor.getString(cursor
                .getColumnIndex(MEDIA_URL));
        String overlay_url = cursor.getString(cursor
                .getColumnIndex(OVERLAY_URL));
        String thumbnail_url = cursor.getString(cursor
                .getColumnIndex(THUMB_NAIL_URL));

        // Fields are set directly rather than through setters, giving a fresh object for each row.
        StoryFile storyFile = new StoryFile();

        storyFile.story_id = story_id;
        storyFile.story_uid = story_uid;
        storyFile.local_media_path = local_media_path;
        storyFile.local_overlay_path = local_overlay_path;
        storyFile.local_thumbnail_path = local_thumbnail_path;
        storyFile.media_url = media_url;
        storyFile.overlay_url = overlay_url;
        storyFile.thumbnail_url = thumbnail_url;

        return storyFile;
    }

    public String getStory_id() {
        return story_id;
    }

    public void setStory_id(String story_id) {
        this.story_id = story_id;
    }

    public String getLocal_media_path() {
        return local_media_path;
    }

    public void setLocal_media_path(String local_media_path) {
        this.local_media_path = local_media_path;
    }

    public String getLocal_thumbnail_path() {
        return local_thumbnail_path;
    }

    public void setLocal_thumbnail_path(String local_thumbnail_path) {
        this.local_thumbnail_path = local_thumbnail_path;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getOverlay_url() {
        return overlay_url;
    }

    public void setOverlay_url(String overlay_url) {
        this.overlay_url = overlay_url;
    }

    public String getLocal_overlay_path() {
        return local_overlay_path;
    }

    public void setLocal_overlay_path(String local_overlay_path) {
        this.local_overlay_path = local_overlay_path;
    }

    public int getStory_uid() {
        return story_uid;
    }

    public void setStory_uid(int story_uid) {
        this.story_uid = story_uid;
    }
}
