/*
 * Server endpoint URLs, each built at class load by appending a path to BASE_API_HOST. That host
 * is the API host name with a plain http scheme and a trailing slash. Version suffixes differ by
 * endpoint even within one area: snap send and refresh use snap_api_v4, while clear and
 * change_state use snap_api. Each constant must keep its own path.
 */
package com.talvavia.fun.config;

/**
 * 服务器地址
 */
public class UrlConfig {
    public static final String BASE_API_URL = "api.app.example";
    public static final String BASE_API_HOST = "http://" + BASE_API_URL + "/";

    public static final String REGISTER_VCODE_URL = BASE_API_HOST + "register_api/request_register_vcode";
    public static final String RESET_VCODE_URL = BASE_API_HOST + "register_api/request_reset_passwd_vcode";
    public static final String REGISTER_BIND_VCODE_URL = BASE_API_HOST + "register_api/request_bind_mobile_vcode";
    public static final String MOBILE_REGISTER_URL = BASE_API_HOST + "register_api_v2/mobile_register";
    public static final String RESET_PASSWD_URL = BASE_API_HOST + "register_api_v2/reset_passwd";
    public static final String CHECK_UP_VCODE_URL = BASE_API_HOST + "register_api_v2/check_up_vcode";
    public static final String ATTACH_MOBILE_URL = BASE_API_HOST + "user_api/attach_mobile";
    public static final String ATTACH_USERNAME_URL = BASE_API_HOST + "user_api/attach_username";

    /**
     * These two point to the WeChat and QQ login paths under login_api_v2; LOGOUT_URL below is the
     * only logout path here.
     */
    public static final String WX_LOGOUT_URL = BASE_API_HOST + "login_api_v2/wechat_login";
    public static final String QQ_LOGOUT_URL = BASE_API_HOST + "login_api_v2/qq_login";
    public static final String LOGIN_URL = BASE_API_HOST + "login_api_v2/login";
    public static final String LOGOUT_URL = BASE_API_HOST + "login_api/logout";

    public static final String UPDATE_USER_INFO_URL = BASE_API_HOST + "user_api/update_user_info";
    public static final String SEARCH_USER_URL = BASE_API_HOST + "user_api/search";
    public static final String FIND_FRIEND_URL = BASE_API_HOST + "friend_api/find_friends";
    public static final String FOLLOW_FRIEND_URL = BASE_API_HOST + "friend_api/follow";
    public static final String UNFOLLOW_FRIEND_URL = BASE_API_HOST + "friend_api/unfollow";
    public static final String RECOMMEND_USER_URL = BASE_API_HOST + "recommend_api/recommend_user";
    public static final String BLOCK_USER_URL = BASE_API_HOST + "user_api/block";
    public static final String UNBLOCK_USER_URL = BASE_API_HOST + "user_api/unblock";

    public static final String SNAP_POST_URL = BASE_API_HOST + "snap_api_v4/send";
    /**
     * The only URL not built from BASE_API_HOST; it uses the www host and a static help page.
     */
    public static final String USER_HELP_URL = "http://www.app.example" + "/help/index.html";
    public static final String URL_LONG_2_SHORT = BASE_API_HOST + "util/long2short";

    /**
     * Story post uses story_api_v4, while view, delete and screenshot use the unversioned
     * story_api.
     */
    public static final String STORY_POST_URL = BASE_API_HOST + "story_api_v4/post";
    public static final String STORY_VIEW_URL = BASE_API_HOST + "story_api/view";
    public static final String STORY_DELETE_URL = BASE_API_HOST + "story_api/delete";
    public static final String STORY_SCREENSHOT_URL = BASE_API_HOST + "story_api/screenshot";

    public static final String OUR_STORY_POST_URL = BASE_API_HOST + "ourstory_api/post";
    public static final String OUR_STORY_VIEW_URL = BASE_API_HOST + "ourstory_api/view";

    public static final String SNAP_REFRESH_URL = BASE_API_HOST + "snap_api_v4/refresh";

    public static final String SNAP_CLEAR = BASE_API_HOST + "snap_api/clear";

    public static final String SNAP_STATE_CHANGE = BASE_API_HOST + "snap_api/change_state";

    /**
     * Story refresh uses story_api_v5, a different version from story post.
     */
    public static final String STORY_REFRESH_URL = BASE_API_HOST + "story_api_v5/refresh";

    public static final String SNAP_DELETE_CONVERSATION = BASE_API_HOST + "snap_api_v4/delete_conversation";

    /**
     * All magic box endpoints live under mbox_api.
     */
    public static final String MAGIC_SET_STATE_URL = BASE_API_HOST + "mbox_api/set_mbox_state";

    public static final String MAGIC_CHANGE_STATE_URL = BASE_API_HOST + "mbox_api/change_state";

    public static final String MAGIC_POST_URL = BASE_API_HOST + "mbox_api/post";

    public static final String MAGIC_DELETE_SNAP_URL = BASE_API_HOST + "mbox_api/delete_snap";

    public static final String MAGIC_DELETE_CONVERSATION_URL = BASE_API_HOST + "mbox_api/delete_conversation";

    public static final String UPDATE_PUSH_INFO = BASE_API_HOST + "user_api/update_push_info";

    public static final String SNAP_GET_USER_INFO = BASE_API_HOST + "user_api/get_user_info";

    /**
     * Friend request notification version updates go through friend_api like the other friend
     * calls.
     */
    public static final String UPDATE_FRIEND_CHECK_VERSION_URL = BASE_API_HOST + "friend_api/update_request_friend_notification_version";

    public static final String FRIEND_SET_DISPLAY_NAME_URL = BASE_API_HOST + "friend_api/set_display_name";
}
