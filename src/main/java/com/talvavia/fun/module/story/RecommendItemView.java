/*
 * Reuses the GroupViewedItem layout as a row for a recommended user or as the footer of the
 * recommendation list. update restyles the row with fixed colors and turns the description area
 * into an add-friend button behind a confirmation dialog. updateLast hides the content and shows
 * only an explanatory text. doAddFriend checks the network, then swaps the add icon for the added
 * label at once. On success it removes the user from the recommendations; on failure it shows the
 * error and restores the icon.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.talvavia.fun.R;
import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.friend.FriendHttpUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.ToastHelper;

public class RecommendItemView extends GroupViewedItem{

    public RecommendItemView(Context context) {
        super(context);
    }

    public RecommendItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Colors are ARGB. Alpha 0xff makes NORMAL_COLOR opaque, and the rgb colors are opaque too.
     */
    private static final int NEW_STORY_COLOR = Color.argb(0xbd, 0x00, 0xcb, 0xcb);
    private static final int NORMAL_COLOR = Color.argb(0xff, 0xf2, 0xf2, 0xf2);
    private static final int LINE_COLOR = Color.rgb(0xd3, 0xd3, 0xd3);
    private static final int TEXT_COLOR_NAME = Color.rgb(0x59, 0x59, 0x59);
    private static final int TEXT_COLOR_STATUS = Color.rgb(0x96, 0x96, 0x96);
    private static final int TEXT_COLOR_DESC = Color.rgb(0xaf, 0xb2, 0xaa);

    /**
     * Every property that updateLast changes is set again here, so contentLay and line come back
     * if the same view is bound as a normal row.
     */
    public void update(final User user, boolean hasNewStory){

        this.contentLay.setBackgroundColor(NORMAL_COLOR);
        this.line.setBackgroundColor(LINE_COLOR);
        this.line.setVisibility(VISIBLE);

        name_with_story.setTextColor(TEXT_COLOR_NAME);
        name_no_story.setTextColor(TEXT_COLOR_NAME);
        statusTx.setTextColor(TEXT_COLOR_STATUS);

        this.contentLay.setVisibility(VISIBLE);
        this.desclay.setVisibility(VISIBLE);
        this.addedText.setVisibility(GONE);

        this.descImage.setVisibility(VISIBLE);
        this.descImage.setBackgroundResource(R.drawable.discover_add);
        desclay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The friend is added only after the user confirms; cancel does nothing.
                DialogUtil.showTipEnsureDialog(mContext, "确定添加" + user.getNickname() + "为好友？", new DialogUtil.DialogButtonCallback() {
                    @Override
                    public void onClickCancel() {

                    }

                    @Override
                    public void onClickSure() {
                        doAddFriend(user);
                    }
                });
            }
        });
        this.recommend_desc_text.setVisibility(GONE);
    }

    /**
     * With recommended users, the footer shows the explanation left-aligned; otherwise it shows
     * the empty text centered.
     */
    public void updateLast(boolean hasRecommendUser){
        this.recommend_desc_text.setBackgroundColor(NORMAL_COLOR);
        this.line.setBackgroundColor(LINE_COLOR);
        this.line.setVisibility(GONE);
        this.recommend_desc_text.setVisibility(VISIBLE);
        this.recommend_desc_text.setTextColor(TEXT_COLOR_DESC);
        this.recommend_desc_text.setText(hasRecommendUser? "默认只有互加好友才能看到对方的Fun圈，以上用户授权Fun在\"发现精彩\"里展示其Fun圈。" : "暂无更新");
        this.recommend_desc_text.setGravity(hasRecommendUser? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        this.contentLay.setVisibility(GONE);
        this.operateView.setVisibility(GONE);
        name_char.setVisibility(GONE);
    }

    private void doAddFriend(final User user){
        // The network check runs before any UI change, so an offline tap leaves the add icon in
        // place.
        if(! NetWorkUtil.isNetworkConnected()){
            ToastHelper.show("网络没有连接");
            return;
        }
        // The icon is swapped before the request, so the row looks added while the request is in
        // flight.
        descImage.setVisibility(GONE);
        addedText.setVisibility(VISIBLE);

        FriendHttpUtil.addFriend(user, null, "从热门推荐中添加", new CommonCallback() {
            @Override
            public void onSuccess() {
                // The added label stays; the row disappears only when the recommendation list is
                // rebuilt.
                FriendManagerNew.getInstance().removeRecommendUser(user);
            }

            @Override
            public void onFail(String msg) {
                ToastHelper.show(msg);
                // The icon is restored 100 units later, through a runnable posted on desclay,
                // after the error toast.
                desclay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        descImage.setVisibility(VISIBLE);
                        addedText.setVisibility(GONE);
                        descImage.setBackgroundResource(R.drawable.discover_add);
                    }
                }, 100);
            }
        });
    }

}
