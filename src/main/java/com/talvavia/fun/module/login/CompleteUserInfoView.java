/*
 * Collects a nickname and a Fun number after sign-up and checks both as the user types. The next
 * button is enabled only when the trimmed nickname is non-empty and the Fun number passes
 * checkFunNumber. doSelfInit inflates the layout, wires the listeners and starts two background
 * loads that fill contacts and recommendUsers. On submit, sendUpdateUserInfoRequest reads those
 * two lists to choose between the recommend screen and a broadcast that enters the main flow.
 * Keyboard handling is split: a click on either field shrinks the scroll view through
 * onKeyboardShow, and the layout listener added by show() calls onKeyboardHide; the keyboardShow
 * flag links the two.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.model.entity.PhoneContact;
import com.talvavia.fun.model.entity.RecommendUser;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.PublicTitleView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.StringUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 完善个人信息界面
 */
public class CompleteUserInfoView extends BaseUserInfoView {

    private final static String ERROR_LENGTH = "Fun号太短";
    private final static String ERROR_FIRST_CHAR = "Fun号必须以字母开头";
    private final static String ERROR_CHARS = "Fun号只能包含字母、数字、下划线和减号";
    /**
     * Shown on the Fun number field when it loses focus while holding a non-empty value that
     * checkFunNumber rejects.
     */
    private final static String FUN_NUMBER_ERROR = "Fun号必须以字母开头，6～20个字符";

    private PublicTitleView titleLay;
    private ErrorTipsEditText nickEdit;
    private ErrorTipsEditText funNumberEdit;
    private LoadingBt loadingBt;
    private ScrollView scrollView;
    private LinearLayout scrollLinearLay;

    /**
     * Keyboard height read from preferences, 0 when none is saved; onKeyboardShow subtracts it so
     * the scroll view fits above the keyboard.
     */
    private int keyboardHeight;
    /**
     * Gap under 100 px seen by the layout listener, taken as the status bar height.
     */
    private int barHeight;
    /**
     * Scroll view height captured before the first shrink so that onKeyboardHide can restore it.
     */
    private int defaultScrollHeight;

    /**
     * Holds only contacts that have an assigned uid; the contact callback clears it and refills it
     * in place.
     */
    private ArrayList<PhoneContact> contacts = new ArrayList<>();
    /**
     * Replaced as a whole by the recommendation callback; it stays empty if that call fails or has
     * not yet returned.
     */
    private ArrayList<RecommendUser> recommendUsers = new ArrayList<>();
    private InputMethodManager imm;

    public CompleteUserInfoView(Context context) {
        super(context);
    }

    public CompleteUserInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private String nickStr = "";
    private String funNumber = "";

    /**
     * Recomputed on every keystroke in the matching field; checkNextBtAvailable reads
     * funNumberAvailable together with nickStr.
     */
    private boolean nickAvailable = false;
    private boolean funNumberAvailable = false;

    @Override
    public void doSelfInit() {
        // Must run before the findViewById calls below, because they look up children of the
        // inflated layout.
        LayoutInflater.from(mContext).inflate(R.layout.complete_user_info_view, this);

        nickEdit = (ErrorTipsEditText) findViewById(R.id.complete_info_nick_edit);
        funNumberEdit = (ErrorTipsEditText) findViewById(R.id.complete_info_fun_number_edit);
        loadingBt = (LoadingBt) findViewById(R.id.complete_info_loading_bt);
        scrollView = (ScrollView) findViewById(R.id.complete_info_scroll);
        scrollLinearLay = (LinearLayout) findViewById(R.id.complete_info_scroll_lin_lay);
        headImage = (ImageView) findViewById(R.id.complete_info_head_image);
        initTitle();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        addEditWatcher();
        initLoadingBt();
        keyboardHeight = PrefUtil.getInstance().getInt("keyboard_height", 0);

        // 更新联系人并保留有uid的联系人
        ContactManager.getInstance().updateContact(new CommonCallback() {

            @Override
            public void onSuccess() {
                ArrayList<PhoneContact> allContacts = ContactManager.getInstance().getContacts();
                int size = allContacts.size();
                // Cleared first so that a repeated update does not add the same contacts twice.
                contacts.clear();
                for (int i = 0; i < size; i++) {
                    PhoneContact contact = allContacts.get(i);
                    // Contacts still carrying PhoneContact.DEFAULT_UID are dropped, so only those
                    // with a real uid can reach the recommend screen.
                    if (contact.getUid() != PhoneContact.DEFAULT_UID) {
                        contacts.add(contact);
                    }
                }

            }

            @Override
            public void onFail(String msg) {

            }
        });
        // 获取推荐的用户
        UserHttpUtil.getRecommendUser(new UserHttpUtil.RecommendCallback() {
            @Override
            public void onSuccess(ArrayList<RecommendUser> recommends) {
                LogUtil.d("", "getRecommendUser onSuccess, size=" + recommends.size());
                // Kept for sendUpdateUserInfoRequest, which passes it to RecommendView together
                // with contacts.
                recommendUsers = recommends;
            }

            @Override
            public void onFail() {
                LogUtil.d("", "getRecommendUser onFail");
            }
        });

    }

    /**
     * 绑定文本监听，点焦点监听
     */
    private void addEditWatcher() {
        nickEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s) {
                // Trimmed, so a nickname made only of spaces counts as empty and keeps the button
                // disabled.
                nickStr = s.trim();
                if ("".equals(nickStr)) { // 输入内容 17 or 16
                    nickEdit.setTextSize(16);
                } else {
                    nickEdit.setTextSize(17);
                }

                nickAvailable = nickStr.trim().length() > 0;
                checkNextBtAvailable();
            }
        });

        nickEdit.setFocusChangeListener(new ErrorTipsEditText.FocusChangeListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                if (!hasFocus && !nickAvailable && !"".equals(nickStr)) {

                }
            }
        });

        funNumberEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s) {
                // Unlike the nickname, the Fun number is not trimmed, so a space anywhere in it
                // fails the character check.
                funNumber = s;

                if ("".equals(funNumber)) { // 输入内容 17px or 15px
                    funNumberEdit.setTextSize(15); // 15px
                } else {
                    funNumberEdit.setTextSize(17);
                }
                // This result drives the error shown on blur and the next button state.
                funNumberAvailable = checkFunNumber(funNumber);
                checkNextBtAvailable();

            }
        });

        funNumberEdit.setFocusChangeListener(new ErrorTipsEditText.FocusChangeListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // An error appears only on blur and only for a non-empty invalid value, so an
                // untouched or cleared field shows no error.
                if (!hasFocus && !funNumberAvailable && !"".equals(funNumber)) {
                    funNumberEdit.showError(FUN_NUMBER_ERROR);
                }
            }
        });

        // Tapping either field shrinks the scroll view; the keyboardShow flag turns repeat taps
        // into no-ops until the keyboard hides.
        nickEdit.setOnClickEventListener(new ErrorTipsEditText.OnClickEventListener() {
            @Override
            public void onClick() {
                LogUtil.d("", "nickEdit onClick, onKeyboardShow");
                onKeyboardShow();
            }
        });

        funNumberEdit.setOnClickEventListener(new ErrorTipsEditText.OnClickEventListener() {
            @Override
            public void onClick() {
                LogUtil.d("", "funNumberEdit onClick, onKeyboardShow");
                onKeyboardShow();
            }
        });

        // These are the starting sizes; after the first change, the text watchers switch to 16 or
        // 15 for empty text and 17 for filled text.
        nickEdit.setTextSize(15.5f);
        nickEdit.setHint("昵  称");

        funNumberEdit.setTextSize(15);
        funNumberEdit.setHint("Fun号，例如：abc123，至少6个字符");
    }

    /**
     * 检查是否满足可以点击用户信息下一步
     *
     * @return
     */
    private boolean checkNextBtAvailable() {
        //判断昵称不为空且funnumber合法的情况
        boolean avaiavle = (nickStr.length() > 0 && funNumberAvailable);
        // The result is pushed to the button on every call, which is also how the button is
        // re-enabled after a failed request.
        loadingBt.setStatusAvailable(avaiavle);
        return avaiavle;
    }

    /**
     * Fun号必须是以字母开头的：至少6个的数字、字母和下划线 or 减号
     *
     * @return true for legal
     */
    private boolean checkFunNumber(String funNumber) {
        //正则表达式
        Pattern funNumberPattern = Pattern.compile("[0-9a-zA-Z-_]*");
        String tempStr;
        // Example: 'abc123' passes the first-character test at i=0, matches the character class
        // and has length 6, so the result is true. '1abc23' fails at i=0, and 'ab' passes both
        // checks but is too short. An empty string skips the loop and fails the length test.
        int i = 0, j = funNumber.length();
        for (i = 0; i < j; i++) {
            tempStr = String.valueOf(funNumber.charAt(i));
            if (i == 0 && !StringUtil.isCharacter(tempStr)) return false;
            // Matches the whole string against letters, digits, hyphen and underscore; any other
            // character, such as a space, returns false.
            if (!funNumberPattern.matcher(funNumber).matches()) {
                return false;
            }
        }
        // The length bound is 6 to 20 inclusive and is checked only after every character has
        // passed.
        return j >= 6 && j <= 20;
    }

    /**
     * init loadingBt callback
     */
    private void initLoadingBt() {
        loadingBt.setBtText("下一步");
        loadingBt.registerTouchDownCallback(new LoadingBt.LoadingBtCallback() {
            @Override
            public void onTouchDown() {
                // The flag is set before the request is sent, whatever the outcome of that
                // request.
                MainActivity.fromHome = true;
                sendUpdateUserInfoRequest();
            }
        });
    }

    public void show() {
        // The keyboard layout listener is added only here, not in doSelfInit, so keyboard hiding
        // is detected only after show() has run.
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * 初始化顶部标题栏
     */
    private void initTitle() {
        titleLay = (PublicTitleView) findViewById(R.id.complete_info_title);
        titleLay.setTitleText("完善资料");
        titleLay.setTitleColor(getResources().getColor(R.color.purple_title_text_color));
    }

    private void sendUpdateUserInfoRequest() {
        HashMap<String, String> map = new HashMap<>();
        User user = AccountManager.getInstance().getCurrentLoginUser();
        // The request carries uid, nickname and Fun number.
        map.put("uid", "" + user.getUid());
        map.put("nickname", nickStr);
        map.put("username", funNumber);

        UserHttpUtil.updateUserInfo(map, new UserHttpUtil.LoginCallback() {
            @Override
            public void onSuccess(User u) {
                // Only the nickname is written back to the local user; the Fun number sent as
                // username is not stored here.
                User user = AccountManager.getInstance().getCurrentLoginUser();
                user.setNickname(nickStr);
                AccountManager.getInstance().setCurrentLoginUser(user);
                SoftInputController.hideSoftInput(mContext, funNumberEdit);
                // 存在联系人或者推荐用户，则显示推荐好友界面，否则直接跳转到首页
                if (contacts.size() != 0 || recommendUsers.size() != 0) {
                    LogUtil.d("CompleteUserInfoView", "CompleteUserInfoView updateUserInfo onSuccess" +
                            "contacts.size=" + contacts.size() + " recommendUsers.size=" + recommendUsers.size());

                    // Reached when at least one list is non-empty. The lists hold whatever the two
                    // startup loads had returned by the time this response arrives. The view is
                    // flipped first and then fetched from the helper to be filled.
                    LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_recommend, mContext);

                    RecommendView recommendView = (RecommendView) LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_recommend);
                    if (recommendView != null) {
                        recommendView.update(contacts, recommendUsers);
                    }
                } else {
                    LogUtil.d("CompleteUserInfoView", "CompleteUserInfoView updateUserInfo onSuccess " +
                            "size = 0, enter mainActivity");
                    // With no one to recommend, the account is marked as new and center_view_login
                    // is broadcast after 100 ms, without any view flip.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PrefUtil.getInstance().setBoolean("new_user", true);
                            BroadcastHelper.sendBroadCast("center_view_login");
                        }
                    }, 100);
                }
                instance = null;
            }

            @Override
            public void onFail(int code, String msg, String field) {
                // A network failure is recognised by its exact message text; the button refresh
                // and the toast are delayed by 200 ms.
                if ("网络没有连接".equals(msg)) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkNextBtAvailable();
                            ToastHelper.show("网络没有连接");
                        }
                    }, 200);
                } else {
                    // Restores the button, then sends the server message to the field that field
                    // names, or to a toast when it names neither field.
                    checkNextBtAvailable();
                    if ("username".equals(field)) {
                        funNumberEdit.showError(msg);
                    } else if ("nickname".equals(field)) {
                        nickEdit.showError(msg);
                    } else {
                        ToastHelper.show(msg);
                    }
                }
            }
        });
    }

    /**
     * 软键盘打开的时候界面相应处理
     */
    private void onKeyboardShow() {
        LogUtil.d("", "onKeyboardShow-----");
        if (!keyboardShow) {
            // Saved only on the first show; later taps are blocked by keyboardShow, and would
            // otherwise capture the already shrunken height.
            defaultScrollHeight = scrollView.getHeight();
            // Example: a 1920 px screen with a 75 px status bar, a 150 px title and an 800 px
            // keyboard gives a 895 px scroll view. With no saved keyboard height, the keyboard
            // term is 0.
            int scrollHeight = ScreenUtil.getScreenHeight(mContext) - ScreenUtil.getStatusBarHeight(mContext)
                    - titleLay.getHeight() - keyboardHeight;
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, scrollHeight);
            // The rule is added again because the new LayoutParams replace the layout file's
            // params, which would drop the position under complete_info_line1.
            param.addRule(RelativeLayout.BELOW, R.id.complete_info_line1);
            scrollView.setLayoutParams(param);

            // Posted so the measuring runs after the new height is applied. The offset scrolls to
            // the bottom of the content: 1200 px of content minus an 895 px viewport gives 305,
            // and the offset is clamped to 0 when the content fits.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int offset = scrollLinearLay.getMeasuredHeight() - scrollView.getHeight();
                    if (offset < 0) {
                        offset = 0;
                    }
                    LogUtil.d("", "scrollTo offset=" + offset);
                    scrollView.smoothScrollTo(0, offset);
                }
            }, 0);
            keyboardShow = true;
        }
    }

    // 界面恢复原状
    private void onKeyboardHide() {
        // Restores the height saved by onKeyboardShow. Does nothing if show never ran.
        if (!keyboardShow) {
            return;
        }
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultScrollHeight);
        param.addRule(RelativeLayout.BELOW, R.id.complete_info_line1);
        scrollView.setLayoutParams(param);
        keyboardShow = false;
    }

    /**
     * Set by onKeyboardShow and cleared by onKeyboardHide, so the height is never saved or
     * restored twice in a row.
     */
    boolean keyboardShow = false;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Gap from the previous layout pass; a hide is detected only on a change from 100 or more
        // to under 100, not on every small gap.
        private int lastHeightDifference = 0;

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //获取界面可视部分
            getWindowVisibleDisplayFrame(r);
            //获取屏幕的高度
            int screenHeight = getRootView().getHeight();
            //获取界面可视部分和屏幕高度的高度差，即状态栏高度(或者键盘高度)
            int heightDifference = screenHeight - (r.bottom - r.top);
            // Gaps under 100 px are treated as the status bar alone. For example, a 1920 px screen
            // with a 1845 px visible frame gives 75, while an 800 px keyboard gives 875.
            if (heightDifference < 100) {
                barHeight = heightDifference;
                if (lastHeightDifference >= 100) {
                    LogUtil.d("", "OnGlobalLayoutListener 监听到软键盘隐藏");
                    onKeyboardHide();
                }
                lastHeightDifference = heightDifference;
            } else {
                // The rise above 100 is only logged here; the shrink itself is driven by clicks on
                // the fields, not by this listener.
                if (lastHeightDifference < 100) {
                    LogUtil.d("", "OnGlobalLayoutListener 监听到软键盘弹起: keyboardHeight="
                            + keyboardHeight
                            + " defaultScrollHeight=" + defaultScrollHeight);
                }
                lastHeightDifference = heightDifference;
            }
        }
    };

}
