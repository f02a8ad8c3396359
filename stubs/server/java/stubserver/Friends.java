/*
 * Part of the replacement for the app's backend, written from what the app sends and reads:
 * friends. Follow is one way (A's add_friend_list, B's request_friend_list), display names,
 * block/unblock, the request-notification version and find_friends. Also the visibility rules the
 * snap and story parts use.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Friends {

    static final class Follow {
        long timestamp;
        String desc = "", display_name = "";
    }

    /** a → (b → a follows b). */
    private static final Map<Integer, Map<Integer, Follow>> following = new HashMap<Integer, Map<Integer, Follow>>();
    /** a → (b → when a blocked b). */
    private static final Map<Integer, Map<Integer, Long>> blocking = new HashMap<Integer, Map<Integer, Long>>();
    private static final Map<Integer, Long> notificationVersion = new HashMap<Integer, Long>();

    static void reset() {
        following.clear();
        blocking.clear();
        notificationVersion.clear();
    }

    private static <V> Map<Integer, V> of(Map<Integer, Map<Integer, V>> m, int uid) {
        if (!m.containsKey(uid)) m.put(uid, new LinkedHashMap<Integer, V>());
        return m.get(uid);
    }

    static boolean follows(int a, int b) {
        return following.containsKey(a) && following.get(a).containsKey(b);
    }

    static boolean blocks(int a, int b) {
        return blocking.containsKey(a) && blocking.get(a).containsKey(b);
    }

    static String displayName(int a, int b) {
        return following.get(a).get(b).display_name;
    }

    static List<Integer> followers(int b) {
        List<Integer> out = new ArrayList<Integer>();
        for (Map.Entry<Integer, Map<Integer, Follow>> e : following.entrySet()) {
            if (e.getValue().containsKey(b)) out.add(e.getKey());
        }
        return out;
    }

    static void block(int a, int b, long now) {
        if (!blocks(a, b)) of(blocking, a).put(b, now);
    }

    /** Friends' stories: the viewer follows the poster, is not blocked, and passes story_privacy (2 = the poster follows back). */
    static boolean seesStories(int viewer, int poster) {
        Accounts.User p = Accounts.get(poster);
        return viewer == poster || (p != null && follows(viewer, poster) && !blocks(poster, viewer)
                && (p.story_privacy != 2 || follows(poster, viewer)));
    }

    /** snap_privacy 2 = only people the recipient follows may send. */
    static boolean maySnap(int sender, int recv) {
        Accounts.User r = Accounts.get(recv);
        return sender == recv || (r != null && recv > 2 && !blocks(recv, sender) && (r.snap_privacy != 2 || follows(recv, sender)));
    }

    static JsonObject handle(FunServer.Req q) {
        int me = q.me == null ? 0 : q.me.uid;
        switch (q.path) {
            case "friend_api/follow": {
                int f = q.i("friend_uid");
                Accounts.User u = Accounts.get(f);
                if (u == null || f == 2) return FunServer.fail("friend_uid", "用户不存在");
                if (f == me) return FunServer.fail("friend_uid", "不能添加自己");
                if (blocks(f, me)) return FunServer.fail("friend_uid", "对方拒绝了你的添加");
                Follow fo = of(following, me).get(f);
                if (fo == null) {
                    fo = new Follow();
                    fo.timestamp = q.now;
                    of(following, me).put(f, fo);
                }
                fo.desc = q.s("desc");
                return FunServer.ok(FunServer.obj("user_info", Accounts.json(u, me)));
            }
            case "friend_api/unfollow":
                of(following, me).remove(q.i("friend_uid"));
                return FunServer.ok();
            case "friend_api/set_display_name": {
                Follow fo = of(following, me).get(q.i("friend_uid"));
                if (fo == null) return FunServer.fail("friend_uid", "还不是好友");
                fo.display_name = q.s("display_name");
                return FunServer.ok();
            }
            case "user_api/block":
                block(me, q.i("block_uid"), q.now);
                return FunServer.ok();
            case "user_api/unblock":
                of(blocking, me).remove(q.i("block_uid"));
                return FunServer.ok();
            case "friend_api/update_request_friend_notification_version":
                notificationVersion.put(me, q.now);
                return FunServer.ok(FunServer.obj("request_friend_notification_version", q.now));
            case "friend_api/find_friends":
                return FunServer.ok(FunServer.obj("contact_list", findFriends(me, q.s("mobiles"))));
            default:
                return null;
        }
    }

    /**
     * mobiles: a JSON array of numbers as the phone book holds them. One entry per number, its
     * "mobile" as sent: uid (-1 if none), status 1 can add, 2 invite by SMS, 3 followed already.
     */
    private static JsonArray findFriends(int me, String mobiles) {
        JsonArray out = new JsonArray();
        for (com.google.gson.JsonElement sent : new com.google.gson.JsonParser().parse(mobiles).getAsJsonArray()) {
            String m = sent.getAsString().replaceAll("[^0-9]", "");
            if (m.startsWith("86") && m.length() == 13) m = m.substring(2);
            if (m.isEmpty()) continue;
            Accounts.User u = Accounts.byLogin(m);
            if (u != null && !m.equals(u.mobile)) u = null;
            JsonObject o = FunServer.obj("mobile", sent.getAsString(), "uid", u == null ? -1 : u.uid,
                    "status", u == null ? 2 : follows(me, u.uid) || u.uid == me ? 3 : 1);
            if (u != null) o.add("user_info", Accounts.json(u, me));
            out.add(o);
        }
        return out;
    }

    // ---- the lists in snap_api_v4/refresh ----

    static long notificationVersion(int uid) {
        Long v = notificationVersion.get(uid);
        return v == null ? 0 : v;
    }

    static JsonArray blockList(int uid) {
        JsonArray out = new JsonArray();
        for (int b : of(blocking, uid).keySet()) {
            out.add(Accounts.json(Accounts.get(b), uid));
        }
        return out;
    }

    /** Who follows uid (it still lists those uid follows back). */
    static JsonArray requestList(int uid) {
        JsonArray out = new JsonArray();
        for (int f : followers(uid)) {
            Follow fo = following.get(f).get(uid);
            out.add(FunServer.obj("user_info", Accounts.json(Accounts.get(f), uid),
                    "friend_info", FunServer.obj("timestamp", fo.timestamp, "desc", fo.desc)));
        }
        return out;
    }

    /** Whom uid follows; both story privacy settings let a followed friend see uid's stories. */
    static JsonArray addList(int uid) {
        JsonArray out = new JsonArray();
        for (Map.Entry<Integer, Follow> e : of(following, uid).entrySet()) {
            Follow fo = e.getValue();
            out.add(FunServer.obj("user_info", Accounts.json(Accounts.get(e.getKey()), uid),
                    "friend_info", FunServer.obj("display_name", fo.display_name, "timestamp", fo.timestamp,
                            "can_see_my_story", blocks(uid, e.getKey()) ? 0 : 1)));
        }
        return out;
    }
}
