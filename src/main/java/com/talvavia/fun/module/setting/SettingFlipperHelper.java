/*
 * Controls the settings screens shown in a ViewFlipper. It is a lazily created singleton, and
 * every settings page reaches it through getInstance. createView builds one page per index from 0
 * to 7, and the slide animations are set for each direction. showPrevious refreshes the main page
 * whenever navigation lands on it. onBackPress sends the back key to the help page first, and
 * otherwise steps back one page. All of this depends on currentViewId, inherited from
 * BaseFlipperHelper.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.libs.filpper.BaseFlipperHelper;
import com.talvavia.fun.utils.LogUtil;

/**
 * 设置界面逻辑控制
 */
public class SettingFlipperHelper extends BaseFlipperHelper {
    /**
     * Created on the first getInstance call and then reused, so every page works with the same
     * navigation state.
     */
    private static SettingFlipperHelper mInstance = null;

    private SettingFlipperHelper() {
    }

    public static SettingFlipperHelper getInstance() {
        if (mInstance == null) mInstance = new SettingFlipperHelper();
        return mInstance;
    }

    /**
     * Must equal the number of page indexes, 0 to 7. createView returns null for any index outside
     * these cases.
     */
    private static final int COUNT = 8;

    public static final int view_set_main = 0;      //设置主页面
    public static final int view_set_nickname = 1;      //设置用户昵称页面
    public static final int view_set_username = 2;      //设置用户账号页面
    public static final int view_set_snap_privacy = 3;      //设置隐私页面 谁能给我发消息
    public static final int view_set_story_privacy = 4; //谁能看我的Fun圈
    public static final int view_block = 5;      //屏蔽页面
    public static final int view_agreement = 6;
    public static final int view_user_helper = 7;

    @Override
    public int getCount() {
        return COUNT;
    }

    /**
     * 返回上一页
     *
     * @return 父类 showPrevious 的结果
     */
    @Override
    public Boolean showPrevious(Context context) {
        // The parent runs first, so currentViewId already names the page being returned to.
        Boolean flag = super.showPrevious(context);
        if (currentViewId == SettingFlipperHelper.view_set_main) {
            // Assumes the page at index 0 is a SettingView, which createView guarantees for that
            // index.
            SettingView mainView = (SettingView) getView(currentViewId);
            mainView.onResume(); //回到设置主页面需要刷新数据
        }
        return flag;
    }

    @Override
    public View createView(int index, Context context) {
        // Stays null for an index with no case.
        View view = null;
        switch (index) {
            case view_set_main:
                view = new SettingView(context);
                break;
            case view_set_nickname:
                view = new SetNickNameView(context);
                break;
            case view_set_username:
                view = new SetUserNameView(context);
                break;
            case view_set_snap_privacy:
                view = new SetSnapPrivacyView(context);
                break;
            case view_set_story_privacy:
                view = new SetStoryPrivacyView(context);
                break;
            case view_block:
                view = new BlockView(context);
                break;
            case view_agreement:
                view = new AgreementView(context);
                break;
            case view_user_helper:
                view = new UserHelperView(context);
                ((UserHelperView) view).setType(1);
                break;
        }
        return view;
    }

    @Override
    public void setLeftAnim(ViewFlipper viewFlipper, Context context) {
        viewFlipper.setInAnimation(context, R.anim.bp_push_left_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_left_out);
    }

    @Override
    public void setRightAnim(ViewFlipper viewFlipper, Context context) {
        viewFlipper.setInAnimation(context, R.anim.bp_push_right_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_right_out);
    }

    @Override
    public boolean onBackPress(Context context) {
        LogUtil.d("SettingFlipperHelper", "onBackPress");
        // On the main settings page, this helper returns false and does not navigate.
        if (currentViewId == SettingFlipperHelper.view_set_main) {
            return false;
        } else if (currentViewId == SettingFlipperHelper.view_user_helper) {
            // The help page gets the back key first and may consume it for its own inner
            // navigation.
            UserHelperView view = (UserHelperView) getView(SettingFlipperHelper.view_user_helper);
            if (view.onBackPress()) return true;//页面内部已处理返回，不再走默认逻辑
            else return showPrevious(context);
        } else {
            // Every other page goes back one step, which also refreshes the main page when it is
            // the destination.
            return showPrevious(context);
        }
    }
}
