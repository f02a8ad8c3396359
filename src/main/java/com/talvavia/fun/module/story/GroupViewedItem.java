/*
 * Shows one friend row in the story list: the name with the newest story thumbnail and status, or
 * the name alone when there is no story. The row can also have an index letter and a tappable
 * description area for OurStory users. update chooses the layout and the touch handler from
 * hasStory. Clicks can start a download or toggle an animated operate panel (GroupOperateView),
 * and long presses ask the play listener to start playback. The panel's animation progress,
 * animation end and show/hide events are passed on to an OnOperateShowListener. The row supplies
 * its animation width, height and duration to AnimView through three getters.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.snap.MyTouchListener;
import com.talvavia.fun.module.view.ThumbLoadingView;
import com.talvavia.fun.utils.ScreenUtil;

import java.util.ArrayList;

public class GroupViewedItem extends AnimView{

    protected TextView name_char;
    protected RelativeLayout contentLay;
    protected ThumbLoadingView thumbLoadingView;
    protected TextView name_with_story;
    protected TextView statusTx;
    protected TextView name_no_story;
    protected RelativeLayout desclay;
    protected ImageView descImage;
    protected GroupOperateView operateView;
    protected TextView recommend_desc_text;
    protected ImageView line;
    protected TextView addedText;

    private StoryPlayListener mStoryPlayListener;
    private OnOperateShowListener mOnOperateShowListener;

    /**
     * init reads the inherited mContext, so it can run only after the superclass constructor has
     * finished.
     */
    public GroupViewedItem(Context context) {
        super(context);
        init();
    }

    public GroupViewedItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.group_viewed_item, this);
        name_char = (TextView) findViewById(R.id.group_viewed_name_char);
        contentLay = (RelativeLayout) findViewById(R.id.group_viewed_content_lay);
        thumbLoadingView = (ThumbLoadingView) findViewById(R.id.group_viewed_thumbnail_lay);
        name_with_story = (TextView) findViewById(R.id.group_viewed_name_with_story);
        statusTx = (TextView)findViewById(R.id.group_viewed_status);
        name_no_story = (TextView)findViewById(R.id.group_viewed_name_no_story);
        desclay = (RelativeLayout)findViewById(R.id.group_viewed_ourstory_desc_lay);
        operateView = (GroupOperateView)findViewById(R.id.group_viewed_operate_lay);
        descImage = (ImageView)findViewById(R.id.group_viewed_ourstory_desc_image);
        recommend_desc_text = (TextView)findViewById(R.id.group_viewed_recommend_desc_text);
        line = (ImageView)findViewById(R.id.group_viewed_line);
        addedText = (TextView) findViewById(R.id.recommend_item_add_tx);
        // The panel's animation start is ignored; progress and end are forwarded only when a show
        // listener is registered.
        operateView.registerOnAnimListener(new OnAnimListener() {
            @Override
            public void onAnimStart() {

            }

            @Override
            public void onAnimProgress() {
                if(mOnOperateShowListener != null){
                    mOnOperateShowListener.onOperateShowAnimProgress();
                }
            }

            @Override
            public void onAnimEnd() {
                if(mOnOperateShowListener != null){
                    mOnOperateShowListener.onOperateShowAnimEnd();
                }
            }
        });
    }

    /**
     * Animation width is the full screen width. The height is 70.5 dp converted to pixels for the
     * current display.
     */
    public int getAnimWidth() {
        return ScreenUtil.getScreenWidth(mContext);
    }

    public int getAnimHeight() {
        return ScreenUtil.dip2px(mContext, 70.5f);
    }

    public int getDuration() {
        return 200;
    }

    /**
     * hasStory, not the list contents, chooses the layout and handler. A new refresh listener is
     * registered on every bind and passes isDelete straight to the adapter.
     */
    public void update(final StoryExpandAdapter adapter, final AddFriend friend, final ArrayList<Story> viewedStory, boolean showFirstNameChar, final boolean operateEnable, boolean showOperate, boolean hasStory){

        setNameCharAndDesc(friend, showFirstNameChar);

        if(hasStory){
            setItemWithStory(friend, viewedStory);
            setEventWithStory(friend, viewedStory, operateEnable);
        }else{
            setItemWNoStory(friend);
            setEventNoStory(friend, operateEnable);
        }

        operateView.update(friend, showOperate);
        operateView.registerOnRefreshListener(new GroupOperateView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isDelete) {
                adapter.doRefresh(isDelete);
            }
        });

    }

    private void setEventWithStory(final AddFriend friend, final ArrayList<Story> stories, final boolean operateEnable) {
        // The status is captured once, when the row is bound. Later download progress reaches the
        // handlers only through another update call.
        final int status = StoryManager.getInstance().getStoryArrayStatus(stories);
        contentLay.setOnTouchListener(new MyTouchListener(contentLay) {
            @Override
            public void onClick() {
                // MANUAL and LOAD_FAIL start a download. OK and REPLAY toggle the panel, or show
                // the long-press tip when operations are disabled. Any other status does nothing.
                switch (status){
                    case StoryManager.FRIEND_STORY_STATUS_MANUAL:
                    case StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL:
                        DownloadManagerNew.getInstance().loadStory(stories, false, true);
                        break;
                    case StoryManager.FRIEND_STORY_STATUS_OK:
                    case StoryManager.FRIEND_STORY_REPLAY:
                        if(operateEnable){
                            onShowOperateClick(friend);
                        }else{
                            StoryPopUtil.showLongClickTipPop(mContext, contentLay);
                        }
                        break;
                }
            }

            @Override
            public void onLongClick() {
                // Playback is allowed for OK, SEND_FAIL and REPLAY. SEND_FAIL can play here even
                // though a click does nothing for it.
                switch (status){
                    case StoryManager.FRIEND_STORY_STATUS_OK:
                    case StoryManager.FRIEND_STORY_SEND_FAIL:
                    case StoryManager.FRIEND_STORY_REPLAY:
                        if(mStoryPlayListener != null){
                            mStoryPlayListener.onPlay();
                        }
                        break;
                }
            }
        });
    }

    /**
     * A row without a story only toggles the panel; a long press is ignored.
     */
    private void setEventNoStory(final AddFriend friend, final boolean operateEnable) {
        contentLay.setOnTouchListener(new MyTouchListener(contentLay) {
            @Override
            public void onClick() {
                if (operateEnable) {
                    onShowOperateClick(friend);
                }
            }

            @Override
            public void onLongClick() {}
        });
    }

    private void onShowOperateClick(AddFriend friend) {
        // The panel counts as open only when it is shown and has a nonzero height. A collapsed
        // panel with height 0 is treated as hidden, so the click opens it.
        if (operateView.isShown() && operateView.getHeight() != 0) {
            startShowOperateAnim(false);
            if (mOnOperateShowListener != null) {
                mOnOperateShowListener.onHide();
            }
        } else {
            startShowOperateAnim(true);
            if (mOnOperateShowListener != null) {
                mOnOperateShowListener.onShow();
            }
        }
    }

    private void setNameCharAndDesc(final AddFriend friend, boolean showFirstNameChar) {
        // The index letter is shown only when the caller asks for it, for example on the first row
        // of a letter group.
        if (showFirstNameChar) {
            String firstNameChar = friend.getFirstNameChar();
            name_char.setVisibility(VISIBLE);
            name_char.setText(firstNameChar);
        } else {
            name_char.setVisibility(GONE);
        }
        // Only OurStory users get the tappable description area.
        if (friend.getUser().getIs_ourstory() == User.IS_OUR_STORY_YES) {
            desclay.setVisibility(VISIBLE);
            desclay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showOurStoryDescDialog(
                            mContext,
                            friend.getDisplay_name(),
                            friend.getUser().getDesc());
                }
            });
        } else {
            desclay.setVisibility(GONE);
        }

    }

    /**
     * An empty list falls back to the name-only layout, yet the status below is still applied in
     * both branches.
     */
    private void setItemWithStory(final AddFriend friend, final ArrayList<Story> viewedStory) {
        if (viewedStory.size() > 0) {
            thumbLoadingView.setVisibility(VISIBLE);
            name_with_story.setVisibility(VISIBLE);
            statusTx.setVisibility(VISIBLE);
            name_no_story.setVisibility(GONE);
            name_with_story.setText(friend.getDisplay_name());
            Story story = viewedStory.get(viewedStory.size()-1);
            StoryItemUtil.showThumbnail(mContext, this.thumbLoadingView.getThumbImage(), this.thumbLoadingView.getThumbText(),story);
        } else {
            setItemWNoStory(friend);
        }
        // false and the friend's uid are passed through to StoryItemUtil, which sets the status
        // text and thumbnail state.
        StoryItemUtil.setStoryItemStatus(mContext, statusTx, thumbLoadingView, viewedStory, false, friend.getUid());
    }

    private void setItemWNoStory(AddFriend friend) {
        thumbLoadingView.setVisibility(GONE);
        name_with_story.setVisibility(GONE);
        statusTx.setVisibility(GONE);
        name_no_story.setVisibility(VISIBLE);
        name_no_story.setText(friend.getDisplay_name());
    }

    public void registerStoryPlayListener(StoryPlayListener storyPlayListener){
        this.mStoryPlayListener = storyPlayListener;
    }

    public void registerOnOperateShowListener(OnOperateShowListener onOperateShowListener){
        this.mOnOperateShowListener = onOperateShowListener;
    }

    /**
     * Public so that callers can open or close the panel without a click. This path does not
     * notify the show listener.
     */
    public void startShowOperateAnim(boolean isShow) {
        operateView.startShowAnim(isShow);
    }

    /**
     * Hides the panel with no animation.
     */
    public void setOperateViewGone() {
        operateView.setVisibility(GONE);
    }

    public interface StoryPlayListener{
        public void onPlay();
    }

    /**
     * onShow and onHide fire when a click toggles the panel. The two anim callbacks follow the
     * panel's animation events.
     */
    public interface OnOperateShowListener{
        void onOperateShowAnimProgress();
        void onOperateShowAnimEnd();
        void onShow();
        void onHide();
    }

}
