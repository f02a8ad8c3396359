/*
 * Renders one group header in the story list, in two modes. update binds a friend's recent
 * stories: title, thumbnail, status, name, an optional description button for our-story users, and
 * touch actions chosen from the stories' combined status. updateRecommend binds the fixed 发现精彩
 * group, whose tap expands or collapses it in the adapter. Both modes reset the title, status and
 * content touch listener, so one view can be rebound from one mode to the other. Playback on long
 * press is passed to a registered StoryPlayListener.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.snap.MyTouchListener;
import com.talvavia.fun.module.view.ThumbLoadingView;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;

// 对应于最近更新的故事的分组
public class GroupRecentView extends LinearLayout {
    protected Context mContext;
    protected TextView new_story_title;
    protected RelativeLayout contentLay;
    protected ThumbLoadingView thumbLoadingView;
    protected TextView story_name;
    protected TextView statusTx;
    protected RelativeLayout descLay;
    protected ImageView descImage;
    private StoryPlayListener mStoryPlayListener;

    public GroupRecentView(Context context) {
        super(context);

        mContext = context;
        init();
    }

    public GroupRecentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.group_recent_item, this);
        new_story_title = (TextView) findViewById(R.id.group_recent_story_title);
        contentLay = (RelativeLayout) findViewById(R.id.group_recent_story_content_lay);
        thumbLoadingView = (ThumbLoadingView) findViewById(R.id.group_recent_story_thumbnail_lay);
        story_name = (TextView) findViewById(R.id.group_recent_story_name);
        statusTx = (TextView) findViewById(R.id.group_recent_story_status);
        story_name = (TextView) findViewById(R.id.group_recent_story_name);

        descLay = (RelativeLayout) findViewById(R.id.group_recent_ourstory_desc_lay);
        descImage = (ImageView) findViewById(R.id.group_recent_ourstory_desc_image);
    }

    // 刷新当前View
    public void update(ArrayList<Story> recentStory, boolean showTitle) {
        // 头部
        setRecentGroupStatus(recentStory, showTitle);
        // 点击事件
        setFriendStoryEventAction(recentStory);
    }

    // 更新"发现精彩"分组
    public void updateRecommend(final StoryExpandAdapter storyExpandAdapter, final StoryExpandAdapter adapter, final int groupPosition,
                                boolean hasRecommendUser, boolean hasNewStory, long time) {
        // The title shows only the star background and no text; setRecentGroupStatus clears this
        // background again.
        new_story_title.setVisibility(VISIBLE);
        new_story_title.setText("");
        new_story_title.setBackgroundResource(R.drawable.discover_star);

        // The loading cover, thumb text and any earlier click handler are cleared, since this
        // group has no story to load.
        thumbLoadingView.hideCoverAndAnim();
        thumbLoadingView.hideThumbText();
        thumbLoadingView.setOnClickListener(null);
        ImageLoaderUtil.loadThumbnail("drawable://" + R.drawable.recommend_story_thumb, ScreenUtil.dip2px(mContext, 90), thumbLoadingView.getThumbImage());
        story_name.setText("发现精彩");

        // 判断expand状态
        String desStr;
        // The hint reflects the expansion state at bind time; the click handler below checks it
        // again at click time rather than using desStr.
        if (storyExpandAdapter.isGroupExpanded(groupPosition)) {
            desStr = "点击收起";
        } else {
            desStr = "点击展开";
        }

        if (!hasRecommendUser) {
            statusTx.setText(desStr);
        } else {
            // time is multiplied by 1000, taken as seconds, before formatting. With recommended
            // users and a new story the status reads like "<time> - 点击展开"; otherwise it is just
            // the hint.
            String timeStr = TimeUtil.longToTimeString(time * 1000);
            statusTx.setText(hasNewStory ? timeStr + " - " + desStr : desStr);
        }

        descLay.setVisibility(GONE);

        contentLay.setOnTouchListener(new MyTouchListener(contentLay) {
            @Override
            public void onClick() {
                // Collapsing also asks the second adapter to refresh with false; expanding does
                // not.
                if (!storyExpandAdapter.isGroupExpanded(groupPosition)) {
                    // 展开
                    storyExpandAdapter.doExpandGroup(groupPosition);
                    statusTx.setText("点击收起");
                } else {
                    // 收起
                    storyExpandAdapter.doCollapseGroup(groupPosition);
                    adapter.doRefresh(false);
                    statusTx.setText("点击展开");
                }
            }

            @Override
            public void onLongClick() {

            }
        });
    }

    private void setRecentGroupStatus(ArrayList<Story> recentStory, boolean showTitle) {
        StoryManager.getInstance().getRecentPlayIndex(recentStory);
        // The last story in the list drives the thumbnail, name and uid, so the list must not be
        // empty.
        final Story story = recentStory.get(recentStory.size() - 1);
        final int uid = story.getUid();

        LogUtil.d("setRecentGroupStatus", "--->setRecentGroupStatus showTitle=" + showTitle);
        new_story_title.setVisibility(showTitle ? VISIBLE : GONE);
        new_story_title.setText(showTitle ? "最近更新" : "");
        // Removes the star background that an earlier updateRecommend may have set on this view.
        new_story_title.setBackgroundDrawable(null);

        StoryItemUtil.showThumbnail(mContext, thumbLoadingView.getThumbImage(), thumbLoadingView.getThumbText(), story);
        StoryItemUtil.setStoryItemStatus(mContext, statusTx, thumbLoadingView, recentStory, true, uid);

        // The friend lookup also covers temporary our-story entries; its is_ourstory flag decides
        // whether the description button shows.
        final AddFriend friend = FriendManagerNew.getInstance().getAddFriendWithTempOurStory(uid);
        story_name.setText("" + friend.getDisplay_name());

        if (friend.getUser().getIs_ourstory() == User.IS_OUR_STORY_YES) {
            descLay.setVisibility(VISIBLE);
            descLay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showOurStoryDescDialog(mContext, friend.getDisplay_name(), friend.getUser().getDesc());
                }
            });
        } else {
            descLay.setVisibility(GONE);
        }
    }


    // 公共的控制点击事件
    protected void setFriendStoryEventAction(final ArrayList<Story> stories) {
        // 根据状态集控制操作
        final int status = StoryManager.getInstance().getStoryArrayStatus(stories);
        // Status is computed once at bind time, so these handlers act on that state until the next
        // update. Manual or failed loads retry on tap. Playable or replay states show a long-press
        // tip on tap and play on long press. Any other status ignores both gestures.
        contentLay.setOnTouchListener(new MyTouchListener(contentLay) {
            @Override
            public void onClick() {
                switch (status) {
                    case StoryManager.FRIEND_STORY_STATUS_MANUAL:
                    case StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL:
                        // 重新加载故事
                        DownloadManagerNew.getInstance().loadStory(stories, false, true);
                        break;
                    case StoryManager.FRIEND_STORY_STATUS_OK:
                    case StoryManager.FRIEND_STORY_REPLAY:
                        // 可播放，提示长按查看
                        StoryPopUtil.showLongClickTipPop(mContext, contentLay);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClick() {
                switch (status) {
                    case StoryManager.FRIEND_STORY_STATUS_OK:
                    case StoryManager.FRIEND_STORY_REPLAY:
                        if(mStoryPlayListener != null) {
                            mStoryPlayListener.onPlay();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Single slot; without a listener, a long press on a playable story does nothing.
     */
    public void registerStoryPlayListener(StoryPlayListener storyPlayListener){
        mStoryPlayListener = storyPlayListener;
    }

    public interface StoryPlayListener{
        void onPlay();
    }
}
