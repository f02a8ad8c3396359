/*
 * Adds no behaviour to RelativeLayout. Its story playback children come from the layout XML and
 * are driven from outside this class.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 故事播放层：子控件(story_photo_view, story_video_overlay, story_text_view, story_show_life_text,
 * story_show_life_circle, play_surface)写在布局里，由StoryPlayUtil控制
 */
public class StoryPlayView extends RelativeLayout {

    public StoryPlayView(Context context) {
        super(context);
    }

    public StoryPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
