/*
 * Shows the header row for the user's own story group, and that group is always group 0 of the
 * StoryExpandAdapter. Each update call first counts the stories that are still sending or have
 * failed. It then chooses the thumbnail, title and status text from those counts, rebinds the
 * touch handler and sets the new-visitor badge. The two counters are instance state: update writes
 * them and setSelfGroupStatus reads them, so they must be counted first. A click expands or
 * collapses the group or starts a download, and a long click asks the registered play listener to
 * start playback.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvavia.fun.R;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.snap.MyTouchListener;
import com.talvavia.fun.module.view.MsgTipView;
import com.talvavia.fun.module.view.ThumbLoadingView;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;

public class GroupSelfItemView extends LinearLayout{

    private static final String TAG = "GroupSelfItemView";

    private RelativeLayout content_lay;
    private TextView name_with_story;
    private TextView name_no_story;
    private TextView statusTx;
    private ImageView configImage;
    private ThumbLoadingView thumbLoadingView;
    private MsgTipView visitorNumLessLay;

    private Context mContext;
    /**
     * Per-update tallies. update zeroes them and recounts them from the list on every call, so
     * they never carry over between binds.
     */
    private int sendingCount = 0;
    private  int failedCount = 0;

    private StoryPlayListener mStoryPlayListener;
    private GroupExpandListener mGroupExpandListener;

    public GroupSelfItemView(Context context){
        super(context);
        this.mContext = context;
        init();
    }

    public GroupSelfItemView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.mContext = context;
        init();
    }

    /**
     * The layout is inflated into this view before any findViewById lookup, so every child field
     * is null until this has run.
     */
    private void init(){
        LayoutInflater.from(mContext).inflate(R.layout.group_self_item_view, this);
        content_lay = (RelativeLayout) findViewById(R.id.group_self_content_lay);
        thumbLoadingView = (ThumbLoadingView) findViewById(R.id.group_self_thumbnail_lay);
        name_with_story = (TextView) findViewById(R.id.group_self_name_with_story);
        statusTx = (TextView) findViewById(R.id.group_self_status);
        name_no_story = (TextView) findViewById(R.id.group_self_name_no_story);
        initVisitorNumLay();
    }

    private void initVisitorNumLay() {
        visitorNumLessLay = (MsgTipView) findViewById(R.id.group_self_visitor_num_less_lay);
    }

    /**
     * selfStory must be non-null; an empty list is allowed and gives the name-only layout. For
     * example, statuses [SENDING, FAILED_POST, other] give sendingCount 1 and failedCount 1, and
     * the sending text wins.
     */
    public void update(ArrayList<Story> selfStory, final StoryExpandAdapter storyExpandAdapter){
        sendingCount = 0;
        failedCount = 0;
        for (int i = 0, size = selfStory.size(); i < size; i++) {
            Story story = selfStory.get(i);
            int storyStatus = story.getStatus();
            // STATUS_START is counted with STATUS_SENDING, so a story whose upload has only begun
            // already shows the adding state.
            if (storyStatus == Story.STATUS_SENDING || storyStatus == Story.STATUS_START) {
                sendingCount++;
            } else if (storyStatus == Story.STATUS_FAILED_UPY || storyStatus == Story.STATUS_FAILED_POST) {
                failedCount++;
            }
        }
        LogUtil.i(TAG, "StoryExpandAdapter refresh myStory, mSelfStory.size()=" + selfStory.size()
                + " sendingCount=" + sendingCount
                + " failedCount=" + failedCount);
        // Status must be set before the badge below, and after the counting loop, because
        // setSelfGroupStatus reads the two counters.
        setSelfGroupStatus(selfStory, storyExpandAdapter);
        setSelfGroupEvent(selfStory, storyExpandAdapter);
        // While the group is expanded, the badge is cleared at once. The stored visitor state is
        // reset 200 units later through a runnable posted on this view.
        if (storyExpandAdapter.isGroupExpanded(0)) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    StoryManager.getInstance().resetVisitorState();
                }
            }, 200);
            setVisitorNum(0);
        } else {
            // A collapsed group shows the unread visitor count kept by StoryManager.
            int visitorNum = StoryManager.getInstance().getNewVisitorNum();
            setVisitorNum(visitorNum);
        }
    }

    private void setVisitorNum(int visitorNum) {
        visitorNumLessLay.setNewMsgNum(visitorNum);
    }


    /**
     * The last list element is the newest one shown, so its thumbnail represents the whole group.
     */
    private void setSelfGroupStatus(ArrayList<Story> selfStory, StoryExpandAdapter storyExpandAdapter) {

        AccountManager.getInstance().getCurrentLoginUser();
        String userName = "我的Fun圈";
        if (selfStory.size() > 0) {
            Story story = selfStory.get(selfStory.size() - 1);
            thumbLoadingView.setVisibility(VISIBLE);
            StoryItemUtil.showThumbnail(mContext, thumbLoadingView.getThumbImage(), thumbLoadingView.getThumbText(), story);
            name_no_story.setVisibility(GONE);
            name_with_story.setVisibility(VISIBLE);
            statusTx.setVisibility(VISIBLE);
            name_with_story.setText(userName);

            // Priority is sending, then failed, then the load status. A group with both sending
            // and failed stories shows only the sending text and animation.
            if (sendingCount > 0) {
                statusTx.setText("正在添加到" + "我的Fun圈" + "...");
                thumbLoadingView.showAnim();
            } else if (failedCount > 0) {
                statusTx.setText("添加到Fun圈失败" + ",展开查看");
                thumbLoadingView.showCover();
            } else {
                thumbLoadingView.hideCoverAndAnim();
                name_no_story.setVisibility(GONE);
                name_with_story.setVisibility(VISIBLE);
                statusTx.setVisibility(VISIBLE);
                name_with_story.setText(userName);
                // The load status of the group is consulted only when nothing is sending or
                // failed.
                setFriendStoryStatus(statusTx, selfStory, storyExpandAdapter);
            }
        } else {
            thumbLoadingView.setVisibility(GONE);
            name_with_story.setVisibility(GONE);
            statusTx.setVisibility(GONE);
            name_no_story.setVisibility(VISIBLE);
            name_no_story.setText(userName);
        }
    }

    /**
     * Maps the aggregate load status to the status text and the thumbnail state. An unknown status
     * leaves the previous text in place.
     */
    private void setFriendStoryStatus(TextView statusTx, final ArrayList<Story> myStory, final StoryExpandAdapter storyExpandAdapter) {


        int status = StoryManager.getInstance().getStoryArrayStatus(myStory);

        thumbLoadingView.updateGroupStatus(status);
        switch (status) {
            case StoryManager.FRIEND_STORY_STATUS_LOADING:
                statusTx.setText("正在加载...");
                break;
            case StoryManager.FRIEND_STORY_STATUS_MANUAL:
                statusTx.setText("单击加载");
                break;
            case StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL:
                // When the group is expanded, a click collapses it instead of retrying, so the
                // retry hint is left off.
                if (storyExpandAdapter.isGroupExpanded(0)) {
                    statusTx.setText("加载失败");
                } else {
                    statusTx.setText("加载失败, 单击重试");
                }
                break;
            case StoryManager.FRIEND_STORY_STATUS_OK: {
                Story story = myStory.get(myStory.size() - 1);
                // create_time is in seconds. Multiplying by 1000L keeps the product in long range,
                // so 1,500,000,000 s becomes 1,500,000,000,000 ms instead of overflowing an int.
                String time = TimeUtil.longToTimeString(story.getCreate_time() * 1000L);
                statusTx.setText(time + " - 长按查看");
                statusTx.setText(time + " - 长按查看");
                break;
            }

            default:
                break;
        }
    }

    /**
     * The touch listener is replaced on every update, so its closures always hold the latest list
     * and adapter.
     */
    private void setSelfGroupEvent(final ArrayList<Story> selfStory, final StoryExpandAdapter storyExpandAdapter) {

        content_lay.setOnTouchListener(new MyTouchListener(content_lay) {
            @Override
            public void onClick() {
                // 下载
                int status = StoryManager.getInstance().getStoryArrayStatus(selfStory);
                // The checks run in order. Any expanded group collapses whatever its status. A
                // collapsed MANUAL group only starts loading and stays collapsed. A LOAD_FAIL
                // group retries the load and also expands. Every other status just expands.
                if (storyExpandAdapter.isGroupExpanded(0)) {
                    storyExpandAdapter.doCollapseGroup(0);
                } else if (status == StoryManager.FRIEND_STORY_STATUS_MANUAL) {
                    DownloadManagerNew.getInstance().loadStory(selfStory, false, true);
                } else {
                    if (status == StoryManager.FRIEND_STORY_STATUS_LOAD_FAIL) {
                        DownloadManagerNew.getInstance().loadStory(selfStory, false, true);
                    }
                    // 展开
                    storyExpandAdapter.doExpandGroup(0);
                    // Expanding by click clears the badge directly, the same as update does for an
                    // expanded group.
                    setVisitorNum(0);
                    if(mGroupExpandListener != null){
                        mGroupExpandListener.onExpand();
                    }

                }
            }

            @Override
            public void onLongClick() {
                LogUtil.i(TAG, "StoryExpandAdapter onLongClick myStory");
                // Playback is decided by isSelfStoryArrayCanPlay rather than by the status logged
                // here.
                int status = StoryManager.getInstance().getStoryArrayStatus(selfStory);
                LogUtil.i(TAG, "StoryExpandAdapter onLongClick myStory status=" + status);
                if(StoryManager.getInstance().isSelfStoryArrayCanPlay(selfStory)){
                    if(mStoryPlayListener != null){
                        mStoryPlayListener.onPlay();
                    }
                }
            }
        });
    }


    /**
     * Plays only when the aggregate status is OK and a listener is registered.
     */
    private void checkPlayStory(ArrayList<Story> selfStory) {
        int status = StoryManager.getInstance().getStoryArrayStatus(selfStory);
        LogUtil.i(TAG, "StoryExpandAdapter onLongClick myStory status=" + status);
        if (status == StoryManager.FRIEND_STORY_STATUS_OK && mStoryPlayListener != null) {
            mStoryPlayListener.onPlay();
        }
    }

    /**
     * Holds one listener; a new call replaces the old one, and null stops play callbacks.
     */
    public void registerStoryPlayListener(StoryPlayListener storyPlayListener){
        this.mStoryPlayListener = storyPlayListener;
    }

    public void registerGroupExpandListener(GroupExpandListener groupExpandListener){
        this.mGroupExpandListener = groupExpandListener;
    }

    /**
     * Callback for long-press playback of the user's own stories.
     */
    public interface StoryPlayListener{
        public void onPlay();
    }

    /**
     * Notified after a click has expanded the group.
     */
    public interface GroupExpandListener{
        public void onExpand();
    }

}
