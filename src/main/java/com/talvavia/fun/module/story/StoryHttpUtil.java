/*
 * Sends story actions to the story server as form posts and turns each reply into a CommonCallback
 * result. Each public method fills a string map and posts it through WPOKHttpClient. postStory,
 * viewStory and deleteStory check the reply's numeric code against OkHttpConfig.CODE_OK, then call
 * onSuccess or pass the server's message to onFail. Every method except postStory reads the
 * current user from AccountManager, so a login must exist before it is called. refreshStory sends
 * stored version strings and leaves parsing and the callback to StoryManager, while the screenshot
 * post hands the raw reply to its caller.
 */
package com.talvavia.fun.module.story;

import com.google.gson.JsonObject;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;

import java.util.HashMap;

/**
 * Holds only static helpers and no state, so each request depends only on its arguments and the
 * managers it reads.
 */
public class StoryHttpUtil {

    private static final String TAG = "StoryHttpUtil";

    /**
     * 发布故事
     */
    public static void postStory(Story story, final CommonCallback callback) {
        HashMap<String, String> data = new HashMap<String, String>();
        // The story's own uid fills both uid and send_uid. Joining with an empty string turns a
        // null field into the text null rather than failing.
        data.put("uid", "" + story.getUid());
        data.put("send_uid", "" + story.getUid());
        data.put("story_id", "" + story.getStory_id());
        data.put("media_type", "" + story.getMedia_type());
        // Media, thumbnail and overlay URLs are encrypted before sending. A null URL is encrypted
        // as the text null, since the joining runs first.
        data.put("media_url", JNCryptorUtil.encryptUrl("" + story.getMedia_url()));
        data.put("media_size", "" + story.getMedia_size());
        data.put("thumb_url", JNCryptorUtil.encryptUrl("" + story.getThumb_url()));
        data.put("view_time", "" + story.getViewtime());
        // Caption and text are put as they are, so they may be null in the map.
        data.put("caption_display_text", story.getCaption_display_text());
        data.put("text", story.getText());
        data.put("overlay_url", JNCryptorUtil.encryptUrl("" + story.getOverlay_url()));

        WPOKHttpClient.OKHttpPost("http://funapi.example/story_api_v4/post", data, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "StoryHttpUtil postStory onSuccess, json=" + json.toString());
                try {
                    // A reply lacking code or msg makes get return null and this line throw. The
                    // catch below turns that into the fixed error message.
                    int code = json.get("code").getAsInt();
                    String msg = json.get("msg").getAsString();
                    LogUtil.i(TAG, "StoryHttpUtil postStory code=" + code + " msg=" + msg);

                    // Any code other than CODE_OK is a failure even though the HTTP call
                    // succeeded, and the server's msg goes to the caller.
                    if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String info) {
                LogUtil.i(TAG, "StoryHttpUtil postStory onFail");
                // Transport failures pass the client's info string through unchanged.
                callback.onFail(info);
            }
        });
    }

    /**
     * refresh story and ourstory
     */
    public static void refreshStory(final CommonCallback callback) {
        LogUtil.d(TAG, "StoryHttpUtil refreshStory");
        // A null login user throws on getUid below before any request is made.
        User user = AccountManager.getInstance().getCurrentLoginUser();

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", "" + user.getUid());

        // Each stored version is read from PrefUidUtil with an empty-string default, so a key
        // never saved is sent as an empty value.
        data.put("self_story_version", PrefUidUtil.getInstance().getString("version_self_story", ""));
        data.put("viewer_list_version", PrefUidUtil.getInstance().getString("version_visitor", ""));
        data.put("friend_story_version", PrefUidUtil.getInstance().getString("version_friend_story", ""));

        // Temporary our-story uids come from FriendManagerNew, while their versions come from two
        // preference keys, one holding uids and one holding values.
        data.put("tmp_ourstory_uids", FriendManagerNew.getInstance().getTempOurStoryUid());
        data.put("tmp_ourstory_version_uids", PrefUidUtil.getInstance().getString("version_our_story_key", ""));
        data.put("tmp_ourstory_versions", PrefUidUtil.getInstance().getString("version_our_story_value", ""));

        // With no stories held locally, the parser's etag is reset before the request is sent.
        if (StoryManager.getInstance().hasNoStory()) {
            StoryParser.resetEtag();
        }

        WPOKHttpClient.OKHttpPost("http://funapi.example/story_api_v5/refresh", data, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                // The time0 and time1 logs bracket the parse, so their difference is the parse
                // time in milliseconds.
                LogUtil.i(TAG, "StoryHttpUtil parseStoryRefreshInfo, time0=" + System.currentTimeMillis());
                try {
                    // StoryManager.parse reads the whole reply and is left to call the callback
                    // itself. Only an exception it throws is reported here as a failure.
                    StoryManager.getInstance().parse(json, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFail("网络异常");
                }
                LogUtil.i(TAG, "StoryHttpUtil parseStoryRefreshInfo, time1=" + System.currentTimeMillis());
            }

            @Override
            public void onFail(String info) {
                LogUtil.i(TAG, "StoryHttpUtil refreshStory onFail");
                callback.onFail(info);
            }
        });
    }

    /**
     * view someone's story
     */
    public static void viewStory(Story story, final CommonCallback callback) {
        // A sender missing from the friend list is treated as a normal story, since isOurStory
        // needs a found user with the our-story flag set.
        User friendUser = FriendManagerNew.getInstance().getUser(story.getUid());
        boolean isOurStory = (friendUser != null) && (friendUser.getIs_ourstory() == User.IS_OUR_STORY_YES);
        LogUtil.i(TAG, "StoryHttpUtil viewStory isOurStory=" + isOurStory);
        User user = AccountManager.getInstance().getCurrentLoginUser();

        String url;
        HashMap<String, String> data = new HashMap<String, String>();

        if (isOurStory) {
            // The our-story request names only the story owner and story id. The viewer's uid is
            // sent only on the normal path.
            data.put("ourstory_uid", "" + story.getUid());
            data.put("story_id", story.getStory_id());

            url = "http://funapi.example/ourstory_api/view";
        } else {
            data.put("uid", "" + user.getUid());
            data.put("story_id", story.getStory_id());
            data.put("story_sender_uid", "" + story.getUid());

            url = "http://funapi.example/story_api/view";
        }

        WPOKHttpClient.OKHttpPost(url, data, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "StoryHttpUtil viewStory onSuccess, json=" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    String msg = json.get("msg").getAsString();
                    LogUtil.i(TAG, "StoryHttpUtil viewStory code=" + code + " msg=" + msg);

                    if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String info) {
                LogUtil.i(TAG, "StoryHttpUtil refreshStory onFail");
                // Unlike the other requests, a transport failure here is reported with the fixed
                // error message and the client's info is dropped.
                callback.onFail("网络异常");
            }
        });
    }

    /**
     * 删除故事，不删除故事文件
     */
    public static void deleteStory(Story story, final CommonCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("uid", "" + user.getUid());
        data.put("story_id", story.getStory_id());

        WPOKHttpClient.OKHttpPost("http://funapi.example/story_api/delete", data, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "StoryHttpUtil deleteStory onSuccess, json=" + json.toString());
                try {
                    int code = json.get("code").getAsInt();
                    String msg = json.get("msg").getAsString();
                    LogUtil.i(TAG, "StoryHttpUtil deleteStory code=" + code + " msg=" + msg);

                    if (code == OkHttpConfig.CODE_OK) {
                        callback.onSuccess();
                    } else {
                        callback.onFail(msg);
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    callback.onFail("网络异常");
                }
            }

            @Override
            public void onFail(String info) {
                LogUtil.i(TAG, "StoryHttpUtil deleteStory onFail");
                callback.onFail(info);
            }
        });

    }

    /**
     * 告诉后台截屏了
     */
    public static void postStoryScreenshot(Story story, WPOKHttpClient.OKHttpCallback callback) {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("story_id", story.getStory_id());
        data.put("story_sender_uid", "" + story.getUid());
        data.put("uid", "" + user.getUid());

        // The caller's OKHttpCallback receives the raw reply, so any code checking is up to the
        // caller.
        WPOKHttpClient.OKHttpPost("http://funapi.example/story_api/screenshot", data, callback);
    }

}
