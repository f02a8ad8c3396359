/*
 * Maps the nine view indices of the login and sign-up flow to views, and tells BaseFlipperHelper
 * how many views there are, which animations to use and how back presses behave. createView builds
 * the view for an index. currentViewId, inherited from the base class, drives onBackPress and
 * needShowFinishDialog. One lazily created instance is shared through getInstance, so other views
 * call showNext, showPrevious and getView on the same object.
 */
package com.talvavia.fun.module.login;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.libs.filpper.BaseFlipperHelper;
import com.talvavia.fun.module.setting.AgreementView;

/**
 * 用户授权界面管理类，根据不同的状态切换显示对应的界面
 */

public class LoginFlipperHelper extends BaseFlipperHelper{

    /**
     * Must equal the number of view indices, 0 to 8, because getCount returns it.
     */
    private static final int max_length = 9;
    public final static int view_platform = 0;
    public final static int view_login = 1;
    public final static int view_register = 2;
    public final static int view_complete_info = 3;
    public final static int view_retrieve_password = 4;
    public final static int view_agreement = 5;
    public final static int view_recommend = 6;
    public final static int view_third_login_welcome = 7;
    public final static int view_third_login_verify_mobile = 8;

    private static LoginFlipperHelper mInstance;

    private LoginFlipperHelper() {
    }

    /**
     * get instance
     *
     * @return instance
     */
    public static LoginFlipperHelper getInstance() {
        // Created on the first call and reused on every later call.
        if (mInstance == null) {
            mInstance = new LoginFlipperHelper();
        }
        return mInstance;
    }

    @Override
    public int getCount() {
        return max_length;
    }


    /**
     * 创建注册流程里的每个界面
     *
     * @param viewIndex index
     * @param context   context
     * @return view
     */
    @Override
    public View createView(int viewIndex, Context context) {
        // Stays null for an index that has no case below.
        View view = null;
        switch (viewIndex) {
            case view_platform:
                view = new LoginRegisterView(context);
                break;
            case view_complete_info:
                view = new CompleteUserInfoView(context);
                break;
            case view_retrieve_password:
                view = new FindPasswordView(context);
                break;
            case view_register:
                view = new RegisterView(context);
                break;
            case view_login:
                view = new LoginView(context);
                break;
            case view_agreement:
                // The agreement view is given TYPE_REGISTER right after it is created.
                view = new AgreementView(context);
                ((AgreementView)view).setType(AgreementView.TYPE_REGISTER);
                break;

            //6 推荐界面
            case view_recommend:
                view = new RecommendView(context);
                break;
            case view_third_login_welcome:
                view = new ThirdLoginWelcomeView(context);
                break;
            //8 验证手机界面
            case view_third_login_verify_mobile:
                view = new ThirdLoginVerifyMobileView(context);
                break;
        }
        return view;
    }

    /**
     * 设置左入右出动画
     *
     * @param viewFlipper viewFlipper
     * @param context     context
     */
    @Override
    public void setLeftAnim(ViewFlipper viewFlipper, Context context) {
        // Both the in and out animations are set so that the entering and leaving views move as a
        // pair.
        viewFlipper.setInAnimation(context, R.anim.bp_push_left_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_left_out);
    }

    /**
     * 设置左出右入动画
     *
     * @param viewFlipper viewFlipper
     * @param context     context
     */
    @Override
    public void setRightAnim(ViewFlipper viewFlipper, Context context) {
        viewFlipper.setInAnimation(context, R.anim.bp_push_right_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_right_out);
    }

    /**
     * back business
     *
     * @param context context
     * @return
     */
    @Override
    public boolean onBackPress(Context context) {
        // Returns false on the first screen, the complete-info screen and the recommend screen,
        // leaving the back press to the caller. On the last two of these, needShowFinishDialog is
        // true.
        if(currentViewId != view_platform && currentViewId != view_complete_info && currentViewId != view_recommend) {
            return showPrevious(context);
        }else{
            return false;
        }
    }

    /**
     * 判断是否需要显示放弃填写信息对话框 在创建完成个人信息界面和在弹出好友推荐
     * @return true for show dialog
     */
    public boolean needShowFinishDialog(){
        // True only on the two screens past sign-up where onBackPress declines to go back.
        return currentViewId == view_complete_info || currentViewId == view_recommend;
    }

}
