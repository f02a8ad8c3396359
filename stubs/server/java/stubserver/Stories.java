/*
 * Part of the replacement for the app's backend, written from what the app sends and reads:
 * stories. post (under the client's story_id), refresh (own stories, friends' stories, viewers,
 * public stories of strangers, our-story users), view, our-story view, delete and screenshot.
 * A story lives 24 h from its create_time; versions only grow and change with the content.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Stories {

    static final long LIFE = 24 * 3600;

    /** A story; the non-transient fields are what the app reads as Story. */
    static final class Story {
        String story_id;
        int uid, media_type;
        long media_size;
        String caption_display_text = "", media_url = "", thumb_url = "", overlay_url = "", text = "";
        float view_time;
        long create_time, update_time;
        int view_count, screenshot_count, state;
        /** viewer uid → {screenshot 0/1, timestamp}. */
        transient Map<Integer, long[]> viewers = new LinkedHashMap<Integer, long[]>();
    }

    private static final Map<String, Story> stories = new LinkedHashMap<String, Story>();

    static void reset() {
        stories.clear();
    }

    private static void expire(long now) {
        for (Iterator<Story> it = stories.values().iterator(); it.hasNext(); ) {
            if (it.next().create_time + LIFE <= now) it.remove();
        }
    }

    /** poster's live stories as viewer sees them: counts for the poster, state for others. */
    static JsonArray selfList(int poster, int viewer) {
        expire(System.currentTimeMillis() / 1000);
        JsonArray out = new JsonArray();
        for (Story s : stories.values()) {
            if (s.uid != poster) continue;
            s.view_count = s.viewers.size();
            s.screenshot_count = 0;
            for (long[] v : s.viewers.values()) s.screenshot_count += (int) v[0];
            long[] mine = s.viewers.get(viewer);
            s.state = mine == null ? 1 : mine[0] == 1 ? 3 : 2;
            JsonObject o = FunServer.GSON.toJsonTree(s).getAsJsonObject();
            if (viewer == poster) o.remove("state");
            else {
                o.remove("view_count");
                o.remove("screenshot_count");
            }
            out.add(o);
        }
        return out;
    }

    static JsonObject handle(FunServer.Req q) {
        int me = q.me == null ? 0 : q.me.uid;
        expire(q.now);
        Story s = stories.get(q.s("story_id"));
        switch (q.path) {
            case "story_api_v4/post":
                if (q.s("story_id").isEmpty()) return FunServer.fail("story_id", "参数错误");
                if (s != null && s.uid != me) return FunServer.fail("story_id", "参数错误");
                if (s == null) {
                    s = new Story();
                    s.story_id = q.s("story_id");
                    s.uid = me;
                    stories.put(s.story_id, s);
                }
                s.media_type = q.i("media_type");
                s.media_size = q.l("media_size");
                s.media_url = q.s("media_url");
                s.thumb_url = q.s("thumb_url");
                s.overlay_url = q.s("overlay_url");
                s.caption_display_text = q.s("caption_display_text");
                s.text = q.s("text");
                s.view_time = q.f("view_time");
                s.create_time = s.update_time = q.now;
                return FunServer.ok(FunServer.obj("create_time", q.now));
            case "story_api/view":
            case "ourstory_api/view":
            case "story_api/screenshot":
                if (s == null) return FunServer.fail("story_id", "这条故事已过期");
                if (s.uid != me) {
                    long[] v = s.viewers.remove(me);
                    boolean shot = q.path.endsWith("screenshot") || v != null && v[0] == 1;
                    s.viewers.put(me, new long[]{shot ? 1 : 0, q.now});
                }
                return FunServer.ok();
            case "story_api/delete":
                if (s != null && s.uid == me) stories.remove(s.story_id);
                return FunServer.ok();
            case "story_api_v5/refresh":
                return refresh(q, me);
            default:
                return null;
        }
    }

    private static JsonObject storyList(String key, JsonArray list) {
        return FunServer.obj("story_version", FunServer.version(key, list), "story_list", list);
    }

    private static JsonObject refresh(FunServer.Req q, int me) {
        JsonObject d = new JsonObject();
        JsonObject self = storyList(me + "/self_story", selfList(me, me));
        d.add("self_story", self);
        boolean same = q.s("self_story_version").equals(self.get("story_version").getAsString());

        JsonArray friends = new JsonArray();
        List<Integer> posters = new ArrayList<Integer>();
        for (Story s : stories.values()) {
            if (!posters.contains(s.uid)) posters.add(s.uid);
        }
        JsonObject recommend = new JsonObject();
        for (int p : posters) {
            if (p == me) continue;
            if (Friends.seesStories(me, p)) friends.addAll(selfList(p, me));
            else if (recommend.size() < 10 && !Friends.follows(me, p) && !Friends.blocks(me, p) && !Friends.blocks(p, me)
                    && Accounts.get(p).story_privacy == 1 && Accounts.get(p).is_ourstory != 1) {
                JsonObject o = storyList(me + "/recommend/" + p, selfList(p, me));
                o.add("user_info", Accounts.json(Accounts.get(p), me));
                recommend.add("" + p, o);
            }
        }
        JsonObject friendList = storyList(me + "/friend_story", friends);
        d.add("friend_story_list", friendList);
        same &= q.s("friend_story_version").equals(friendList.get("story_version").getAsString());

        JsonObject ours = new JsonObject();
        for (String id : q.s("tmp_ourstory_uids").split(",")) {
            Accounts.User u = id.trim().matches("\\d+") ? Accounts.get(Integer.parseInt(id.trim())) : null;
            if (u != null && u.is_ourstory == 1 && u.end_timestamp > q.now) ours.add("" + u.uid, storyList(me + "/ourstory/" + u.uid, selfList(u.uid, me)));
        }
        d.add("tmp_ourstory_list", ours);
        d.add("recommend_friend_story_list", recommend);
        List<String> known = Arrays.asList(q.s("tmp_ourstory_version_uids").split(","));
        List<String> knownVersions = Arrays.asList(q.s("tmp_ourstory_versions").split(","));
        for (Map.Entry<String, JsonElement> e : ours.entrySet()) {
            int i = known.indexOf(e.getKey());
            same &= i >= 0 && i < knownVersions.size()
                    && knownVersions.get(i).equals(e.getValue().getAsJsonObject().get("story_version").getAsString());
        }

        JsonArray viewers = new JsonArray();
        Map<Integer, long[]> all = new LinkedHashMap<Integer, long[]>();
        for (Story s : stories.values()) {
            if (s.uid != me) continue;
            for (Map.Entry<Integer, long[]> v : s.viewers.entrySet()) {
                long[] old = all.get(v.getKey());
                all.put(v.getKey(), old == null ? v.getValue().clone()
                        : new long[]{Math.max(old[0], v.getValue()[0]), Math.max(old[1], v.getValue()[1])});
            }
        }
        for (Map.Entry<Integer, long[]> v : all.entrySet()) {
            viewers.add(FunServer.obj("viewer_uid", v.getKey(), "screenshot", v.getValue()[0], "timestamp", v.getValue()[1]));
        }
        long vv = FunServer.version(me + "/viewer_list", viewers);
        d.add("viewer_list", FunServer.obj("viewer_list_version", vv, "viewer_list", viewers));
        same &= q.s("viewer_list_version").equals("" + vv) && recommend.size() == 0;

        JsonObject r = FunServer.refreshReply(q, d, same);
        if (r.get("code").getAsInt() == 200) r.addProperty("server_time", q.now);
        return r;
    }
}
