/*
 * Builds the settings screen as a LinearLayout that inflates its layout, binds each row to one
 * shared click listener, and fills fields from the logged-in user held by AccountManager. Changing
 * the head image runs as a chain: a row opens the camera or gallery for a result, onActivityResult
 * sends the picture to ClipActivity, and the clip result is shown, uploaded with UpYunAPI and
 * saved to the profile. The static instance points at this view while that chain is pending and is
 * reset to null when it ends. Toggles send changes to the server, and onResume refreshes the text
 * rows from the cached user.
 */
package com.talvavia.fun.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.talvavia.fun.R;
import com.talvavia.fun.config.FileConfig;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.helper.pref.PrefUidUtil;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.libs.upyun.UpYunAPI;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.clip.ClipActivity;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.dialog.HeadImageUtil;
import com.talvavia.fun.module.dialog.ProgressDialogUtil;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.mbox.MagicBoxStateManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.module.view.HeadImageView;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.FileUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.PackageUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.URIUtil;

import java.io.File;
import java.util.HashMap;

/**
 * @ClassName: SettingView
 */
public class SettingView extends LinearLayout {
    private static final String TAG = "SettingView";

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult; the
     * three values must stay distinct or one result would be routed down another branch.
     */
    public static final int CODE_CAMERA = 301;
    public static final int CODE_GALLERY = 302;
    public static final int CODE_CLIP = 303;
    /**
     * Set to this view just before the camera or gallery is launched, and reset to null at the end
     * of onActivityResult when the chain does not continue into ClipActivity.
     */
    public static SettingView instance;

    private Context mContext;
    /**
     * Mirrors the server notification flag; the default is replaced in initView with the user's
     * stored value, and updateNotify flips it locally before the server answers.
     */
    private int notify = User.NOTIFY_ON;
    /**
     * Changes only inside the success callbacks of updateMagic, so it always matches the switch
     * image shown.
     */
    private boolean magicBoxOn = false;
    /**
     * Cached current user; onResume replaces it with a fresh copy, and updateNotify writes into it
     * directly.
     */
    private User user;

    private RelativeLayout setHeadImageLay;
    private HeadImageView headImageView;
    private RelativeLayout setNickLay;
    private TextView nickNameTx;
    private RelativeLayout setUserNameLay;
    private TextView userNameTx;
    private ImageView userNameTipImage;
    private RelativeLayout phoneLay;
    private TextView phoneTx;
    private RelativeLayout snapControlLay;
    private TextView snapControlTx;
    private RelativeLayout storyControlLay;
    private TextView storyControlTx;
    private RelativeLayout black_control_lay;
    private RelativeLayout logout_lay;
    private RelativeLayout user_helper_lay;
    private RelativeLayout feedback_lay;
    private RelativeLayout clear_msg_lay;
    private RelativeLayout agreement_lay;
    private RelativeLayout update_lay;
    private RelativeLayout welcome_lay;
    private TextView updateTx;
    private ProgressDialogUtil mProgressDialogUtil;
    private ImageView userNameArrow;
    private ImageView notifySwitch;
    private ImageView magicBoxSwitch;


    /**
     * Fixed file the camera writes into and ClipActivity then reads from; being static, it is
     * fixed from FileConfig.imageBaseUri when the class loads.
     */
    public static final String headImagePath = FileConfig.imageBaseUri + "temp_head_img.jpg";

    /**
     * Both constructors store the context before init, because init inflates the layout and reads
     * the user through it.
     */
    public SettingView(Context context) {
        super(context);

        mContext = context;
        init();
    }

    public SettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // The user has to be loaded before initView, which reads the mobile number and
        // notification flag from it right away.
        user = AccountManager.getInstance().getCurrentLoginUser();
        // Inflating into this view must come before any findViewById call, or every lookup in
        // initTitle and initView returns null.
        LayoutInflater.from(mContext).inflate(R.layout.setting_view, this);
        initTitle();
        initView();

        mProgressDialogUtil = new ProgressDialogUtil();

        // When the head image view reports a cropped file, it is uploaded first; only after the
        // upload succeeds is the local file shown and the returned URL saved to the profile, and a
        // failed upload shows a toast and leaves the old image in place.
        headImageView.registerCropCallback(new HeadImageView.CropCallback() {
            @Override
            public void onImageCropped(final String outputPath) {
                UpYunAPI.upLoad(outputPath, 1, 5, new UpYunAPI.UpYunCallback() {
                    @Override
                    public void onLoadSuccess(final String url) {
                        headImageView.displayHeadImage("file://" + outputPath);
                        sendRequest(url);
                    }

                    @Override
                    public void onLoadFail(int code, String msg) {
                        Toast.makeText(mContext, "上传头像失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        // Runs last so headImageView is bound and user is set before the image source is chosen.
        updateHeadImage();
    }

    /**
     * Posts the uid and new avatar URL to the profile service; the URL is written into the cached
     * user and stored back only once the server accepts it.
     */
    private void sendRequest(final String url) {
        HashMap<String, String> map = new HashMap<>();
        // Reads a fresh user instead of the field, so the update goes to whoever is logged in at
        // the time of the call.
        User user = AccountManager.getInstance().getCurrentLoginUser();
        map.put("uid", "" + user.getUid());
        map.put("avatar_url", "" + url);

        UserHttpUtil.updateUserInfo(map, new CommonCallback() {
            @Override
            public void onSuccess() {
                LogUtil.i(TAG, "updateOnImage head image onSuccess");
                User user = AccountManager.getInstance().getCurrentLoginUser();
                user.setAvatar_url(url);
                AccountManager.getInstance().setCurrentLoginUser(user);
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "updateOnImage head image onFail");
                ToastHelper.showFailToast("修改头像失败");
            }
        });
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Each cast must match the view type declared for that id in the inflated layout, or the
        // cast throws while the view is being built.
        setHeadImageLay = (RelativeLayout) findViewById(R.id.head_image_lay);
        headImageView = (HeadImageView) findViewById(R.id.head_image_icon);
        setNickLay = (RelativeLayout) findViewById(R.id.nick_lay);
        nickNameTx = (TextView) findViewById(R.id.nick_tx);
        setUserNameLay = (RelativeLayout) findViewById(R.id.uname_lay);
        userNameTx = (TextView) findViewById(R.id.uname_tx);
        userNameArrow = (ImageView) findViewById(R.id.uname_arrow);
        userNameTipImage = (ImageView) findViewById(R.id.uname_tip_image);
        notifySwitch = (ImageView) findViewById(R.id.notify_switch);
        magicBoxSwitch = (ImageView) findViewById(R.id.magic_box_switch);
        phoneLay = (RelativeLayout) findViewById(R.id.phone_lay);
        phoneTx = (TextView) findViewById(R.id.phone_tx);
        snapControlLay = (RelativeLayout) findViewById(R.id.snap_control_lay);
        snapControlTx = (TextView) findViewById(R.id.snap_control_tx);
        storyControlLay = (RelativeLayout) findViewById(R.id.story_control_lay);
        storyControlTx = (TextView) findViewById(R.id.story_control_tx);
        black_control_lay = (RelativeLayout) findViewById(R.id.black_control_lay);
        logout_lay = (RelativeLayout) findViewById(R.id.logout_lay);
        user_helper_lay = (RelativeLayout) findViewById(R.id.user_helper_lay);
        feedback_lay = (RelativeLayout) findViewById(R.id.feedback_lay);
        clear_msg_lay = (RelativeLayout) findViewById(R.id.clear_msg_lay);
        agreement_lay = (RelativeLayout) findViewById(R.id.agreement_lay);
        update_lay = (RelativeLayout) findViewById(R.id.update_lay);
        updateTx = (TextView) findViewById(R.id.update_tx);
        welcome_lay = (RelativeLayout) findViewById(R.id.welcome_lay);

        // String concatenation turns any value into text, so a null mobile number would appear as
        // the word null rather than an empty row.
        phoneTx.setText("" + user.getMobile());

        notify = user.getNotification();
        LogUtil.d(TAG, "-----> notify=" + notify);
        // Any value but NOTIFY_ON, including 0, shows as off.
        if (notify == User.NOTIFY_ON) {
            notifySwitch.setBackgroundResource(R.drawable.switch_on);
        } else {
            notifySwitch.setBackgroundResource(R.drawable.switch_off);
        }

        // 魔盒开关初始化
        magicBoxOn = MagicBoxStateManager.getInstance().isMagicBoxOn();
        LogUtil.d(TAG, "initView magicBoxOn=" + magicBoxOn);
        if (magicBoxOn) {
            magicBoxSwitch.setBackgroundResource(R.drawable.switch_on);
        } else {
            magicBoxSwitch.setBackgroundResource(R.drawable.switch_off);
        }

        // onclick
        headImageView.setOnClickListener(mOnClickListener);
        setHeadImageLay.setOnClickListener(mOnClickListener);
        setNickLay.setOnClickListener(mOnClickListener);
        setUserNameLay.setOnClickListener(mOnClickListener);
        phoneLay.setOnClickListener(mOnClickListener);
        notifySwitch.setOnClickListener(mOnClickListener);
        magicBoxSwitch.setOnClickListener(mOnClickListener);
        snapControlLay.setOnClickListener(mOnClickListener);
        storyControlLay.setOnClickListener(mOnClickListener);
        black_control_lay.setOnClickListener(mOnClickListener);
        logout_lay.setOnClickListener(mOnClickListener);
        user_helper_lay.setOnClickListener(mOnClickListener);
        feedback_lay.setOnClickListener(mOnClickListener);
        clear_msg_lay.setOnClickListener(mOnClickListener);
        agreement_lay.setOnClickListener(mOnClickListener);
        update_lay.setOnClickListener(mOnClickListener);
        welcome_lay.setOnClickListener(mOnClickListener);

        // Calling onResume here means the first display and each later resume fill the text rows
        // through the same code.
        onResume();
    }

    /**
     * onResume
     */
    public void onResume() {
        // Re-reading the user picks up changes stored elsewhere, such as a nickname or privacy
        // setting saved on another settings page.
        user = AccountManager.getInstance().getCurrentLoginUser();

        nickNameTx.setText("" + user.getNickname());
        // An empty username shows the not-set placeholder instead of a blank row.
        userNameTx.setText("".equals(user.getUsername()) ? "未设置" : user.getUsername());
        userNameTipImage.setVisibility(isNeedShowUnameTip() ? VISIBLE : GONE);

        LogUtil.i(TAG, "onResume user.getUsername_edit_time()=" + user.getUsername_edit_time());
        // An edit count above 1 hides the arrow; the click handler uses the matching test and
        // opens the username editor only when the count is 1 or less. Example: counts 0 and 1 show
        // the arrow and open the editor, while a count of 2 hides it and the tap does nothing.
        if (user.getUsername_edit_time() > 1) {
            userNameArrow.setVisibility(View.INVISIBLE);
        } else {
            userNameArrow.setVisibility(View.VISIBLE);
        }

        // Any value but EVERYONE is shown as friends only.
        if (user.getSnap_privacy() == User.SNAP_PRIVACY_EVERYONE) {
            snapControlTx.setText("所有人");
        } else {
            snapControlTx.setText("仅好友");
        }

        // Story privacy follows the same rule as snap privacy: only STORY_PRIVACY_EVERYONE shows
        // everyone, and all other values show friends only.
        if (user.getStory_privacy() == User.STORY_PRIVACY_EVERYONE) {
            storyControlTx.setText("所有人");
        } else {
            storyControlTx.setText("仅好友");
        }
        // Reads the version name for this app's own package at each resume.
        updateTx.setText("当前版本: v" + PackageUtil.getVersionName(mContext, mContext.getPackageName()));
    }

    /**
     * 是否需要显示修改fun号的小红点
     *
     * @return
     */
    private boolean isNeedShowUnameTip() {
        // 没有设置fun号 并且第一次登陆的时候显示小红点（点击后就不显示了）
        return "".equals(AccountManager.getInstance().getCurrentLoginUser().getUsername()) && PrefUtil.getInstance().getBoolean("setting_fun_num_tip", true);
    }

    /**
     * 魔盒状态更新
     */
    private void updateMagic() {
        // Branches on the current state to ask for the opposite one; the flag and the switch image
        // change only on success, and an empty onFail leaves both as they were.
        if (magicBoxOn) {
            MagicBoxStateManager.getInstance().doMagicBoxOff(mContext, new CommonCallback() {
                @Override
                public void onSuccess() {
                    magicBoxOn = false;
                    magicBoxSwitch.setBackgroundResource(R.drawable.switch_off);
                    SnapManager.getInstance().updateAndRefreshUI();//强制式更新魔盒
                }

                @Override
                public void onFail(String msg) {

                }
            });
        } else {
            MagicBoxStateManager.getInstance().doMagicBoxOn(mContext, new CommonCallback() {
                @Override
                public void onSuccess() {
                    magicBoxOn = true;
                    magicBoxSwitch.setBackgroundResource(R.drawable.switch_on);
                    SnapManager.getInstance().updateAndRefreshUI();//强制式更新魔盒
                }

                @Override
                public void onFail(String msg) {

                }
            });
        }

    }

    /**
     * 发送清空消息请求
     */
    private void sendClearMsgRequest() {
        // Only the uid is sent; the server decides which messages to clear.
        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + user.getUid());

        String url = "http://api.example/snap_api/clear";
        WPOKHttpClient.OKHttpPost(url, map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject json) {
                LogUtil.i(TAG, "sendClearMsgRequest onSuccess, json=" + json.toString());

                try {
                    int code = json.get("code").getAsInt();
                    String msg = json.get("msg").getAsString();
                    LogUtil.i(TAG, "sendClearMsgRequest code=" + code + " msg=" + msg);
                    // Any code but CODE_OK shows the server's msg. A missing code or msg field
                    // throws into the catch below and shows the network error toast.
                    if (code == OkHttpConfig.CODE_OK) {
                        Toast.makeText(mContext, "清空消息成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "" + msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    Toast.makeText(mContext, "网络异常", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail(String msg) {
                LogUtil.i(TAG, "sendClearMsgRequest onFail");

                ToastHelper.showFailToast(msg);
            }
        });
    }

    /**
     * 修改消息提醒设置
     */
    private void updateNotify() {
        // Stops before any local change, so with no connection the switch and the cached user stay
        // as they are.
        if (!NetWorkUtil.isNetworkConnected()) {
            Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
            return;
        }

        // Optimistic toggle: the switch and the cached user flip before the server answers. The
        // network check above keeps the switch from flipping when no request can be sent.
        if (notify == User.NOTIFY_ON) {
            notify = User.NOTIFY_OFF;
            notifySwitch.setBackgroundResource(R.drawable.switch_off);
        } else {
            notify = User.NOTIFY_ON;
            notifySwitch.setBackgroundResource(R.drawable.switch_on);
        }
        // The cached user gets the new flag at once, while the copy in AccountManager is replaced
        // only in onSuccess.
        user.setNotification(notify);

        HashMap<String, String> map = new HashMap<>();
        map.put("uid", "" + user.getUid());
        // The flag is sent as its number in text form.
        map.put("notification_sound_setting", "" + notify);
        UserHttpUtil.updateUserInfo(map, new CommonCallback() {
            @Override
            public void onSuccess() {
                // Saving the whole cached user also saves anything else already changed on it.
                AccountManager.getInstance().setCurrentLoginUser(user);
            }

            @Override
            public void onFail(String msg) {
                ToastHelper.showFailToast(msg);

                // Rollback reverses the same flip. Example: ON was flipped to OFF and sent; a
                // failure turns it back to ON and writes ON into the cached user again.
                if (notify == User.NOTIFY_ON) {
                    notify = User.NOTIFY_OFF;
                    notifySwitch.setBackgroundResource(R.drawable.switch_off);
                } else {
                    notify = User.NOTIFY_ON;
                    notifySwitch.setBackgroundResource(R.drawable.switch_on);
                }
                user.setNotification(notify);
            }
        });
    }

    /**
     * 初始化title
     */
    private void initTitle() {
        // The back button hides the fragment registered under the setting tag instead of finishing
        // an activity.
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.setting_title);
        titleView.setTitleTx("设置");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏我自己
                FragmentHelper.getInstance().hideFragment(mContext, "setting");
            }
        });
    }

    /**
     * onclickListener
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the head image shows the current avatar full screen when one exists; with an
            // empty avatar URL it opens the same picker dialog as the head image row.
            if (v == headImageView) {
                //点击view头像
                User user = AccountManager.getInstance().getCurrentLoginUser();
                if (!"".equals(user.getAvatar_url())) {
                    HeadImageUtil.showFullScreenHeadImagePopupWindow(mContext, user.getAvatar_url());
                } else {
                    DialogUtil.showHeadImageSelectDialog(mContext, "设置头像", "拍照", "从手机相册选择", new DialogUtil.DialogItemCallback() {
                        @Override
                        public void onItemSelect(int which) {
                            // MainActivity.fromHome is cleared before each launch of another
                            // screen from here: camera, gallery, feedback and update.
                            MainActivity.fromHome = false;
                            switch (which) {
                                case 0: {
                                    // 打开相机
                                    instance = SettingView.this;
                                    openSystemCamera();
                                    break;
                                }
                                case 1: {
                                    // 去相册
                                    instance = SettingView.this;
                                    openSystemGallery();
                                    break;
                                }
                            }
                        }
                    });
                }
                LogUtil.d(TAG, "headiamge url=" + user.getAvatar_url());
            } else if (v == setHeadImageLay) {
                //点击本人头像
                DialogUtil.showHeadImageSelectDialog(mContext, "设置头像", "拍照", "从手机相册选择", new DialogUtil.DialogItemCallback() {
                    @Override
                    public void onItemSelect(int which) {
                        MainActivity.fromHome = false;
                        switch (which) {
                            case 0: {
                                // 打开相机
                                instance = SettingView.this;
                                openSystemCamera();
                                break;
                            }
                            case 1: {
                                // 去相册
                                instance = SettingView.this;
                                openSystemGallery();
                                break;
                            }
                        }
                    }
                });
            } else if (v == setNickLay) {
                //点击设置昵称
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_nickname, mContext);
            } else if (v == setUserNameLay) {
                //点击fun号
                LogUtil.i(TAG, "onResume user.getUsername_edit_time()=" + user.getUsername_edit_time());
                // Same edit-count rule as the arrow in onResume, so the editor opens only while
                // the arrow is visible.
                if (user.getUsername_edit_time() <= 1) {
                    SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_username, mContext);
                }
                // The tip flag is cleared on the first tap, even when the editor does not open, so
                // the red dot stays hidden from the next resume on.
                if (isNeedShowUnameTip()) {
                    PrefUtil.getInstance().setBoolean("setting_fun_num_tip", false);
                }
            } else if (v == notifySwitch) {
                //点击消息提醒规则
                updateNotify();
            } else if (v == snapControlLay) {
                //点击好友社交圈权限
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_snap_privacy, mContext);
            } else if (v == storyControlLay) {
                //点击好友社交圈权限
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_story_privacy, mContext);
            }
            // 黑名单
            else if (v == black_control_lay) {
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_block, mContext);
            } else if (v == logout_lay) {
                //点击退出
                DialogUtil.showTipEnsureDialog(mContext, "确定退出当前账号?", new DialogUtil.DialogButtonCallback() {
                    @Override
                    public void onClickSure() {
                        // A new progress dialog is made for each logout so the callbacks below
                        // close the one they opened.
                        final ProgressDialogUtil dialog = new ProgressDialogUtil();
                        dialog.showLoading(mContext, "正在退出...", false);
                        UserHttpUtil.logout(new CommonCallback() {
                            @Override
                            public void onSuccess() {
                                dialog.hideLoading();
                                // On success only a broadcast is sent; this view does not change
                                // screens itself.
                                BroadcastHelper.sendBroadCast("center_view_logout");
                            }

                            @Override
                            public void onFail(String msg) {
                                dialog.hideLoading();
                                ToastHelper.show("退出失败");
                            }
                        });
                    }

                    @Override
                    public void onClickCancel() {

                    }
                });
            } else if (v == user_helper_lay) {
                //点击帮助
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_user_helper, mContext);
            } else if (v == feedback_lay) {
                //点击反馈
                MainActivity.fromHome = false;
                // Feedback opens as its own activity, started from this view's context.
                Intent intent = new Intent(mContext, UMConversationActivity.class);
                mContext.startActivity(intent);
            } else if (v == clear_msg_lay) {
                //点击清空消息列表
                DialogUtil.showTipEnsureDialog(mContext, "确定清空消息列表?", new DialogUtil.DialogButtonCallback() {
                    @Override
                    public void onClickSure() {
                        LogUtil.i(TAG, "SetttingView onClear msg");
                        // The server request and the local clear of snaps run together; local
                        // snaps are cleared without waiting for the server's answer.
                        sendClearMsgRequest();
                        SnapManager.getInstance().clearSnaps();
                    }

                    @Override
                    public void onClickCancel() {
                    }

                });
            } else if (v == agreement_lay) {
                //点击用户协议
                SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_agreement, mContext);
            } else if (v == magicBoxSwitch) {
                //点击魔盒开关魔盒
                LogUtil.d(TAG, "点击魔盒开关魔盒");
                updateMagic();
            } else if (v == update_lay) {
                // The loading dialog stays up until the update listener reports a result, where it
                // is hidden in every case.
                mProgressDialogUtil.showLoading(mContext, "", true);
                UmengUpdateAgent.setUpdateUIStyle(0);
                UmengUpdateAgent.setUpdateAutoPopup(true);
                // The listener is replaced on each tap and cleared again in onDetachedFromWindow.
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int i, UpdateResponse updateResponse) {
                        LogUtil.d("", "UmengUpdateAgent onUpdateReturned, i=" + i);
                        mProgressDialogUtil.hideLoading();

                        switch (i) {
                            case 0: // has update
                                MainActivity.fromHome = false;
                                break;
                            case 1: // has no update
                                ToastHelper.show("没有更新");
                                break;
                            case 2: // none wifi
                                ToastHelper.show("没有wifi连接， 只在wifi下更新");
                                break;
                            case 3: // time out
                                ToastHelper.show("超时");
                                break;
                        }
                    }
                });
                // Starts the check; its outcome arrives later in onUpdateReturned on the listener
                // set above.
                UmengUpdateAgent.forceUpdate(mContext);
            } else if (v == welcome_lay) {
                // The welcome dialog is cleared again in onDetachedFromWindow.
                WelcomeDialog.showWelComeDialog(mContext);
            }
        }
    };


    /*######### user head image #########*/
    /******************************
     * Methods
     ********************************/
    /**
     * 调用系统照相机
     */
    private void openSystemCamera() {
        ((MainActivity) mContext).onTextureCameraViewPause();
        // The target file exists before the camera starts, so the camera app has a path to write
        // into.
        File file = new File(headImagePath);
        FileUtil.createFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the full picture goes to this file; onActivityResult therefore
        // reads headImagePath and not the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        ((Activity) mContext).startActivityForResult(intent, CODE_CAMERA);
    }

    /**
     * 调用系统相册
     */
    private void openSystemGallery() {
        // Any exception while pausing the preview or starting the chooser is only logged, and no
        // gallery result will come back.
        try {
            ((MainActivity) mContext).onTextureCameraViewPause();
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            ((Activity) mContext).startActivityForResult(Intent.createChooser(intent, "选择图片"), CODE_GALLERY);
        } catch (Exception e) {
            LogUtil.e("Error", LogUtil.getExceptionString(e));
        }
    }

    /**
     * Holds the copy of the picked gallery image; it stays null when copyFile returns null.
     */
    String galleryCopyPath = null;

    /**
     * 回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch that starts ClipActivity returns early so instance stays set; every other
        // path falls through to the reset at the end.
        switch (requestCode) {
            case CODE_CAMERA: {//从相机返回
                // A cancelled camera resumes the preview and falls through, clearing instance.
                if (resultCode == Activity.RESULT_OK) {
                    String srcPath = headImagePath;
                    Intent intent = new Intent(mContext, ClipActivity.class);
                    intent.putExtra("image_path", srcPath);
                    ((Activity) mContext).startActivityForResult(intent, CODE_CLIP);
                    // 等待截取结果，保留 instance
                    return;
                }
                ((MainActivity) mContext).onTextureCameraViewResume();
                break;
            }
            case CODE_GALLERY: {//从相册返回
                if (resultCode == Activity.RESULT_OK) {
                    //获取图片路径
                    Uri uri = data.getData();
                    String path = URIUtil.uri2Path(mContext, uri);
                    galleryCopyPath = FileUtil.copyFile(path);

                    // When the copy fails, ClipActivity is skipped and the preview resumes as if
                    // the pick were cancelled.
                    if (galleryCopyPath != null) {
                        Intent intent = new Intent(mContext, ClipActivity.class);
                        intent.putExtra("image_path", galleryCopyPath);
                        ((Activity) mContext).startActivityForResult(intent, CODE_CLIP);
                        return;
                    }
                }
                ((MainActivity) mContext).onTextureCameraViewResume();
                break;
            }
            case CODE_CLIP: {//截取返回
                ((MainActivity) mContext).onTextureCameraViewResume();
                // The preview is resumed in both outcomes of the clip, before the result code is
                // checked.
                if (resultCode == Activity.RESULT_OK) {
                    // The clipped image's path is read from the preference key local_head_image,
                    // not from the returned intent.
                    String path = PrefUidUtil.getInstance().getString("local_head_image", "");

                    // The local file is shown before the upload starts, so the new image appears
                    // even while the upload is pending.
                    updateHeadImage();
                    //上传到服务器
                    UpYunAPI.upLoad(path, 1, 5, new UpYunAPI.UpYunCallback() {
                        @Override
                        public void onLoadSuccess(String url) {
                            sendHeadImageRequest(url);
                        }

                        @Override
                        public void onLoadFail(int code, String msg) {
                            LogUtil.e("", "upload head image onLoadFail, code=" + code + " msg=" + msg);
                            onUploadHeadImageFail();
                        }
                    });
                    return;
                }
                // A cancelled clip falls through to the reset of instance.
                break;
            }
        }

        instance = null;
    }


    /**
     * Picks the image source: a local file from the preference path when it is set, exists and is
     * not empty, else the remote avatar URL with the !avatar suffix. Example: an empty path, or a
     * path whose file has length 0, both show the remote avatar.
     */
    public void updateHeadImage() {
        String path = PrefUidUtil.getInstance().getString("local_head_image", "");

        LogUtil.i(TAG, "temp head path=" + path + " user.getAvatar_url()=" + user.getAvatar_url());
        if ("".equals(path)) {
            headImageView.displayHeadImage(user.getAvatar_url() + "!avatar");
        } else {
            File file = new File(path);
            if (file.exists() && file.length() > 0) {
                LogUtil.i(TAG, "display local path");
                headImageView.displayHeadImage("file://" + path);
            } else {
                headImageView.displayHeadImage(user.getAvatar_url() + "!avatar");
            }
        }
    }

    /**
     * Same profile update as sendRequest, except that a server failure also runs
     * onUploadHeadImageFail.
     */
    private void sendHeadImageRequest(final String url) {
        HashMap<String, String> map = new HashMap<>();
        User user = AccountManager.getInstance().getCurrentLoginUser();
        map.put("uid", "" + user.getUid());
        map.put("avatar_url", "" + url);

        UserHttpUtil.updateUserInfo(map, new CommonCallback() {
            @Override
            public void onSuccess() {
                User user = AccountManager.getInstance().getCurrentLoginUser();
                user.setAvatar_url(url);
                AccountManager.getInstance().setCurrentLoginUser(user);
            }

            @Override
            public void onFail(String msg) {
                onUploadHeadImageFail();
            }
        });
    }

    /**
     * Shared failure path for both the upload and the profile update: a toast, then the temporary
     * head image is cleared through MainActivity.
     */
    private void onUploadHeadImageFail() {
        ToastHelper.show("上传头像失败");
        MainActivity.clearTempHeadImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The welcome dialog is cleared when the view leaves the window.
        WelcomeDialog.clearDialog();
        // The update listener is set again on the next tap of the update row.
        UmengUpdateAgent.setUpdateListener(null);
    }
}
