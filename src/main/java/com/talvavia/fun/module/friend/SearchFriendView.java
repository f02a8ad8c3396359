/*
 * A search panel for finding a user by name and acting on the result. Typing updates searchName,
 * and the status label switches between a search trigger for non-blank text and a cancel trigger
 * that calls the registered OnDismissListener; the Enter key also starts a search. searchUser
 * shows a spinner and calls UserHttpUtil.searchUser. On success it shows one of four result
 * states: own account, friend (send-message button), blocked, or addable through AddFriendBt. On
 * failure it hides the result and shows a toast.
 */
package com.talvavia.fun.module.friend;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.UserManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.fragment.FragmentHelper;
import com.talvavia.fun.module.login.UserHttpUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.view.AddFriendBt;
import com.talvavia.fun.module.view.LoadingImageView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.SoftInputController;
import com.talvavia.fun.utils.ToastHelper;

import java.util.HashMap;

public class SearchFriendView extends LinearLayout {

	private Context mContext;
	private EditText searchEdit;
	/**
	 * Query text, set on every edit and read by both search triggers and by the result's name
	 * label.
	 */
	private String searchName = "";
	private ImageView bottomLine;
	private LinearLayout resultLay;
	private TextView nameTx;
	private TextView nickTx;
	private AddFriendBt addBt;
	private TextView statusText; //取消、搜索
	private TextView addTx;
	private LoadingImageView loadingImage;
	private ImageView sendImage;

	public SearchFriendView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public SearchFriendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * Inflates the layout into this view first, so the findViewById lookups below can find its
	 * children.
	 */
	private void init() {
		LayoutInflater.from(mContext).inflate(R.layout.search_friend_view, this);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		statusText = (TextView) findViewById(R.id.search_status_tx);
		resultLay = (LinearLayout) findViewById(R.id.search_result_lay);
		bottomLine = (ImageView) findViewById(R.id.search_line1);
		nameTx = (TextView) findViewById(R.id.search_name_tx);
		nickTx = (TextView) findViewById(R.id.search_sign_tx);
		addBt = (AddFriendBt) findViewById(R.id.search_add_bt);
		addTx = (TextView) findViewById(R.id.search_add_tx);
		loadingImage = (LoadingImageView) findViewById(R.id.search_loading_image);
		sendImage = (ImageView) findViewById(R.id.search_send_msg);

		searchEdit.setFocusable(true);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				searchName = s.toString();
				if (searchName.trim().length() > 0) {
					statusText.setText("搜索");
					// The click listener is replaced on each edit so it matches the current text:
					// typing "a" makes it search, while clearing the field or leaving only spaces
					// (trimmed length 0) makes it dismiss.
					statusText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// Clears any earlier result while the new request is running.
							hideResult();
							searchUser();
						}
					});
				} else {
					statusText.setText("取消");
					statusText.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mOnDismissListener != null) {
								mOnDismissListener.onDismiss();
							}
						}
					});
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						LogUtil.d("searchEdit", "searchEdit KEYCODE_ENTER");
						if (searchName.trim().length() > 0) {
							hideResult();
							searchUser();
						}
					}
				}
				// Returning false leaves the key event unconsumed, so the EditText still handles
				// Enter itself.
				return false;
			}
		});

		// Handles taps on this view's own area that no child consumes, and closes the panel.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss();
				}
			}
		});

		initAddBt();

		SoftInputController.showSoftInputDelay(mContext, searchEdit);
	}

	private void initAddBt() {
		addBt.setNeedShowDescDialog(true);
		// Whether to show the description dialog starts as true here, but it is reset for each
		// addable search result.
		addBt.setNeedRefreshStory(true); //刷新story
		addBt.registerOnAddFriendListener(new AddFriendBt.OnAddFriendListener() {
			@Override
			public void onStart() {
				// Swaps the button for the added label as soon as the request starts; onFailed
				// undoes this.
				addBt.setVisibility(View.GONE);
				addTx.setVisibility(View.VISIBLE);
				addTx.setText("已添加");
			}

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailed(String msg) {
				ToastHelper.show(msg);
				// 延迟0.1秒后恢复添加按钮
				addBt.postDelayed(new Runnable() {
					@Override
					public void run() {
						addBt.setVisibility(View.VISIBLE);
						addTx.setVisibility(View.GONE);
					}
				},100);
			}
		});
	}

	private void hideResult() {
		resultLay.setVisibility(View.GONE);
		bottomLine.setVisibility(View.GONE);
	}

	private void searchUser() {
		loadingImage.setVisibility(View.VISIBLE);
		loadingImage.start();
		// The status label becomes invisible but keeps its space, so it cannot be tapped until a
		// callback shows it again.
		statusText.setVisibility(View.INVISIBLE);
		UserHttpUtil.searchUser(searchName, new UserManager.UserInfoCallback() {
			@Override
			public void onSuccess(final User user) {
				resultLay.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.VISIBLE);
				loadingImage.setVisibility(View.GONE);
				nameTx.setVisibility(View.VISIBLE);
				nickTx.setVisibility(View.VISIBLE);

				//result if is friend
				if (user.getUid() == AccountManager.getInstance().getCurrentLoginUser().getUid()) {
					addBt.setVisibility(View.GONE);
					addTx.setVisibility(View.GONE);
					sendImage.setVisibility(View.GONE);
					addTx.setText("");
				} else if (FriendManagerNew.getInstance().isAddFriendUser(user.getUid())) {
					addBt.setVisibility(View.GONE);
					addTx.setVisibility(View.GONE);
					sendImage.setVisibility(View.VISIBLE);
					// Copied into a final local so the click listener can capture it.
					final int uid = user.getUid();
					sendImage.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							//发送熟人消息
							HashMap<String, String> data = new HashMap<String, String>();
							data.put("recvuid", "" + uid);
							data.put("from", "story");
							BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);

							((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
							FragmentHelper.getInstance().hideFragment(mContext, "friend");

							// Closes the dialog that SearchPopUtil is holding, which dismisses
							// this panel too.
							SearchPopUtil.destroySearchPop();
						}
					});
				} else if (FriendManagerNew.getInstance().isBlocked(user.getUid())) {
					addBt.setVisibility(View.GONE);
					addTx.setVisibility(View.VISIBLE);
					sendImage.setVisibility(View.GONE);
					addTx.setText("已拉黑");
				} else {
					addBt.setVisibility(View.VISIBLE);
					addBt.setAddUser(user);
					// 已发送过好友请求时不再弹出说明框
					addBt.setNeedShowDescDialog(!FriendManagerNew.getInstance().isRequestFriendUser(user.getUid()));
					addTx.setVisibility(View.GONE);
					sendImage.setVisibility(View.GONE);
				}

				// The name shows the query text as it is when the callback runs, while the
				// nickname comes from the returned user.
				nameTx.setText(searchName);
				nickTx.setText("" + user.getNickname());
			}

			@Override
			public void onFail(int errorCode, final String msg) {
				// Only the offline message is shown 200 ms late; every other failure is shown at
				// once.
				if ("网络没有连接".equals(msg)) {
					searchEdit.postDelayed(new Runnable() {
						@Override
						public void run() {
							onSearchFailed(msg);
						}
					}, 200);
				} else {
					onSearchFailed(msg);
				}
			}
		});

	}

	/**
	 * Puts the panel back into a state where it can search again: result and spinner hidden,
	 * status label visible. The toast is centred and uses the application context.
	 */
	private void onSearchFailed(String msg) {
		hideResult();
		loadingImage.setVisibility(View.GONE);
		statusText.setVisibility(View.VISIBLE);
		Toast toast = Toast.makeText(FUNApplication.getInstance(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private OnDismissListener mOnDismissListener;

	public interface OnDismissListener {
		void onDismiss();
	}

	/**
	 * Holds a single listener; registering again replaces the previous one.
	 */
	public void registerOnDismissListener(OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}
}
