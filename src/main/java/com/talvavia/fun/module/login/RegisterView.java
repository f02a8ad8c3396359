/*
 * The phone registration screen. It fills in BaseLoginView's hooks: initView binds the phone,
 * password and code inputs along with the timer and confirm buttons, which are fields it does not
 * declare itself. The other hooks set up the title, the agreement link, the request that registers
 * and the verification-code request. show() also measures the soft keyboard height once and keeps
 * it in preferences under keyboard_height.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.TimerText;
import com.talvavia.fun.module.view.TitleWhiteBackView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SecurityUtil;
import com.talvavia.fun.utils.SoftInputController;

import java.util.HashMap;

public class RegisterView extends BaseLoginView {

    // 软键盘的高度
    private int keyboardHeight = 0;

    private TextView agreementText;

    /**
     * Finds the keyboard height by comparing the root height with the visible frame. A difference
     * under 100 px is taken as the status bar alone. The first larger reading after that counts as
     * the keyboard plus the bar: with a bar of 60 and a difference of 860, the stored height is
     * 800.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        // Both start at 0, so a first reading of 100 or more is taken straight away as the
        // keyboard, with nothing subtracted for a bar.
        private int lastHeightDifference = 0;
        private int barHeight = 0;

        @Override
        public void onGlobalLayout() {
            LogUtil.d("A", "---->RegisterView onGlobalLayout ");
            Rect r = new Rect();
            //r估计的是屏幕可见区域的大小,不包括状态栏的高度和软键盘的高度
            RegisterView.this.getWindowVisibleDisplayFrame(r);
            //计算软键盘和状态栏占用的高度
            int heightDifference = getRootView().getHeight() - (r.bottom - r.top);
            //根据是否有statusBar得到的heightDifference是不一样的,需要特殊处理下
            if (heightDifference < 100) {
                barHeight = heightDifference;
                lastHeightDifference = heightDifference;
            } else if (lastHeightDifference < 100) {
                // Setting the last reading high keeps this branch from running a second time
                // before the listener is removed.
                lastHeightDifference = heightDifference;
                keyboardHeight = heightDifference - barHeight;
                PrefUtil.getInstance().setInt("keyboard_height", keyboardHeight);
                // Removing the listener stops measurement once a value has been saved.
                RegisterView.this.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
            }
        }
    };

    public RegisterView(Context context) {
        super(context);
    }

    public RegisterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.register_view, this);

        // 验证码的button倒计时按钮
        vCodeTimerBt = (TimerText) findViewById(R.id.auth_code_bt);
        // 电话号码输入框
        phoneEdit = (ErrorTipsEditText) findViewById(R.id.phone_edit);
        // 密码输入框
        passwordEdit = (ErrorTipsEditText) findViewById(R.id.password_edit);
        // 验证码输入框
        vCodeEdit = (ErrorTipsEditText) findViewById(R.id.auth_code_edit);
        agreementText = (TextView) findViewById(R.id.agreement_text);
        confirmLoginBt = (LoadingBt) findViewById(R.id.register_loading_bt);
        checkUpVcodeTx = (TextView) findViewById(R.id.register_not_get_vcode_tx);
    }

    @Override
    public void initOther() {
        // 初始化手机号输入框
        initPhoneEdit();
        // 初始化用户协议
        initAgreementText();
    }

    /**
     * The listener is added only while no height is saved, because the stored value lasts across
     * later screens and launches.
     */
    public void show() {
        if (PrefUtil.getInstance().getInt("keyboard_height", 0) == 0) {
            getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    // 初始化用户协议
    private void initAgreementText() {
        // 设置 "用户协议" 相关
        String str = agreementText.getText().toString();
        SpannableString msp = new SpannableString(str);
        // Colors the last four characters of the agreement label blue. The label must have at
        // least four characters, or the span start becomes negative.
        msp.setSpan(new ForegroundColorSpan(Color.rgb(0, 122, 255)), str.length() - 4,
                str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(msp);
        agreementText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard before the flipper moves on to the agreement page.
                SoftInputController.hideSoftInput(mContext, phoneEdit);
                // 显示协议界面
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_agreement, mContext);
            }
        });
    }

    @Override
    public void initTitle() {
        TitleWhiteBackView titleView = (TitleWhiteBackView) findViewById(R.id.register_title);
        titleView.setTitleTx("注册");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftInputController.hideSoftInput(mContext, phoneEdit);
                LoginFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

    @Override
    public void setConfirmLoginBtTitle() {
        confirmLoginBt.setBtText("注册");
    }

    @Override
    public void sendRequest() {
        HashMap<String, String> map = new HashMap<>();
        String md5Password = SecurityUtil.md5String(password.trim());
        map.put("mobile", phoneNumber);
        map.put("passwd", md5Password);
        map.put("vcode", vcode);

        // Sends the raw phone number, password and code held by the base view. Success needs no
        // handling here.
        UserHttpUtil.register(mContext, phoneNumber, password, vcode, new UserHttpUtil.LoginCallback() {
            @Override
            public void onSuccess(User user) {
            }

            @Override
            public void onFail(int code, String msg, String field) {
                // Passes the server's error field and message back to the base view so it can show
                // the error.
                onSendRequestFailed(field, msg);
            }
        });
    }

    @Override
    public void getVCode() {
        // 注册的是需要手机号的
        HashMap<String, String> map = new HashMap<>();
        map.put("mobile", phoneNumber);

        // Requests a code from the registration endpoint. Success is shown as a toast, and failure
        // goes to onGetVCodeFail.
        UserHttpUtil.getVCode("http://api.example/register_api/request_register_vcode", phoneNumber, new CommonCallback() {

            @Override
            public void onSuccess() {
                Toast.makeText(mContext, "验证码发送成功", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail(String msg) {
                onGetVCodeFail(msg);
            }
        });
    }

    @Override
    public String getUpVCodeString() {
        // Returns the fixed closing text used for registration when the user sends the code
        // message back.
        return "，把此验证码发送给我们，就可以直接注册啦！【Fun团队】";
    }

}
