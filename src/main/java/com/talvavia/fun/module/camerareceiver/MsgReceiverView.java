/*
 * Picker screen that lets the user choose friends, the story entry and one share platform, then
 * hands the choice to a MsgReceiverCallback. It reads and writes lists owned by the
 * MsgReceiverManager singleton, which its adapter also draws from, so each selection change is
 * followed by notifyDataSetChanged and updateNames. onShow must run before the list is used,
 * because through the share view it sets shareName to an empty string, which updateNames needs.
 * Sending or going back clears the selection and hides the send bar.
 */
package com.talvavia.fun.module.camerareceiver;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.view.PublicTitleView;

import java.util.ArrayList;

/**
 * 发送列表
 *
 */
public class MsgReceiverView extends LinearLayout {

    /** list **/
    private ListView list;

    /**
     * Built once over the manager's lists, so it never needs replacing when onShow reloads them.
     */
    private MsgReceiverAdapter adapter;

    private TextView selectNameTx;
    private TextView sendTx;
    private RelativeLayout send_bt_lay;

    private Context mContext;
    private MsgReceiverManager mManager;

    private MsgReceiverCallback callback;
    private MsgReceiverShareView shareView;
    /** 已选择的分享平台名称 **/
    private String shareName;

    public static final String TAG = "MsgReceiverView";

    public MsgReceiverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public MsgReceiverView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public void onShow(MsgReceiverCallback callback) {
        // Sharing is allowed unless the caller says otherwise.
        onShow(true, callback);
    }

    public void onShow(boolean canShare, MsgReceiverCallback callback) {
        this.callback = callback;
        mManager.initData();
        adapter.notifyDataSetChanged();
        // Resets the platform choice and, through the listener set in initEvents, sets shareName
        // and the manager's share type.
        shareView.onShow(canShare);
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(
                R.layout.msg_receiver_view, this);

        // The manager and share view must exist before initViews builds the adapter from them.
        // initViews must also run before initEvents attaches listeners to its views.
        mManager = MsgReceiverManager.getInstance();
        shareView = new MsgReceiverShareView(mContext);
        initTitle();
        initViews();
        initEvents();
    }

    private void initTitle() {
        int priColor = R.color.line_pure;
        PublicTitleView titleLay = (PublicTitleView) findViewById(R.id.receiver_title);
        titleLay.setTitleText("发送给...");
        titleLay.setTitleColor(Color.rgb(245, 192, 18));
        titleLay.setLeftVisible();
        titleLay.setLeftBackground(R.drawable.back_selector_black);
        titleLay.setLineColor(priColor);
        titleLay.registerClickCallback(new PublicTitleView.TitleClickCallback() {
            @Override
            public void onClickRight() {
            }
            @Override
            public void onClickLeft() {
                // 返回,取消发送
                MsgReceiverView.this.setVisibility(View.GONE);
                // 回调
                if (callback != null) {
                    // The caller hears about the back action before the selection is cleared.
                    callback.onBack();
                }
                // 清空selectedFriends
                mManager.getSelectedFriends().clear();
                adapter.notifyDataSetChanged();
                // 最后一步reset发送控件的状态
                send_bt_lay.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        selectNameTx = (TextView) findViewById(R.id.receiver_names_text);
        sendTx = (TextView) findViewById(R.id.send_bt);
        send_bt_lay = (RelativeLayout) findViewById(R.id.send_bt_lay);
        list = (ListView) findViewById(R.id.receiver_list);

        // reset发送控件的状态
        send_bt_lay.setVisibility(View.GONE);
        adapter = new MsgReceiverAdapter(mContext, shareView, mManager.getStoryFriends(),
                mManager.getRecentFriends(), mManager.getAllFriends(), mManager.getSelectedFriends());
        list.setAdapter(adapter);
        list.setDivider(null);
    }

    private void initEvents() {
        // list的点击事件
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only friend rows carry a ViewHolder tag, and the null check skips any row
                // without one.
                MsgReceiverAdapter.ViewHolder holder = (MsgReceiverAdapter.ViewHolder) view.getTag();
                if (holder != null) {
                    onListItemClick(holder.friend);
                }
            }
        });
        // 发送按钮的点击事件
        sendTx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendClick();
            }
        });
        shareView.setOnShareChangeListener(new MsgReceiverShareView.OnShareChangeListener() {
            @Override
            public void onShareChange(boolean isShare, int shareType, String typeDesc) {
                shareName = isShare ? typeDesc : "";
                // The share type is kept on the manager, where onSendClick reads it back.
                mManager.setShareType(shareType);
                updateNames(mManager.getSelectedFriends());
            }
        });
    }

    /**
     * list的点击事件响应
     */
    private void onListItemClick(AddFriend f) {
        ArrayList<AddFriend> selectedFriends = mManager.getSelectedFriends();

        /** 判断是否已选中，在集合中查找uid和它一样的，找到了就是选中了 **/
        int index = MsgReceiverManager.indexOfFriend(f, selectedFriends);

        // Toggles by uid: an entry already selected is removed, otherwise the tapped friend is
        // appended, so names keep the order of selection.
        if (index != -1) { // 选中，取消选中
            selectedFriends.remove(index);
        } else {  // 未选中，添加到已选中的List
            selectedFriends.add(f);
            //首次点击我的Fun圈，进行交互提醒
            if(f.getUid() == MsgReceiverManager.STORY_UID){
                // Only adding the story entry, not removing it, can trigger the one-time tip.
                firstAddToStory();
            }
        }
        adapter.notifyDataSetChanged();
        updateNames(selectedFriends);
    }

    private void firstAddToStory(){
        boolean firstAddToStory = PrefUtil.getInstance().getBoolean(
                "KEY_FIRSTTIME_STORY", true);
        if (firstAddToStory) {
            // The flag is cleared before the dialog shows, so the tip appears once; the preference
            // defaults to true when never set.
            PrefUtil.getInstance().setBoolean(
                    "KEY_FIRSTTIME_STORY",
                    false);
            // 第一次，提示说明
            String title = "添加到我的Fun圈";
            String msg = "添加图片或视频到我的Fun圈， 让好友24小时内都可以看到。";
            DialogUtil.showAddMyStoryTipDialog(mContext, title, msg, null);
        }
    }

    /**
     * 更新顶部已选好友的名字显示和发送控件的状态。
     * @param selectedFriends
     */
    private void updateNames(ArrayList<AddFriend> selectedFriends) {
        // 显示选择了的
        String selectedNameStr = "";
        for (AddFriend f: selectedFriends) {
            selectedNameStr += f.getDisplay_name() + "、";
        }
        // 去除最后一个、字
        if (selectedNameStr.length() > 1) {
            // Drops the trailing separator. For A and B the loop builds "A、B、", trimmed to "A、B";
            // with shareName "QQ空间" the shown text becomes "QQ空间、A、B".
            selectedNameStr = selectedNameStr.substring(0, selectedNameStr.length() - 1);
        }
        String selectNames = shareName;
        // The separator is added only when both a platform and a friend are chosen; otherwise the
        // text is whichever part is non-empty.
        if(selectedNameStr.length() > 0 && shareName.length() > 0){
            selectNames = shareName + "、";
        }
        selectNames += selectedNameStr;

        // Once the text is set, the send bar is shown while a friend or a platform is chosen.
        selectNameTx.setText(selectNames);

        // show/hide发送控件
        send_bt_lay.setVisibility(selectedFriends.size() > 0 || shareName.length() > 0? View.VISIBLE : View.GONE);
    }

    /**
     * 发送按钮的点击事件响应。
     * 收集已选中的列表中的uid，通知功能模块
     */
    private void onSendClick() {
        // 要发送的UID列表
        ArrayList<AddFriend> selectedFriends = mManager.getSelectedFriends();
        ArrayList<Integer> uids = new ArrayList<>();
        boolean sendToFunQuan = false;
        // The story entry becomes the addToMyStory flag instead of a uid, so uids holds only real
        // users.
        for (AddFriend f: selectedFriends) {
            if (f.getUid() == MsgReceiverManager.STORY_UID) {
                sendToFunQuan = true;
            } else {
                uids.add(f.getUid());
            }
        }
        // 回调，通知功能模块
        int shareType = MsgReceiverManager.getInstance().getShareType();
        if (callback != null) {
            // The callback gets the uids before updateRecentContact removes the story entry from
            // this same selected list.
            callback.onSend(uids, sendToFunQuan, shareType);
        }

        // Only friends, not the story entry, reach the saved recent contacts, and the list is
        // emptied right after.
        MsgReceiverManager.getInstance().updateRecentContact(selectedFriends);

        // 清空selectedFriends
        mManager.getSelectedFriends().clear();
        adapter.notifyDataSetChanged();
        // 最后一步reset发送控件的状态
        send_bt_lay.setVisibility(View.GONE);
    }

    /**
     * Simulates a click on the view with id title_left_lay when this layout contains it, so a back
     * press acts like tapping that area.
     */
    public void onBackPressed() {
        // 返回
        View v = findViewById(R.id.title_left_lay);
        if (v != null) {
            v.performClick();
        }
    }
}
