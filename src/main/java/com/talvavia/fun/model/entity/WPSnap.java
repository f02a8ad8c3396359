/*
 * Holds one snap and moves it between three forms: a server JSON object read by fromJsonObject, a
 * row of the snap table read by fromCursor, and ContentValues written by toContentValues under the
 * same column constants, with snap_id as primary key. The server's snap_state is not stored as is;
 * convertSnapState turns it into one of the local STATUS_* values depending on whether the current
 * user is the receiver. Local media, thumbnail and overlay paths are built from
 * FileConfig.snapBaseUri and the snap id, not read from the server. Text snaps can keep a JSON
 * string in the caption, which getTextContent and getTextFontSize parse.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.utils.LogUtil;

import java.util.Date;

import org.json.JSONObject;

public class WPSnap extends Viewable {

    private static final long serialVersionUID = 2007497306610939657L;
    public static final String TAG = "WPSnap";

    String snapId;
    int mediaType;
    /**
     * Rounded copy of viewTimeFloat; only this int form is written to the viewtime column, so a
     * snap read back by fromCursor has viewTimeFloat 0.
     */
    int viewTime;
    float viewTimeFloat;
    int sendUid;
    int recvUid;
    /**
     * Milliseconds; fromJsonObject multiplies the server's seconds by 1000.
     */
    long createTime;
    long updateTime;

    /**
     * Holds a local STATUS_* value, not a server SERVER_STATE_* value.
     */
    int snapState;

    /**
     * Local states kept in snapState; from server data convertSnapState produces only TOLOAD,
     * LOADED, VIEWED, DELIVERED, FRIEND_VIEWED and FRIEND_SCREENSHOT.
     */
    public static final Integer STATUS_SENDFAIL = 1;
    public static final Integer STATUS_SENDING = 2;
    public static final Integer STATUS_TOLOAD = 3;
    public static final Integer STATUS_LOADING = 4;
    public static final Integer STATUS_LOADED = 5;
    public static final Integer STATUS_VIEWED = 6;
    public static final Integer STATUS_DELIVERED = 7;
    public static final Integer STATUS_FRIEND_VIEWED = 8;
    public static final Integer STATUS_FRIEND_SCREENSHOT = 9;
    public static final Integer STATUS_MAGIC_WAIT_OPEN = 10;

    /**
     * Put in place of sendUid by WPSnapMbox.fromJsonObject when a received snap came from the
     * mbox.
     */
    public static final int MAGIC_UID = 2;

    // property for server
    String mediaUrl = "";
    // property for local
    String mediaLocalUrl = "";
    // property for server
    long mediaSize;

    /**
     * Only thumb_url comes from the server; the local path is built from the snap id in
     * fromJsonObject.
     */
    String thumb_local_url = "";
    String thumb_url = "";

    String overlayUrl = "";
    String overlayLocalUrl = "";

    String caption_display_text = "";

    // snap states as reported by the server
    public static final int SERVER_STATE_SENT = 1;
    public static final int SERVER_STATE_DELIVERED = 2;
    public static final int SERVER_STATE_VIEWED = 3;
    public static final int SERVER_STATE_SCREENSHOT = 4;

    public WPSnap() {

    }

    /**
     * Copies every field declared in this class through its setter; only these fields are copied,
     * so WPSnapMbox sets its own fields after calling it.
     */
    public WPSnap(WPSnap snap) {
        this.setSnapId(snap.getSnapId());
        this.setMediaType(snap.getMediaType());
        this.setViewTime(snap.getViewTime());
        this.setViewTimeFloat(snap.getViewTimeFloat());
        this.setSendUid(snap.getSendUid());
        this.setRecvUid(snap.getRecvUid());
        this.setCreateTime(snap.getCreateTime());
        this.setUpdateTime(snap.getUpdateTime());
        this.setSnapState(snap.getSnapState());
        this.setMediaUrl(snap.getMediaUrl());
        this.setMediaLocalUrl(snap.getMediaLocalUrl());
        this.setOverlayUrl(snap.getOverlayUrl());
        this.setOverlayLocalUrl(snap.getOverlayLocalUrl());
        this.setMediaSize(snap.getMediaSize());
        this.setThumb_url(snap.getThumb_url());
        this.setCaption_display_text(snap.getCaption_display_text());
        this.setThumb_local_url(snap.getThumb_local_url());
    }

    /**
     * Builds a snap from a server JSON object for the user curUid. Every key read with get and no
     * has check must be present, since Gson returns null for a missing key and the following getAs
     * call then throws; thumb_url, overlay_url and caption_display_text are optional. An unknown
     * snap_state makes convertSnapState throw.
     */
    public static WPSnap fromJsonObject(JsonObject obj, int curUid) {

        float viewTime = obj.get("view_time").getAsFloat();
        WPSnap snap = new WPSnap();
        snap.setSnapId(obj.get("snap_id").getAsString());
        snap.setMediaType(obj.get("media_type").getAsInt());
        // view_time may be fractional: 2.5 rounds to 3 and 2.4 to 2, while the exact value is kept
        // in viewTimeFloat.
        snap.setViewTime(Math.round(viewTime));
        snap.setViewTimeFloat(viewTime);
        snap.setSendUid(obj.get("send_uid").getAsInt());
        snap.setRecvUid(obj.get("recv_uid").getAsInt());
        // time convert sec to milsec
        snap.setCreateTime(obj.get("create_time").getAsLong() * 1000);
        snap.setUpdateTime(obj.get("update_time").getAsLong() * 1000);
        snap.setSnapState(convertSnapState(obj, curUid, snap.getMediaType()));
        snap.setMediaSize(obj.get("media_size").getAsInt());

        if (obj.has("caption_display_text")) {
            snap.setCaption_display_text(obj.get("caption_display_text").getAsString());
        }

        // For text snaps the text key overrides any caption_display_text read above, so it must be
        // present for that media type.
        if (snap.getMediaType() == CameraResource.MEDIA_TYPE_TEXT) {
            snap.setCaption_display_text(obj.get("text").getAsString());
        }

        // the server key url
        snap.setMediaUrl(obj.get("media_url").getAsString());
        // server key :url localkey: localUrl
        String mediaLocalPath = FileConfig.snapBaseUri + "media_" + snap.getSnapId();
        snap.setMediaLocalUrl(mediaLocalPath);

        if (obj.has("thumb_url")) {
            snap.setThumb_url(obj.get("thumb_url").getAsString());
        }

        String thumbLocalPath = FileConfig.snapBaseUri + "thumb_" + snap.getSnapId();
        snap.setThumb_local_url(thumbLocalPath);

        if (obj.has("overlay_url")) {
            snap.setOverlayUrl(obj.get("overlay_url").getAsString());
        }

        String overlayLocalPath = FileConfig.snapBaseUri + "overlay_" + snap.getSnapId();
        snap.setOverlayLocalUrl(overlayLocalPath);

        return snap;
    }

    /**
     * Maps the server state to a local status from the viewpoint of curUid. As receiver, states 1
     * and 2 give STATUS_LOADED for text or STATUS_TOLOAD otherwise, and 3 or 4 both give
     * STATUS_VIEWED, so a screenshot is not told apart. As sender, 1 and 2 give STATUS_DELIVERED,
     * 3 gives FRIEND_VIEWED and 4 gives FRIEND_SCREENSHOT.
     */
    protected static int convertSnapState(JsonObject obj, int curUid, int mediaType) {

        int serverState = obj.get("snap_state").getAsInt();

        int recvUid = obj.get("recv_uid").getAsInt();

        if (recvUid == curUid) {
            // server state
            if (serverState == WPSnap.SERVER_STATE_SENT || serverState == WPSnap.SERVER_STATE_DELIVERED) {
                return CameraResource.isText(mediaType) ? STATUS_LOADED : STATUS_TOLOAD;
            } else if (serverState == WPSnap.SERVER_STATE_VIEWED || serverState == WPSnap.SERVER_STATE_SCREENSHOT) {
                return STATUS_VIEWED;
            }
        } else {
            if (serverState == WPSnap.SERVER_STATE_SENT || serverState == WPSnap.SERVER_STATE_DELIVERED) {
                return STATUS_DELIVERED;
            } else if (serverState == WPSnap.SERVER_STATE_VIEWED) {
                return STATUS_FRIEND_VIEWED;
            } else if (serverState == WPSnap.SERVER_STATE_SCREENSHOT) {
                return STATUS_FRIEND_SCREENSHOT;
            }
        }

        // Any other server state, such as 0 or 5, falls through to here and aborts parsing of the
        // whole snap.
        throw new RuntimeException("snap state error --->" + serverState);
    }

    public String getSnapId() {
        return snapId;
    }

    public void setSnapId(String snapId) {
        this.snapId = snapId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getViewTime() {
        return viewTime;
    }

    public void setViewTime(int viewTime) {
        this.viewTime = viewTime;
    }

    public float getViewTimeFloat() {
        return viewTimeFloat;
    }

    public void setViewTimeFloat(float viewTimeFloat) {
        this.viewTimeFloat = viewTimeFloat;
    }

    public int getSendUid() {
        return sendUid;
    }

    public void setSendUid(int sendUid) {
        this.sendUid = sendUid;
    }

    public int getRecvUid() {
        return recvUid;
    }

    public void setRecvUid(int recvUid) {
        this.recvUid = recvUid;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getSnapState() {
        return snapState;
    }

    public void setSnapState(int snapState) {
        this.snapState = snapState;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaLocalUrl() {
        return mediaLocalUrl;
    }

    public void setMediaLocalUrl(String mediaLocalUrl) {
        this.mediaLocalUrl = mediaLocalUrl;
    }

    public long getMediaSize() {
        return mediaSize;
    }

    public void setMediaSize(long mediaSize) {
        this.mediaSize = mediaSize;
    }

    public String getOverlayUrl() {
        return overlayUrl;
    }

    public void setOverlayUrl(String overlayUrl) {
        this.overlayUrl = overlayUrl;
    }

    public String getOverlayLocalUrl() {
        return overlayLocalUrl;
    }

    public void setOverlayLocalUrl(String overlayLocalUrl) {
        this.overlayLocalUrl = overlayLocalUrl;
    }

    public String getThumb_url() {
        return thumb_url;
    }

    public void setThumb_url(String thumb_url) {
        this.thumb_url = thumb_url;
    }

    public String getCaption_display_text() {
        return caption_display_text;
    }

    public void setCaption_display_text(String caption_display_text) {
        this.caption_display_text = caption_display_text;
    }

    public String getThumb_local_url() {
        return thumb_local_url;
    }

    public void setThumb_local_url(String thumb_local_url) {
        this.thumb_local_url = thumb_local_url;
    }

    public boolean isSnapNew() {
        return (this.getMediaType() >= 5);
    }

    /**
     * 获得文字消息的文字内容
     */
    public String getTextContent() {
        String content = this.getCaption_display_text();
        // A caption such as {"content":"hi","fontSize":30} yields hi; if it is not JSON or lacks
        // content, the exception is logged as a warning and the raw caption is returned unchanged.
        try {
            JSONObject jo = new JSONObject(content);
            content = jo.getString("content");
        } catch (Exception e) {
            LogUtil.w(TAG, LogUtil.getExceptionString(e));
        }
        return content;
    }

    /**
     * 获取文字消息的字体大小
     */
    public int getTextFontSize() {
        // 27 is returned whenever the caption is not JSON or has no integer fontSize; the example
        // above gives 30.
        int fontSize = 27;
        try {
            String content = this.getCaption_display_text();
            JSONObject jo = new JSONObject(content);
            fontSize = jo.getInt("fontSize");
        } catch (Exception e) {
            LogUtil.w(TAG, LogUtil.getExceptionString(e));
        }
        return fontSize;
    }

    private static final String SNAP_ID = "snap_id";
    private static final String MEDIA_TYPE = "media_type";
    /**
     * This column name differs from the JSON key view_time read in fromJsonObject.
     */
    private static final String VIEWTIME = "viewtime";
    private static final String SEND_UID = "send_uid";
    private static final String RECV_UID = "recv_uid";
    private static final String CREATE_TIME = "create_time";
    private static final String UPDATE_TIME = "update_time";
    private static final String SNAP_STATE = "snap_state";
    private static final String MEDIA_URL = "media_url";
    private static final String MEDIA_LOCAL_URL = "media_local_url";
    private static final String MEDIA_SIZE = "media_size";
    private static final String OVERLAY_URL = "overlay_url";
    private static final String OVERLAY_LOCAL_URL = "overlay_local_url";
    private static final String THUMB_URL = "thumb_url";
    private static final String THUMB_LOCAL_URL = "thumb_local_url";
    private static final String CAPTION_DISPLAY_TEXT = "caption_display_text";

    @Override
    public String getTableName() {
        return "snap";
    }

    @Override
    public String getPrimaryKeyName() {
        return SNAP_ID;
    }

    @Override
    public String getPrimaryKey() {
        // Value of the snap_id column named by getPrimaryKeyName.
        return snapId;
    }

    /**
     * Reads the row at the cursor's current position using the same column constants as
     * toContentValues. The return type is WPModel, so the result must be cast to reach the snap
     * getters.
     */
    public static WPModel fromCursor(Cursor cursor) {
        WPSnap snap = new WPSnap();

        snap.setSnapId(cursor.getString(cursor.getColumnIndex(SNAP_ID)));
        snap.setMediaType(cursor.getInt(cursor.getColumnIndex(MEDIA_TYPE)));
        snap.setViewTime(cursor.getInt(cursor.getColumnIndex(VIEWTIME)));
        snap.setSendUid(cursor.getInt(cursor.getColumnIndex(SEND_UID)));
        snap.setRecvUid(cursor.getInt(cursor.getColumnIndex(RECV_UID)));
        snap.setCreateTime(cursor.getLong(cursor.getColumnIndex(CREATE_TIME)));
        snap.setUpdateTime(cursor.getLong(cursor.getColumnIndex(UPDATE_TIME)));
        snap.setSnapState(cursor.getInt(cursor.getColumnIndex(SNAP_STATE)));
        snap.setMediaUrl(cursor.getString(cursor.getColumnIndex(MEDIA_URL)));
        snap.setMediaLocalUrl(cursor.getString(cursor.getColumnIndex(MEDIA_LOCAL_URL)));
        snap.setOverlayUrl(cursor.getString(cursor.getColumnIndex(OVERLAY_URL)));
        snap.setOverlayLocalUrl(cursor.getString(cursor.getColumnIndex(OVERLAY_LOCAL_URL)));
        snap.setMediaSize(cursor.getLong(cursor.getColumnIndex(MEDIA_SIZE)));
        snap.setThumb_url(cursor.getString(cursor.getColumnIndex(THUMB_URL)));
        snap.setCaption_display_text(cursor.getString(cursor.getColumnIndex(CAPTION_DISPLAY_TEXT)));
        snap.setThumb_local_url(cursor.getString(cursor.getColumnIndex(THUMB_LOCAL_URL)));

        return snap;
    }

    @Override
    public ContentValues toContentValues() {
        // snapState is written as the local STATUS_* value, so stored rows keep the already
        // converted status.
        ContentValues values = new ContentValues();

        values.put(SNAP_ID, snapId);
        values.put(MEDIA_TYPE, mediaType);
        values.put(VIEWTIME, viewTime);
        values.put(SEND_UID, sendUid);
        values.put(RECV_UID, recvUid);
        // A zero time is replaced with the current time in milliseconds.
        // Nonzero times are written unchanged.
        values.put(CREATE_TIME, createTime == 0 ? new Date().getTime() : createTime);
        values.put(UPDATE_TIME, updateTime == 0 ? new Date().getTime() : updateTime);
        values.put(SNAP_STATE, snapState);
        values.put(MEDIA_URL, mediaUrl);
        values.put(MEDIA_LOCAL_URL, mediaLocalUrl);
        values.put(OVERLAY_URL, overlayUrl);
        values.put(OVERLAY_LOCAL_URL, overlayLocalUrl);
        values.put(MEDIA_SIZE, mediaSize);
        values.put(THUMB_LOCAL_URL, thumb_local_url);
        values.put(THUMB_URL, thumb_url);
        values.put(CAPTION_DISPLAY_TEXT, caption_display_text);
        return values;
    }

}
