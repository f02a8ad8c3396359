/*
 * Password reset screen that fills in the hooks of BaseLoginView with the reset layout, its title,
 * its texts and two network calls. getVCode asks the server to text a code to the inherited
 * phoneNumber. sendRequest submits phoneNumber, password and vcode through
 * UserHttpUtil.resetPasswd. Failures in either call are handed back to the base class through
 * onGetVCodeFail and onSendRequestFailed.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.view.ErrorTipsEditText;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.TimerText;
import com.talvavia.fun.module.view.TitleWhiteBackView;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

/**
 * 找回密码界面
 */
public class FindPasswordView extends BaseLoginView {

    public FindPasswordView(Context context) {
        super(context);
    }

    public FindPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView() {
        // The layout is inflated before the lookups below; the views found are assigned to
        // inherited fields, so these ids must exist in the reset layout.
        LayoutInflater.from(mContext).inflate(R.layout.retrieve_passwrod_view, this);

        // get view from xml
        phoneEdit = (ErrorTipsEditText) this.findViewById(R.id.retrieve_phone_edit);
        passwordEdit = (ErrorTipsEditText) this.findViewById(R.id.retrieve_password_edit);
        vCodeEdit = (ErrorTipsEditText) this.findViewById(R.id.pwd_auth_code_edit);
        vCodeTimerBt = (TimerText) this.findViewById(R.id.pwd_auth_code_bt);
        confirmLoginBt = (LoadingBt) this.findViewById(R.id.retrieve_loading_bt);
        checkUpVcodeTx = (TextView) this.findViewById(R.id.pwd_not_get_vcode_tx);
    }

    @Override
    public void initOther() {
        // Only the phone field needs extra setup on this screen.
        initPhoneEdit();
    }

    @Override
    public void initTitle() {
        TitleWhiteBackView titleView = (TitleWhiteBackView) findViewById(R.id.retrieve_title);
        titleView.setTitleTx("重置密码");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before flipping back so that it does not stay open over
                // the previous screen.
                SoftInputController.hideSoftInput(mContext, phoneEdit);
                LoginFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

    @Override
    public void setConfirmLoginBtTitle() {
        confirmLoginBt.setBtText("确定");
    }

    /*
    * 重置密码请求
    */
    @Override
    public void sendRequest() {
        UserHttpUtil.resetPasswd(mContext, phoneNumber, password, vcode, new UserHttpUtil.LoginCallback() {

            @Override
            public void onSuccess(User user) {
                // On success only the keyboard is hidden; this callback makes no view change.
                SoftInputController.hideSoftInput(mContext, passwordEdit);
            }

            @Override
            public void onFail(int code, String msg, String field) {
                onSendRequestFailed(field, msg);
            }
        });
    }

    /*
    * 得到验证码
    */
    @Override
    public void getVCode() {
        HashMap<String, String> map = new HashMap<>();
        map.put("phoneNumber", phoneNumber);
        // Calls the reset-password code endpoint with the phone number; success shows a toast and
        // failure is handed to onGetVCodeFail with the server message.
        UserHttpUtil.getVCode("http://api.example/register_api/request_reset_passwd_vcode", phoneNumber, new CommonCallback() {
            @Override
            public void onSuccess() {
                ToastHelper.show("验证码发送成功");
            }

            @Override
            public void onFail(String msg) {
                onGetVCodeFail(msg);
            }
        });
    }

    @Override
    public String getUpVCodeString() {
        // Fixed trailing text of the message, telling the user that sending the code resets the
        // password.
        return "，把此验证码发送给我们，就可以直接重置密码啦！【Fun团队】";
    }

}
