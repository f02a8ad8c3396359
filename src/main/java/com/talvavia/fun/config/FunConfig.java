/*
 * App-wide constants for image width, time limits, notification types, SMS verification text,
 * local data file names, folder name parts, location update thresholds and push settings. Code
 * elsewhere reads them directly, so a changed value affects every user at once.
 */
package com.talvavia.fun.config;

/**
 * 常量配置
 */
public class FunConfig {
    // pic width
    public static final int BITMAP_WIDTH = 640;

    public static final int FUN_TEAM_UID = 1;

    // 故事持续时间
    public static final long STORY_LIFE_TIME = 24 * 3600;

    // 有限时间片之后停止频繁调用UI接口进行刷新
    public static final int SNAP_REFRESH_UI_TIMEOUT = 8000;

    // 回执类型--收到的圈
    public static final int NOTIFICATION_TYPE_SNAP = 1;
    // 回执类型--收到的朋友请求
    public static final int NOTIFICATION_TYPE_FRIEND = 2;

    // 上行短信验证码号码
    public static final String VCODE_UP_NUMBER = "1069000000";
    // 找回密码字符串，发送短信验证码上行时需和前缀一起使用
    public static final String VCODE_STRING_FIND_PASSWORD = "，把此验证码发送给我们，就可以直接重置密码啦！【Fun团队】";
    // 注册字符串，发送短信验证码上行时需和前缀一起使用
    public static final String VCODE_STRING_REGISTER = "，把此验证码发送给我们，就可以直接注册啦！【Fun团队】";
    // 绑定手机字符串，发送短信验证码上行时需和前缀一起使用
    public static final String VCODE_STRING_VERTIFY_MOBILE = "，把此验证码发送给我们，就可以直接绑定手机号啦！【Fun团队】";

    /**
     * REFRESH_TRUE and SERVER_TRUE share the value 1, and SERVER_FALSE is 2 rather than 0, so a
     * zero value matches none of these three.
     */
    public static final int REFRESH_TRUE = 1;
    public static final int SERVER_FALSE = 2;
    public static final int SERVER_TRUE = 1;

    /**
     * File names under which local snap, magic snap, ticket and recent contact data are stored;
     * renaming one leaves data saved under the old name unread.
     */
    public static final String LOCAL_SNAP_FILE_NAME = "localsnap.data";
    public static final String LOCAL_MAGIC_SNAP_FILE_NAME = "magicsnap.data";
    public static final String LOCAL_TICKET_FILE_NAME = "ticket.data";
    public static final String RECENT_CONTACT_FILE_NAME = "recentcontact.data";
    // 存放叠加文件文件夹前坠
    public static final String OVERLAY_FILE_PREFIX = "Overlay";
    // 存放视频文件夹前坠
    public static final String VIDEO_FILE_PREFIX = "Video";
    // zip文件夹后坠
    public static final String ZIP_FILE_SUFFIX = "_zip/";
    // 头像图片后坠
    public static final String AVATAR_UPYUN_SUFFIX = "!avatar";

    // 用户位置信息 相关常量
    // 两次用户位置更新的mini时间差 ms为单位
    public static final int LOCATE_MINI_TIME_GAP = 1800000;
    // 最小移动距离 米
    public static final int LOCATE_MIN_DISTANCE = 1000;
    // 最大的时间间隔
    public static final int LOCATE_MAX_TIME_GAP = 86400000;

    //小米推送 APP_ID
    public static final String MI_PUSH_APP_ID = "YOUR_MI_PUSH_APP_ID";
    public static final String MI_PUSH_APP_KEY = "YOUR_MI_PUSH_APP_KEY";
    public static final String ANDROID_PUSH_CHANNEL = "9";
}
