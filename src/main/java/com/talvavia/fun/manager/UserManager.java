/*
 * Turns login and user-info API responses into User objects and reports them through callbacks.
 * Both parsers branch on the code field: the server-error code reports msg (login also reads
 * data.err_field), the OK code deserializes data.user_info with Gson, and any other code calls
 * neither callback. Any exception, such as a missing field, is logged and reported as code -1 with
 * a network-error message.
 */
package com.talvavia.fun.manager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.utils.LogUtil;

/**
 * 包含两个用来帮主处理api结果数据的方法
 */
public class UserManager {
    public static final String TAG = "UserManager";
    private static UserManager mInstance;

    private UserManager() {
    }

    public static UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    /**
     * 清除单例实例
     */
    public void clear() {
        // Only clears the shared reference: the next getInstance builds a new instance, while
        // callers holding the old one keep using it.
        mInstance = null;
    }

    public void parseLoginInfo(JsonObject json, UserHttpUtil.LoginCallback callback) {
        try {
            int code = json.get("code").getAsInt();
            if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                String msg = json.get("msg").getAsString();
                String err_field = json.get("data").getAsJsonObject().get("err_field").getAsString();
                callback.onFail(code, msg, err_field);
            } else if (code == OkHttpConfig.CODE_OK) {
                JsonObject rootJsonObject = json.get("data").getAsJsonObject();
                // sid is optional; when absent, the User gets the empty string.
                String sid = "";
                if (rootJsonObject.has("sid")) {
                    sid = rootJsonObject.get("sid").getAsString();
                }
                JsonObject userJson = rootJsonObject.get("user_info").getAsJsonObject();
                Gson gson = new Gson();
                User user = gson.fromJson(userJson, User.class);
                user.setSid(sid);
                callback.onSuccess(user);
            }
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            callback.onFail(-1, "网络异常", "");
        }
    }

    public void parseUserInfo(JsonObject json, final UserInfoCallback callback) {
        try {
            int code = json.get("code").getAsInt();
            if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                String msg = json.get("msg").getAsString();
                callback.onFail(code, msg);
            } else if (code == OkHttpConfig.CODE_OK) {
                JsonObject rootJsonObject = json.get("data").getAsJsonObject();
                JsonObject userJson;
                User user;
                // A JSON null user_info is reported through onFail carrying the OK code; a missing
                // user_info key makes get return null, which ends in the catch.
                if (rootJsonObject.get("user_info").isJsonNull()) {
                    callback.onFail(code, "用户不存在");
                } else {
                    userJson = rootJsonObject.get("user_info").getAsJsonObject();
                    Gson gson = new Gson();
                    user = gson.fromJson(userJson, User.class);
                    callback.onSuccess(user);
                }
            }
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
            callback.onFail(-1, "网络异常");
        }
    }

    /**
     * Callback for parseUserInfo; its onFail takes no error-field argument.
     */
    public interface UserInfoCallback {
        void onSuccess(User user);

        void onFail(int code, String msg);
    }
}
