/*
 * Shows the entry screen of the login flow, with rows for phone login, registration, QQ login and
 * WeChat login, all wired to one click listener. Phone login and registration only move
 * LoginFlipperHelper to another page. QQ login shows a loading dialog while QQLogin works; on
 * success it makes the returned user current in AccountManager, initializes WPStore for that uid
 * and sends the action_third_login broadcast, and on failure it closes the dialog and toasts any
 * message. The static showCompleteUserInfoView switches to the profile-completion page from an
 * Activity context.
 */
package com.talvavia.fun.module.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.share.QQLogin;
import com.talvavia.fun.helper.share.WXLogin;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ToastHelper;

/**
 * 功能:选择是登录还是注册
 */
public class LoginRegisterView extends LinearLayout {
    /**
     * The four entry rows are plain LinearLayouts used as buttons; the shared click listener tells
     * them apart by object identity.
     */
    private LinearLayout   mobileLoginBt;       //手机号登录按钮
    private LinearLayout   qqLoginBt;           //QQ 登录按钮
    private LinearLayout   wxLoginBt;           //微信 登录按钮
    private LinearLayout   registerBt;          //注册按钮

    private ProgressDialogUtil mProgressDialogUtil;
    /**
     * qqLogin is built per view with this context, while wxLogin is the shared instance from
     * WXLogin.getInstance().
     */
    private QQLogin qqLogin;                    //QQ 登录
    private WXLogin wxLogin;                    //微信 登录
    private Context mContext;

    public LoginRegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public LoginRegisterView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        // Inflates into this view itself, so the findViewById calls below search the inflated
        // layout, and the fields they fill are what the click listener compares against.
        LayoutInflater.from(mContext).inflate(R.layout.login_register_view, this);
        RelativeLayout rootLay = (RelativeLayout) findViewById(R.id.root_lay);
        rootLay.getBackground().setAlpha(230);//90%不透明度

        mobileLoginBt = (LinearLayout) findViewById(R.id.mobile_login_lay);
        qqLoginBt = (LinearLayout)findViewById(R.id.qq_login_lay);
        wxLoginBt = (LinearLayout)findViewById(R.id.wx_login_lay);
        registerBt = (LinearLayout) findViewById(R.id.mobile_register_lay);

        mobileLoginBt.setOnClickListener(mClickListener);
        registerBt.setOnClickListener(mClickListener);
        qqLoginBt.setOnClickListener(mClickListener);
        wxLoginBt.setOnClickListener(mClickListener);

        qqLogin = new QQLogin(mContext);
        wxLogin = WXLogin.getInstance();
        mProgressDialogUtil = new ProgressDialogUtil();
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the QQ branch drives a progress dialog and the success path here; the WeChat
            // branch just starts wxLogin.doLogin() and gets no callback in this view.
            if (v == qqLoginBt) {
                qqLogin.doLogin(new QQLogin.OnLoginCallback() {
                    @Override
                    public void onLoginStart() {
                        LogUtil.d("", "---->onLoginStart thread=" + Thread.currentThread());
                        mProgressDialogUtil.hideLoading();
                        mProgressDialogUtil.showLoading(mContext, "正在登录...", false);
                    }

                    @Override
                    public void onLoginSuccess(User user) {
                        LogUtil.d("", "---->onLoginStart thread=" + Thread.currentThread());
                        mProgressDialogUtil.hideLoading();
                        //成功登录
                        doThirdLoginSuccess(user);
                    }

                    @Override
                    public void onLoginFail(String description) {
                        // A null or empty description closes the dialog without any toast.
                        mProgressDialogUtil.hideLoading();
                        if(!TextUtils.isEmpty(description)){
                            ToastHelper.show(description);
                        }
                    }
                });
            } else if (v == wxLoginBt) {
                wxLogin.doLogin();
            } else if (v == mobileLoginBt) {
                // Phone login and register only switch the flipper page; register also looks up
                // the RegisterView and calls show() only when that lookup returns a view.
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_login,mContext);
            } else if (v == registerBt) {
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_register,mContext);
                RegisterView view = (RegisterView)LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_register);
                if(view != null){
                    view.show();
                }
            }
        }
    };

    /**
     * 显示完善个人信息界面
     */
    public static void showCompleteUserInfoView(Context context) {
        // The context is cast to Activity, so any other Context throws ClassCastException; the
        // window then pans instead of resizing while the keyboard is up, and show() runs only if
        // the page view is found.
        LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_complete_info, context);
        ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        CompleteUserInfoView view = (CompleteUserInfoView) LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_complete_info);
        if (view != null) {
            view.show();
        }
    }

    /**
     * 第三方登录成功
     */
    private void doThirdLoginSuccess(User user) {
        // The user is stored and WPStore initialized with its uid before the action_third_login
        // broadcast is sent, so the broadcast goes out only after both steps have run.
        AccountManager.getInstance().setCurrentLoginUser(user);
        WPStore.init(user.getUid());
        BroadcastHelper.sendBroadCast("action_third_login");
    }

}
