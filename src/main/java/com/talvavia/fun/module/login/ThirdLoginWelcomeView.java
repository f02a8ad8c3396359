/*
 * Shows the welcome page that opens after a third-party login. doSelfInit inflates the layout and
 * binds the widgets, including headImage inherited from BaseUserInfoView. It then sets the title,
 * greets the current user by nickname and wires two navigation actions. The next button sets
 * MainActivity.fromHome and moves the login flipper to the verify-mobile page. The agreement text
 * opens the agreement page.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.view.LoadingBt;
import com.talvavia.fun.module.view.PublicTitleView;

/**
 * 功能:第三方登陆后, 欢迎界面view
 */
public class ThirdLoginWelcomeView extends BaseUserInfoView {
    private LoadingBt loadingBt;
    private TextView welcomeText;
    private TextView agreementText;
    private PublicTitleView titleLay;

    public ThirdLoginWelcomeView(Context context) {
        super(context);
    }

    public ThirdLoginWelcomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void doSelfInit() {
        LayoutInflater.from(mContext).inflate(R.layout.third_login_welcome_view, this);
        loadingBt = (LoadingBt) findViewById(R.id.third_login_welcome_loading_bt);
        headImage = (ImageView) findViewById(R.id.third_login_welcome_head_image);
        welcomeText = (TextView) findViewById(R.id.third_login_welcome_tip_text);
        agreementText = (TextView) findViewById(R.id.third_login_agreement_text);
        initTitle();
        initLoadingBt();
        setTipText();
        initAgreementText();
    }

    private void setTipText() {
        User user = AccountManager.getInstance().getCurrentLoginUser();
        // Requires a current login user; getCurrentLoginUser must not return null at this point.
        welcomeText.setText(user.getNickname() + ", 欢迎来到这里！");
    }

    private void initTitle() {
        titleLay = (PublicTitleView) findViewById(R.id.third_login_welcome_title);
        titleLay.setTitleText("Have Fun!");
        titleLay.setTitleColor(getResources().getColor(R.color.purple_title_text_color));
    }

    private void initLoadingBt() {
        loadingBt.setBtText("下一步");
        // Enabled from the start, because this page has no input to validate.
        loadingBt.setStatusAvailable(true);
        loadingBt.registerTouchDownCallback(new LoadingBt.LoadingBtCallback() {
            @Override
            public void onTouchDown() {
                // This static flag is set before navigating, so code that later reads it sees the
                // entry as coming from home.
                MainActivity.fromHome = true;
                // Puts the button back into its available state after the touch, so returning to
                // this page finds it usable.
                loadingBt.setStatusAvailable(true);
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_third_login_verify_mobile, mContext);
            }
        });
    }

    private void initAgreementText() {
        String str = agreementText.getText().toString();
        SpannableString msp = new SpannableString(str);
        // Colours the last four characters of the layout's text with rgb(0,122,255); a
        // 10-character text gets the span from 6 to 10. The text needs at least four characters,
        // because a shorter one gives a negative start.
        msp.setSpan(new ForegroundColorSpan(Color.rgb(0, 122, 255)), str.length() - 4, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(msp);
        // The whole text view is clickable, not only the coloured part.
        agreementText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_agreement, mContext);
            }
        });
    }
}
