/*
 * Wraps the account-related HTTP calls: mobile registration, password reset, login, logout,
 * push-info update, profile and username or mobile binding, user search, verification codes and
 * recommendations. Every call posts a string map through WPOKHttpClient and turns the JSON reply
 * into calls on a callback the caller supplies. The three credential flows hash and encrypt the
 * password, add a push registration id read from PrefUtil, and pass the reply to
 * UserManager.parseLoginInfo. On success they store the user in AccountManager and run
 * WPStore.init with its uid before any other side effect. Calls that send a uid read it from
 * AccountManager's current login user, so they expect one to be set.
 */
package com.talvavia.fun.module.login;

import android.content.Context;

import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.manager.UserManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.RecommendUser;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SecurityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class UserHttpUtil {
    private static final String TAG = "UserHttpUtil";

    // 手机注册
    public static void register(final Context context, String mobile, String password, String vcode, final LoginCallback callback) {
        // Registers a new account from mobile, password and verification code. The caller's
        // onSuccess runs only after doRegisterSuccess has stored the user and opened the
        // complete-info view. A transport failure reaches the caller as code -1 with an empty
        // field.
        HashMap<String, String> map = new HashMap<>();
        // The password is trimmed before hashing, so leading or trailing spaces do not change the
        // credential. A null password throws here, before any request is built.
        String md5Password = SecurityUtil.md5String(password.trim());
        // Only the encrypted form of the hex MD5 digest goes into passwd. Login and resetPasswd
        // apply the same two steps, so all three send the password in the same form.
        md5Password = JNCryptorUtil.encryptPwdString(md5Password);
        // This is an empty string when no push registration id has been stored; the request is
        // still sent, with an empty push_id.
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        map.put("mobile", mobile);
        map.put("passwd", md5Password);
        map.put("vcode", vcode);
        // The same fixed channel value is sent by register, resetPasswd, login and updatePushInfo.
        map.put("channel", "9");
        map.put("push_id", regId);

        LogUtil.d(TAG, "register , MIPush id -->" + regId);
        WPOKHttpClient.OKHttpPost("https://api.service.example/register_api_v2/mobile_register", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil mobileRegister onSuccess, result=" + json.toString());
                // parseLoginInfo decides success or failure from the reply body and reports
                // through this inner callback, so the local side effects can run before the outer
                // callback.
                UserManager.getInstance().parseLoginInfo(json, new UserHttpUtil.LoginCallback() {
                    @Override
                    public void onSuccess(final User user) {
                        // The account and WPStore are set up before the caller is told, so a
                        // caller that reads AccountManager in onSuccess sees the new user.
                        doRegisterSuccess(context, user);
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onFail(int code, String msg, String field) {
                        callback.onFail(code, msg, field);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "UserHttpUtil mobileRegister onFail " + msg);
                // A transport failure has no server code, so -1 and an empty field are used, the
                // same convention as every other LoginCallback path in this class.
                callback.onFail(-1, msg, "");
            }
        });
    }

    public static void resetPasswd(final Context context, String mobile,
                                   String password, String vcode, final LoginCallback callback) {
        // Sets a new password for a mobile number proven by vcode. The body matches register apart
        // from the endpoint. On success the returned user goes through doResetPasswdSuccess, which
        // treats it as a fresh login.
        HashMap<String, String> map = new HashMap<>();
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        String md5Password = SecurityUtil.md5String(password.trim());
        md5Password = JNCryptorUtil.encryptPwdString(md5Password);
        map.put("mobile", mobile);
        map.put("passwd", md5Password);
        map.put("vcode", vcode);
        map.put("channel", "9");
        map.put("push_id", regId);

        LogUtil.d(TAG, "resetPasswd , MIPush id -->" + regId);
        WPOKHttpClient.OKHttpPost("https://api.service.example/register_api_v2/reset_passwd", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil resetPasswd onSuccess, result=" + json.toString());

                UserManager.getInstance().parseLoginInfo(json, new UserHttpUtil.LoginCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // As in register, the local side effects run before the caller's
                        // onSuccess.
                        doResetPasswdSuccess(context, user);
                        callback.onSuccess(user);
                    }

                    @Override
                    public void onFail(int code, String msg, String field) {
                        callback.onFail(code, msg, field);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "UserHttpUtil resetPasswd onFail " + msg);
                callback.onFail(-1, msg, "");
            }
        });

    }

    /**
     * 登录
     */
    public static void login(final Context context, String username, String password, final LoginCallback callback) {
        LogUtil.i(TAG, "UserHttpUtil login username=" + username);
        // Login sends username instead of mobile and carries no vcode; otherwise the map is built
        // the same way as in register.
        HashMap<String, String> map = new HashMap<>();
        String md5Password = SecurityUtil.md5String(password.trim());
        md5Password = JNCryptorUtil.encryptPwdString(md5Password);
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        map.put("username", username);
        map.put("passwd", md5Password);
        map.put("channel", "9");
        map.put("push_id", regId);

        LogUtil.d(TAG, "login , MIPush id -->" + regId);
        WPOKHttpClient.OKHttpPost("https://api.service.example/login_api_v2/login", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil login onSuccess:" + json.toString());
                UserManager.getInstance().parseLoginInfo(json, new UserHttpUtil.LoginCallback() {
                    @Override
                    public void onSuccess(User user) {
                        // Here the order is reversed from register and resetPasswd: the caller
                        // hears first and doLoginSuccess runs afterwards. Inside onSuccess,
                        // AccountManager may therefore still hold the previous user, and the
                        // manager caches are not yet cleared.
                        callback.onSuccess(user);
                        doLoginSuccess(context, user);
                    }

                    @Override
                    public void onFail(int code, String msg, String field) {
                        callback.onFail(code, msg, field);
                    }
                });
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(-1, msg, "");
            }
        });
    }

    /**
     * 更新推送信息
     */
    public static void updatePushInfo(final UpdatePushInfoCallback callback) {
        // Sends only the stored push id and the channel, with no uid. Success needs a code equal
        // to CODE_OK. Any other code, a missing or non-numeric code field, or a transport failure
        // ends in onFail.
        HashMap<String, String> map = new HashMap<>();
        String regId = PrefUtil.getInstance().getString("mi_push_reg_id", "");
        map.put("channel", "9");
        map.put("push_id", regId);

        LogUtil.d(TAG, "updatePushInfo , MIPush id -->" + regId);
        WPOKHttpClient.OKHttpPost("http://api.service.example/user_api/update_push_info", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                // The try also catches the null returned by get when the reply has no code field,
                // so that case becomes onFail instead of an uncaught exception.
                try {
                    if (json.get("code").getAsInt() == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail();
                    }
                } catch (Exception e) {
                    callback.onFail();
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail();
            }
        });
    }

    public static void logout(final CommonCallback callback) {
        // Tells the server that the current uid is logging out. Local state is not changed here;
        // doLogoutSuccess is a separate public call.
        HashMap<String, String> map = new HashMap<>();

        // If getCurrentLoginUser returned null, getUid would throw before the request is built.
        User user = AccountManager.getInstance().getCurrentLoginUser();

        map.put("uid", user.getUid() + "");

        WPOKHttpClient.OKHttpPost("http://api.service.example/login_api/logout", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil logout onSuccess:" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    // msg is read before the code is checked. A reply without msg therefore lands
                    // in the catch and reports the network-error text, even when code is CODE_OK.
                    String msg = json.get("msg").getAsString();
                    // There are three outcomes. CODE_SERVER_ERROR passes the server msg to onFail,
                    // CODE_OK calls onSuccess, and any other code is only logged, so neither
                    // callback method runs.
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        LogUtil.i(TAG, "UserHttpUtil do logout msg:" + msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "UserHttpUtil logout onFail JSON解析异常");
                callback.onFail(msg);
            }
        });
    }

    /**
     * Stores the user and initialises WPStore with its uid, then always shows the
     * complete-user-info view. Unlike doLoginSuccess, it clears no manager caches and sends no
     * broadcast.
     */
    private static void doRegisterSuccess(Context context, User user) {
        LogUtil.i(TAG, "UserHttpUtil register onSuccess, user: " + user.toString());

        AccountManager.getInstance().setCurrentLoginUser(user);

        WPStore.init(user.getUid());

        LoginRegisterView.showCompleteUserInfoView(context);
    }

    /**
     * A password reset ends in the same local state as a login, so this method only logs and
     * delegates to doLoginSuccess.
     */
    private static void doResetPasswdSuccess(Context context, User user) {
        LogUtil.i(TAG, "UserHttpUtil doResetPasswdSuccess, user: " + user.toString());

        doLoginSuccess(context, user);
    }

    /**
     * Stores the user and initialises WPStore for its uid, then branches on
     * AccountManager.isLogin.
     */
    private static void doLoginSuccess(Context context, User user) {
        // 保存当前登录用户
        AccountManager.getInstance().setCurrentLoginUser(user);

        WPStore.init(user.getUid());

        // isLogin is read after the new user has been set, so it reflects the account just
        // returned. When it is false, only the complete-user-info view is shown: no caches are
        // cleared, no broadcast is sent and SnapManager is not told.
        boolean islogin = AccountManager.getInstance().isLogin();

        if (islogin) {
            // 清空缓存并通知其他模块
            clearManager();

            // The center_view_login broadcast is sent after clearManager, so any receiver that
            // reacts to it finds the managers already emptied.
            BroadcastHelper.sendBroadCast("center_view_login");

            // SnapManager is notified last, after the caches are cleared and the broadcast is
            // sent.
            SnapManager.onLogin();
        } else {
            LoginRegisterView.showCompleteUserInfoView(context);
        }
    }

    /**
     * Puts a new empty User in place of the current one instead of null, so code that later calls
     * getUid on the current user still has an object to call. It then clears the manager caches
     * and notifies SnapManager.
     */
    public static void doLogoutSuccess() {
        User user = new User();
        AccountManager.getInstance().setCurrentLoginUser(user);
        clearManager();
        SnapManager.onLogout();

        // The story_refresh broadcast goes out only after the manager caches have been cleared.
        BroadcastHelper.sendBroadCast("story_refresh");

        //清除前/后置摄像头设置
        PrefUtil.getInstance().clear("KEY_CAMERA_FACING_FRONT");
    }

    /**
     * Calls clear on six manager singletons. Both the login path and the logout path run it, so
     * these managers start from an empty state for the next account.
     */
    private static void clearManager() {
        UserManager.getInstance().clear();
        FriendManagerNew.getInstance().clear();
        ContactManager.getInstance().clear();
        StoryManager.getInstance().clear();
        StoryFileManager.getInstance().clear();
        DownloadManagerNew.getInstance().clear();
    }

    /**
     * 更新用户信息
     */
    public static void updateUserInfo(HashMap<String, String> map, final LoginCallback callback) {
        // Posts the caller-built map as it is. On CODE_SERVER_ERROR, data.err_field names the
        // rejected field and becomes the third onFail argument. On CODE_OK, onSuccess receives
        // null because the reply is not parsed into a User.
        WPOKHttpClient.OKHttpPost("http://api.service.example/user_api/update_user_info", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil updateUserInfo onSuccess:" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    // A code other than CODE_SERVER_ERROR and CODE_OK leaves the callback
                    // uncalled.
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        LogUtil.i(TAG, "UserHttpUtil updateUserInfo msg=" + msg);
                        // If data or err_field is missing, the exception goes to the catch. The
                        // caller then gets -1 with the network-error text instead of the server
                        // message.
                        String err_field = json.get("data").getAsJsonObject().get("err_field").getAsString();
                        callback.onFail(code, msg, err_field);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        // Callers of this overload must accept a null user.
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail(-1, "网络异常", "");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(-1, msg, "");
            }
        });
    }

    /**
     * Uses the same endpoint and code handling as the LoginCallback overload, but failures carry
     * only the server msg and err_field is never read. Passing a bare null as the callback would
     * not compile, because both overloads would match.
     */
    public static void updateUserInfo(HashMap<String, String> map, final CommonCallback callback) {
        WPOKHttpClient.OKHttpPost("http://api.service.example/user_api/update_user_info", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil updateUserInfo onSuccess:" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        LogUtil.i(TAG, "UserHttpUtil updateUserInfo msg=" + msg);
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });
    }

    /**
     * 绑定用户名
     */
    public static void attachUserName(String username, final CommonCallback callback) {
        // Binds username to the current uid. A code outside CODE_OK and CODE_SERVER_ERROR reaches
        // no callback, and a reply without a code goes through the catch to onFail.
        HashMap<String, String> map = new HashMap<>();

        User user = AccountManager.getInstance().getCurrentLoginUser();
        map.put("uid", user.getUid() + "");
        map.put("username", username);
        WPOKHttpClient.OKHttpPost("http://api.service.example/user_api/attach_username", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil attachUserName onSuccess:" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        LogUtil.i(TAG, "UserHttpUtil attachUserName msg=" + msg);
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });
    }

    /**
     * 帮用户绑定手机号
     */
    public static void attachMobile(String mobile, String vcode, final LoginCallback callback) {
        // Binds a verified mobile number to the current uid. Error handling mirrors the
        // LoginCallback overload of updateUserInfo, including err_field on failure and a null user
        // on success.
        HashMap<String, String> map = new HashMap<>();

        User user = AccountManager.getInstance().getCurrentLoginUser();
        map.put("uid", user.getUid() + "");
        map.put("mobile", mobile);
        map.put("vcode", vcode);

        WPOKHttpClient.OKHttpPost("https://api.service.example/user_api/attach_mobile", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil attachMobile onSuccess:" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        String err_field = json.get("data").getAsJsonObject().get("err_field").getAsString();
                        callback.onFail(code, msg, err_field);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess(null);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail(-1, "网络异常", "");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(-1, msg, "");
            }
        });
    }

    /**
     * Sends only the username. The whole reply goes to UserManager.parseUserInfo, which reports to
     * the same callback; a transport failure calls onFail with -1.
     */
    public static void searchUser(String username, final UserManager.UserInfoCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("username", username);

        WPOKHttpClient.OKHttpPost("http://api.service.example/user_api/search", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "UserHttpUtil searchUser onSuccess, result=" + json.toString());
                UserManager.getInstance().parseUserInfo(json, callback);
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "UserHttpUtil searchUser onFail");
                callback.onFail(-1, msg);
            }
        });
    }

    /**
     * The endpoint comes from the caller, so one method serves any verification-code URL passed
     * in. Unlike most calls here, an unrecognised code is reported as a failure with the
     * network-error text, so every branch of the reply handler calls the callback.
     */
    public static void getVCode(String url, String phone, final CommonCallback callback) {
        LogUtil.i(TAG, "getVCode called");

        HashMap<String, String> map = new HashMap<>();

        map.put("mobile", phone);

        WPOKHttpClient.OKHttpPost(url, map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                try {
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail("网络异常");
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });
    }

    /**
     * Requests recommendations for the current uid. On CODE_OK the data object is parsed by
     * RecommendUser.parseRecommendUser and the resulting list is passed on. CODE_SERVER_ERROR, a
     * parse exception and a transport failure all call onFail, which takes no arguments.
     */
    public static void getRecommendUser(final RecommendCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        User user = AccountManager.getInstance().getCurrentLoginUser();
        map.put("uid", user.getUid() + "");
        WPOKHttpClient.OKHttpPost("http://api.service.example/recommend_api/recommend_user", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                try {
                    LogUtil.d("RecommendUser", "parseRecommendUser json=" + json);
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        // The message is read but not passed on, since this onFail takes no
                        // arguments. A missing msg still ends in onFail through the catch.
                        json.get("msg").getAsString();
                        callback.onFail();
                    } else if (code == OkHttpConfig.CODE_OK) {
                        JsonObject data = json.get("data").getAsJsonObject();
                        ArrayList<RecommendUser> recommendUsers = RecommendUser.parseRecommendUser(data);
                        callback.onSuccess(recommendUsers);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail();
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail();
            }
        });
    }

    /**
     * Checks a verification code for a phone number and country code. A CODE_OK reply counts as
     * success only when data.valid equals 1; any other valid value calls onFail with a fixed
     * message. Codes other than the two known ones reach no callback.
     */
    public static void checkUpVcode(String phone, String vcode, String country_code, final CommonCallback callback) {
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", phone);
        map.put("country_code", country_code);
        map.put("vcode", vcode);
        WPOKHttpClient.OKHttpPost("https://api.service.example/register_api_v2/check_up_vcode", map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                try {
                    LogUtil.d("checkUpVcode", "parse checkUpVcode json=" + json);
                    int code = json.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_SERVER_ERROR) {
                        String msg = json.get("msg").getAsString();
                        callback.onFail(msg);
                    } else if (code == OkHttpConfig.CODE_OK) {
                        int valid = json.get("data").getAsJsonObject().get("valid").getAsInt();
                        if (valid == 1) {
                            callback.onSuccess();
                        } else {
                            callback.onFail("获取验证码失败");
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String msg) {
                callback.onFail(msg);
            }
        });
    }

    /**
     * code is the server code, or -1 for the transport and parse failures produced in this class.
     * field carries err_field when the server sends one and is empty in this class's other
     * failures. user is null for the updateUserInfo and attachMobile successes.
     */
    public interface LoginCallback {
        void onSuccess(User user);

        void onFail(int code, String msg, String field);
    }

    public interface RecommendCallback {
        void onSuccess(ArrayList<RecommendUser> list);

        void onFail();
    }

    public interface UpdatePushInfoCallback {
        void onSuccess();

        void onFail();
    }

    /**
     * Builds four decimal digits, each from nextInt(10) and so between 0 and 9. For example, draws
     * of 0, 3, 0 and 7 give "0307". Leading zeros are kept because each digit is appended as text,
     * not built into an integer.
     */
    public static String getRandomVcode() {
        Random r = new Random();
        int len = 4;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append(r.nextInt(10) + "");
        }
        return builder.toString();
    }
}
