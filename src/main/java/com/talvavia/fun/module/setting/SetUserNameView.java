/*
 * A page for setting the user's Fun number (username). The edit box starts with the current name,
 * and a text watcher copies each change into userName and shows or hides a clear button. The done
 * button goes back if the text is unchanged, rejects invalid names with a toast, and asks for
 * confirmation when a name already exists. After that, sendRequest updates the user object and its
 * edit count, closes the page, and calls UserHttpUtil.attachUserName. On failure, the name and the
 * count are rolled back and the main settings view is refreshed.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.StringUtil;
import com.talvavia.fun.utils.ToastHelper;

/**
 * 设置Fun号页面
 */
public class SetUserNameView extends LinearLayout {
    /**
     * The logged-in user fetched in init. sendRequest writes the new name and count into it before
     * the server answers.
     */
    private User user;

    private Context mContext;

    private EditText edit;

    /**
     * The name when the page opened. The done button compares the typed text against it to decide
     * whether anything changed.
     */
    private String originUserName = "";
    /**
     * Always mirrors the edit box text, including leading and trailing spaces, through the text
     * watcher.
     */
    private String userName = "";
    private RelativeLayout deleteLay;

    /**
     * Both constructors store the context and build the page through init.
     */
    public SetUserNameView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SetUserNameView(Context context, AttributeSet attrs) { //在xml中引用必需的
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * 加载申明布局文件
     *
     */
    private void init() {
        // Inflation comes before initTitle and initView, which look up children of this layout.
        LayoutInflater.from(mContext).inflate(R.layout.set_username_view, this);
        user = AccountManager.getInstance().getCurrentLoginUser();
        initTitle();
        initView();
    }

    /**
     * 加载初始化view的子控件
     */
    private void initView() {
        edit = (EditText) findViewById(R.id.set_username_edit);

        deleteLay = (RelativeLayout) findViewById(R.id.delete_lay);

        // getUsername must return non-null here, since length and the done-button equals call use
        // the result directly.
        originUserName = user.getUsername();
        userName = originUserName;
        edit.setText(userName);

        // Puts the cursor after the last character, so typing appends to the current name.
        edit.setSelection(userName.length());

        // Opens the keyboard for the edit box, so every route out of the page hides it again.
        SoftInputController.showSoftInputDelay(mContext, edit);

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userName = s.toString();

                // Text of only spaces hides the clear button, but userName still keeps those
                // spaces and they reach validation.
                if (!"".equals(userName.trim())) {
                    deleteLay.setVisibility(VISIBLE);
                } else {
                    deleteLay.setVisibility(INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        deleteLay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText also triggers the watcher, which sets userName to empty again and hides
                // the button. The explicit hide matches that state.
                userName = "";
                edit.setText(userName);

                deleteLay.setVisibility(INVISIBLE);
            }
        });

    }

    /**
     * 初始化title 按钮事件
     */
    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.user_name_title);
        titleView.setTitleTx("Fun号");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SoftInputController.hideSoftInput(mContext, edit);
                SettingFlipperHelper.getInstance().showPrevious(mContext);
            }
        });

        View doneTx = findViewById(R.id.user_name_done);
        doneTx.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //和原来的用户名是否相同
                if (originUserName.equals(userName)) {
                    SoftInputController.hideSoftInput(mContext, edit);
                    SettingFlipperHelper.getInstance().showPrevious(mContext);
                } else {
                    // Invalid names stay on the page with the edit box unchanged, so the user can
                    // correct them.
                    if (!StringUtil.isUserNameValid(userName)) {
                        ToastHelper.show("Fun号必须以字母开头，6～20个字符");
                        LogUtil.i("SetUserNameView", "SetUserNameView StringUtil UserName not Valid");
                    } else {
                        // The confirmation only appears when the user already has a non-empty
                        // name. With an empty name the request is sent at once.
                        if(!"".equals(user.getUsername())) {
                            DialogUtil.showTipEnsureDialog(mContext, "确定使用这个Fun号? Fun号只能修改一次.", new DialogUtil.DialogButtonCallback() {
                                @Override
                                public void onClickSure() {
                                    sendRequest();
                                }

                                @Override
                                public void onClickCancel() {

                                }
                            });
                        } else {
                            sendRequest();
                        }
                    }
                }
            }
        });
    }

    private void sendRequest() {
        if(!NetWorkUtil.isNetworkConnected()) {
            Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
        } else {
            // The old name is saved so onFail can restore it after the early write below.
            final String curUserName = user.getUsername();
            user.setUsername(userName);

            // A count of 0 or below becomes 1, and a positive count goes up by one. For example, 0
            // becomes 1 and 2 becomes 3. onFail then subtracts one, so 0 becomes 1 and falls back
            // to 0.
            if (user.getUsername_edit_time() <= 0) {
                user.setUsername_edit_time(1);
            } else {
                user.setUsername_edit_time(user.getUsername_edit_time() + 1);
            }

            // The keyboard is hidden and the page is closed before the request, so the main page
            // is refreshed with the new name already set.
            SoftInputController.hideSoftInput(mContext, edit);
            SettingFlipperHelper.getInstance().showPrevious(mContext);

            // Only the name is sent. The edit count is changed locally and saved with the user
            // object on success.
            UserHttpUtil.attachUserName(userName, new CommonCallback() {
            //修改了用户名
                @Override
                public void onSuccess() {
                    AccountManager.getInstance().setCurrentLoginUser(user); //把修改后的用户名
                    //存起来
                }

                @Override
                public void onFail(String msg) {
                    ToastHelper.showFailToast(msg);

                    // Resets the clear button from the text that failed. The edit box still holds
                    // it, for when this page is shown again.
                    if (!"".equals(userName.trim())) {
                        deleteLay.setVisibility(VISIBLE);
                    } else {
                        deleteLay.setVisibility(INVISIBLE);
                    }

                    user.setUsername(curUserName);

                    user.setUsername_edit_time(user.getUsername_edit_time() - 1); //回退

                    // Refreshes the main page so it shows the restored name, if that page has been
                    // created.
                    View view = SettingFlipperHelper.getInstance().getView(SettingFlipperHelper.view_set_main);
                    if(view != null) {
                        SettingView settingView = (SettingView)view;
                        settingView.onResume();
                    }
                }
            });
        }
    }
}
