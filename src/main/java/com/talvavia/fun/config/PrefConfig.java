/*
 * Keys for SharedPreferences, grouped by story versions, login and account state, first-time
 * flags, tips, refresh times, magic box state, contact data, location upload, list versions and UI
 * sizes. The stored string, not the constant name, is what is saved. Changing a string makes
 * values saved under the old key unreadable. Two constants with the same string would share one
 * stored value; the current strings are all different.
 */
package com.talvavia.fun.config;

/**
 * SharedPreferences存储相关Key
 */
public class PrefConfig {

	/**
	 * The all-story and our-story versions each use a pair of key and value entries, while friend,
	 * self and visitor versions use one key each.
	 */
	public static final String VERSION_ALL_STORY_KEY = "version_all_story_key";
	public static final String VERSION_ALL_STORY_VALUE = "version_all_story_value";
	public static final String VERSION_OUR_STORY_KEY = "version_our_story_key";
	public static final String VERSION_OUR_STORY_VALUE = "version_our_story_value";
	public static final String VERSION_FRIEND_STORY = "version_friend_story";
	public static final String VERSION_SELF_STORY = "version_self_story";
	public static final String VERSION_VISITOR = "version_visitor";

	/**
	 * The stored name is "login", not the constant's name; this is one of several keys whose
	 * string differs from the constant.
	 */
	public static final String IS_LOGIN = "login";
	public static final String IS_RESTORE_INSTANCE = "is_restore_instance";// 是否是后台回收之后重启application
	public static final String PEN_COLOR = "pen_color";
	public static final String EDIT_COLOR = "edit_color";
	/**
	 * These three keys hold a Sina token, its expiry and the user id, stored as separate entries.
	 */
	public static final String SINA_TOKEN_KEY = "sina_token";
	public static final String SINA_EXPIRES_KEY = "sina_expires_in";
	public static final String SINA_UID_KEY = "sina_uid";
	/**
	 * Story uids and story versions are kept under two separate keys.
	 */
	public static final String STORY_UIDS_KEY = "pref_uids_key";
	public static final String STORY_VERSIONS_KEY = "pref_versions_key";

	/**
	 * These keys store the constant name itself, in upper case.
	 */
	public static final String KEY_FIRSTTIME_TAKE = "KEY_FIRSTTIME_TAKE";
	public static final String KEY_FIRSTTIME_STORY = "KEY_FIRSTTIME_STORY";
	public static final String KEY_CAMERA_FACING_FRONT = "KEY_CAMERA_FACING_FRONT";

	public static final String LOCAL_HEAD_IMAGE = "local_head_image";
	public static final String REGISTER_CHECK_UP_VCODE = "register_check_up_vcode";


	// last share type
	public static final String LAST_SHARE_TYPE = "last_share_type";
	public static final String TICKET_READ_NUM = "ticket_read_num";

	public static final String TIP_STORY_CLICK_SWITCH = "tip_story_click_switch";

	// 下拉刷新服务器动态相关key
	public static final String LAST_REFRESH_SERVER_TIME = "last_refresh_server_time"; // 上一次刷新服务器时间（显示在下拉刷新ListView上）
	public static final String LAST_UPDATE_CONTACT_TIME = "last_update_contact_time"; // 上次通信录数据更新时间

	/**
	 * Stored as "is_start"; the constant name does not appear in saved data.
	 */
	public static final String GO_START_ACTIVITY = "is_start";
	public static final String FIRST_START = "first_start"; // 第一次用户注册之后的首次登陆

	/**
	 * The magic box on flag is stored as "magic_state"; the other magic box keys follow below.
	 */
	public static final String MAGIC_BOX_ON = "magic_state";
	public static final String MAGIC_BOX_EMPTY_SHOW = "empty_show";
	public static final String MAGIC_BOX_HAVE_CHANCE = "have_chance";
	public static final String MAGIC_BOX_CHANCE_NUM = "magic_chance_num";
	public static final String MAGIC_GUIDE_ROB = "magic_guide_rob";
	public static final String MAGIC_GUIDE_REPLY = "magic_guide_reply";

	// 通讯录相关
	public static final String CONTACT_VERSION = "contact_version0";
	/**
	 * Stored in camelCase as "permissionDenied", unlike most keys here.
	 */
	public static final String CONTACT_PERMISSION_DENIED = "permissionDenied";

	/**
	 * Holds a version number used for database updates.
	 */
	public static final String DB_VERSION = "db_version"; // 数据库更新用的版本号

	public static final String SETTING_FUN_NUM_TIP = "setting_fun_num_tip";
	public static final String SNAP_TITLE_FUN_NUM_TIP = "snap_fun_num_tip";

	// snap,story播放状态
	public static final String PREF_KEY_IS_PLAYING = "is_playing_snap_or_story";

	/**
	 * Latitude, longitude and time of the last uploaded location are three separate entries.
	 */
	public static final String PREF_KEY_LAST_UPLOADED_LAT = "PREF_KEY_LAST_UPLOADED_LAT";
	public static final String PREF_KEY_LAST_UPLOADED_LNG = "PREF_KEY_LAST_UPLOADED_LNG";
	public static final String PREF_KEY_LAST_UPLOADED_LOCATION_TIME = "PREF_KEY_LAST_UPLOADED_LOCATION_TIME";

	/**
	 * One version key for each of the snap, add-friend, request-friend and block lists.
	 */
	public static final String PREF_KEY_SNAP_LIST_VERSION = "snap_list_version";
	public static final String PREF_KEY_ADD_FRIEND_LIST_VERSION = "add_friend_list_version";
	public static final String PREF_KEY_REQUEST_FRIEND_LIST_VERSION = "request_friend_list_version";
	public static final String PREF_KEY_BLOCK_LIST_VERSION = "block_list_version";

	/**
	 * Stores the measured keyboard height under its own key.
	 */
	public static final String KEYBOARD_HEIGHT_KEY = "keyboard_height";

	// 用户信息更新时间
	public static final String PREF_KEY_USER_INFO_UPDATE_TIME = "user_info_update_time";

	// 小米推送registered id
	public static final String PREF_KEY_MI_PUSH_ID = "mi_push_reg_id";

	// 相机和各种tip
	public static final String SCRIBBLE_BIG_TEXT_TIP = "scribbleBigTextTip"; //扔图加大字号使用提示
	public static final String SCRIBBLE_TEXT_TIP = "scribbleTextTip"; //扔图加字使用提示
	public static final String SCRIBBLE_FILTER_TIP = "scribbleFilterTip"; //扔图加滤镜使用提示
	public static final String CAMERA_TAKE_TIP = "cameraTakeTip"; //拍照主提示
	public static final String CAMERA_TEXT_TIP = "cameraTextTip"; //cameratext使用提示
}
