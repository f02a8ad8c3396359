/*
 * Hosts the app's main screen: a camera pager, a private snap list, a story list, a magic box view
 * and a bottom tab bar. It decides which tab to show each time the screen resumes. onCreate reads
 * a one-shot new-user flag and checkMIPush records a launch type from the push intent; onResume
 * turns those into a tab choice and then clears them. onActivityResult sets the static fromHome to
 * false, so the onResume that follows returns early without switching tabs or refreshing. One
 * receiver handles the logout, forced-logout and share-jump broadcasts, while volume keys, back
 * presses and activity results go to the view of the current page.
 */
package com.talvavia.fun.module.main;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.talvavia.fun.R;
import com.talvavia.fun.basic.BaseActivity;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.http.RefreshHelper;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.helper.push.MIPushHelper;
import com.talvavia.fun.helper.share.QQLogin;
import com.talvavia.fun.helper.share.SinaApi;
import com.talvavia.fun.helper.share.UMShareHelper;
import com.talvavia.fun.helper.share.WXLogin;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.module.cameraview.CameraPagerView;
import com.talvavia.fun.module.cameraview.GallerySelectView;
import com.talvavia.fun.module.cameraview.TextureCameraView;
import com.talvavia.fun.module.dialog.BaseFullScreenDialog;
import com.talvavia.fun.module.fragment.BackHandlerFragment;
import com.talvavia.fun.module.fragment.BackHandlerInterface;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.friend.SearchPopUtil;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.mbox.MagicBoxDialogUtil;
import com.talvavia.fun.module.mbox.MagicBoxManager;
import com.talvavia.fun.module.mbox.MagicBoxView;
import com.talvavia.fun.module.setting.SettingFlipperHelper;
import com.talvavia.fun.module.setting.SettingView;
import com.talvavia.fun.module.snap.SnapListView;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.module.story.BaseStoryPopWindow;
import com.talvavia.fun.module.story.StoryView;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LocationUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity implements BackHandlerInterface, IWeiboHandler.Response {
    private static final String TAG = "MainActivity";
    /**
     * Set to this activity in onCreate and read by onResume, onKeyDown and enterLoginActivity.
     * Because it is static, it stays set after the activity is destroyed.
     */
    public static Context mContext = null;
    private MainTabView mainTabView; // 底部选项卡
    private CameraPagerView mCameraPagerView; // 拍照界面
    private SnapListView snapListView; // 私聊列表
    private StoryView storyView; // 公聊故事列表
    private MagicBoxView magicView; // 魔盒列表
    private ImageView fakeStatusBar; // 模拟状态栏
    /**
     * 是否首次启动
     */
    private boolean first_start = true;
    /**
     * Holds 0, 1 or 2, set by checkMIPush from the push message's "type" extra. onResume sends 1
     * to the right tab, 2 to the friend fragment and 0 to the center tab, then sets it back to 0
     * so a later resume does not repeat the jump.
     */
    private int launchType = 0;
    /**
     * 是否新用户
     */
    private boolean newUser = false;
    /**
     * false代表从其它界面返回(onActivityResult),onResume中不再切换选项卡和刷新
     */
    public static boolean fromHome = true;
    /**
     * Last fragment reported through setSelectedFragment. onBackPressed gives it the back press
     * first while it is visible.
     */
    private BackHandlerFragment mCurrentFragment;
    /**
     * Set by the share-jump broadcast after the camera preview is paused. The next onResume clears
     * it and resumes the preview.
     */
    private boolean goToShareActivity = false; // 跳转到分享界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = this;
        // The stored flag is read once and reset at once, so only this instance's resumes can send
        // the user to the left tab for being new.
        this.newUser = PrefUtil.getInstance().getBoolean("new_user", false);
        PrefUtil.getInstance().setBoolean("new_user", false);// 恢复初始状态
        // 不恢复被系统销毁前保存的状态
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);
        // Both branches of the conditional above yield null, so the superclass always receives
        // null and init builds every view fresh.
        init();
    }

    /**
     * 功能：初始化
     */
    private void init() {
        // The layout must be set before initViews looks the views up, and initViews must run
        // before initCamera, which reaches the camera through mCameraPagerView.
        setContentView(R.layout.activity_main);
        initViews();
        initCamera();
        initOther();
    }

    private void initViews() {
        mCameraPagerView = (CameraPagerView) findViewById(R.id.main_camera_pager_view);
        snapListView = (SnapListView) findViewById(R.id.main_snap_view);
        storyView = (StoryView) findViewById(R.id.main_story_view);
        mainTabView = (MainTabView) findViewById(R.id.main_tab_view);
        fakeStatusBar = (ImageView) findViewById(R.id.fake_status_bar);
        magicView = (MagicBoxView) findViewById(R.id.main_magic_view);

        int statusBarHeight = ScreenUtil.getStatusBarHeight(this);
        int screenWidth = ScreenUtil.getScreenWidth(this);
        // When the model string contains "M040" the placeholder gets zero height, and
        // requestMainNotFullScreen never shows it on such devices either.
        if (checkIsMeizu()) {
            statusBarHeight = 0;
        }
        // Sizes the placeholder to the full screen width and the status bar height. It stays
        // hidden until requestMainNotFullScreen shows it.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, statusBarHeight);
        fakeStatusBar.setLayoutParams(lp);
        fakeStatusBar.setVisibility(View.GONE);
    }

    /**
     * 功能：初始化摄像头
     */
    private void initCamera() {
        // Called from both init and every onResume, so the first resume after onCreate calls the
        // camera view's onResume a second time.
        mCameraPagerView.getTextureCameraView().onResume();
    }


    private void initOther() {
        // Reads the launch type from the intent that started the activity. onNewIntent repeats
        // this for later intents.
        checkMIPush(getIntent());
        LocationUtil.getInstance().locate();
        registerReceiver();
        SinaApi.getInstance().init(this);
        delayInit();
    }

    /**
     * 功能: 延时初始化
     */
    private void delayInit() {
        // The Handler binds to the thread running onCreate, so the update check, share setup and
        // feedback sync run on the main thread 1000 ms after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // 从服务器获取最新版本
                UmengUpdateAgent.update(MainActivity.this);

                UMShareHelper.getInstance().init(MainActivity.this);

                FeedbackAgent agent = new FeedbackAgent(MainActivity.this);
                agent.sync();
            }
        }, 1000);
    }

    /**
     * 功能：注冊广播
     */
    private void registerReceiver() {
        // The three actions match the three branches in mReceiver, so an action added here needs a
        // branch there as well. The receiver is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("center_view_logout");
        filter.addAction("com_talvavia_fun : action_not_login");
        filter.addAction("action_share_jump_activity");
        BroadcastHelper.registerBroadcastReceiver(this, filter, mReceiver);
    }

    /**
     * 功能：账号在其它设备登录时，提示并退出。
     */
    private void onNotLogin() {
        LogUtil.i(TAG, "onNotLogin, force logout");
        // The toast uses the application context, so it does not depend on this activity, which
        // doLogout finishes.
        Toast kickedOutToast = Toast.makeText(FUNApplication.getInstance(), "您的账号在别的设备上登录!", Toast.LENGTH_LONG);
        kickedOutToast.setGravity(Gravity.CENTER, 0, 0);
        kickedOutToast.show();

        doLogout();
    }

    /**
     * 功能：获取点击通知启动时的推送消息类型
     *
     * @param intent
     */
    private void checkMIPush(Intent intent) {
        // Example: a message whose extra has type "2" yields launchType 2. A missing message, or
        // any type other than "1" or "2", yields 0.
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra("key_message");
        if (message == null) {
            LogUtil.d(TAG, "MIPushMessage, message null");
            launchType = 0;
        } else {
            Map<String, String> map = message.getExtra();
            String type = map.get("type");
            LogUtil.d(TAG, "MIPushMessage, type is : " + type);
            if ("1".equals(type)) {
                launchType = 1;
            } else if ("2".equals(type)) {
                launchType = 2;
            } else {
                launchType = 0;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        LogUtil.i(TAG, "------->onNewIntent ");
        super.onNewIntent(intent);
        // Only records the launch type; the tab switch happens in the onResume after the new
        // intent. Passing this as the handler below routes the Weibo share result to onResponse.
        checkMIPush(intent);
        // 接收微博客户端请求的数据
        SinaApi.getInstance().getIWeiboShareAPI().handleWeiboResponse(intent, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels every notification this app has posted, through the system and through the push
        // client, each time the screen comes to the front.
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        MiPushClient.clearNotification(mContext);
        // 注册小米推送
        MIPushHelper.register(this);
        // Runs before the share check below, so after a share jump the camera view's onResume is
        // called here and again once its resume/pause flag is re-enabled.
        initCamera();
        // 从分享界面返回后恢复相机预览
        if (goToShareActivity) {
            goToShareActivity = false;
            onTextureCameraViewResume();
        }
        LogUtil.d(TAG, " MainActivity onResume fromHome=" + fromHome
                + " newUser=" + newUser);
        // fromHome is false only after onActivityResult. The flag is reset and the rest is
        // skipped, so returning from another screen keeps the current tab and does no refresh.
        if (!fromHome) {
            fromHome = true;
            return;
        }
        // Order of priority: a new user goes to the left tab, then launch type 1 to the right tab,
        // then type 2 to the friend fragment with full screen released, and otherwise the center
        // tab.
        if (newUser) {
            showTab(MainTabView.PAGE_LEFT);
            newUser = false;
        } else if (launchType == 1) {
            showTab(MainTabView.PAGE_RIGHT);
        } else if (launchType == 2) {
            FragmentHelper.getInstance().showFriendFragmentAndJump(mContext);
            requestMainNotFullScreen();
        } else {
            showTab(MainTabView.PAGE_CENTER);
        }
        // Reset here so a push jump happens only on the resume right after the intent that carried
        // it.
        launchType = 0;
        // 第一次启动执行doFirstRefresh方法
        if (!first_start) {
            // The first full resume of this instance calls doFirstRefresh and clears first_start.
            // Every later one that gets this far calls doRefresh.
            RefreshHelper.doRefresh();
        } else {
            first_start = false;
            RefreshHelper.doFirstRefresh();
        }
        // Cleared on each full resume. requestMainNotFullScreen reads this flag when it decides
        // whether to leave full screen.
        PrefUtil.getInstance().setBoolean("is_playing_snap_or_story", false);
    }

    @Override
    protected void onPause() {
        // The camera preview is paused and the soft keyboard hidden before super.onPause runs.
        mCameraPagerView.getTextureCameraView().onPause();
        SoftInputController.hideSoftInput(this, mCameraPagerView);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the static dialog and pop-up instances held by these helpers, then pauses the
        // magic box view and stops the story view. onResume here does not call back into either
        // view.
        SearchPopUtil.destroySearchPop();
        MagicBoxDialogUtil.clearDialog();
        BaseFullScreenDialog.clearInstance();
        BaseStoryPopWindow.clearInstance();
        magicView.onPause();
        storyView.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "-----> onSaveInstanceState");
        // Runs only when the activity is not returning from another screen, and fragment state is
        // adjusted before super saves it.
        if (fromHome) {
            FragmentHelper.getInstance().resumeHideFragment(this);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.d(TAG, "-----> onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops location updates, deletes the temporary head images, and releases the share
        // listener, settings helper, analytics session and broadcast receiver before
        // super.onDestroy.
        LocationUtil.getInstance().stopLocate();
        clearTempHeadImage();

        UMShareHelper.getInstance().unRegisterListener();

        SettingFlipperHelper.getInstance().destroy();
        MobclickAgent.onKillProcess(this);
        unregisterReceiver(mReceiver);
        super.onDestroy();
        // Unless the "is_start" preference is true, the whole process exits right after this
        // activity is destroyed.
        if (!PrefUtil.getInstance().getBoolean("is_start", false)) {
            System.exit(0);
        }
    }

    @Override
    public void onBackPressed() {
        LogUtil.i(TAG, "MainActivity onBackPressed");
        // A visible selected fragment always takes the back press. Otherwise the view of the
        // current page can consume it by returning true. If it returns false, or no page matches,
        // the default handling finishes the activity.
        if (mCurrentFragment != null && mCurrentFragment.isVisible()) {
            mCurrentFragment.onBackPressed();
            return;
        } else if (getCurrentPage() == MainTabView.PAGE_RIGHT) {
                if (magicView.onBackPressed()) {
                    return;
                }
        } else if (getCurrentPage() == MainTabView.PAGE_LEFT) {
            if (storyView.onBackPress()) {
                return;
            }
        } else if (getCurrentPage() == MainTabView.PAGE_CENTER) {
            if (mCameraPagerView.onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsumed;

        // Both volume keys are always consumed here, so the system never handles them. Off the
        // center page they raise or lower the music stream and show the volume UI with a sound. On
        // the center page they are broadcast instead.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            //系统默认音量调节
            if (mainTabView.getCurrentPage() != MainTabView.PAGE_CENTER) {
                AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                int adjusType = keyCode == KeyEvent.KEYCODE_VOLUME_UP ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER;
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, adjusType,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            } else {
                HashMap<String, String> data = new HashMap<String, String>();
                // The direction travels in the "key" extra. A press of either key sends
                // action_volume_down, and onKeyUp sends action_volume_up on release.
                data.put("key", keyCode == KeyEvent.KEYCODE_VOLUME_UP ? "up" : "down");
                BroadcastHelper.sendBroadCast("action_volume_down", data);
            }
            isConsumed = true;
        } else {
            isConsumed = super.onKeyDown(keyCode, event);
        }

        return isConsumed;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isConsumed;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Only the center page gets the release broadcast, matching the press broadcast in
            // onKeyDown. The key is consumed on every page.
            if (mainTabView.getCurrentPage() == MainTabView.PAGE_CENTER) {
                BroadcastHelper.sendBroadCast("action_volume_up", null);
            }
            isConsumed = true;
        } else {
            isConsumed = super.onKeyUp(keyCode, event);
        }
        return isConsumed;
    }

    /**
     * 功能：从其它界面返回，标记非从home启动，并分发结果
     *
     * @param requestCode 请求码
     * @param resultCode 返回码
     * @param data 返回值
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "MainActivity onActivityResult");
        // Android calls this before onResume, so the flag makes that onResume skip its tab choice
        // and refresh. onResume then sets it back to true.
        fromHome = false;
        UMShareHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        // Every result goes to the share helper first. SettingView codes go to it only if an
        // instance exists, otherwise they are dropped.
        switch (requestCode) {
            case SettingView.CODE_CAMERA:
            case SettingView.CODE_GALLERY:
            case SettingView.CODE_CLIP:
                if (SettingView.instance != null) {
                    SettingView.instance.onActivityResult(requestCode,
                            resultCode, data);
                }
                break;
            case GallerySelectView.CODE_GALLERY:
                // Gallery picks started by GallerySelectView go to the camera view.
                mCameraPagerView.getTextureCameraView().onActivityResult(
                        requestCode, resultCode, data);
                break;
            default:
                LogUtil.d(TAG, "MainActivity onActivityResult default");
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 删除临时头像图片
     */
    public static void clearTempHeadImage() {
        try {
            // The stored head image path is blanked first, even if the file scan below fails.
            PrefUidUtil.getInstance().setString(
                    "local_head_image", "");
            File f = new File(FileConfig.headImageBaseUri);
            // listFiles returns null when the path is not a readable directory, which ends the
            // method with nothing deleted.
            File[] files = f.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                LogUtil.i(TAG, file.getAbsolutePath() + "");
                // Only files whose path ends in "temp_head_image.a" are deleted; other files in
                // the folder are kept.
                if (file.getAbsolutePath().endsWith("temp_head_image.a")) {
                    FileUtil.deleteFile(file);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so callers such as onDestroy carry on.
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    public static boolean checkIsMeizu(){
        LogUtil.d(TAG, "brand -->" + Build.BRAND);
        LogUtil.d(TAG, "model -->" + Build.MODEL);
        // True when the device model string contains "M040"; the brand is only logged.
        return Build.MODEL.contains("M040");
    }

    /**
     * 功能：全屏
     */
    public void requestMainFullScreen() {
        LogUtil.d(TAG, "requestMainFullScreen");
        // The status bar placeholder is hidden as the window goes full screen.
        fakeStatusBar.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 功能：取消全屏，非全屏显示
     */
    public void requestMainNotFullScreen() {
        LogUtil.d(TAG, "requestMainNotFullScreen");
        // Does nothing when the model check is true or the window is not already full screen.
        if (!checkIsMeizu() && ScreenUtil.isFullScreen(this)) {
            // The placeholder covers the status bar area at once. After 200 ms, full screen is
            // cleared and the placeholder hidden only if the current page is not the center tab
            // and no snap or story is playing. Otherwise the window stays full screen and the
            // placeholder stays visible.
            fakeStatusBar.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { //0.2s
                @Override
                public void run() {
                    if (mainTabView.getCurrentPage() != MainTabView.PAGE_CENTER
                            && !PrefUtil.getInstance().getBoolean("is_playing_snap_or_story", false)) {
                        fakeStatusBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            }, 200);

        }
    }

    public void doLogout() {
        LogUtil.i("MainCenterView", "MainCenterView onLogoutSuccess");
        // Clears the session through UserHttpUtil, then the QQLogin and WXLogin tokens, and then
        // opens the login screen.
        UserHttpUtil.doLogoutSuccess();
        // 清除第三方登录的Token
        QQLogin.doLogOut();
        WXLogin.doLogOut();
        enterLoginActivity();
    }

    private boolean enterStart = false;

    /**
     * 功能：前往登录界面
     */
    private void enterLoginActivity() {
        // enterStart is never reset, so repeated logout broadcasts start LoginActivity and finish
        // this activity at most once.
        if (!enterStart) {
            enterStart = true;
            Intent intent = new Intent(mContext, LoginActivity.class);
            mContext.startActivity(intent);
            finish();
        }
    }

    /**
     * Field initializers run before onCreate, so the receiver already exists when registerReceiver
     * uses it, even though it is declared here.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("center_view_logout".equals(action)) {
                doLogout();
            } else if ("com_talvavia_fun : action_not_login".equals(action)) {
                onNotLogin();
            } else if ("action_share_jump_activity".equals(action)) {
                // The preview is paused and its resume/pause turned off here. onResume turns it
                // back on when it sees goToShareActivity.
                MainActivity.this.onTextureCameraViewPause();
                goToShareActivity = true;
            }
        }
    };

    /**
     * 设置当前选择的Fragment
     *
     * @param fragment
     */
    @Override
    public void setSelectedFragment(BackHandlerFragment fragment) {
        LogUtil.d(TAG, "MainActivity setSelectedFragment =" + fragment);
        // Null is accepted; it makes onBackPressed skip the fragment step.
        mCurrentFragment = fragment;
    }

    /**
     * 获取选项卡管理view
     *
     * @return
     */
    public View getTabView() {
        return mainTabView;
    }

    /**
     * 设置私聊列表界面
     */
    public void setSnapVisible() {
        snapListView.setVisibility(View.VISIBLE);
        storyView.setVisibility(View.GONE);

        LogUtil.d(TAG, "--->MainActivity setSnapVisible");
        // Reply status is reset and a story_refresh broadcast sent only when hasReplayStory
        // reports true.
        if (StoryManager.getInstance().hasReplayStory()) {
            LogUtil.d(TAG, "--->MainActivity setSnapVisible hasReplayStory");
            StoryManager.getInstance().resetAllReplyStatus(null);
            BroadcastHelper.sendBroadCast("story_refresh");
        }
    }

    /**
     * 显示魔盒界面
     *
     * @param fromFriend 是否从好友界面跳过来
     */
    public void setMagicVisible(boolean fromFriend) {
        // The flag is passed to the view before the view is shown and its data refreshed.
        magicView.setFromFriend(fromFriend);
        setMagicVisible();
    }

    public void setMagicVisible() {
        magicView.setVisibility(View.VISIBLE);

        MagicBoxManager.getInstance().updateAndRefreshUI();
    }

    public void setMagicGone() {
        magicView.setVisibility(View.GONE);
    }

    /**
     * 设置公聊列表界面
     */
    public void setStoryVisible() {
        snapListView.setVisibility(View.GONE);
        storyView.setVisibility(View.VISIBLE);

        // Each time the story list becomes visible, the snap data is refreshed and the story view
        // is told it is shown.
        SnapManager.refreshUI();
        storyView.onShow();
    }

    //隐藏自己的story
    public void hideSelfStory() {
        storyView.hideSelfStory();
    }

    /**
     * 设置相机界面
     */
    public void setCameraVisible() {
        // Hides both list views, then does the same reply reset as setSnapVisible and refreshes
        // the snap data.
        snapListView.setVisibility(View.GONE);
        storyView.setVisibility(View.GONE);

        LogUtil.d(TAG, "--->MainActivity setCameraVisible");
        if (StoryManager.getInstance().hasReplayStory()) {
            LogUtil.d(TAG, "--->MainActivity setCameraVisible hasReplayStory");
            StoryManager.getInstance().resetAllReplyStatus(null);
            BroadcastHelper.sendBroadCast("story_refresh");
        }
        SnapManager.refreshUI();
    }

    /**
     * 获取当前界面
     *
     * @return
     */
    public int getCurrentPage() {
        return mainTabView.getCurrentPage();
    }

    /**
     * 设置当前选项卡
     *
     * @param index
     */
    public void showTab(int index) {
        // Any other index does nothing.
        if (MainTabView.PAGE_LEFT == index) {
            mainTabView.showLeftTab();
        } else if (MainTabView.PAGE_CENTER == index) {
            mainTabView.showCenterTab();
        } else if (MainTabView.PAGE_RIGHT == index) {
            mainTabView.showRightTab();
        }
    }

    /**
     * 设置选项卡是否显示
     *
     * @param isVisible
     */
    public void setTabVisible(boolean isVisible) {
        // Each tab helper checks for null, so calling it is harmless before initViews has looked
        // up the tab view.
        if (null != mainTabView) {
            mainTabView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * 设置底部中间按钮背景
     *
     * @param resId
     */
    public void setTabCenterImageBackground(int resId) {
        if (null != mainTabView) {
            mainTabView.setTabCenterImageBackground(resId);
        }
    }

    /**
     * 设置底部按钮是否可以使用
     *
     * @param isEnabled
     */
    public void setTabEnabled(boolean isEnabled) {
        if (null != mainTabView) {
            mainTabView.setTabEnabled(isEnabled);
        }
    }

    /**
     * 底部中间按钮是否可以使用
     *
     * @param isEnanled
     */
    public void setTabTakeLayEnabled(boolean isEnanled) {
        if (null != mainTabView) {
            mainTabView.setTabTakeLayEnabled(isEnanled);
        }
    }

    /**
     * 设置底部左右按钮是否隐藏
     *
     * @param isInvisible
     */
    public void hideLeftRightTab(boolean isInvisible) {
        if (null != mainTabView) {
            mainTabView.hideLeftRightTab(isInvisible);
        }
    }

    public TextureCameraView getTextureCameraView() {
        return mCameraPagerView.getTextureCameraView();
    }

    /**
     * 暂停照相预览
     */
    public void onTextureCameraViewPause() {
        // Pause runs before the flag is turned off. In onTextureCameraViewResume the flag is
        // turned on before onResume runs, so each camera call happens while the flag is on.
        TextureCameraView textureCameraView = mCameraPagerView.getTextureCameraView();
        textureCameraView.onPause();
        textureCameraView.setResumePauseEnabled(false);
    }

    /**
     * 继续照相预览
     */
    public void onTextureCameraViewResume() {
        TextureCameraView textureCameraView = mCameraPagerView.getTextureCameraView();
        textureCameraView.setResumePauseEnabled(true);
        textureCameraView.onResume();
    }

    //微博分享返回
    @Override
    public void onResponse(BaseResponse baseResp) {
        LogUtil.i(TAG, "------->onResponse");
        // Code 0 shows the success toast, 1 the cancel toast and 2 the failure toast with the SDK
        // message. Any other code shows nothing.
        switch (baseResp.errCode) {
            case 0:
                ToastHelper.show("分享成功");
                break;
            case 1:
                ToastHelper.show("分享取消");
                break;
            case 2:
                ToastHelper.show("分享失败：" + baseResp.errMsg);
                break;
        }
    }
}
