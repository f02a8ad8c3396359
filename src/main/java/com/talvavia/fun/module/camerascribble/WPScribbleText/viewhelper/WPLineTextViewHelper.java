/*
 * Manages full-width, one-line text strips. The shared edit field slides over 300 ms to just above
 * the keyboard for typing, then slides back to the tap Y, and a 40 dp high WPLineTextView is added
 * there. Each slide moves the edit's bounds directly and sets layout params only once the target
 * is reached, through a callback run from the animator. Placed lines can be dragged vertically,
 * kept 50 dp from the top and bottom of the screen. A tap removes the line and hands its text, top
 * and child index to the scribble view for re-editing.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.module.camerascribble.WPScribbleText.MyMoveListener;
import com.talvavia.fun.module.camerascribble.WPScribbleText.WPScribbleTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPLineTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPTextView;
import com.talvavia.fun.utils.ScreenUtil;

public class WPLineTextViewHelper extends WPTextViewHelper {

    public static final String TAG = WPLineTextViewHelper.class.getName();

    /**
     * Run once, when a slide reaches its target Y.
     */
    private interface ScrollCallback{
        void onScrollToPosition();
    }

    /**
     * Closest a dragged line may come to the top or bottom of the screen.
     */
    private int editTextMargin = ScreenUtil.dip2px(mContext, 50);

    public WPLineTextViewHelper(EditText edit, WPScribbleTextView mTextScribbleView) {
        super(edit, mTextScribbleView);
    }

    @Override
    public void showEdit(int showX, int showY) {
        // Height is read before any move so the bottom can follow the top.
        final int editHeight = mEdit.getHeight();
        // A hidden edit is first placed at the tap Y, so the slide starts from where the user
        // tapped.
        if(!mEdit.isShown()){
            //隐藏状态下 初始位置需要初始化一下
            mEdit.setVisibility(View.VISIBLE);
            mEdit.setTop(showY);
            mEdit.setBottom(showY + editHeight);
        }
        int keyBoardHeight = mWPScribbleTextView.getKeyBoardHeight();
        // 让输入框移动到键盘上方
        final int destY = screenHeight - editHeight - keyBoardHeight;
        smoothScrollTo(mEdit, destY, new ScrollCallback() {
            @Override
            public void onScrollToPosition() {
                // Layout params are set once the slide ends, because bounds set by setTop alone
                // would be lost on the next layout.
                setEditPosition(destY);
                // Focus, cursor and relayout wait 50 ms after the edit settles.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mEdit.requestFocus();
                        mEdit.setSelection(mEdit.getText().length());
                        mWPScribbleTextView.requestLayout();
                    }
                }, 50);
            }
        });
    }

    private void setEditPosition(int showY) {
        int editHeight = ScreenUtil.dip2px(mContext, 40);
        //设置为绝对位置
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.setMargins(0,showY, 0, 0);
        mEdit.setLayoutParams(params);
    }

    @Override
    public void hideEdit(final int addTextIndex, final WPTextView oldTab) {
        mEdit.clearFocus();
        final String text = mEdit.getText().toString().trim();
        // Empty text just hides the edit with no slide back and no new line.
        if(text.equals("")){
            mEdit.setVisibility(View.INVISIBLE);
            mEdit.setText("");
        }else {
            final int showY = mWPScribbleTextView.getClickShowY();
            // Slides the edit back down to the tap Y, then after 100 ms parks it there, hides it
            // and adds the line in its place.
            smoothScrollTo(mEdit, showY, new ScrollCallback() {
                @Override
                public void onScrollToPosition() {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setEditPosition(showY);
                            mEdit.setVisibility(View.INVISIBLE);
                            mEdit.setText("");
                            addView(text, addTextIndex, oldTab);
                        }
                    }, 100);
                }
            });
        }
    }

    @Override
    public void addView(String text, int index, WPTextView oldTabEntity) {
        // New lines are placed at the stored click Y, whether fresh or re-edited.
        int showY = mWPScribbleTextView.getClickShowY();
        WPLineTextView newTab = (WPLineTextView) LayoutInflater.from(mContext).inflate(R.layout.wpscribble_line_text_view, null);
        newTab.setText(text);
        addViewToTextParent(newTab, index);
        newTab.setOnTouchListener(new LineTextMoveListener(newTab));
        setViewPosition(newTab, showY);
    }

    @Override
    public void onModeOn(String text) {
        mEdit.setText(text);
        mEdit.setVisibility(View.VISIBLE);
        // 让输入框移动到键盘上方
        int keyBoardHeight = mWPScribbleTextView.getKeyBoardHeight();
        int mEditHeight = mEdit.getHeight();
        // Same target Y as in showEdit, but set at once with no slide.
        int destY = screenHeight - mEditHeight - keyBoardHeight;
        setEditPosition(destY);
        mEdit.requestFocus();
        mEdit.setSelection(mEdit.getText().length());
    }

    @Override
    public String onModeOff() {
        // Hides the edit and returns its untrimmed text; no line is added.
        mEdit.setVisibility(View.INVISIBLE);
        return mEdit.getText().toString();
    }


    private void setViewPosition(View v, int showY){
        int lineHeight = ScreenUtil.dip2px(mContext, 40);
        // Lines span the full width at a fixed 40 dp height, positioned by top margin alone.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lineHeight);
        params.setMargins(0, showY, 0, 0);
        v.setLayoutParams(params);
    }

    private void smoothScrollTo(final View v, final int endY, final ScrollCallback callback){
        final int editTop = v.getTop();
        final int editHeight = v.getHeight();
        // Layout on the scribble view is switched off for the slide and switched back on when endY
        // is reached.
        mWPScribbleTextView.setLayoutEnabled(false);

        ValueAnimator lineAnim = ValueAnimator.ofInt(editTop, endY);
        // One-element array so the anonymous listener can change the flag.
        final boolean[] reached = {false};
        lineAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int top = (Integer) valueAnimator.getAnimatedValue();
                v.setTop(top);
                // Bottom follows top so the view keeps its height while moving.
                v.setBottom(top + editHeight);
                // The callback runs once, from the first frame whose value equals endY.
                if (top == endY && !reached[0]) {
                    reached[0] = true;
                    mWPScribbleTextView.setLayoutEnabled(true);
                    if (callback != null){
                        callback.onScrollToPosition();
                    }
                }
            }
        });
        lineAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        lineAnim.setDuration(300);
        lineAnim.start();
    }

    private class LineTextMoveListener extends MyMoveListener {

        private WPTextView v;

        public LineTextMoveListener(View v) {
            super(v);
            this.v = (WPTextView)v;
        }

        @Override
        public boolean touchEnabled() {
            return mWPScribbleTextView.isEditEnabled();
        }

        @Override
        public void onMove(int action, int vLeft, int destTop, int viewWidth, int viewHeight) {
            if(destTop<editTextMargin){
                destTop = editTextMargin;
            }
            if(destTop>screenHeight-editTextMargin-viewHeight){
                destTop = screenHeight-editTextMargin-viewHeight;
            }
            // Release or cancel writes the position into layout params; other moves shift bounds
            // only.
            if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL){
                setViewPosition(v, destTop);
            }else {
                v.setTop(destTop);
                v.setBottom(destTop+viewHeight);
            }
        }

        @Override
        public void onTap(int showX, int showY) {
            // Top and index are read before removeView, after which indexOfChild would return -1.
            int editTop = v.getTop();
            int index = mTextParent.indexOfChild(v);
            mEdit.setText(v.getText());
            mTextParent.removeView(v);
            mWPScribbleTextView.clickOnTextView(1,showX, editTop, index, v);
        }
    }

}
