/*
 * A settings page for who may see the user's Fun circle, with an everyone option and a friends
 * option. It marks the option that matches the logged-in user's story_privacy. A tap on the saved
 * option goes back. A tap on the other option sets the user object, closes the page through
 * SettingFlipperHelper, and sends the change with UserHttpUtil. A failure restores the earlier
 * value and refreshes the main settings view. Unlike the message-privacy page, the click handler
 * compares taps with the user object, so the field privacy only carries the value to send.
 */
package com.talvavia.fun.module.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

/**
 * 谁能看我的Fun圈页面
 */
public class SetStoryPrivacyView extends LinearLayout {
    /**
     * Taken from AccountManager in init. Its story_privacy is the value the click handler compares
     * against, and it is saved back on success.
     */
    private User user;

    private Context mContext;

    private ImageView privacyAllImage;
    private ImageView privacyFriendImage;

    private RelativeLayout privacyAllLay;
    private RelativeLayout privacyFriendLay;

    /**
     * The value passed to updateStoryPrivacy. It is set just before each call, so a stale value
     * left by a failed attempt is never sent.
     */
    private int privacy;

    public SetStoryPrivacyView(Context context, AttributeSet attrs) { //在xml中引用必需的
        super(context, attrs);
        mContext = context;
        init();
    }

    public SetStoryPrivacyView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    /**
     * 加载申明布局文件
     *
     */
    private void init() {
        // Must run before initTitle and initView, which look up views inside this layout.
        LayoutInflater.from(mContext).inflate(R.layout.set_story_privacy_view, this);
        user = AccountManager.getInstance().getCurrentLoginUser();
        initTitle();
        initView();
    }

    /**
     * 加载初始化view的子控件
     */
    private void initView() {
        privacyAllLay = (RelativeLayout) findViewById(R.id.privacy_all_lay);
        privacyFriendLay = (RelativeLayout) findViewById(R.id.privacy_friend_lay);

        privacyAllImage = (ImageView) findViewById(R.id.all_select_image);
        privacyFriendImage = (ImageView) findViewById(R.id.friend_select_image);

        privacyAllLay.setOnClickListener(mClickListener);
        privacyFriendLay.setOnClickListener(mClickListener);

        // Only STORY_PRIVACY_EVERYONE selects the first option; every other value shows the
        // friends check mark.
        privacy = user.getStory_privacy();
        if(privacy == User.STORY_PRIVACY_EVERYONE)
        {
            privacyAllImage.setVisibility(VISIBLE);
            privacyFriendImage.setVisibility(GONE);
        }
        else {
            privacyFriendImage.setVisibility(VISIBLE);
            privacyAllImage.setVisibility(GONE);
        }
    }

    /**
     * 选项点击事件
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //选择所有人
            if (v == privacyAllLay) {
                // The check marks change before sending, so on a failed request this page keeps
                // showing the tapped option.
                privacyAllImage.setVisibility(VISIBLE);
                privacyFriendImage.setVisibility(GONE);
                // Because the check is against the saved value, a tap with no network can be
                // repeated, and each repeat tries again without any reset.
                if (user.getStory_privacy() != User.STORY_PRIVACY_EVERYONE) {
                    privacy = User.STORY_PRIVACY_EVERYONE;
                    updateStoryPrivacy();
                } else {
                    SettingFlipperHelper.getInstance().showPrevious(mContext);
                }
            }
            else if (v == privacyFriendLay) { //选择好友
                privacyFriendImage.setVisibility(VISIBLE);
                privacyAllImage.setVisibility(GONE);
                if (user.getStory_privacy() != User.STORY_PRIVACY_FRIENDS) {
                    privacy = User.STORY_PRIVACY_FRIENDS;
                    updateStoryPrivacy();
                } else {
                    SettingFlipperHelper.getInstance().showPrevious(mContext);
                }
            }
        }
    };

    /**
     * Without a network this only shows a toast and stays on the page. The user still holds the
     * old choice, so a second tap on the same option tries the update again.
     */
    private void updateStoryPrivacy() {
        if(!NetWorkUtil.isNetworkConnected()) {
            Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("uid", "" + user.getUid());
            map.put("story_privacy", "" + privacy);

            // Kept so onFail can undo the early write on the next line.
            final int curPrivacy = user.getStory_privacy();
            // Set before sending so the main page, refreshed when showPrevious lands on it,
            // reflects the choice straight away.
            user.setStory_privacy(privacy);
            //关闭
            SettingFlipperHelper.getInstance().showPrevious(mContext);

            // The page is already closed when this runs, and the callbacks only update the user
            // object and the main page.
            UserHttpUtil.updateUserInfo(map, new CommonCallback() {
                @Override
                public void onSuccess() {
                    AccountManager.getInstance().setCurrentLoginUser(user); //把修改后的用户信息存起来
                }

                @Override

                public void onFail(String msg) {
                    ToastHelper.showFailToast(msg);
                    // Rolls back the shared user object. On failure nothing is written to
                    // AccountManager.
                    user.setStory_privacy(curPrivacy);
                    // The main page is refreshed only if it exists; getView may return null.
                    View view = SettingFlipperHelper.getInstance().getView(SettingFlipperHelper.view_set_main);
                    if(view != null) {
                        SettingView settingView = (SettingView)view;
                        settingView.onResume();
                    }
                }
            });

        }
    }



    /**
     * 初始化title 按钮事件
     */
    private void initTitle() {
        TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.set_story_title);
        titleView.setTitleTx("谁能看我的Fun圈");
        titleView.setBackClickEvent(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back closes the page and sends nothing.
                SettingFlipperHelper.getInstance().showPrevious(mContext);
            }
        });
    }

}
