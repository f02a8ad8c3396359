/*
 * Edits the logged-in user's nickname. The field starts with the stored name, and a watcher keeps
 * nickName equal to the trimmed text, showing the clear button only when it is non-empty. Done
 * rejects an empty name. Otherwise sendRequest sets the new name on the user object right away,
 * returns to the previous settings page and sends the update. Success stores the user in
 * AccountManager. Failure restores the old name and calls onResume on the settings main page when
 * the helper holds it.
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
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.view.TitlePurpleBackView;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

public class SetNickNameView extends LinearLayout {

	private Context mContext;

	private EditText edit;
	private RelativeLayout deleteLay;
	/**
	 * Mirrors the trimmed text, so "  Bob " is kept as "Bob" and all-space input becomes "".
	 */
	private String nickName = "";
	private User user;

	public SetNickNameView(Context context) {
		super(context);

		mContext = context;
		// Captured once at construction; sendRequest edits this same object.
		user = AccountManager.getInstance().getCurrentLoginUser();
		init();
	}

	public SetNickNameView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		user = AccountManager.getInstance().getCurrentLoginUser();
		init();
	}

	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.set_nickname_view, this);
		initTitle();
		initView();
	}

	private void initView() {
		edit = (EditText) findViewById(R.id.set_nick_edit);
		deleteLay = (RelativeLayout) findViewById(R.id.delete_lay);

		nickName = user.getNickname();
		edit.setText(nickName);
		// Places the cursor after the prefilled name.
		edit.setSelection(nickName.length());
		SoftInputController.showSoftInputDelay(mContext, edit);

		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				nickName = s.toString().trim();
				if (!"".equals(nickName.trim()))
					deleteLay.setVisibility(View.VISIBLE);
				else {
					deleteLay.setVisibility(View.INVISIBLE);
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
				// setText also fires onTextChanged, which sets nickName and the button visibility
				// to the same values.
				nickName = "";
				edit.setText(nickName);
				deleteLay.setVisibility(View.INVISIBLE);
			}
		});
	}

	private void initTitle() {
		final TitlePurpleBackView titleView = (TitlePurpleBackView) findViewById(R.id.set_nick_title);
		titleView.setTitleTx("昵称");
		titleView.setBackClickEvent(new OnClickListener() {
			@Override
			public void onClick(View view) {
				SoftInputController.hideSoftInput(mContext, edit);
				SettingFlipperHelper.getInstance().showPrevious(mContext);
			}
		});

		findViewById(R.id.nick_name_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// nickName is trimmed, so length 0 covers both empty and all-space input.
				if (nickName.length() == 0) {
					ToastHelper.show("昵称不能为空");
				} else {
					sendRequest();
				}
			}
		});
	}

	private void sendRequest() {
		if (!NetWorkUtil.isNetworkConnected()) {
			Toast.makeText(mContext, "网络没有连接", Toast.LENGTH_SHORT).show();
		} else {
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("uid", "" + user.getUid());
            param.put("nickname", nickName);

			// Old name kept so onFail can undo the change made on the next line.
			final String curNick = user.getNickname();
			user.setNickname(nickName);

			// 隐藏输入法
			SoftInputController.hideSoftInput(mContext, edit);

			// Leaves this page before the response arrives; the result is handled only in the
			// callback.
			SettingFlipperHelper.getInstance().showPrevious(mContext);
			UserHttpUtil.updateUserInfo(param, new CommonCallback() {
                @Override
                public void onSuccess() {
                    AccountManager.getInstance().setCurrentLoginUser(user);
                }

                @Override
                public void onFail(String msg) {
                    if (!"".equals(nickName.trim())) {
                        deleteLay.setVisibility(View.VISIBLE);
                    } else {
                        deleteLay.setVisibility(View.INVISIBLE);
                    }
                    ToastHelper.showFailToast(msg);
                    user.setNickname(curNick);
                    // Asks the settings main page, if the helper holds it, to run onResume after
                    // the old name is restored.
                    View view = SettingFlipperHelper.getInstance().getView(SettingFlipperHelper.view_set_main);

                    if (view != null) {
                        SettingView settingView = (SettingView) view;
                        settingView.onResume();
                    }
                }
            });


		}
	}
}
