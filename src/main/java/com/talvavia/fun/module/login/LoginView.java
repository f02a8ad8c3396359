/*
 * Runs the phone-and-password login form. init inflates the layout, prefills the phone number from
 * the SIM when the device reports one, and attaches text watchers that keep username and password
 * in sync and enable the login button once both are non-empty. Touching the button calls
 * UserHttpUtil.login; failures are shown on the named input field or as a toast. Until a keyboard
 * height is saved in preferences, a layout listener measures it the first time the soft keyboard
 * opens and then removes itself.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.graphics.Rect;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.TitleWhiteBackView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;

/**
 * 功能:登陆界面
 */
public class LoginView extends LinearLayout {
    private static final String TAG = "LoginView";
    private Context                                    mContext;
    private ErrorTipsEditText                          nameEdit;                //用户名
    private ErrorTipsEditText                          passwordEdit;            //密码
    private LoadingBt                                  loginBt;                 //登录
    private String                                     username = "";           //登录名
    private String                                     password = "";           //登录密码
    private boolean                                    passwordAvailable = false;//密码是否可用
    private boolean                                    nameAvailable = false;  //登录名是否可用
    private TextView                                   retrieveText;
    /**
     * keyboardHeight is filled in once by globalLayoutListener and also saved under the
     * keyboard_height preference.
     */
    private int                                        keyboardHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener    globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // lastHeightDifference and barHeight live in the listener instance and carry state from
        // one layout pass to the next.
        private int lastHeightDifference = 0;
        private int barHeight = 0;

        @Override
        public void onGlobalLayout() {
            //r will be populated with the coordinates of your view that area still visible.
            Rect r = new Rect();
            LoginView.this.getWindowVisibleDisplayFrame(r);

            int rootHeight = LoginView.this.getRootView().getHeight();
            // heightDifference is the root view height minus the visible frame height, which is
            // the part covered by bars and the keyboard.
            int heightDifference = rootHeight - (r.bottom - r.top);
            // A difference under 100 is recorded as bar height; the first jump to 100 or more
            // after such a reading is taken as the keyboard. E.g. root 1920 and visible 1845 give
            // 75, stored as barHeight; when the visible height drops to 1100 the difference is
            // 820, so keyboardHeight = 820 - 75 = 745, it is saved and the listener removes
            // itself, so later layout passes are not measured.
            if (heightDifference < 100) {
                barHeight = heightDifference;
                lastHeightDifference = heightDifference;
            } else if (lastHeightDifference < 100) {
                lastHeightDifference = heightDifference;
                keyboardHeight = heightDifference - barHeight;
                PrefUtil.getInstance().setInt("keyboard_height", keyboardHeight);
                //destroy listen
                LoginView.this.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
    };

    public LoginView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.login_view, this);
        nameEdit = (ErrorTipsEditText) findViewById(R.id.phone_edit);
        passwordEdit = (ErrorTipsEditText) findViewById(R.id.password_edit);
        loginBt = (LoadingBt) findViewById(R.id.login_loading_bt);
        retrieveText = (TextView) findViewById(R.id.retrieve_text);

        nameEdit.setInputType(InputType.TYPE_CLASS_PHONE);

        nameEdit.setHint("手机号");
        nameEdit.showSoftInput();//默认开启输入法

        passwordEdit.setHint("密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //标题栏
        initTitle();
        initLoadingBt();
        initPhoneEdit();
        addEditWatcher();
        retrieveText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_retrieve_password,mContext);
            }
        });
        // A stored height of 0, which is also the default when nothing is saved, means not yet
        // measured, so the layout listener is attached only in that case.
        int tmpHeight = PrefUtil.getInstance().getInt("keyboard_height", 0);
        if(tmpHeight == 0){
            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * 获取手机号码
     */
    private void initPhoneEdit() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null or blank; then username is set to empty and focus stays
        // on the phone field.
        username = telephonyManager.getLine1Number();
        if(username != null && username.trim().length() > 0){
            username = username.trim();
            // A country prefix is removed so only the local number is shown: +8612345678901
            // becomes 12345678901, and 8612345678901 loses its first two characters the same way.
            if (username.startsWith("+86")) {
                username = username.substring(3);
            } else if (username.startsWith("86")) {
                username = username.substring(2);
            }
            nameEdit.setText("" + username);
            // With a number prefilled, the name counts as available and the keyboard moves to the
            // password field instead.
            nameAvailable = true;
            passwordEdit.showSoftInput();
        }else {
            username = "";
            nameEdit.showSoftInput();
        }
    }

    /**
     * 登录
     */
    private void initLoadingBt() {
        loginBt.setBtText("登录");
        // Login runs on touch-down of LoadingBt rather than on a click.
        loginBt.registerTouchDownCallback(new LoadingBt.LoadingBtCallback() {
            @Override
            public void onTouchDown() {
                login();
            }
        });
    }

    /**
     * 标题栏
     */
    private void initTitle() {
        TitleWhiteBackView titleView = (TitleWhiteBackView) findViewById(R.id.login_title);
        titleView.setTitleTx("登录");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftInputController.hideSoftInput(mContext,passwordEdit);
                LoginFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

    private void addEditWatcher() {
        nameEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s) {
                username = s;
                // username counts as available once it has a non-blank character; password, below,
                // once it has at least 6 characters.
                nameAvailable = username.trim().length()>0;
                checkLoginBtAvailable();
            }
        });

        passwordEdit.addEditTextWatcher(new ErrorTipsEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(String s) {
                password = s;
                passwordAvailable = password.length()>=6;
                checkLoginBtAvailable();
            }
        });
    }

    /**
     * 检查按钮是否可以点击
     */
    private void checkLoginBtAvailable() {
        // The button is enabled as soon as both strings are non-empty, e.g. username 1 and
        // password a; login() calls this again after each failure to reset the button.
        boolean isAvailable = username.length() > 0 && password.length() > 0;
        loginBt.setStatusAvailable(isAvailable);
    }

    /**
     * 登录
     */
    private void login() {
        SoftInputController.hideSoftInput(mContext,passwordEdit);
        // Only the username goes into the log; the password is passed only to UserHttpUtil.login.
        LogUtil.i(TAG, "start login, username=" + username);

        UserHttpUtil.login(mContext, username, password, new UserHttpUtil.LoginCallback() {
            @Override
            public void onSuccess(User user) {
                // On success this view does nothing beyond logging.
                LogUtil.i(TAG, "onSuccess");
            }

            @Override
            public void onFail(int code, String msg, String field) {
                LogUtil.i(TAG, "login onFail msg=" + msg);
                // The no-network case is matched by exact message text; for it the button reset
                // and toast run 200 ms later through postDelayed, while other failures are handled
                // at once.
                if("网络没有连接".equals(msg)){
                    //表示没有网络
                    LoginView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkLoginBtAvailable();
                            ToastHelper.show("网络没有连接");
                        }
                    }, 200);
                }else {
                    checkLoginBtAvailable();
                    // A field of username or passwd puts the message under the matching input; any
                    // other field, including an empty one, becomes a toast.
                    if ("username".equals(field)) {
                        nameEdit.showError(msg);
                    } else if ("passwd".equals(field)) {
                        passwordEdit.showError(msg);
                    } else{
                        ToastHelper.show(msg);
                    }
                }
            }
        });
    }
}
