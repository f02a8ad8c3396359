/*
 * Manages free-floating big text on the scribble view. One shared edit field docked above the
 * keyboard collects text, and on hide that text becomes a WPBigTextView added to the text parent.
 * Each added view gets a move listener that drags it by its bounds and commits the spot to layout
 * params on release. A tap removes the view and hands its text, colour, position and child index
 * back to the scribble view for re-editing. That index later comes back through hideEdit into
 * addView, where -1 means fresh text and any other value means a re-edit that keeps its slot and
 * transform.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.module.camerascribble.WPScribbleText.MyMoveListener;
import com.talvavia.fun.module.camerascribble.WPScribbleText.SimpleTextWatcher;
import com.talvavia.fun.module.camerascribble.WPScribbleText.WPScribbleTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPBigTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPTextView;
import com.talvavia.fun.utils.SoftInputController;

import github.ankushsachdeva.emojicon.EmojiconHandler;

public class WPBigTextViewHelper extends WPTextViewHelper {

    public static final String TAG = WPBigTextViewHelper.class.getName();
    public WPBigTextViewHelper(EditText edit, WPScribbleTextView textScribbleView) {
        super(edit, textScribbleView);
        // Pressing Enter ends the edit: newlines and carriage returns are stripped, focus is
        // dropped and the keyboard hidden, so big text stays on one line.
        mEdit.addTextChangedListener(new SimpleTextWatcher(){

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                for (int i = 0; i < length; i++) {
                    if (s.charAt(i) == '\n'){
                        // setText fires this watcher again, but with text that has no newline, so
                        // that pass finds nothing; break stops the scan of the now stale sequence.
                        mEdit.setText(s.toString().replace("\n","").replace("\r",""));
                        mEdit.clearFocus();
                        SoftInputController.hideSoftInput(mContext, mEdit);
                        break;
                    }
                }
            }

        });
    }

    @Override
    public void showEdit(int showX, int showY) {
        resetEdit();
        mWPScribbleTextView.setEmojiBtnVisible(true);
    }

    private void resetEdit() {
        // Full width, pinned to the bottom, with a bottom margin equal to the keyboard height so
        // the edit sits right above the keyboard.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.setMargins(0,0, 0, mWPScribbleTextView.getKeyBoardHeight());
        mEdit.setLayoutParams(params);
        mEdit.setVisibility(View.VISIBLE);
        mWPScribbleTextView.setBigEditBgVisible(true);
        mEdit.requestFocus();
        // Puts the cursor after any text already present, such as text restored from a tapped
        // view.
        mEdit.setSelection(mEdit.length());
    }

    @Override
    public void hideEdit(int addTextIndex, WPTextView oldTab) {
        mEdit.clearFocus();
        mEdit.setVisibility(View.INVISIBLE);
        mWPScribbleTextView.setBigEditBgVisible(false);
        mWPScribbleTextView.setEmojiBtnVisible(false);
        // Text that trims to empty, such as only spaces, adds no view; the edit is cleared either
        // way.
        String text = mEdit.getText().toString().trim();
        if (!text.equals("")){
            addView(text, addTextIndex,oldTab);
        }
        mEdit.setText("");
    }

    @Override
    public void addView(String text, int addTextIndex, WPTextView oldTab) {
        // Inflated with no parent; addViewToTextParent attaches it.
        WPBigTextView newTab = (WPBigTextView) LayoutInflater.from(mContext).inflate(R.layout.wpscribble_big_text_view, null);
        // Width is capped at the screen width so long text wraps instead of running off screen.
        newTab.setMaxWidth(screenWidth);
        newTab.setText(text);
        newTab.setTextColor(mEdit.getCurrentTextColor());
        addViewToTextParent(newTab, addTextIndex);
        mWPScribbleTextView.setSelectView(newTab);
        newTab.setOnTouchListener(new BigTextMoveListener(newTab));

        int showX = mWPScribbleTextView.getClickShowX();
        int showY = mWPScribbleTextView.getClickShowY();
        // Fresh text is measured with no constraints so its natural size can be used to centre it.
        if(isAddText(addTextIndex)){
            //默认居中
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED);
            newTab.measure(widthSpec,heightSpec);
            int tabWidth = newTab.getMeasuredWidth();
            int tabHeight = newTab.getMeasuredHeight();
            int destLeft;
            // Emoji text is centred on the tap X and doubled in size; the detector gets the same
            // scale under the view key, so later pinch gestures start from 2.
            if(EmojiconHandler.isEmojicon(mContext,text)){
                destLeft = showX - tabWidth / 2;
                newTab.setScale(2);
                mWPScribbleTextView.getScribbleView().getDetector().setScaleAndDegree(newTab.getViewKey(),2,0);
            }else {
                // Plain text is centred across the screen, e.g. screen 1080 and width 400 give
                // left 340.
                destLeft = (screenWidth - tabWidth) / 2;
            }
            // Vertically the view is centred on the tap Y, e.g. tap 900 and height 100 give top
            // 850.
            int destTop = showY-tabHeight/2;
            setViewPosition(newTab, destLeft, destTop);
        }else {
            // Re-edited text goes back to the stored click position and copies the old view's
            // scale and rotation, also into the detector, so editing keeps its transform.
            setViewPosition(newTab, showX, showY);
            if(oldTab instanceof WPBigTextView){
                WPBigTextView bigOldTab = (WPBigTextView)oldTab;
                newTab.setScale(bigOldTab.getScale());
                newTab.setDegree(bigOldTab.getDegree());
                mWPScribbleTextView.getScribbleView().getDetector().setScaleAndDegree(newTab.getViewKey(), bigOldTab.getScale(), bigOldTab.getDegree());
            }
        }

    }

    @Override
    public void onModeOn(String text) {
        // Restores text returned by onModeOff and reopens the edit.
        mEdit.setText(text);
        resetEdit();
        mWPScribbleTextView.setEmojiBtnVisible(true);
    }

    @Override
    public String onModeOff() {
        // Hides the edit without adding a view and returns its raw, untrimmed text for a later
        // onModeOn.
        mWPScribbleTextView.setEmojiBtnVisible(false);
        mEdit.setVisibility(View.INVISIBLE);
        mWPScribbleTextView.setBigEditBgVisible(false);
        return mEdit.getText().toString();
    }

    private void setViewPosition(View v, int destLeft, int destTop){
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // The large negative right and bottom margins enlarge the space the FrameLayout offers
        // when measuring, so a view placed near the right or bottom edge keeps its wrapped size
        // instead of being squeezed.
        params.setMargins(destLeft,destTop,-10000,-10000);
        v.setLayoutParams(params);
    }

    class BigTextMoveListener extends MyMoveListener {

        private WPTextView v;

        public BigTextMoveListener(View v) {
            super(v);
            this.v = (WPTextView)v;
        }

        @Override
        public boolean touchEnabled() {
            // Drags and taps are ignored unless the scribble view allows editing.
            return mWPScribbleTextView.isEditEnabled();
        }

        @Override
        public void onDown() {
            // Touching a view selects it before any move happens.
            mWPScribbleTextView.setSelectView(v);
        }

        @Override
        public void onMove(int action, int destLeft, int destTop, int viewWidth, int viewHeight) {
            if(action==MotionEvent.ACTION_MOVE){
                // While moving, only the drawn bounds shift and no layout pass runs; on release
                // the position goes into layout params so the next layout keeps it.
                v.setLeft(destLeft);
                v.setTop(destTop);
                v.setRight(destLeft + viewWidth);
                v.setBottom(destTop + viewHeight);
            }else if(action==MotionEvent.ACTION_UP){
                setViewPosition(v, destLeft, destTop);
            }
        }

        @Override
        public void onTap(int showX, int showY) {
            // Position and index are read before removeView; after removal indexOfChild would
            // return -1.
            int left = v.getLeft();
            int top = v.getTop();
            int index = mTextParent.indexOfChild(v);
            mTextParent.removeView(v);
            mEdit.setText(v.getText());
            mEdit.setTextColor(v.getCurrentTextColor());
            // Passes 2 with the view's left and top, where the line helper passes 1 with the tap X
            // and the line's top.
            mWPScribbleTextView.clickOnTextView(2,left, top, index, v);
        }
    }
}
