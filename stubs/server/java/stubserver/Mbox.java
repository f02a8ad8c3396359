/*
 * Part of the replacement for the app's backend, written from what the app sends and reads: the
 * magic box. A snap posted to uid 2 goes into the pool, uses one of the day's chances and draws
 * the oldest undrawn pool snap of another user (not blocked either way), which comes back to the
 * poster with from_mbox=1. A snap to a box user answers him. Also the box on/off state, state
 * changes and deleting a conversation. A coupon (is_ticket 1) is put into the pool by a merchant
 * (FunServer.poolCoupon) and handed out by a draw like a photo.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Mbox {

    static final int DAILY_CHANCES = 5;

    /** A box snap; the non-transient fields are what the app reads as MboxSnap (display_name and avatar_url are added on output). */
    static final class BoxSnap extends Snaps.Snap {
        double lat, lng;
        int is_ticket, from_mbox;
        String t_name = "", t_desc = "", t_num = "", t_loc = "";
        long t_deadline;
        transient boolean drawn;
    }

    /** snap_id + "/" + recv_uid → box snap; recv_uid 2 = still in (or drawn from) the pool. */
    private static final Map<String, BoxSnap> snaps = new LinkedHashMap<String, BoxSnap>();
    private static final Map<Integer, Integer> state = new HashMap<Integer, Integer>();
    /** uid → {epoch day, chances used that day}. */
    private static final Map<Integer, long[]> used = new HashMap<Integer, long[]>();

    static void reset() {
        snaps.clear();
        state.clear();
        used.clear();
    }

    private static int usedToday(int uid) {
        long[] u = used.get(uid);
        return u == null || u[0] != LocalDate.now().toEpochDay() ? 0 : (int) u[1];
    }

    /** A merchant's coupon into the pool, from the team account (uid 1); deadline in seconds. */
    static void coupon(String name, String num, String desc, String place, long deadline, long now) {
        BoxSnap s = new BoxSnap();
        s.snap_id = "1_2_" + System.nanoTime();
        s.send_uid = 1;
        s.recv_uid = 2;
        s.media_type = 4;
        s.view_time = 5;
        s.is_ticket = 1;
        s.t_name = name;
        s.t_num = num;
        s.t_desc = desc;
        s.t_loc = place;
        s.t_deadline = deadline;
        s.create_time = s.update_time = now;
        snaps.put(s.snap_id + "/2", s);
    }

    private static BoxSnap drawable(int uid) {
        for (BoxSnap s : snaps.values()) {
            if (s.recv_uid == 2 && !s.drawn && s.send_uid != uid && !Friends.blocks(uid, s.send_uid) && !Friends.blocks(s.send_uid, uid)) return s;
        }
        return null;
    }

    static JsonObject info(int uid) {
        Integer st = state.get(uid);
        // empty_show 1: the message list offers the box's row, locked while the box is off.
        return FunServer.obj("state", st == null ? 2 : st, "empty_show", 1,
                "limit", usedToday(uid) < DAILY_CHANCES ? 1 : 0, "mbox_send_limit", DAILY_CHANCES);
    }

    private static JsonObject json(BoxSnap s) {
        JsonObject o = FunServer.GSON.toJsonTree(s).getAsJsonObject();
        Accounts.User author = Accounts.get(s.send_uid);
        o.addProperty("display_name", author == null ? "" : author.nickname);
        o.addProperty("avatar_url", author == null ? "" : author.avatar_url);
        return o;
    }

    static JsonArray listFor(int uid) {
        JsonArray out = new JsonArray();
        for (BoxSnap s : snaps.values()) {
            if (s.visibleTo(uid)) out.add(json(s));
        }
        return out;
    }

    static JsonObject handle(FunServer.Req q) {
        int me = q.me == null ? 0 : q.me.uid;
        switch (q.path) {
            case "mbox_api/set_mbox_state": {
                int st = q.i("state");
                if (st != 1 && st != 2) return FunServer.fail("state", "参数错误");
                state.put(me, st);
                return FunServer.ok();
            }
            case "mbox_api/post":
                return post(q, me);
            case "mbox_api/change_state": {
                BoxSnap s = snaps.get(q.s("snap_id") + "/" + q.s("recv_uid").trim());
                int st = q.i("new_snap_state");
                if (s == null || s.recv_uid != me || st < 3 || st > 4) return FunServer.fail("snap_id", "没有这张照片");
                for (BoxSnap t : new BoxSnap[]{s, s.from_mbox == 1 ? snaps.get(s.snap_id + "/2") : null}) {
                    if (t == null) continue;
                    t.snap_state = Math.max(t.snap_state, st);
                    t.update_time = q.now;
                }
                return FunServer.ok();
            }
            case "mbox_api/delete_conversation": {
                int other = q.i("send_uid");
                for (BoxSnap s : snaps.values()) {
                    boolean boxRow = s.send_uid == me && s.recv_uid == 2 || s.recv_uid == me && s.from_mbox == 1 && s.snap_state < 3;
                    if (other == 2 ? boxRow : !boxRow && s.between(me, other)) s.hiddenFor.add(me);
                }
                Snaps.hide(snaps, me, 0); // drops what both sides deleted
                if ("1".equals(q.s("block")) && other > 2) Friends.block(me, other, q.now);
                return FunServer.ok();
            }
            case "mbox_api/delete_snap":
                for (BoxSnap s : snaps.values()) {
                    if (s.snap_id.equals(q.s("snap_id")) && s.visibleTo(me)) s.hiddenFor.add(me);
                }
                return FunServer.ok();
            default:
                return null;
        }
    }

    private static JsonObject post(FunServer.Req q, int me) {
        int recv = q.i("recv_uid");
        String id = q.s("snap_id");
        if (id.isEmpty()) return FunServer.fail("snap_id", "参数错误");
        if (recv == 2 && usedToday(me) >= DAILY_CHANCES) return FunServer.fail("limit", "今日魔盒次数已用完");
        if (recv != 2) {
            boolean known = false;
            for (BoxSnap s : snaps.values()) known |= s.between(me, recv);
            if (!known || !Friends.maySnap(me, recv)) return FunServer.fail("recv_uid", "无法回复该用户");
        }
        JsonObject drawnJson = null;
        if (!snaps.containsKey(id + "/" + recv)) {
            BoxSnap s = new BoxSnap();
            s.snap_id = id;
            s.send_uid = me;
            s.recv_uid = recv;
            s.fill(q);
            s.lat = Double.parseDouble(q.s("lat").isEmpty() ? "0" : q.s("lat"));
            s.lng = Double.parseDouble(q.s("lng").isEmpty() ? "0" : q.s("lng"));
            snaps.put(id + "/" + recv, s);
            if (recv == 2) {
                used.put(me, new long[]{LocalDate.now().toEpochDay(), usedToday(me) + 1});
                BoxSnap from = drawable(me);
                if (from != null) {
                    from.drawn = true;
                    BoxSnap d = FunServer.GSON.fromJson(FunServer.GSON.toJsonTree(from), BoxSnap.class);
                    d.recv_uid = me;
                    d.hiddenFor.add(from.send_uid); // the author keeps only his pool copy
                    d.from_mbox = 1;
                    d.snap_state = 1;
                    d.create_time = d.update_time = q.now;
                    snaps.put(d.snap_id + "/" + me, d);
                    drawnJson = json(d);
                }
            }
        }
        return FunServer.ok(FunServer.obj("create_time", q.now, "limit", usedToday(me) < DAILY_CHANCES ? 1 : 0,
                "mbox_snap_info", drawnJson == null ? JsonNull.INSTANCE : drawnJson));
    }
}
