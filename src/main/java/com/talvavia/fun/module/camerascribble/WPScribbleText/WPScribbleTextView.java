/*
 * Edits text on top of the scribble screen in one of two modes, each run by its own helper: a
 * single-line edit and a big-text edit. Callers use clickOnScribble or clickOnTextView to raise
 * the soft keyboard, and the keyboard callbacks inherited from KeyboardListenerView then have the
 * helper show its edit or, on hide, call the helper's hideEdit with addIndex and refTextView. The
 * emoji popup, mode button, tips and color view are shown and hidden around this cycle. setViews
 * must run before isEditEnabled or setEmojiBtnVisible, which use the views it stores.
 */
package com.talvavia.fun.module.camerascribble.WPScribbleText;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.module.camerascribble.ScribbleDraw.ScribbleColorView;
import com.talvavia.fun.module.camerascribble.ScribbleView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.view.WPTextView;
import com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper.WPBigTextViewHelper;
import com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper.WPLineTextViewHelper;
import com.talvavia.fun.module.camerascribble.WPScribbleText.viewhelper.WPTextViewHelper;
import com.talvavia.fun.module.cameratip.TipUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.SoftInputController;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * 最上层的文字编辑View
 * MODE_TEXT_LINE单行文字
 * MODE_BIG_TEXT大字模式
 */
public class WPScribbleTextView extends KeyboardListenerView implements View.OnClickListener, EmojiconGridView.OnEmojiconClickedListener, EmojiconsPopup.OnEmojiconBackspaceClickedListener {

    public static final String TAG = WPScribbleTextView.class.getName();
    public static final int MODE_TEXT_LINE = 1;
    public static final int MODE_BIG_TEXT = 2;
    private Context mContext;
    private WPLineTextViewHelper lineHelper;
    private WPBigTextViewHelper bigHelper;

    /**
     * getHelper() picks the helper from this value, and any value other than the two mode
     * constants makes it throw.
     */
    private int mMode = MODE_BIG_TEXT;

    /**
     * Soft input is shown and hidden through this edit, not through the two text edits.
     */
    private EditText mFocusEdit;
    private EmojiconEditText mLineEdit;
    private EmojiconEditText mBigEdit;
    private ImageView mEmojiBtn;
    private ImageView mModeBtn;
    private ImageView mModeBgRect;
    private FrameLayout mTextParent;
    private FrameLayout mBigEditBg;
    private SimpleTextWatcher simpleTextWatcher;

    private EmojiconsPopup mEmojiPopup;

    private int clickShowX;  // 键盘即将显示时，用户点击的横坐标
    private int clickShowY;  // 键盘即将显示时，用户点击的纵坐标

    private boolean layoutEnabled = true;  //是否执行布局
    private boolean editEnabled = true;  //是否允许edit模式

    /**
     * Set to -1 with refTextView null for a tap on empty space; clickOnTextView supplies both
     * otherwise, and both go to hideEdit when the keyboard hides.
     */
    private int addIndex = -1;
    private WPTextView refTextView;  // 编辑已有文字时指向对应的子View

    private ScribbleColorView.OnColorChangeListener onColorChangeListener;

    private boolean isPlayingVideo;

    public WPScribbleTextView(Context context) {
        super(context);
        init();
    }

    public WPScribbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mContext = getContext();
        // The layout must be inflated before initViews looks up its children, and initData must
        // run before initEvents because initEvents registers the watcher that initData creates.
        LayoutInflater.from(mContext).inflate(R.layout.wpscribble_text_view, this);
        initData();
        initViews();
        initEvents();
    }

    private void initData() {
        simpleTextWatcher = new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any change in either edit hides the scribble text tip.
                TipUtil.getInstance().getScribbleTextTip().onHideTip();
            }
        };
        onColorChangeListener = new ScribbleColorView.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                // Color picks recolor only the big-text edit.
                mBigEdit.setTextColor(color);
            }
        };
    }

    private void initViews() {
        mFocusEdit = (EditText) findViewById(R.id.wpscribble_focus_edit);
        mLineEdit = (EmojiconEditText) findViewById(R.id.wpscribble_line_edit);
        mBigEdit = (EmojiconEditText) findViewById(R.id.wpscribble_big_edit);
        mEmojiBtn = (ImageView) findViewById(R.id.wpscribble_emoji_btn);
        mModeBtn = (ImageView) findViewById(R.id.wpscribble_mode_btn);
        mModeBgRect = (ImageView) this.findViewById(R.id.wpscribble_mode_btn_bg_rect);
        mTextParent = (FrameLayout) findViewById(R.id.wpscribble_text_parent);
        mBigEditBg = (FrameLayout) findViewById(R.id.wpscribble_big_edit_bg);

        lineHelper = new WPLineTextViewHelper(mLineEdit, this);
        bigHelper = new WPBigTextViewHelper(mBigEdit, this);

        // The popup is anchored to this view.
        mEmojiPopup = new EmojiconsPopup(this, mContext);
    }

    private void initEvents() {
        mModeBtn.setOnClickListener(this);
        mEmojiBtn.setOnClickListener(this);
        mEmojiPopup.setOnEmojiconClickedListener(this);
        mEmojiPopup.setOnEmojiconBackspaceClickedListener(this);

        mLineEdit.addTextChangedListener(simpleTextWatcher);
        mBigEdit.addTextChangedListener(simpleTextWatcher);

    }

    @Override
    public void onClick(View v) {
        if (v == mModeBtn) {
            TipUtil.getInstance().getScribbleBigTextTip().onHideTip();   // 点击模式按钮时隐藏大字提示
            if (mEmojiPopup.isShowing()) {
                mEmojiPopup.dismiss();
            }
            // onModeOff runs on the old helper before the mode flips, and its returned text goes
            // to the new helper's onModeOn, so typed text carries over to the other mode.
            String text = getHelper().onModeOff();
            if (mMode == MODE_BIG_TEXT) {
                mMode = MODE_TEXT_LINE;
            } else if (mMode == MODE_TEXT_LINE) {
                mMode = MODE_BIG_TEXT;
            }
            getHelper().onModeOn(text);
        } else if (v == mEmojiBtn) {
            if (!mEmojiPopup.isShowing()) {
                // The popup covers the keyboard area: full screen width by the stored keyboard
                // height, and getKeyBoardHeight throws if no height has been stored yet.
                mEmojiPopup.setSize(ScreenUtil.getScreenWidth(mContext), getKeyBoardHeight());
                mEmojiPopup.showAtBottom();
            } else {
                mEmojiPopup.dismiss();
            }
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        if (mBigEdit.isShown()) {
            // A synthetic DEL key event makes the edit delete as it would for the soft keyboard's
            // backspace; emoji input only ever targets the big-text edit.
            KeyEvent event = new KeyEvent(0, 0, 0,
                    KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            mBigEdit.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        if (mBigEdit.isShown()) {
            int index = mBigEdit.getSelectionStart();
            Editable editable = mBigEdit.getText();
            // Inserts at the selection start without replacing any selected text.
            editable.insert(index, emojicon.getEmoji());
        }
    }

    @Override
    public void keyBoardShow(boolean firstTimeShow) {
        // Only the first real show calls clickShow here; later shows go through clickOnScribble
        // and clickOnTextView, which call it themselves.
        if (firstTimeShow) {
            clickShow();
        }
    }

    @Override
    public void keyBoardHide() {
        if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        }
        TipUtil.getInstance().getScribbleBigTextTip().hideTip();
        mModeBtn.setVisibility(View.INVISIBLE);
        clickHide();
        keyBoardHideShowTip();
    }

    /**
     * Records whether the text tip was up when editing began so keyBoardHideShowTip can bring it
     * back; otherwise the filter tip is shown unless a video is playing.
     */
    private boolean isScribbleTextTipShow;

    private void keyBoardShowHideTip() {
        isScribbleTextTipShow = TipUtil.getInstance().getScribbleTextTip().isShowTip();
        TipUtil.getInstance().getScribbleTextTip().hideTip();
        TipUtil.getInstance().getScribbleFilterTip().hideTip();
    }

    private void keyBoardHideShowTip() {
        if (isScribbleTextTipShow) {
            TipUtil.getInstance().getScribbleTextTip().onShowTip();
        } else {
            if (!isPlayingVideo) {  // 播放视频时不显示滤镜提示
                TipUtil.getInstance().getScribbleFilterTip().onShowTip();
            }
        }
    }

    /**
     * 当用在scribble页面时
     */
    public void clickOnScribble(int x, int y) {
        if (isKeyBoardShow()) {  // 在edit模式
            // A tap while editing only lowers the keyboard; cleanup follows in keyBoardHide once
            // the hide event arrives.
            SoftInputController.hideSoftInput(mContext, mFocusEdit);
        } else {  // 在空白模式
            clickShowX = x;
            clickShowY = y;
            // Clearing these marks the coming edit as new text rather than an edit of an existing
            // view.
            addIndex = -1;
            refTextView = null;
            SoftInputController.showSoftInput(mContext, mFocusEdit);
            clickShow();
        }
    }

    public void clickOnTextView(int mode, int x, int y, int addIndex, WPTextView refTextView) {
        if (isKeyBoardShow()) {
            LogUtil.e(TAG, "text is not clickable when keyboard show");
        } else {
            // The caller's mode is taken so that the helper matches the text being edited.
            mMode = mode;
            clickShowX = x;
            clickShowY = y;
            this.addIndex = addIndex;
            this.refTextView = refTextView;
            SoftInputController.showSoftInput(mContext, mFocusEdit);
            clickShow();
        }
    }

    private void clickShow() {
        TipUtil.getInstance().getScribbleBigTextTip().onShowTip();
        mModeBtn.setVisibility(View.VISIBLE);
        // On the very first tap the keyboard has not shown yet, so only the tip and mode button
        // appear; the edit is shown when keyBoardShow(true) calls this again after the flag is
        // cleared.
        if (!firstShowKeyboard()) {
            getHelper().showEdit(clickShowX, clickShowY);
            keyBoardShowHideTip();
        }
    }

    private void clickHide() {
        getHelper().hideEdit(addIndex, refTextView);
    }

    private WPTextViewHelper getHelper() {
        if (mMode == MODE_TEXT_LINE) {
            return lineHelper;
        } else if (mMode == MODE_BIG_TEXT) {
            return bigHelper;
        } else {
            throw new RuntimeException("mode not found : " + mMode);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutEnabled) {
            // Skipping super.onLayout leaves every child where it was last placed.
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void setLayoutEnabled(boolean f) {
        layoutEnabled = f;
    }

    public boolean isEditEnabled() {
        // Editing is refused while the keyboard is up or while the scribble view reports a
        // detector in progress.
        return editEnabled && !isKeyBoardShow() && !mScribbleView.isDetectorPerformed();
    }

    /**
     * 键盘显示时用户点击的位置
     */
    public int getClickShowX() {
        return clickShowX;
    }

    public int getClickShowY() {
        return clickShowY;
    }

    public FrameLayout getTextParent() {
        return mTextParent;
    }

    /**
     * 当前选中的文字View
     */
    private WPTextView mSelectTextView;

    public void setSelectView(WPTextView v) {
        mSelectTextView = v;
    }

    public void setEditEnabled(boolean b) {
        editEnabled = b;
    }

    public void setBigEditBgVisible(boolean b) {
        mBigEditBg.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setEmojiBtnVisible(boolean b) {
        mEmojiBtn.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        mModeBgRect.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
        mColorView.setVisible(b);
        // The listener is attached only while the buttons are visible, so color picks reach the
        // big-text edit only then.
        mColorView.setOnColorChangeListener(b ? onColorChangeListener : null);
    }

    public void setViews(ScribbleView scribbleView, ScribbleColorView colorView) {
        mScribbleView = scribbleView;
        mColorView = colorView;
    }

    private ScribbleColorView mColorView;
    private ScribbleView mScribbleView;

    public ScribbleView getScribbleView() {
        return mScribbleView;
    }

    public void onShow(boolean isPlayVideo) {   // 开启键盘监听并恢复文字颜色
        isPlayingVideo = isPlayVideo;
        setDetectEnabled(true);
        // Falls back to -1 when nothing is saved, which as an ARGB int is opaque white.
        mBigEdit.setTextColor(PrefUtil.getInstance().getInt("edit_color", -1));
    }

    public void onClear() {
        if (mEmojiPopup.isShowing()) {
            mEmojiPopup.dismiss();
        }
        // Detection is turned off first so keyboard events during teardown trigger no callbacks.
        setDetectEnabled(false);
        mTextParent.removeAllViews();
        mLineEdit.setText("");
        mBigEdit.setText("");
        mLineEdit.setVisibility(View.INVISIBLE);
        mBigEdit.setVisibility(View.INVISIBLE);
        setBigEditBgVisible(false);
        mEmojiBtn.setVisibility(View.INVISIBLE);
        mModeBtn.setVisibility(View.INVISIBLE);
        mModeBgRect.setVisibility(View.INVISIBLE);
        TipUtil.getInstance().getScribbleBigTextTip().hideTip();
        editEnabled = true;
        addIndex = -1;
        refTextView = null;

        // The current color is saved so the next onShow restores it.
        PrefUtil.getInstance().setInt("edit_color", mBigEdit.getCurrentTextColor());

    }

    /**
     * 获取画上去的最长的文字
     */
    public String getOverlayText() {
        String longestText = "";
        for (int i = 0; i < mTextParent.getChildCount(); i++) {
            // Every child of mTextParent must be a WPTextView or this cast throws.
            WPTextView wpTextView = (WPTextView) mTextParent.getChildAt(i);
            String text = wpTextView.getText().toString().trim();
            // Strictly greater keeps the first of equal lengths; example: "ab", "cd", "xyz"
            // returns "xyz", and an empty parent returns "".
            if (text.length() > longestText.length()) {
                longestText = text;
            }
        }
        return longestText;
    }

    public Bitmap getDrawCache() {
        mTextParent.setDrawingCacheEnabled(true);
        // Destroying the old cache forces getDrawingCache to redraw the current texts; the next
        // call frees the returned bitmap, so copy it if it must outlive that.
        mTextParent.destroyDrawingCache();
        return mTextParent.getDrawingCache();
    }

    /****** 暴露给外界的方法 **************************************************************/

    public void setScale(float scale) {
        // setScale, setDegree and getViewKey need a selected text view; gestureEnabled checks for
        // one, these do not.
        mSelectTextView.setScale(scale);
    }

    public void setDegree(float deg) {
        mSelectTextView.setDegree(deg);
    }

    public boolean gestureEnabled() {
        // Gestures work only outside editing, with a text selected that itself allows them.
        return editEnabled && !isKeyBoardShow() && mSelectTextView != null && mSelectTextView.gestureEnabled();
    }

    public String getViewKey() {
        return mSelectTextView.getViewKey();
    }
}
