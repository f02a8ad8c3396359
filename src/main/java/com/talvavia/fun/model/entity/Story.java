/*
 * Holds one photo or video story, both as a row of the story table and as a Gson object whose
 * @Expose fields follow the JSON field names. The constructor stamps the current login user's uid
 * and a time-based id; fromCursor then replaces them with stored values, and toContentValues
 * writes the persisted columns back. Integer constants give the send and load states, the media
 * types, the viewed and checked flags and the view states. The text column carries a small JSON
 * object that getJsonText builds and getTextString and getTextSize read back.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Story extends WPModel {

	/**
	 * These are send and load states for the status field: 1 to 5 cover making and posting, and 6
	 * to 9 cover fetching and playing.
	 */
	public static final int STATUS_START = 1; // 开始制作(创建草稿)
	public static final int STATUS_SENDING = 2; // 发送ourstory
	public static final int STATUS_SENT = 3; // 发送成功
	public static final int STATUS_FAILED_UPY = 4;
	public static final int STATUS_FAILED_POST = 5;
	public static final int STATUS_NEED_MANUAL_LOAD = 6; // 用户手动加载
	public static final int STATUS_LOADING = 7; // loading
	public static final int STATUS_LOAD_FAIL = 8; // 加载失败
	public static final int STATUS_VIEW = 9; // 播放

	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_VIDEO = 2;

	public static final int NOT_VIEWED = 0;//未查看
	public static final int HAS_VIEWED = 1;//已经查看
	public static final int REPLY=2;//回应
	public static final int VERIFY_SELF_OURSTORY_NO = 0;
	public static final int VERIFY_SELF_OURSTORY_YES = 1;
	public static final int CHECKED_NO = 0;
	public static final int CHECKED_YES = 1;
	public static final int VIEW_STATE_DELIVERED = 1;
	public static final int VIEW_STATE_VIEWED = 2;
	public static final int VIEW_STATE_SCREENSHOT = 3;

	// table name
	public static final String TABLE_NAME = "story";

	// private field name
	private static final String STORY_ID = "story_id";
	private static final String UID = "uid";
	private static final String MEDIA_TYPE = "media_type";
	private static final String MEDIA_SIZE = "media_size";
	private static final String CAPTION_DISPLAY_TEXT = "caption_display_text";
	private static final String MEDIA_URL = "media_url";
	private static final String THUMB_URL = "thumb_url";
	private static final String OVERLAY_URL = "overlay_url";
	private static final String TEXT = "text";

	private static final String VIEW_TIME = "viewtime";
	private static final String CREATE_TIME = "create_time";
	private static final String UPDATE_TIME = "update_time";
	private static final String STATUS = "status";
	private static final String SCREENSHOT_COUNT = "screenshot_count";
	private static final String VIEWED = "viewed";
	private static final String CHECKED = "checked";
	private static final String IS_VERIFY_SELF_OURSTORY = "is_vertify_self_ourstory";



	private static final long serialVersionUID = -6606074497496818027L;
	@Expose(serialize = true, deserialize = true)
	private String story_id = "";
	@Expose(serialize = true, deserialize = true)
	private int uid;
	@Expose(serialize = true, deserialize = true)
	private int media_type;
	@Expose(serialize = true, deserialize = true)
	private long media_size;
	@Expose(serialize = true, deserialize = true)
	private String caption_display_text = "";

	@Expose(serialize = true, deserialize = true)
	private String media_url = "";
	@Expose(serialize = true, deserialize = true)
	private String thumb_url = "";
	@Expose(serialize = true, deserialize = true)
	private String overlay_url = "";
	@Expose(serialize = true, deserialize = true)
	private String text = "";

	@Expose(serialize = true, deserialize = true)
	private float view_time;
	@Expose(serialize = true, deserialize = true)
	private long create_time;
	@Expose(serialize = true, deserialize = true)
	private long update_time;
	private int status = 0;// 0 创建 1 开始制作 2 发送 3 发送成功
	/**
	 * view_count and time_left arrive only through JSON; neither toContentValues nor fromCursor
	 * handles them.
	 */
	@Expose(serialize = true, deserialize = true)
	private int view_count;
	@Expose(serialize = true, deserialize = true)
	private int screenshot_count;
	private int viewed = 0;// 0 未查看 1已查看
	private int checked = 0;
	private int is_verify_self_ourstory = 0;
	@Expose(serialize = true, deserialize = true)
	private long time_left;

	public Story() {
		super();
		// Requires a logged-in user, since its uid is read without a check; fromCursor runs this
		// constructor too.
		User user = AccountManager.getInstance().getCurrentLoginUser();
		this.uid = user.getUid();
		// The id is the uid, an underscore and the creation millis, so uid 42 at 1000 ms gives
		// "42_1000"; two stories made by one user in the same millisecond get the same id.
		this.story_id = uid + "_" + System.currentTimeMillis();
	}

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
		ContentValues cv = new ContentValues();
		cv.put(UID, uid);
		cv.put(STORY_ID, story_id);
		cv.put(MEDIA_TYPE, media_type);
		cv.put(MEDIA_SIZE, media_size);
		cv.put(CAPTION_DISPLAY_TEXT, caption_display_text);
		cv.put(MEDIA_URL, media_url);
		cv.put(THUMB_URL, thumb_url);
		cv.put(OVERLAY_URL, overlay_url);
		// view_time is stored raw; the 0.3 that getViewtime adds for videos is not written back
		// unless a caller passes it to setViewtime.
		cv.put(VIEW_TIME, view_time);
		cv.put(CREATE_TIME, create_time);
		cv.put(UPDATE_TIME, update_time);
		cv.put(STATUS, status);
		cv.put(SCREENSHOT_COUNT, screenshot_count);
		cv.put(VIEWED, viewed);
		cv.put(CHECKED, checked);
		cv.put(IS_VERIFY_SELF_OURSTORY, is_verify_self_ourstory);
		cv.put(TEXT, text);
		return cv;
	}

	public static Story fromCursor(Cursor cursor) {
		// The constructor's uid and story_id are overwritten below from the row, but a login user
		// is still needed to build the object.
		Story model = new Story();

		model.uid = cursor.getInt(cursor.getColumnIndex(UID));
		model.story_id = cursor.getString(cursor.getColumnIndex(STORY_ID));
		model.media_type = cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE));
		model.media_size = cursor.getLong(cursor.getColumnIndex(MEDIA_SIZE));
		model.caption_display_text = cursor.getString(cursor.getColumnIndex(CAPTION_DISPLAY_TEXT));
		model.media_url = cursor.getString(cursor.getColumnIndex(MEDIA_URL));
		model.thumb_url = cursor.getString(cursor.getColumnIndex(THUMB_URL));
		model.overlay_url = cursor.getString(cursor.getColumnIndex(OVERLAY_URL));
		model.view_time = cursor.getFloat(cursor.getColumnIndex(VIEW_TIME));
		model.create_time = cursor.getLong(cursor.getColumnIndex(CREATE_TIME));
		model.update_time = cursor.getLong(cursor.getColumnIndex(UPDATE_TIME));
		model.status = cursor.getInt(cursor.getColumnIndex(STATUS));
		model.screenshot_count = cursor.getInt(cursor.getColumnIndex(SCREENSHOT_COUNT));
		model.viewed = cursor.getInt(cursor.getColumnIndex(VIEWED));
		model.checked = cursor.getInt(cursor.getColumnIndex(CHECKED));
		model.is_verify_self_ourstory = cursor.getInt(cursor.getColumnIndex(IS_VERIFY_SELF_OURSTORY));
		model.text = cursor.getString(cursor.getColumnIndex(TEXT));
		return model;
	}

	public String getStory_id() {
		return story_id;
	}

	public void setStory_id(String story_id) {
		this.story_id = story_id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}



	public int getMedia_type() {
		return media_type;
	}

	public void setMedia_type(int media_type) {
		this.media_type = media_type;
	}

	public long getMedia_size() {
		return media_size;
	}

	public void setMedia_size(long media_size) {
		this.media_size = media_size;
	}

	public String getCaption_display_text() {
		return caption_display_text;
	}

	public String getTextString(){
		String textString = "";
		// An empty text skips parsing; text that is not JSON or lacks "content" is logged and also
		// yields "".
		if(!"".equals(text)) {
			try {
				textString = new JSONObject(text).getString("content");
			} catch (Exception e) {
				LogUtil.w("Story", LogUtil.getExceptionString(e));
			}
		}
		return textString;
	}

	public int getTextSize() {
		// 24 is used when text is empty or has no numeric "fontSize"; text built by getJsonText
		// carries 27, so it reads back as 27.
		int fontSize = 24;
		if(!"".equals(text)) {
			try {
				fontSize = new JSONObject(text).getInt("fontSize");
			} catch (Exception e) {
				LogUtil.w("Story", LogUtil.getExceptionString(e));
			}
		}
		return fontSize;
	}

	public void setText(String textStr){
		text = textStr;
	}

	public String getText(){return text;}

	public void setCaption_display_text(String caption_display_text) {
		this.caption_display_text = caption_display_text;
	}

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getThumb_url() {
		return thumb_url;
	}

	public void setThumb_url(String thumb_url) {
		this.thumb_url = thumb_url;
	}

	public String getOverlay_url() {
		return overlay_url;
	}

	public void setOverlay_url(String overlay_url) {
		this.overlay_url = overlay_url;
	}

	public float getViewtime() {
		float ret = view_time;
		// Video stories get 0.3 extra, so a stored 5.0 returns 5.3; photos return the stored
		// value.
		if (CameraResource.isVideo(media_type)) {
			ret += 0.3f;
		}
		return ret;
	}

	public void setViewtime(float viewtime) {
		this.view_time = viewtime;
	}

	public long getCreate_time() {
		return create_time;
	}

	public void setCreate_time(long create_time) {
		this.create_time = create_time;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getScreenshot_count() {
		return screenshot_count;
	}

	public void setScreenshot_count(int screenshot_count) {
		this.screenshot_count = screenshot_count;
	}

	public int getViewed() {
		return viewed;
	}

	public void setViewed(int viewed) {
		this.viewed = viewed;
	}

	public int getIs_verify_self_ourstory() {
		return is_verify_self_ourstory;
	}

	public void setIs_verify_self_ourstory(int is_verify_self_ourstory) {
		this.is_verify_self_ourstory = is_verify_self_ourstory;
	}

	public int getChecked() {
		return checked;
	}

	public void setChecked(int checked) {
		this.checked = checked;
	}


	public boolean isMediaTypeNew(){
		// Media type codes of 5 and above count as new; TYPE_PHOTO (1) and TYPE_VIDEO (2) do not.
		return (getMedia_type() >= 5);
	}

	public static String getJsonText(String text) {
		// Builds the value for setText: "hi" becomes an object with fontSize 27 and content "hi",
		// which getTextString and getTextSize read back.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fontSize", 27);
			jsonObject.put("content", text);
		} catch (JSONException e) {
			LogUtil.e("story",LogUtil.getExceptionString(e));
			// On failure the plain text is returned; getTextString would then fail to parse it and
			// give "".
			return text;
		}
		return jsonObject.toString();
	}
}
