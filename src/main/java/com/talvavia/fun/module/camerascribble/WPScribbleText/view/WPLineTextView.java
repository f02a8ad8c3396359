/*
 * Text view that keeps every base default: gestures off, scale 1, rotation 0, only the two
 * constructors added.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.view;

import android.content.Context;
import android.util.AttributeSet;

public class WPLineTextView extends WPTextView {

    public WPLineTextView(Context context) {
        super(context);
    }

    public WPLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
