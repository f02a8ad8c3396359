/*
 * Runs the screen shown before the main app: a camera background view plus a ViewFlipper whose
 * pages are driven through the shared LoginFlipperHelper singleton. Login results arrive as two
 * broadcast actions handled by one receiver, and the only route to MainActivity is doLogin, which
 * hides the views, clears the helper, starts MainActivity and finishes. The "is_start" preference
 * is true from onCreate until onDestroy. Back presses go to the flipper helper first, and an exit
 * chosen from here ends the whole process in onDestroy.
 */
package com.talvavia.fun.module.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.BaseActivity;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.cameraview.CameraBackView;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.login.BaseUserInfoView;
import com.talvavia.fun.module.login.FindPasswordView;
import com.talvavia.fun.module.login.LoginFlipperHelper;
import com.talvavia.fun.module.login.RegisterView;
import com.talvavia.fun.utils.LogUtil;

public class LoginActivity extends BaseActivity {

    public static final String TAG = LoginActivity.class.getName();
    private CameraBackView cameraBackView;
    private ViewFlipper flipper;
    private ImageView loginLogo;

    /**
     * Handles the two actions added in registerLoginReceiver. "center_view_login" finishes login
     * at once. For "action_third_login", a current user with a non-empty mobile number makes the
     * receiver send "center_view_login", so this same receiver then runs doLogin. An empty number
     * moves the flipper to the view_third_login_welcome page instead.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("center_view_login".equals(action)) {
                doLogin();
            } else if ("action_third_login".equals(action)) {
                User user = AccountManager.getInstance().getCurrentLoginUser();
                boolean hasMobile = user.getMobile().length() > 0;
                if (hasMobile) {
                    BroadcastHelper.sendBroadCast("center_view_login");
                } else {
                    LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_third_login_welcome,
                            LoginActivity.this);
                }
            }
        }
    };

    /**
     * Set only on the back-press exit paths; onDestroy reads it to decide whether to call
     * System.exit(0).
     */
    private boolean needDestroy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When checkIsMeizu() is true the window is made fullscreen; otherwise the fullscreen flag
        // is explicitly cleared.
        if (MainActivity.checkIsMeizu()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.activity_login);
        init();
        registerLoginReceiver();
        // Reset to false in onDestroy, so the flag is true only while this activity exists.
        PrefUtil.getInstance().setBoolean("is_start", true);
        restoreInstanceState(savedInstanceState);
        // A user restored as logged in goes straight on to the main screen.
        if (AccountManager.getInstance().isLogin()) {
            doLogin();
        }
    }

    private void init() {
        LogUtil.d("LoginActivity", "LoginActivity init start");
        cameraBackView = (CameraBackView) findViewById(R.id.login_camera);
        flipper = (ViewFlipper) findViewById(R.id.login_flipper);
        loginLogo = (ImageView) findViewById(R.id.login_image_logo);

        // The helper is bound to this flipper before any page is shown, then opens on
        // view_platform; onResume, onBackPressed and doLogin all work through this same singleton
        // state.
        LoginFlipperHelper.getInstance().initFlipper(flipper);
        LoginFlipperHelper.getInstance().showNext(LoginFlipperHelper.view_platform, this);
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("center_view_login");
        filter.addAction("action_third_login");
        BroadcastHelper.registerBroadcastReceiver(this, filter, mReceiver);
    }

    private void doLogin() {
        cameraBackView.setVisibility(View.GONE);
        flipper.setVisibility(View.GONE);
        LoginFlipperHelper.getInstance().cleanUp();
        enterMainActivity();
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    private void enterMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        // MainActivity gets a fixed "from_start" value of 1 on every launch from here.
        intent.putExtra("from_start", 1);
        // A tapped push notification opens this launcher; its message goes on to MainActivity.
        intent.putExtra("key_message", getIntent().getSerializableExtra("key_message"));
        context.startActivity(intent);
        finish();
        overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only BaseUserInfoView request codes are forwarded, and only while an instance exists.
        // All other results go to the base class alone.
        switch (requestCode) {
            case BaseUserInfoView.CODE_CAMERA:
            case BaseUserInfoView.CODE_GALLERY:
            case BaseUserInfoView.CODE_CLIP:
                if (BaseUserInfoView.instance != null) {
                    BaseUserInfoView.instance.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The order mirrors onCameraBackViewPause: enable then resume here, pause then disable there,
     * so both calls happen while resume/pause handling is enabled.
     */
    public void onCameraBackViewResume() {
        cameraBackView.setResumePauseEnabled(true);
        cameraBackView.onResume();
    }

    public void onCameraBackViewPause() {
        cameraBackView.onPause();
        cameraBackView.setResumePauseEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraBackView.onResume();

        // Only the register and retrieve-password pages get a resume callback, and only while they
        // are the current page; each cast relies on getView returning that view type for that id.
        if (LoginFlipperHelper.getInstance().currentViewId == LoginFlipperHelper.view_register) {
            RegisterView view = (RegisterView) LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_register);
            view.onResume();
        } else if (LoginFlipperHelper.getInstance().currentViewId == LoginFlipperHelper.view_retrieve_password) {
            FindPasswordView view = (FindPasswordView) LoginFlipperHelper.getInstance().getView(LoginFlipperHelper.view_retrieve_password);
            view.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        cameraBackView.onPause();
    }

    @Override
    public void onBackPressed() {
        LogUtil.d("LoginActivity", "LoginActivity onBackPressed");
        // A true result means the helper consumed the press, and nothing else happens here.
        if (!LoginFlipperHelper.getInstance().onBackPress(this)) {
            // When a finish dialog is needed, cancelling does nothing and confirming sets
            // needDestroy and finishes. Otherwise needDestroy is set before the default back
            // handling closes the activity.
            if (LoginFlipperHelper.getInstance().needShowFinishDialog()) {
                DialogUtil.showTipEnsureDialog(this,
                        "您将要退出应用？",
                        new DialogUtil.DialogButtonCallback() {
                            @Override
                            public void onClickCancel() {

                            }

                            @Override
                            public void onClickSure() {
                                needDestroy = true;
                                finish();
                            }
                        });
            } else {
                needDestroy = true;
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        cameraBackView = null;
        PrefUtil.getInstance().setBoolean("is_start", false);
        super.onDestroy();
        // Any exception from unregistering is caught and ignored, so onDestroy always goes on to
        // destroy the helper.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {

        }
        LoginFlipperHelper.getInstance().destroy();
        // Only a back-press exit sets needDestroy, so the process is killed only then; leaving
        // through doLogin keeps it running for MainActivity.
        if (needDestroy) {
            System.exit(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs the bundle and adds no entries of its own before deferring to the base class.
        LogUtil.d(TAG, "---->LoginActivity onSaveInstanceState called, outState=" + outState);

        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // Only logs the bundle; nothing is read back, so recreation restores no screen state
        // beyond what the singletons still hold.
        LogUtil.d(TAG, "---->LoginActivity restoreInstanceState called, savedInstanceState=" + savedInstanceState);
    }
}
