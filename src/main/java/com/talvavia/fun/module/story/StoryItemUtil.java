/*
 * Renders one story entry in a list: its thumbnail image or text initial, and a status line with a
 * loading view. The view's look and click action follow the status StoryManager reports for the
 * friend's stories. showThumbnail chooses between bundled drawables, a plain thumbnail file and a
 * decrypted copy, and loads the choice through ImageLoaderUtil at 90 dip. A private helper draws a
 * text initial onto a 100 by 100 bitmap over a bundled background.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.view.ThumbLoadingView;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.EmojiUtil;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StoryItemUtil {
    private static final String TAG = StoryItemUtil.class.getName();

    /**
     * 显示故事缩略图
     */
    public static void showThumbnail(Context context, ImageView image, TextView thumbtext, Story story) {
        // 1. thumbnail
        if(story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT){
            // For text stories only the first char is shown, or the first two when the first is an
            // emoji, so an emoji stored as two chars is not split. Empty or null content leaves
            // the old text in place but still makes the view visible.
            String content = story.getTextString();
            if(content != null && content.length() > 0){
                Character firstChar = content.charAt(0);
                if(EmojiUtil.isEmojiCharacter(firstChar) && content.length() > 1){
                    thumbtext.setText(firstChar+""+content.charAt(1));
                }else{
                    thumbtext.setText(firstChar+"");
                }
            }
            thumbtext.setVisibility(View.VISIBLE);
        }else{
            thumbtext.setVisibility(View.GONE);
        }

        if(story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT){
            ImageLoaderUtil.loadThumbnail("drawable://" + R.drawable.text_story_background, ScreenUtil.dip2px(context, 90), image);
        }else{
            String thumbnailPath = StoryFileManager.getInstance().getStoryThumbnailFile(story);
            // An empty path from StoryFileManager means there is no thumbnail file, so the bundled
            // default image is shown.
            if("".equals(thumbnailPath)){
                ImageLoaderUtil.loadThumbnail("drawable://" + R.drawable.defaul_story_thumbnail, ScreenUtil.dip2px(context, 90), image);
            }else{
                // Media types of 5 and above load the thumbnail file directly. Lower types are
                // decrypted to a copy first.
                if(story.getMedia_type() >= 5){
                    ImageLoaderUtil.loadThumbnail("file://" + thumbnailPath, ScreenUtil.dip2px(context, 90), image);
                }else{
                    // 加密的缩略图先解密到临时文件
                    String tempPath = thumbnailPath + "temp";
                    File file = new File(tempPath);
                    // The decrypted copy sits next to the source with a temp suffix and is made
                    // only when missing, so later calls reuse it without decrypting again.
                    if(!file.exists()){
                        JNCryptorUtil.decryptFile(thumbnailPath, tempPath, false);
                    }
                    ImageLoaderUtil.loadThumbnail("file://" + tempPath, ScreenUtil.dip2px(context, 90), image);
                }
            }
        }
    }

    public static void setStoryItemStatus(final Context context, TextView statusTx, ThumbLoadingView thumbLoadingView, ArrayList<Story> stories, boolean hasStatusReplay, final int friendUid){
        // Clickability is reset first. The replay case turns it back on, because setting a click
        // listener makes an Android view clickable.
        thumbLoadingView.setClickable(false);
        int status = StoryManager.getInstance().getStoryArrayStatus(stories);
        if(stories.size() > 0 && stories.get(0).getUid() == 1094) {
            LogUtil.d("111", "----->setStoryItemStatus ,onMediaLoadSuccess, status=" + status);
        }
        switch (status){
            case StoryManager.FRIEND_STORY_STATUS_LOADING :
                statusTx.setText("正在加载...");
                thumbLoadingView.showAnim();
                break;
            case StoryManager.FRIEND_STORY_STATUS_MANUAL:
                statusTx.setText("单击加载");
                thumbLoadingView.hideCoverAndAnim();
                break;
            case StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL:
                statusTx.setText("加载失败, 单击重试");
                thumbLoadingView.showCover();
                break;
            case StoryManager.FRIEND_STORY_STATUS_OK:
            case StoryManager.FRIEND_STORY_REPLAY:
                String time = "";
                // The shown time is the last story's create_time, taken as seconds and scaled to
                // milliseconds, so 1500 becomes 1500000. An empty list shows no time.
                if(stories.size() > 0){
                    Story story = stories.get(stories.size()-1);
                    time = TimeUtil.longToTimeString(1000l * story.getCreate_time());
                }
                statusTx.setText(time + " - 长按查看");
                // The replay text and click action appear only when the caller allows replay and
                // the status is FRIEND_STORY_REPLAY. A plain OK status, or replay when not
                // allowed, keeps the view-prompt text.
                if (hasStatusReplay && status == StoryManager.FRIEND_STORY_REPLAY) {
                    statusTx.setText(time + " - 长按重播");
                    thumbLoadingView.showReply();
                    thumbLoadingView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A click broadcasts a personal-snap request for friendUid and then
                            // switches to the centre tab. The context must be a MainActivity or
                            // the cast throws.
                            HashMap<String, String> data = new HashMap<String, String>();
                            data.put("recvuid", "" + friendUid);
                            data.put("from", "story");
                            BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);
                            ((MainActivity) context).showTab(MainTabView.PAGE_CENTER);
                        }
                    });
                } else {
                    thumbLoadingView.hideCoverAndAnim();
                    // Clearing the listener removes any replay action set by an earlier call on
                    // the same view.
                    thumbLoadingView.setOnClickListener(null);
                } break;
            // Any other status only hides the cover and animation and leaves the text as it was.
            default: thumbLoadingView.hideCoverAndAnim();
        }
    }

    // 生成分享到微信的图片
    private static Bitmap getShareTextBitmap(String text) {
        try {
            // A null text throws here and is caught below, so both null and empty input return
            // null.
            if(text.length() == 0){
                return null;
            }

            Character firstChar = text.charAt(0);
            if(EmojiUtil.isEmojiCharacter(firstChar) && text.length() > 1){
                text = firstChar + "" + text.charAt(1);
            }else{
                text = firstChar + "";
            }

            Context context = FUNApplication.getInstance();
            Drawable d = context.getResources().getDrawable(R.drawable.scribble_send_wx_share_text_bg);
            // A background that is not a BitmapDrawable fails the cast and also ends in a null
            // result.
            Bitmap bob = ((BitmapDrawable)d).getBitmap();
            int bitmapSize = 100;
            Bitmap bs = BitmapUtil.getEmptyBitmap(bitmapSize, bitmapSize);
            Canvas cs = new Canvas(bs);
            cs.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));

            Rect src = new Rect(0, 0, bitmapSize, bitmapSize);
            // A null source rectangle draws the whole background scaled into the 100 by 100
            // target.
            cs.drawBitmap(bob, null, src, null);

            //绘制文字
            int textSize = ScreenUtil.dip2px(context, 28);
            Paint tpaint = new Paint();
            tpaint.setTextSize(textSize);
            tpaint.setColor(Color.WHITE);
            tpaint.setAntiAlias(true);

            Rect bound = new Rect();
            tpaint.getTextBounds(text, 0, 1, bound);
            // Vertical centring uses the first char's bounds. With top -30 and bottom 2 the offset
            // is 14, so the baseline sits at 64 and the glyph's middle lands on row 50, the
            // bitmap's centre.
            int baseLineToCenter = Math.abs((bound.bottom + bound.top)/2);
            int textWidth = (int) tpaint.measureText(text);
            // For horizontal centring, a text 40 px wide starts at (100 - 40) / 2 = 30.
            int marginLeft = (bitmapSize - textWidth)/2;
            int textY = 50 + baseLineToCenter;
            cs.drawText(text, marginLeft, textY, tpaint);
            return bs;
        } catch (Exception e) {
            LogUtil.e(TAG, LogUtil.getExceptionString(e));
        } catch (OutOfMemoryError e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return null;
    }

}
