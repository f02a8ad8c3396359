/*
 * Network constants: user-facing error messages, a request token, HTTP status codes the server
 * returns, and app-defined codes from 1001 up for failures that have no HTTP status.
 */
package com.talvavia.fun.config;

/**
 * 网络访问相关配置
 */
public class OkHttpConfig {
    public static final String NETWORK_EXCEPTION_NOTICE = "网络异常";
    public static  final String NETWORK_UNAVAILABLE_NOTICE = "网络没有连接";
    /**
     * The only field not declared final, so code can assign it at runtime.
     */
    public static String OK_HTTP_TOKEN = "YOUR_OK_HTTP_TOKEN";
    public static final int CODE_OK = 200;

    //服务器相关错误码
    public static final int CODE_NOT_MODIFIED = 304;
    public static final int CODE_NOT_LOGIN = 401;
    public static final int CODE_NEED_UPGRADE = 402;
    public static final int CODE_SERVER_ERROR = 500;

    //自定义错误码
    public static final int CODE_NETWORK_ERROR = 1001;
    /**
     * App-defined codes sit above the HTTP range used above, so they cannot clash with a real
     * status code.
     */
    public static final int CODE_RESULT_CODE_ERROR = 1002;
    public static final int CODE_JSON_EXCEPTION = 1003;
}
