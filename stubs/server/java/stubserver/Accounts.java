/*
 * Part of the replacement for the app's backend, written from what the app sends and reads:
 * accounts. SMS codes, registration, password reset, login (mobile or user name, password
 * checked), QQ/WeChat login (verified through the sign-in stand-ins), one live sid per user,
 * logout, profile updates, mobile and user name binding, user lookup, search, recommendations
 * and push info.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {

    /** The app's JNCryptorUtil.password_PWD. */
    private static final String PWD_KEY = "YOUR_PWD_PASSWORD";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A user; the non-transient fields are exactly what the app reads as User. */
    static final class User {
        int uid;
        String username = "", nickname = "", avatar_url = "", birthday = "", mobile = "", country_code = "+86", desc = "";
        int story_privacy = 1, snap_privacy = 1, notification_sound_setting = 1, is_ourstory = 2, username_edit_time;
        String create_time, update_time;
        long start_timestamp, end_timestamp;
        transient String pwdMd5 = "", sid = "", qqOpenid = "", wxOpenid = "", pushId = "";
    }

    private static final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    /** mobile → codes that reached or left that phone through SmsCarrier and are not used yet. */
    private static final Map<String, Set<String>> codes = new HashMap<String, Set<String>>();
    private static final Set<String> usedWechatCodes = new HashSet<String>();
    private static int nextUid;

    static void reset() {
        users.clear();
        codes.clear();
        usedWechatCodes.clear();
        nextUid = 10001;
        reserved(1, "Fun团队");
        reserved(2, "魔盒");
    }

    static {
        reset();
    }

    private static String hmac(String key, String message) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reserved(int uid, String nickname) {
        User u = new User();
        u.uid = uid;
        u.nickname = nickname;
        u.create_time = u.update_time = "0";
        users.put(uid, u);
    }

    private static User create(long now) {
        User u = new User();
        u.uid = nextUid++;
        u.create_time = u.update_time = "" + now;
        users.put(u.uid, u);
        return u;
    }

    static User get(int uid) {
        return users.get(uid);
    }

    static List<User> all() {
        return new ArrayList<User>(users.values());
    }

    static User byLogin(String name) {
        String n = name == null ? "" : name.trim();
        for (User u : users.values()) {
            if (!n.isEmpty() && (n.equals(u.mobile) || n.equalsIgnoreCase(u.username))) return u;
        }
        return null;
    }

    static User session(String uid, String sid) {
        for (User u : users.values()) {
            if (!sid.isEmpty() && sid.equals(u.sid) && uid.trim().equals("" + u.uid)) return u;
        }
        return null;
    }

    /**
     * How viewer sees u: the mobile, with its country code as the phone book keeps numbers, only for
     * himself and people linked to him by a follow; a user without one has it empty.
     */
    static JsonObject json(User u, int viewer) {
        JsonObject o = FunServer.GSON.toJsonTree(u).getAsJsonObject();
        if (viewer != u.uid && !Friends.follows(viewer, u.uid) && !Friends.follows(u.uid, viewer)) {
            o.addProperty("mobile", "");
        } else if (!u.mobile.isEmpty()) {
            o.addProperty("mobile", u.country_code + u.mobile);
        }
        return o;
    }

    static void codeCarried(String mobile, String code) {
        if (!codes.containsKey(mobile)) codes.put(mobile, new HashSet<String>());
        codes.get(mobile).add(code);
    }

    private static boolean hasCode(String mobile, String code) {
        return codes.containsKey(mobile) && codes.get(mobile).contains(code.trim());
    }

    static JsonObject handle(FunServer.Req q) {
        User me = q.me;
        String mobile = q.s("mobile").trim();
        switch (q.path) {
            case "register_api/request_register_vcode":
            case "register_api/request_reset_passwd_vcode":
            case "register_api/request_bind_mobile_vcode":
                return sendCode(q.path, mobile);
            case "register_api_v2/check_up_vcode":
                return FunServer.ok(FunServer.obj("valid", hasCode(mobile, q.s("vcode")) ? 1 : 0));
            case "register_api_v2/mobile_register":
            case "register_api_v2/reset_passwd": {
                boolean register = q.path.endsWith("mobile_register");
                User u = byLogin(mobile);
                if (!mobile.matches("1\\d{10}")) return FunServer.fail("mobile", "手机号格式不正确");
                if (register && u != null && mobile.equals(u.mobile)) return FunServer.fail("mobile", "该手机号已注册");
                if (!register && (u == null || !mobile.equals(u.mobile))) return FunServer.fail("mobile", "该手机号未注册");
                if (!hasCode(mobile, q.s("vcode"))) return FunServer.fail("vcode", "验证码错误");
                String md5 = decryptPasswd(q.s("passwd"));
                if (md5 == null) return FunServer.fail("passwd", "密码格式不正确");
                codes.get(mobile).remove(q.s("vcode").trim());
                if (register) {
                    u = create(q.now);
                    u.mobile = mobile;
                }
                u.pwdMd5 = md5;
                return login(q, u);
            }
            case "login_api_v2/login": {
                User u = byLogin(q.s("username"));
                if (u == null || u.uid <= 2) return FunServer.fail("username", "用户不存在");
                String md5 = decryptPasswd(q.s("passwd"));
                if (md5 == null || u.pwdMd5.isEmpty() || !md5.equalsIgnoreCase(u.pwdMd5)) return FunServer.fail("passwd", "密码错误");
                return login(q, u);
            }
            case "login_api_v2/qq_login": {
                // access_token = nonce "." HMAC(app key, openid "." nonce), as the QQ sign-in issues it
                String openid = q.s("qq_id");
                String[] t = q.s("access_token").split("\\.");
                // The token is accepted only if recomputing the HMAC with Tencent.APP_KEY gives
                // its second half; tokens from QQ itself are opaque, and a server learns the
                // openid by asking QQ's OAuth service with the token.
                if (openid.isEmpty() || t.length != 2 || !hmac(Tencent.APP_KEY, openid + "." + t[0]).equals(t[1])) return FunServer.fail("qq", "QQ登录验证失败");
                return login(q, third(q, openid, true));
            }
            case "login_api_v2/wechat_login": {
                // code = openid "." nonce "." HMAC(app secret, openid "." nonce), redeemable once
                String[] c = q.s("code").split("\\.");
                // Codes from WeChat itself are opaque and are exchanged, with the app secret, at
                // WeChat's OAuth service, which refuses a code already used. Here the openid
                // travels inside the code and is proven by the HMAC. The once-only rule comes from
                // usedWechatCodes.add returning false for a repeat.
                if (c.length != 3 || !hmac(WXAPIFactory.APP_SECRET, c[0] + "." + c[1]).equals(c[2]) || !usedWechatCodes.add(q.s("code"))) return FunServer.fail("wechat", "微信登录验证失败");
                return login(q, third(q, c[0], false));
            }
            case "login_api/logout":
                me.sid = "";
                return FunServer.ok();
            case "user_api/update_push_info":
                if (me != null) me.pushId = q.s("push_id");
                return FunServer.ok();
            case "user_api/update_user_info":
                return update(q, me);
            case "user_api/attach_mobile":
                if (!me.mobile.isEmpty()) return FunServer.fail("mobile", "已经绑定过手机号");
                if (!mobile.matches("1\\d{10}")) return FunServer.fail("mobile", "手机号格式不正确");
                if (byLogin(mobile) != null) return FunServer.fail("mobile", "该手机号已被其他账号使用");
                if (!hasCode(mobile, q.s("vcode"))) return FunServer.fail("vcode", "验证码错误");
                codes.get(mobile).remove(q.s("vcode").trim());
                me.mobile = mobile;
                me.update_time = "" + q.now;
                return FunServer.ok();
            case "user_api/attach_username": {
                String name = q.s("username").trim();
                if (me.username_edit_time > 1) return FunServer.fail("username", "Fun号只能修改一次");
                if (!name.matches("[A-Za-z][0-9A-Za-z_-]{5,19}")) return FunServer.fail("username", "Fun号必须以字母开头，6～20个字符");
                if (byLogin(name) != null) return FunServer.fail("username", "该Fun号已被使用");
                me.username = name;
                me.username_edit_time++;
                me.update_time = "" + q.now;
                return FunServer.ok();
            }
            case "user_api/get_user_info": {
                User u = users.get(q.i("target_uid"));
                return u == null ? FunServer.fail("target_uid", "用户不存在") : FunServer.ok(FunServer.obj("user_info", json(u, me.uid)));
            }
            case "user_api/search": {
                User u = byLogin(q.s("username"));
                boolean found = u != null && u.uid > 2 && !Friends.blocks(u.uid, me.uid);
                return FunServer.ok(FunServer.obj("user_info", found ? json(u, me.uid) : JsonNull.INSTANCE));
            }
            case "recommend_api/recommend_user":
                return FunServer.ok(FunServer.obj("recommend_user_info_list", recommend(me)));
            default:
                return null;
        }
    }

    private static JsonObject sendCode(String path, String mobile) {
        if (!mobile.matches("1\\d{10}")) return FunServer.fail("mobile", "手机号格式不正确");
        User u = byLogin(mobile);
        boolean taken = u != null && mobile.equals(u.mobile);
        if (path.endsWith("reset_passwd_vcode") ? !taken : taken) {
            return FunServer.fail("mobile", taken ? "该手机号已被使用" : "该手机号未注册");
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        codeCarried(mobile, code);
        SmsCarrier.deliver(mobile, "验证码" + code + "，请勿告诉他人【Fun团队】");
        return FunServer.ok();
    }

    private static User third(FunServer.Req q, String openid, boolean qq) {
        for (User u : users.values()) {
            if (openid.equals(qq ? u.qqOpenid : u.wxOpenid)) return u;
        }
        User u = create(q.now);
        if (qq) u.qqOpenid = openid;
        else u.wxOpenid = openid;
        // A real server takes the name from the QQ/WeChat profile; the stand-ins have none to give.
        u.nickname = (qq ? "QQ用户" : "微信用户") + openid.substring(openid.length() - 4);
        return u;
    }

    /** Issues a new sid; any older one of this user is dead from now on. */
    private static JsonObject login(FunServer.Req q, User u) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        u.sid = FunServer.sha1(new String(b, StandardCharsets.ISO_8859_1) + u.uid).substring(0, 32);
        u.pushId = q.s("push_id");
        return FunServer.ok(FunServer.obj("sid", u.sid, "user_info", json(u, u.uid)));
    }

    /** Changes only the fields sent. */
    private static JsonObject update(FunServer.Req q, User me) {
        String nick = q.s("nickname").trim();
        if (q.has("nickname") && (nick.isEmpty() || nick.length() > 20)) return FunServer.fail("nickname", "昵称需为1～20个字");
        String name = q.s("username").trim();
        if (q.has("username") && !name.matches("[A-Za-z][0-9A-Za-z_-]{5,19}")) return FunServer.fail("username", "Fun号必须以字母开头，6～20个字符");
        if (q.has("username") && byLogin(name) != null && byLogin(name) != me) return FunServer.fail("username", "该Fun号已被使用");
        String[] flags = {"notification_sound_setting", "snap_privacy", "story_privacy"};
        int[] values = new int[3];
        for (int i = 0; i < 3; i++) {
            values[i] = q.has(flags[i]) ? q.i(flags[i]) : 0;
            if (values[i] < 0 || values[i] > 2) return FunServer.fail(flags[i], "设置无效");
        }
        if (q.has("nickname")) me.nickname = nick;
        if (q.has("username")) me.username = name;
        if (q.has("avatar_url")) me.avatar_url = q.s("avatar_url");
        if (values[0] > 0) me.notification_sound_setting = values[0];
        if (values[1] > 0) me.snap_privacy = values[1];
        if (values[2] > 0) me.story_privacy = values[2];
        me.update_time = "" + q.now;
        return FunServer.ok();
    }

    /** Users the caller does not follow yet, most followed first. */
    private static JsonArray recommend(final User me) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (u.uid > 2 && u.uid != me.uid && !u.nickname.isEmpty() && !Friends.follows(me.uid, u.uid)
                    && !Friends.blocks(me.uid, u.uid) && !Friends.blocks(u.uid, me.uid)) list.add(u);
        }
        Collections.sort(list, new Comparator<User>() {
            @Override
            public int compare(User a, User b) {
                int d = Friends.followers(b.uid).size() - Friends.followers(a.uid).size();
                return d != 0 ? d : a.uid - b.uid;
            }
        });
        JsonArray out = new JsonArray();
        for (User u : list.subList(0, Math.min(20, list.size()))) {
            int n = Friends.followers(u.uid).size();
            out.add(FunServer.obj("user_info", json(u, me.uid), "recommend_desc", n > 0 ? n + "人关注了TA" : "新加入Fun"));
        }
        return out;
    }

    /** The md5 hex the app encrypted into passwd, or null. */
    private static String decryptPasswd(String passwd) {
        try {
            AES256JNCryptor cryptor = new AES256JNCryptor();
            cryptor.setPBKDFIterations(5);
            byte[] data = Base64.getDecoder().decode(passwd.replaceAll("\\s", ""));
            String md5 = new String(cryptor.decryptData(data, PWD_KEY.toCharArray()), StandardCharsets.UTF_8).trim();
            return md5.matches("[0-9a-fA-F]{32}") ? md5.toLowerCase() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
