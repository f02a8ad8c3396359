/*
 * Part of the replacement for the app's backend, written from what the app sends and reads:
 * snaps. send (one snap per recipient under the client's snap_id), change_state, delete a
 * conversation, clear, and snap_api_v4/refresh, which also carries the friend lists, the caller's
 * profile and the magic-box state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class Snaps {

    /** A snap; the non-transient fields are what the app reads as Snap. */
    static class Snap {
        String snap_id;
        int media_type;
        float view_time;
        int send_uid, recv_uid;
        long create_time, update_time;
        int snap_state = 1;
        long media_size;
        String media_url = "", text = "", caption_display_text = "", thumb_url = "", overlay_url = "";
        /** Users who deleted it from their own list. */
        transient Set<Integer> hiddenFor = new HashSet<Integer>();

        boolean visibleTo(int uid) {
            return (send_uid == uid || recv_uid == uid) && !hiddenFor.contains(uid);
        }

        boolean between(int a, int b) {
            return send_uid == a && recv_uid == b || send_uid == b && recv_uid == a;
        }

        void fill(FunServer.Req q) {
            media_type = q.i("media_type");
            view_time = q.f("view_time");
            media_size = q.l("media_size");
            media_url = q.s("media_url");
            overlay_url = q.s("overlay_url");
            text = q.s("text");
            create_time = update_time = q.now;
        }
    }

    /** snap_id + "/" + recv_uid → snap. */
    private static final Map<String, Snap> snaps = new LinkedHashMap<String, Snap>();

    /** Geo filters the operator has put up (FunServer.addGeoFilter); every located refresh gets them. */
    static final JsonArray geoFilters = new JsonArray();

    static void reset() {
        snaps.clear();
        while (geoFilters.size() > 0) geoFilters.remove(0);
    }

    static JsonArray listFor(int uid) {
        JsonArray out = new JsonArray();
        for (Snap s : snaps.values()) {
            if (s.visibleTo(uid)) out.add(FunServer.GSON.toJsonTree(s));
        }
        return out;
    }

    static JsonObject handle(FunServer.Req q) {
        int me = q.me == null ? 0 : q.me.uid;
        switch (q.path) {
            case "snap_api_v4/send": {
                String[] ids = q.s("snap_ids").split(","), recvs = q.s("recv_uids").split(",");
                if (ids.length != recvs.length || q.s("snap_ids").isEmpty()) return FunServer.fail("snap_ids", "参数错误");
                int sent = 0;
                for (int i = 0; i < ids.length; i++) {
                    int recv = Integer.parseInt(recvs[i].trim());
                    if (!Friends.maySnap(me, recv)) continue;
                    String key = ids[i].trim() + "/" + recv;
                    if (!snaps.containsKey(key)) {
                        Snap s = new Snap();
                        s.snap_id = ids[i].trim();
                        s.send_uid = me;
                        s.recv_uid = recv;
                        s.fill(q);
                        s.thumb_url = q.s("thumb_url");
                        s.caption_display_text = q.s("caption_display_text");
                        snaps.put(key, s);
                    }
                    sent++;
                }
                if (sent == 0) return FunServer.reply(500, "对方只接收好友发来的照片", FunServer.obj("err_field", "recv_uids", "create_time", q.now));
                return FunServer.ok(FunServer.obj("create_time", q.now, "refresh", 1));
            }
            case "snap_api/change_state": {
                Snap s = snaps.get(q.s("snap_id") + "/" + q.s("recv_uid").trim());
                int state = q.i("new_snap_state");
                if (s == null || s.recv_uid != me || state < 3 || state > 4) return FunServer.fail("snap_id", "没有这张照片");
                s.snap_state = Math.max(s.snap_state, state);
                s.update_time = q.now;
                return FunServer.ok();
            }
            case "snap_api_v4/delete_conversation":
                hide(snaps, me, q.i("talker_uid"));
                return FunServer.ok();
            case "snap_api/clear":
                hide(snaps, me, -1);
                return FunServer.ok();
            case "snap_api_v4/refresh":
                return refresh(q);
            default:
                return null;
        }
    }

    /** Hides the snaps between me and other (every one of mine when other is -1) from me; drops those nobody sees. */
    static void hide(Map<String, ? extends Snap> map, int me, int other) {
        for (Iterator<? extends Snap> it = map.values().iterator(); it.hasNext(); ) {
            Snap s = it.next();
            if (other == -1 ? s.visibleTo(me) : s.between(me, other)) s.hiddenFor.add(me);
            if (s.hiddenFor.contains(s.send_uid) && s.hiddenFor.contains(s.recv_uid)) it.remove();
        }
    }

    private static JsonObject refresh(FunServer.Req q) {
        int me = q.me.uid;
        JsonObject d = new JsonObject();
        String[] keys = {"user_info_update_time", "block_list_version", "request_friend_list_version", "add_friend_list_version", "snap_list_version"};
        String[] lists = {"user_info", "block_list", "request_friend_list", "add_friend_list", "snap_info_list"};
        d.add("user_info", Accounts.json(q.me, me));
        d.add("block_list", Friends.blockList(me));
        d.add("request_friend_list", Friends.requestList(me));
        d.add("add_friend_list", Friends.addList(me));
        d.add("snap_info_list", listFor(me));
        boolean same = true;
        for (int i = 0; i < keys.length; i++) {
            String v = "" + FunServer.version(me + "/" + lists[i], d.get(lists[i]));
            d.addProperty(keys[i], v);
            same &= v.equals(q.s(keys[i]));
        }
        d.addProperty("request_friend_notification_version", Friends.notificationVersion(me));
        // No feature makes our-story users, so that list stays empty.
        d.add("tmp_ourstory_user_info_list", new JsonArray());
        if (q.has("lat")) d.add("geo_filter_info_list", geoFilters);
        d.add("user_mbox_info", Mbox.info(me));
        d.add("mbox_snap_info_list", Mbox.listFor(me));
        return FunServer.refreshReply(q, d, same && !q.has("lat"));
    }
}
