/*
 * Holds a user's account data and moves it between three stores: a row of the user table, JSON
 * through the Gson Expose annotations, and the private preferences file used by saveToPref and
 * recoverFromPref for the logged-in user. The table row and the preferences hold different field
 * sets. sid and username_edit_time live only in preferences, and is_temp_ourstory lives only in
 * the table. Privacy, notification and ourstory settings are stored as the int constants declared
 * below.
 */
package com.talvavia.fun.model.entity;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.talvavia.fun.basic.FUNApplication;

import java.util.ArrayList;

/**
 *
 * 类描述：用户信息
 *
 */
public class User extends WPModel {

    /**
     * Fixed so that serialized instances stay readable after the class changes; WPModel makes
     * every model Serializable.
     */
    private static final long serialVersionUID = 2510340446455285046L;

    public static final String TABLE_NAME = "user";
    private static final String UID = "uid";
    private static final String USERNAME = "username";
    private static final String NICKNAME = "nickname";
    private static final String AVATAR_URL = "avatar_url";
    private static final String BIRTHDAY = "birthday";
    private static final String STORY_PRIVACY = "story_privacy";
    private static final String SNAP_PRIVACY = "snap_privacy";
    private static final String NOTIFICATION = "notification";
    private static final String MOBILE = "mobile";
    private static final String CREATE_TIME = "create_time";
    private static final String UPDATE_TIME = "update_time";
    private static final String COUNTRY_CODE = "country_code";
    /**
     * Used only as a preference key; the table row carries no sid column.
     */
    private static final String SID = "sid";
    private static final String DESC = "desc";
    private static final String START_TIMESTAMP = "start_timestamp";
    private static final String END_TIMESTAMP = "end_timestamp";
    /**
     * Used only as a preference key; username_edit_time is neither read from nor written to the
     * table.
     */
    private static final String USER_NAME_EDIT_TIME = "username_edit_time";
    /**
     * Used only as a table column. saveToPref does not store it, so a user from recoverFromPref
     * keeps the field default IS_TEMP_OURSTORY_YES.
     */
    private static final String IS_TEMP_OURSTORY = "is_temp_ourstory";
    private static final String IS_OURSTORY = "is_ourstory";


    /**
     * In the privacy and notification pairs, 1 is the open or on choice and 2 the restricted or
     * off one. recoverFromPref falls back to 1 for all three settings when nothing is saved.
     */
    public static final int STORY_PRIVACY_EVERYONE = 1;//everyone
    public static final int STORY_PRIVACY_FRIENDS = 2;//friend

    public static final int SNAP_PRIVACY_EVERYONE = 1;//everyone
    public static final int SNAP_PRIVACY_FRIENDS = 2;//friends

    /**
     * recoverFromPref falls back to IS_OUR_STORY_NO when no value is saved.
     */
    public static final int IS_OUR_STORY_YES = 1;//is
    public static final int IS_OUR_STORY_NO = 2;//not


    /**
     * Here yes is 0 and no is 1, unlike the 1 and 2 pairs around it. A new User starts at 0
     * through the field default.
     */
    public static final int IS_TEMP_OURSTORY_YES = 0;
    public static final int IS_TEMP_OURSTORY_NO = 1;


    public static final int NOTIFY_ON = 1;  //on
    public static final int NOTIFY_OFF = 2;  //off

    public static final int FUN_UID = 1;

    //preference part
    private static final String PREF_FILE = "current_login_user_info";

    /**
     * Expose affects Gson only when the Gson instance is built to require the annotation.
     * username_edit_time and is_temp_ourstory carry none and are then left out of the JSON.
     */
    @Expose(deserialize = true, serialize = true)
    private int uid;

    // 用户的注册name
    @Expose(deserialize = true, serialize = true)
    public String username;
    // 用户名编辑时间
    private int username_edit_time = 0;
    // 标识是否是临时ourstory对象
    private int is_temp_ourstory = IS_TEMP_OURSTORY_YES;

    @Expose(deserialize = true, serialize = true)
    public String nickname = "";
    @Expose(deserialize = true, serialize = true)
    private String avatar_url = "";
    @Expose(deserialize = true, serialize = true)
    public String birthday = "";

    @Expose(deserialize = true, serialize = true)
    public int story_privacy;
    @Expose(deserialize = true, serialize = true)
    public int snap_privacy;

    @Expose(deserialize = true, serialize = true)
    public int notification_sound_setting;
    @Expose(deserialize = true, serialize = true)
    public String mobile = "";
    /**
     * Starts as "0"; getCreate_time also turns a null or empty value back into "0".
     */
    @Expose(deserialize = true, serialize = true)
    public String create_time = "0";
    @Expose(deserialize = true, serialize = true)
    public String update_time;
    @Expose(deserialize = true, serialize = true)
    public String country_code = "";

    // 用户的签名
    @Expose(deserialize = true, serialize = true)
    public String desc;
    // 禁言开始时间
    @Expose(deserialize = true, serialize = true)
    public long start_timestamp;
    // 禁言结束时间
    @Expose(deserialize = true, serialize = true)
    public long end_timestamp;
    // 是否已开启ourstory
    @Expose(deserialize = true, serialize = true)
    public int is_ourstory;
    // 登录会话secret id
    @Expose(deserialize = true, serialize = true)
    public String sid;

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getPrimaryKeyName() {
        return UID;
    }

    @Override
    public String getPrimaryKey() {
        // Converts the int id to text, so uid 42 gives "42" and an unset uid gives "0".
        return "" + uid;
    }

    /**
     * 从cursor中取出对象
     */
    public static User fromCursor(Cursor cursor) {

        // Needs a cursor on a row with all seventeen columns. sid and username_edit_time are not
        // read, so they stay null and 0 on the result.
        User user = new User();
        user.uid = cursor.getInt(cursor.getColumnIndex(UID));
        user.username = cursor.getString(cursor.getColumnIndex(USERNAME));
        user.nickname = cursor.getString(cursor.getColumnIndex(NICKNAME));
        user.avatar_url = cursor.getString(cursor.getColumnIndex(AVATAR_URL));
        user.birthday = cursor.getString(cursor.getColumnIndex(BIRTHDAY));

        user.story_privacy = cursor.getInt(cursor.getColumnIndex(STORY_PRIVACY));
        user.snap_privacy = cursor.getInt(cursor.getColumnIndex(SNAP_PRIVACY));
        user.notification_sound_setting = cursor.getInt(cursor.getColumnIndex(NOTIFICATION));
        user.mobile = cursor.getString(cursor.getColumnIndex(MOBILE));

        user.create_time = cursor.getString(cursor.getColumnIndex(CREATE_TIME));
        user.update_time = cursor.getString(cursor.getColumnIndex(UPDATE_TIME));
        user.country_code = cursor.getString(cursor.getColumnIndex(COUNTRY_CODE));

        user.desc = cursor.getString(cursor.getColumnIndex(DESC));
        user.start_timestamp = cursor.getLong(cursor.getColumnIndex(START_TIMESTAMP));
        user.end_timestamp = cursor.getLong(cursor.getColumnIndex(END_TIMESTAMP));
        user.is_ourstory = cursor.getInt(cursor.getColumnIndex(IS_OURSTORY));
        user.is_temp_ourstory = cursor.getInt(cursor.getColumnIndex(IS_TEMP_OURSTORY));

        return user;
    }

    @Override
    public ContentValues toContentValues() {
        // Writes the same seventeen columns that fromCursor reads. A round trip through the table
        // therefore keeps every field except sid and username_edit_time.
        ContentValues values = new ContentValues();
        values.put(UID, uid);
        values.put(USERNAME, username);
        values.put(NICKNAME, nickname);
        values.put(AVATAR_URL, avatar_url);

        values.put(BIRTHDAY, birthday);
        values.put(STORY_PRIVACY, story_privacy);
        values.put(SNAP_PRIVACY, snap_privacy);
        values.put(NOTIFICATION, notification_sound_setting);
        values.put(MOBILE, mobile);
        values.put(CREATE_TIME, create_time);
        values.put(UPDATE_TIME, update_time);
        values.put(COUNTRY_CODE, country_code);

        values.put(DESC, desc);
        values.put(START_TIMESTAMP, start_timestamp);
        values.put(END_TIMESTAMP, end_timestamp);
        values.put(IS_OURSTORY, is_ourstory);
        values.put(IS_TEMP_OURSTORY, is_temp_ourstory);
        return values;
    }

    @Override
    public String toString() {
        // Prints only five identity fields, sid among them.
        return  "uid=" + uid +
                " sid=" + sid +
                " username=" + username +
                " nickname=" + nickname +
                " birthday=" + birthday;
    }

    //1.用户信息保存至preference
    public void saveToPref(){
        // MODE_PRIVATE limits the file to this app.
        SharedPreferences preference = FUNApplication.getInstance().getSharedPreferences(
                PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt(UID, uid);
        editor.putString(SID, sid);
        editor.putString(USERNAME, username);
        editor.putString(NICKNAME, nickname);
        editor.putString(AVATAR_URL, avatar_url);

        editor.putString(BIRTHDAY, birthday);
        editor.putInt(STORY_PRIVACY, story_privacy);
        editor.putInt(SNAP_PRIVACY, snap_privacy);
        editor.putInt(NOTIFICATION, notification_sound_setting);
        editor.putString(MOBILE, mobile);
        editor.putString(CREATE_TIME, create_time);
        editor.putString(UPDATE_TIME, update_time);
        editor.putString(COUNTRY_CODE, country_code);

        editor.putString(DESC, desc);
        editor.putLong(START_TIMESTAMP, start_timestamp);
        editor.putLong(END_TIMESTAMP, end_timestamp);
        editor.putInt(IS_OURSTORY, is_ourstory);
        editor.putInt(USER_NAME_EDIT_TIME, username_edit_time);
        // commit writes synchronously before returning. is_temp_ourstory is not among the saved
        // keys.
        editor.commit();
    }

    //2.用户信息从preference恢复
    public static User recoverFromPref(){
        // Missing keys fall back to defaults. With no saved user, this returns a User with uid 0
        // and empty strings rather than null.
        SharedPreferences preference = FUNApplication.getInstance().getSharedPreferences(
                PREF_FILE, Context.MODE_APPEND);

        User user = new User();
        user.uid = preference.getInt(UID, 0);
        user.sid = preference.getString(SID, "");
        user.username = preference.getString(USERNAME, "");
        user.nickname= preference.getString(NICKNAME, "");
        user.avatar_url = preference.getString(AVATAR_URL, "");
        user.birthday = preference.getString(BIRTHDAY, "");
        user.story_privacy = preference.getInt(STORY_PRIVACY, STORY_PRIVACY_EVERYONE);
        user.snap_privacy = preference.getInt(SNAP_PRIVACY, SNAP_PRIVACY_EVERYONE);
        user.notification_sound_setting = preference.getInt(NOTIFICATION, NOTIFY_ON);
        user.mobile = preference.getString(MOBILE, "");
        user.create_time = preference.getString(CREATE_TIME, "0");
        // Defaults to "0" here, although a newly constructed User leaves update_time null.
        user.update_time = preference.getString(UPDATE_TIME, "0");
        user.country_code = preference.getString(COUNTRY_CODE, "");
        user.desc = preference.getString(DESC, "");
        user.start_timestamp = preference.getLong(START_TIMESTAMP, 0);
        user.end_timestamp = preference.getLong(END_TIMESTAMP, 0);
        user.is_ourstory = preference.getInt(IS_OURSTORY, IS_OUR_STORY_NO);
        user.username_edit_time = preference.getInt(USER_NAME_EDIT_TIME, 0);

        return user;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar_url() {
        return avatar_url;
    }

    public void setAvatar_url(String avatar_url) {
        this.avatar_url = avatar_url;
    }

    public int getStory_privacy() {
        return story_privacy;
    }

    public void setStory_privacy(int story_privacy) {
        this.story_privacy = story_privacy;
    }

    public int getSnap_privacy() {
        return snap_privacy;
    }

    public void setSnap_privacy(int snap_privacy) {
        this.snap_privacy = snap_privacy;
    }

    /**
     * This getter and its setter map to the notification_sound_setting field, which is stored
     * under the notification column and key.
     */
    public int getNotification() {
        return notification_sound_setting;
    }

    public void setNotification(int notification) {
        this.notification_sound_setting = notification;
    }

    public String getMobile() {
        return mobile;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getEnd_timestamp() {
        return end_timestamp;
    }

    public int getIs_ourstory() {
        return is_ourstory;
    }

    public int getUsername_edit_time() {
        return username_edit_time;
    }

    public int getIs_temp_ourstory() {
        return is_temp_ourstory;
    }

    public void setIs_temp_ourstory(int is_temp_ourstory) {
        this.is_temp_ourstory = is_temp_ourstory;
    }

    public void setUsername_edit_time(int username_edit_time) {
        this.username_edit_time = username_edit_time;
    }

    /**
     * Normalizes null or empty to "0" and stores it back. For example, after a row with a NULL
     * create_time, this returns "0" and the field becomes "0".
     */
    public String getCreate_time() {

        if (create_time == null || "".equals(create_time)) {
            create_time = "0";
        }
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Copies the references into a new list typed as WPModel, because an ArrayList<User> is not an
     * ArrayList<WPModel> under Java generics. An empty input gives an empty list.
     */
    public static ArrayList<WPModel> users2Model(ArrayList<User> users) {
        ArrayList<WPModel> models = new ArrayList<>();
        for (int i = 0, n = users.size(); i < n; i++)
            models.add(users.get(i));
        return models;
    }
}
