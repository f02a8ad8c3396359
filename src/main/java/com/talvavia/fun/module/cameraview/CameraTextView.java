/*
 * A full-screen text composer on the camera pager: the user types a short caption, picks a view
 * time, and sends it as a text snap, adds it to their story, saves it as an image or shares it
 * externally. Focus changes on the edit box drive the layout: focus hides the send bars and locks
 * pager swiping, losing focus shows the public or private send bar depending on the personal-mode
 * flag set by onIsPersonal/onIsNotPersonal. setViews must be called before any send, cancel or
 * focus handler runs, since those use the pager, receiver picker and camera view it stores. The
 * text is rendered off-screen into a bitmap file for downloads and external shares.
 */
package com.talvavia.fun.module.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.share.ShareUtil;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.module.camerareceiver.MsgReceiverCallback;
import com.talvavia.fun.module.camerareceiver.MsgReceiverManager;
import com.talvavia.fun.module.camerareceiver.MsgReceiverView;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraresource.CameraResourceTask;
import com.talvavia.fun.module.camerascribble.TimeWheelView;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.mbox.MagicBoxManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.AlbumUtil;
import com.talvavia.fun.utils.BitmapUtil;
import com.talvavia.fun.utils.IMMHelper;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Owns two mutually exclusive send bars, public and private, plus the shared edit box; the private
 * bar applies only while isPersonal is true.
 */
public class CameraTextView extends RelativeLayout {

    private static final String TAG = "CameraTextView";

    private Context mContext;

    private EditText mEditText;                     //输入文本框
    private ImageButton mTextCancelBtn;             //取消按钮
    private TextView mTextCount;                    //文本输入限制数

    private RelativeLayout mTextSendClockLay;              //长按倒计时
    private TextView mTextSendClock;                //长按倒计时文本
    private ImageButton mTextSendDownload;          //文本下载按钮
    private ImageView mTextSendAddToStory;          //文本加入我的故事按钮
    private LinearLayout mTextSendLay;              //文本发送区域
    private CameraSendBtnView mTextSendBtn;         //文本发送按钮;

    private TextView mTextPersonalNameHead;         //文本顶部提示
    private TextView mTextPersonalSendName;         //文本发送显示对象
    private ImageButton mTextPersonalDownload;      //文本私发图片下载
    private CameraSendBtnView mTextPersonalSendBtn; //文本私发按钮
    private RelativeLayout mTextPersonalSendClockLay;       //文本私发倒计时
    private TextView mTextPersonalSendClock;        //文本私发倒计时文本
    private RelativeLayout mTextPersonalSendLay;    //文本私发区域

    private CameraPagerView mCameraPagerView;
    private MsgReceiverView mMsgReceiverView;

    private static final int TEXT_MAX_LENGTH = 40; //文本发送长度限制

    /**
     * Top padding while unfocused: 0.382 of the screen height, e.g. 733 px on a 1920 px screen, so
     * the caption sits low and centred.
     */
    private int editPaddingTopEdit = 0;                         //编辑框未获得焦点时的paddingTop
    /**
     * Padding while focused; top equals bottom equals twice the side padding, so the text moves up
     * above the keyboard.
     */
    private int editPaddingTop = 0, editPaddingLeft = 0;
    private int editPaddingRight = 0, editPaddingBottom = 0;
    /**
     * 长按倒计时的文本属性(秒)
     */
    private int viewTime = 5;
    private TextureCameraView mTextureCameraView;

    /**
     * Set by onIsPersonal and cleared by onIsNotPersonal; selects which send bar onTextUnFocus
     * shows and which handler a send uses.
     */
    private boolean isPersonal;
    /**
     * Receiver of a private send; MsgReceiverManager.STORY_UID here means the private send goes to
     * the user's own story.
     */
    private int personalRecvUid;
    /**
     * Routes private uploads through MagicBoxManager instead of SnapManager and changes the
     * follow-up tab action.
     */
    private boolean isFromMagicBox;

    public CameraTextView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * Must run before the user can act, because send, cancel, focus and back handling dereference
     * the three views stored here without null checks.
     */
    public void setViews(CameraPagerView cameraPagerView) {
        mCameraPagerView = cameraPagerView;
        mMsgReceiverView = cameraPagerView.getMsgReceiverView();
        mTextureCameraView = cameraPagerView.getTextureCameraView();
    }


    private void init() {
        // Inflating with this as root attaches the layout children directly, so the findViewById
        // calls below resolve against this view.
        LayoutInflater.from(mContext).inflate(R.layout.camera_text_lay, this);

        initViews();
        initEditView();
        initEvents();
    }

    private void initViews() {
        mEditText = (EditText) findViewById(R.id.camera_edit_text);
        mTextCancelBtn = (ImageButton) findViewById(R.id.camera_text_cancel);
        mTextCount = (TextView) findViewById(R.id.camera_text_count);

        mTextSendLay = (LinearLayout) findViewById(R.id.camera_text_send_lay);
        mTextSendBtn = (CameraSendBtnView) findViewById(R.id.camera_text_send_btn);
        mTextSendClock = (TextView) findViewById(R.id.camera_text_send_clock);
        mTextSendClockLay = (RelativeLayout) findViewById(R.id.camera_text_send_clock_lay);
        mTextSendDownload = (ImageButton) findViewById(R.id.camera_text_send_download);
        mTextSendAddToStory = (ImageView) findViewById(R.id.camera_text_send_addtostory);

        mTextPersonalNameHead = (TextView) findViewById(R.id.camera_text_personal_name_head);
        mTextPersonalSendName = (TextView) findViewById(R.id.camera_text_personal_send_name);
        mTextPersonalSendLay = (RelativeLayout) findViewById(R.id.camera_text_personal_send_lay);
        mTextPersonalSendBtn = (CameraSendBtnView) findViewById(R.id.camera_text_personal_send_btn);
        mTextPersonalSendClock = (TextView) findViewById(R.id.camera_text_personal_send_clock);
        mTextPersonalSendClockLay = (RelativeLayout) findViewById(R.id.camera_text_personal_send_clock_lay);
        mTextPersonalDownload = (ImageButton) findViewById(R.id.camera_text_personal_send_download);
    }

    private void initEditView() {
        int screenHeight = ScreenUtil.getScreenHeight(mContext);
        editPaddingLeft = editPaddingRight = ScreenUtil.dip2px(mContext, 25);
        // If dip2px returns 75, sides are 75 px and top/bottom 150 px.
        editPaddingBottom = editPaddingTop = editPaddingLeft * 2;
        editPaddingTopEdit = (int) (screenHeight * 0.382);
        // Starts in the unfocused layout, matching what onTextUnFocus restores.
        mEditText.setPadding(editPaddingLeft, editPaddingTopEdit, editPaddingRight, editPaddingBottom);
    }

    /**
     * Only sets state and header text; the private send bar itself appears once the edit box loses
     * focus with non-blank text.
     */
    public void onIsPersonal(int recvUid, String recvName, boolean isFromMagicBox) {
        isPersonal = true;
        personalRecvUid = recvUid;
        this.isFromMagicBox = isFromMagicBox;
        mTextPersonalSendName.setText("至：" + recvName);
        mTextPersonalNameHead.setText("发送给" + recvName);
        mTextPersonalNameHead.setVisibility(View.VISIBLE);
    }

    public void onIsNotPersonal() {
        isPersonal = false;
        mTextPersonalNameHead.setVisibility(View.GONE);
    }

    private void initEvents() {
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                LogUtil.d(TAG, "onTextChanged called -->" + s);
                boolean hasEnterKey = false;

                int length = s.length();
                for (int i = 0; i < length; i++) {
                    if (s.charAt(i) == '\n') {
                        hasEnterKey = true;
                        break;
                    }
                }
                // Enter is treated as "done": newlines and carriage returns are stripped and focus
                // is dropped, which runs onTextUnFocus. The nested call from setText sees no
                // newline and refreshes the counter.
                if (hasEnterKey) {
                    mEditText.setText(s.toString().replace("\n", "").replace("\r", ""));
                    mEditText.clearFocus();
                    IMMHelper.hideSoftInput(mContext, getWindowToken());
                    return;
                }


                // Over-long input, e.g. a 45-character paste, is cut to 40; the nested call then
                // shows 0 remaining. The selection is moved because setText would otherwise leave
                // the cursor at the start.
                if (length > TEXT_MAX_LENGTH) {
                    mEditText.setText(s.subSequence(0, TEXT_MAX_LENGTH));
                    mEditText.setSelection(TEXT_MAX_LENGTH);
                } else {
                    // Remaining characters, e.g. 12 typed shows 28.
                    mTextCount.setText("" + (TEXT_MAX_LENGTH - length));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    onTextFocus();
                } else {
                    onTextUnFocus();
                }
            }
        });

        // Detects the soft keyboard closing by layout size rather than a callback, so dismissing
        // it with the system back key also ends editing.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastHeightDifference = 0;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                //r will be populated with the coordinates of your view that area still visible.
                getWindowVisibleDisplayFrame(r);//可见区域

                int screenHeight = getRootView().getHeight();//总高度
                // Example: root 1920 px and visible frame 1200 px gives 720, read as keyboard
                // shown; a difference under 100 px is read as hidden.
                int heightDifference = screenHeight - (r.bottom - r.top);       //总高度与可见区域高度之差，即键盘高度
                if (heightDifference < 100) {
                    // Only the transition from shown to hidden clears focus, so ordinary relayouts
                    // while the keyboard stays hidden do nothing.
                    if (lastHeightDifference >= 100 && mEditText.isFocused()) {
                        mEditText.clearFocus();
                    }
                } else if (lastHeightDifference < 100) {
                }
                // Remembered across callbacks so the next layout can detect the transition.
                lastHeightDifference = heightDifference;
            }
        });

        mTextCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing text first makes onTextUnFocus take its blank branch, hiding both send
                // bars and re-enabling swiping before the pager returns to the camera.
                mEditText.setText("");
                mEditText.clearFocus();
                onTextUnFocus();
                mCameraPagerView.jumpToCamera();
            }
        });
        // One listener serves both clock buttons; the clicked view picks which send bar is faded
        // out while the time wheel is open.
        OnClickListener clockListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final View lay;
                if (v == mTextSendClockLay) {
                    lay = mTextSendLay;
                } else if (v == mTextPersonalSendClockLay) {
                    lay = mTextPersonalSendLay;
                } else {
                    // Any other view is ignored so no bar is hidden without a wheel to restore it.
                    return;
                }
                Animation anim = new AlphaAnimation(1, 0f);
                anim.setDuration(50);
                // The bar is set INVISIBLE only after the 50 ms fade, keeping its space in the
                // layout.
                anim.setAnimationListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        lay.setVisibility(View.INVISIBLE);
                    }
                });
                lay.startAnimation(anim);
                // The wheel is anchored on the public clock layout for both modes, and opens on
                // the current viewTime.
                TimeWheelView.showFlashTimeWheel(mContext, mTextSendClockLay, viewTime, new TimeWheelView.WheelSelectListener() {
                    @Override
                    public void onSelected(int time) {
                        viewTime = time;
                        mTextSendClock.setText(viewTime + "");
                        // Both labels are updated so switching between public and private mode
                        // shows the same value.
                        mTextPersonalSendClock.setText(viewTime + "");

                        lay.setVisibility(View.VISIBLE);
                        Animation anim = new AlphaAnimation(0.3f, 1.0f);
                        anim.setDuration(200);
                        lay.startAnimation(anim);
                    }
                });
            }
        };
        mTextSendClockLay.setOnClickListener(clockListener);

        mTextPersonalSendClockLay.setOnClickListener(clockListener);

        OnClickListener textDownloadListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the current untrimmed text as rendered by generateShareTextBitmap; the
                // path passed on is empty if rendering failed.
                String path = generateShareTextBitmap(mContext, mEditText.getText().toString());
                AlbumUtil.savePictureToAlbum(mContext, path, true);
            }
        };
        mTextSendDownload.setOnClickListener(textDownloadListener);
        mTextPersonalDownload.setOnClickListener(textDownloadListener);

        mTextSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
        mTextPersonalSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPersonalSend();
            }
        });
        mTextSendAddToStory.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddToMyStory();
            }
        });
    }

    /**
     * Swiping is re-enabled first because the receiver picker is shown over the pager; the actual
     * upload happens only in the picker's onSend callback.
     */
    private void onSend() {
        mCameraPagerView.setScrollEnabled(true);
        mMsgReceiverView.setVisibility(View.VISIBLE);
        mMsgReceiverView.setClickable(true);
        mMsgReceiverView.onShow(new MsgReceiverCallback() {
            @Override
            public void onSend(ArrayList<Integer> uidList, boolean isAddToStory, int shareWhere) {
                // Built inside the callback so it reflects the text and viewTime at the moment the
                // user confirms.
                CameraResource cr = getCameraResource();

                // External sharing runs before the text is cleared below, since it reads the edit
                // box directly.
                shareText(mContext, shareWhere, mEditText.getText().toString(), (int) cr.getViewTime());

                // An empty receiver list skips the snap upload, so a story-only or share-only send
                // creates no snap.
                if (uidList.size() != 0) {
                    WPSnap snap = SnapManager.getInstance().onUploadStart(cr, uidList, "", "", "");
                    SnapManager.getInstance().onUploadSuccess(snap, "", "", "", false);
                }
                if (isAddToStory) {
                    Story story = StoryManager.getInstance().constructMyStory(cr, "", "", "");
                    StoryManager.getInstance().onMyStoryUploadSuccess(story, "", "", "");
                }

                mTextSendLay.setVisibility(INVISIBLE);
                mEditText.setText("");
                // With receivers the right tab is shown, otherwise the left one.
                if (uidList.size() != 0) {
                    ((MainActivity) mContext).showTab(MainTabView.PAGE_RIGHT);
                } else {
                    ((MainActivity) mContext).showTab(MainTabView.PAGE_LEFT);
                }
                // The short delay lets the tab switch happen before the pager jumps back to the
                // camera and the picker is hidden.
                mMsgReceiverView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCameraPagerView.jumpToCamera();
                        mMsgReceiverView.setVisibility(View.GONE);
                    }
                }, 20);
            }

            @Override
            public void onBack() {

            }
        });
    }

    private void onPersonalSend() {
        // The story sentinel uid reuses the add-to-story path instead of uploading a snap.
        if (personalRecvUid == MsgReceiverManager.STORY_UID) {    //addToStory
            onAddToMyStory();
            ((MainActivity) mContext).hideSelfStory();
        } else {
            mCameraPagerView.setScrollEnabled(true);
            ArrayList<Integer> uidList = new ArrayList<>();
            uidList.add(personalRecvUid);
            CameraResource cr = getCameraResource();
            if(isFromMagicBox){
                WPSnap snap=MagicBoxManager.getInstance().onUploadStart(cr, uidList, "", "", "");
                MagicBoxManager.getInstance().onUploadSuccess(snap, "", "", "", false);
            }else{
                WPSnap snap = SnapManager.getInstance().onUploadStart(cr, uidList, "", "", "");
                SnapManager.getInstance().onUploadSuccess(snap, "", "", "", false);
            }
            ((MainActivity) mContext).showTab(MainTabView.PAGE_RIGHT);

            // Magic-box sends only toggle the magic view; regular sends also bump the receiver in
            // the recent-contact list.
            if (isFromMagicBox) {
                ((MainActivity)mContext).setMagicVisible();
            } else {
                MsgReceiverManager.getInstance().updateRecentContact(personalRecvUid);
            }
            mCameraPagerView.jumpToCamera();
        }
        // Both branches end by clearing the draft and leaving personal mode, in the composer and
        // in the camera view.
        mTextPersonalSendLay.setVisibility(INVISIBLE);
        mEditText.setText("");
        ((MainActivity) mContext).hideLeftRightTab(false);
        onIsNotPersonal();
        mTextureCameraView.onIsNotPersonal(false);
        mTextureCameraView.showTakeView();
    }

    /**
     * Publishes straight to the user's story with no receiver picker, then returns to the camera
     * on the left tab.
     */
    private void onAddToMyStory() {
        mCameraPagerView.setScrollEnabled(true);
        CameraResource cr = getCameraResource();
        Story story = StoryManager.getInstance().constructMyStory(cr, "", "", "");
        StoryManager.getInstance().onMyStoryUploadSuccess(story, "", "", "");
        mTextSendLay.setVisibility(INVISIBLE);
        ((MainActivity) mContext).showTab(MainTabView.PAGE_LEFT);

        mCameraPagerView.jumpToCamera();
        mEditText.setText("");
    }

    /**
     * 获取当前需要上传的文本资源
     */
    private CameraResource getCameraResource() {
        // Trimmed, unlike the text used for downloads and shares, so leading or trailing spaces
        // never reach the upload.
        String text = mEditText.getText().toString().trim();
        CameraResource cr = new CameraResource();
        cr.setMediaType(CameraResource.MEDIA_TYPE_TEXT);
        cr.setViewTime(viewTime);
        cr.setOverlayText(text);
        return cr;
    }

    public void focusText() {
        mEditText.requestFocus();
    }

    private void onTextFocus() {
        // The header stays only in personal mode; both send bars hide while typing.
        mTextPersonalNameHead.setVisibility(isPersonal ? View.VISIBLE : View.GONE);
        mTextPersonalSendLay.setVisibility(View.GONE);
        mTextSendLay.setVisibility(View.GONE);
        mEditText.setPadding(editPaddingLeft, editPaddingTop, editPaddingRight, editPaddingBottom);
        // Locked so horizontal drags while typing don't move the pager.
        mCameraPagerView.setScrollEnabled(false);
        IMMHelper.showSoftInput(mEditText, mContext);
        // Cursor goes to the end so typing appends to an existing draft.
        mEditText.setSelection(mEditText.getText().length());
    }

    private void onTextUnFocus() {
        String text = mEditText.getText().toString();
        // Whitespace-only text counts as empty: it is cleared and the composer returns to its idle
        // state with swiping enabled.
        if (text.trim().equals("")) {
            mEditText.setText("");
            mTextPersonalNameHead.setVisibility(isPersonal ? View.VISIBLE : View.GONE);
            mTextPersonalSendLay.setVisibility(View.GONE);
            mTextSendLay.setVisibility(View.GONE);

            mCameraPagerView.setScrollEnabled(true);
            mEditText.setPadding(editPaddingLeft, editPaddingTopEdit, editPaddingRight, editPaddingBottom);
        } else {
            mTextPersonalNameHead.setVisibility(View.GONE);
            mTextPersonalSendLay.setVisibility(isPersonal ? View.VISIBLE : View.GONE);
            mTextSendLay.setVisibility(isPersonal ? View.GONE : View.VISIBLE);

            // With a draft showing, swiping stays locked so the pager can't be swiped while a
            // draft is shown; leaving goes through cancel or a send.
            mCameraPagerView.setScrollEnabled(false);
            mEditText.setPadding(editPaddingLeft, editPaddingTopEdit, editPaddingRight, editPaddingBottom);
        }
        IMMHelper.hideSoftInput(mContext, getWindowToken());
    }

    /**
     * Returns true when handled: first the open receiver picker is closed, else an active composer
     * page is cancelled; false lets the caller handle it.
     */
    public boolean onBackPressed() {
        LogUtil.d(TAG, "CameraTextView onBackPressed mMsgReceiverView.isShow=" + mMsgReceiverView.isShown());
        if (mMsgReceiverView.isShown()) {
            mMsgReceiverView.onBackPressed();
        } else if (!mCameraPagerView.isCurrentPageCamera()) {
            mTextCancelBtn.performClick();
        } else {
            return false;
        }
        return true;
    }

    /**
     * 分享文字
     *
     * @param mContext
     * @param shareType
     * @param str
     */
    public static void shareText(final Context mContext, int shareType, final String str, int viewTime) {
        if (ShareUtil.shareTypeValid(shareType)) {
            final String path = generateShareTextBitmap(mContext, str);
            // generateShareTextBitmap returns an empty path on any failure, so that is the failure
            // signal here.
            if (path.equals("")) {
                ToastHelper.show("分享失败");
                return;
            }
            // These two targets get a remote URL first: the rendered image is uploaded and shared
            // with its URL. The pending-share counter goes up before the upload and down in both
            // the success and failure callbacks.
            if (shareType == ShareUtil.TYPE_SINA || shareType == ShareUtil.TYPE_QZONE) {
                FUNApplication.getInstance().incrShareTasks();
                CameraResourceTask.uploadFile(path, CameraResource.MEDIA_TYPE_PICTURE_NEW, new CameraResourceTask.FileUploadCallback() {
                    @Override
                    public void onFileUploadSuccess(String mediaUrl, String snapThumbUrl, String overlayUrl) {
                        FUNApplication.getInstance().decrShareTasks();
                        // mediaUrl is passed twice, and the original text goes along as the share
                        // text.
                        ShareUtil.shareImage(mContext, shareType, path, viewTime, mediaUrl, str, mediaUrl, "");
                    }

                    @Override
                    public void onFileUploadFailed() {
                        FUNApplication.getInstance().decrShareTasks();
                        ToastHelper.show("分享失败");
                    }
                });
                return;
            }
            LogUtil.d(TAG, "shareImage -->" + shareType + " ," + path);
            // Other targets share the local image file directly, with no upload.
            ShareUtil.shareImage(mContext, shareType, path);
        }
    }

    /**
     * Returns the saved file path, or "" if anything fails. The TextView uses the same size and
     * padding as the unfocused editor, so the image matches what the user saw.
     */
    public static String generateShareTextBitmap(Context context, String str) {
        int screenWidth = ScreenUtil.getScreenWidth(context);
        int screenHeight = ScreenUtil.getScreenHeight(context);
        TextView textView = (TextView) LayoutInflater.from(context).inflate(R.layout.big_text, null);
        textView.setWidth(screenWidth);
        textView.setHeight(screenHeight);
        int paddingLeftRight = ScreenUtil.dip2px(context, 25);
        // Same 0.382 top offset as editPaddingTopEdit; the bottom reuses the side padding.
        int paddingTopBottom = (int) (screenHeight * 0.382);
        textView.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingLeftRight);
        textView.setText(str);

        Bitmap bitmap = null;
        String path = "";
        try {
            bitmap = BitmapUtil.getEmptyBitmap(screenWidth, screenHeight);
            Canvas canvas = new Canvas(bitmap);
            // Turns on anti-aliasing and bitmap filtering for everything drawn onto this canvas.
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

            int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // setWidth and setHeight fix the size, so measuring UNSPECIFIED yields the full screen
            // dimensions.
            textView.measure(w, h);

            // A view that is never attached must be laid out by hand before draw produces
            // anything.
            textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
            textView.draw(canvas);

            // Millisecond timestamps give each render its own file name.
            path = FileConfig.shareFileBaseUri + "text_" + System.currentTimeMillis();
            File file = new File(path);
            // Saved at quality 90 before the finally block recycles the bitmap.
            BitmapUtil.saveBitmap(bitmap, file, 90);

        } catch (Throwable e) {
            LogUtil.e(TAG, e.getMessage());
            path = "";
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return path;
    }

    /**
     * Leaves only onAnimationEnd to implement; the start and repeat callbacks are no-ops.
     */
    abstract class SimpleAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
