/*
 * Base for the scribble text views, built on an emoji-capable text view. Its scale and rotation
 * hooks do nothing and report 1 and 0, and gestures are off, so subclasses override them to opt
 * in.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.view;

import android.content.Context;
import android.util.AttributeSet;

import github.ankushsachdeva.emojicon.EmojiconTextView;

public abstract class WPTextView extends EmojiconTextView {

    public WPTextView(Context context) {
        super(context);
    }

    public WPTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean gestureEnabled() {
        return false;
    }

    public void setScale(float scale){

    };

    public float getScale(){
        return 1.0f;
    };

    public void setDegree(float rotateDegree){

    };

    public float getDegree(){
        return 0.0f;
    };

    //用于缩放和移动操作
    public String getViewKey(){
        // The key is hashCode() as decimal text; the helpers use it to store per-view scale and
        // degree in the detector.
        return hashCode()+"";
    }
}
