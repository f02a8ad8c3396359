/*
 * Thumbnail widget with a label that also shows a loading or status state. Its layout has four
 * parts: the thumbnail image, the label, a cover image drawn over the thumbnail, and an animated
 * loading image. Callers fill in the image and label through the two getters. Two switch methods
 * map status codes onto three display states: animating, static cover, or both overlays hidden.
 * One switch takes group status codes and the other takes the story's own status codes. showReply
 * is a fourth state that callers set directly.
 */
package com.talvavia.fun.module.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;

public class ThumbLoadingView extends LinearLayout{
    private ImageView thumbImage,coverImage,animImage;
    private TextView thumbText;
    private Context mContext;

    public ThumbLoadingView(Context context){
        super(context);
        mContext = context;
        init();
    }
    public ThumbLoadingView(Context context, AttributeSet attrs){
        super(context,attrs);
        mContext = context;
        init();
    }

    private void init(){
        // Inflating with this as the root attaches the children, so the findViewById calls below
        // can find them.
        LayoutInflater.from(mContext).inflate(R.layout.thumb_loading_view,this);
        thumbImage = (ImageView)findViewById(R.id.thumbnail_image);
        coverImage = (ImageView)findViewById(R.id.thumbnail_cover_image);
        animImage = (ImageView)findViewById(R.id.thumbnail_anim_image);
        thumbText = (TextView)findViewById(R.id.thumbnail_text);
    }

    public ImageView getThumbImage(){return thumbImage;}
    public TextView getThumbText(){return thumbText;}

    public void showAnim(){
        coverImage.setVisibility(View.VISIBLE);
        animImage.setVisibility(View.VISIBLE);

        // play anim loading
        coverImage.setBackgroundResource(R.drawable.story_status_fail_image);
        // Clearing the foreground leaves only the background resource visible, which removes any
        // replay icon left by showReply.
        coverImage.setImageDrawable(null);
        // This cast assumes the layout gives the animation image an AnimationDrawable. A different
        // drawable would throw ClassCastException, and none would make start() throw
        // NullPointerException.
        AnimationDrawable animLoading = (AnimationDrawable) animImage.getDrawable();
        animLoading.start();
    }

    public void showCover(){
        coverImage.setVisibility(View.VISIBLE);
        // Hiding the animation view is what stops the loading frames from showing.
        animImage.clearAnimation();
        animImage.setVisibility(View.GONE);

        coverImage.setBackgroundResource(R.drawable.story_status_fail_image);
        coverImage.setImageDrawable(null);
    }

    public void showReply(){
        coverImage.setVisibility(View.VISIBLE);
        animImage.clearAnimation();
        animImage.setVisibility(View.GONE);

        // Puts the replay icon in the foreground over an opaque white background, which replaces
        // the background set by showAnim or showCover.
        coverImage.setImageResource(R.drawable.replay_story_normal);
        coverImage.setBackgroundColor(0xFFFFFFFF);
    }

    public void hideCoverAndAnim(){
        coverImage.setVisibility(View.GONE);
        animImage.clearAnimation();
        animImage.setVisibility(View.GONE);
    }

    public void hideThumbText(){
        thumbText.setVisibility(View.GONE);
    }

    /**
     * Group codes: loading animates and load failure shows the cover. Manual, OK and any unknown
     * code hide both overlays.
     */
    public void updateGroupStatus(int status){
        switch (status){
            case StoryManager.FRIEND_STORY_STATUS_LOADING:
                showAnim();
                break;
            case StoryManager.FRIEND_STORY_STATUS_MANUAL:
                hideCoverAndAnim();
                break;
            case StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL:
                showCover();
                break;
            case StoryManager.FRIEND_STORY_STATUS_OK:
                hideCoverAndAnim();
                break;
            default:
                hideCoverAndAnim();
                break;
        }
    }

    /**
     * Story codes: start, sending and loading animate. Both send failures and load failure show
     * the cover. Sent, viewed, needs-manual-load and any unknown code hide both overlays.
     */
    public void updateSelfStatus(int status) {
        switch (status) {
            case Story.STATUS_START:
            case Story.STATUS_SENDING:
            case Story.STATUS_LOADING:
                showAnim();
                break;
            case Story.STATUS_SENT:
            case Story.STATUS_VIEW:
                hideCoverAndAnim();
                break;
            case Story.STATUS_FAILED_UPY:
            case Story.STATUS_FAILED_POST:
                showCover();
                break;
            case Story.STATUS_NEED_MANUAL_LOAD:
                hideCoverAndAnim();
                break;
            case Story.STATUS_LOAD_FAIL:
                showCover();
                break;
            default:
                hideCoverAndAnim();
                break;
        }
    }

}
