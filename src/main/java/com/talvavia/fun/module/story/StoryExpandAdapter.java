/*
 * Feeds an animated expandable story list whose groups are, in order: the user's own stories,
 * friends with recently updated stories, an optional recommendation group, and every added friend
 * sorted by name. doRefresh copies data from the story, friend and account managers, dedupes and
 * sorts it, and recomputes the group layout; the view callbacks then map a group position back to
 * a list index. Tapping a row calls showStories, which starts StoryPlayUtil, redirects the list's
 * touch interception and disables pull-to-refresh. The touch listener on the play view undoes all
 * three when the finger lifts. operateShowMap tracks which friend row has its operate panel open,
 * so at most one stays open.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.AnimatedExpandableListView;
import com.handmark.pulltorefresh.library.PullExpandListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.talvavia.fun.R;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.AddFriend;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.module.friend.FriendNameComparator;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Group positions work out as: 0 for self, 1..n for the n recent-update lists, n+wonderGroupCount
 * for the recommendation group, and the friend rows after that. With n=2, the recommendation group
 * shown and 3 friends, that gives groups 0, 1-2, 3 and 4-6, so getGroupCount returns 7.
 */
public class StoryExpandAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * Expand and collapse animate only when the group has at most this many children. Larger
     * groups switch instantly.
     */
    private static final int MAX_GROUP_ANIM_COUNT = 10;
    private static final String TAG = "StoryExpandAdapter";
    private Context mContext;
    private PullToRefreshExpandableListView mPullToRefreshExpandableListView;
    private PullExpandListView mPullExpandListView;
    private StoryPlayUtil storyPlayUtil;

    private ArrayList<AddFriend> mAddFriends = new ArrayList<>();
    private ArrayList<User> mRecommendUsers = new ArrayList<>();
    private ArrayList<Story> mSelfStory = new ArrayList<>();
    /**
     * Keys are user ids as decimal strings. The same convention holds for mRecentUpdateStoryMap
     * and mRecommendStoryMap.
     */
    private HashMap<String, ArrayList<Story>> mViewedFriendStoryMap = new HashMap<>();
    private HashMap<String, ArrayList<Story>> mRecentUpdateStoryMap = new HashMap<>();
    /**
     * Rebuilt by sortFriendStoryArray. It holds one non-empty story list per added friend with
     * recent updates, and its size fixes where the recommendation and friend groups start.
     */
    private ArrayList<ArrayList<Story>> updateStoryArray = new ArrayList<>();
    private HashMap<String, ArrayList<Story>> mRecommendStoryMap = new HashMap<>();
    /**
     * sendingCount and failedCount are recounted from mSelfStory on every sortData.
     */
    private int sendingCount = 0;
    private int failedCount = 0;

    private boolean showFindWonder = true;
    /**
     * wonderGroupCount is 1 when the recommendation group is shown and 0 otherwise. It shifts the
     * index of every friend group behind it.
     */
    private int wonderGroupCount = 0;
    private int wonderGroupPosition = 0;
    /**
     * Keys are group positions as strings. A value is the row view whose operate panel is open, or
     * a position to reopen after a rebind.
     */
    private HashMap<String , GroupViewedItem> operateShowMap = new HashMap<>();
    private ArrayList<GroupViewedItem> visiableGroupViewedItem = new ArrayList<>();

    public StoryExpandAdapter(Context context, PullToRefreshExpandableListView expandableListView, PullExpandListView pullExpandListView, StoryPlayView storyPlayView){
        mContext = context;
        mPullToRefreshExpandableListView = expandableListView;
        mPullExpandListView = pullExpandListView;
        // Safe to call before storyPlayUtil exists, because doRefresh never touches it.
        doRefresh(true);
        storyPlayUtil = new StoryPlayUtil(mContext, storyPlayView, mPullToRefreshExpandableListView);
        // The play view consumes every touch by returning true. A second finger lifting advances
        // the story, and the last finger lifting or a cancel closes playback and reverses what
        // showStories set up.
        storyPlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking the action strips the pointer index, so ACTION_POINTER_UP matches no
                // matter which finger lifts.
                switch (event.getAction() & MotionEvent.ACTION_MASK){
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        LogUtil.i(TAG, "storyPlayView ACTION_UP ");
                        storyPlayUtil.hideStory();
                        mPullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        mPullExpandListView.unRedirectIntercept();
                        mPullExpandListView.setOnTouchListener(null);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        LogUtil.i(TAG, "storyPlayView ACTION_POINTER_UP ");
                        storyPlayUtil.showNextStory();
                        break;
                }
                return true;
            }
        });
    }

    public void hideStory(){
    }

    public void onPause(){
        storyPlayUtil.hideStory();
    }

    /**
     * Clears only the self stories. The other collections stay, but getGroupCount returns 0 while
     * logged out anyway.
     */
    public void doClear(){
        mSelfStory.clear();
    }

    /**
     * hideOperate=true drops the record of open operate panels, so a refresh closes them all.
     */
    public void doRefresh(boolean hideOperate){
        // When logged out, a clear and a redraw are enough, since getGroupCount then reports no
        // groups.
        if (!AccountManager.getInstance().isLogin()){
            doClear();
            notifyDataSetChanged();
            return;
        }
        //设置值
        mSelfStory.clear();
        mSelfStory.addAll(StoryManager.getInstance().getSelfStory());

        mRecentUpdateStoryMap.clear();
        mRecentUpdateStoryMap.putAll(StoryManager.getInstance().getRecentUpdateStoryMap());

        mViewedFriendStoryMap.clear();
        mViewedFriendStoryMap.putAll(StoryManager.getInstance().getViewedStoryMap());

        mRecommendUsers.clear();
        mRecommendUsers.addAll(FriendManagerNew.getInstance().getRecommendUsers());

        mAddFriends.clear();
        // Temp friends are appended after the regular ones. Dedupe in sortAddFriends keeps the
        // first entry per uid, so the regular entry wins over a duplicate.
        mAddFriends.addAll(FriendManagerNew.getInstance().getAddFriendsWithOutBlock());
        //获取我说的群, 把临时互推的好友也加进来
        mAddFriends.addAll(FriendManagerNew.getInstance().getTempOurStoryFriends());
        sortAddFriends();
        //排序
        LogUtil.d(TAG, "StoryExpandAdapter doRefresh mSelfStory.size=" + mSelfStory.size() + " mRecentUpdateStoryMap.size=" + mRecentUpdateStoryMap.size() +
                " mViewedFriendStoryMap.size=" + mViewedFriendStoryMap.size() + " mAddFriends.size=" + mAddFriends.size());
        // Must run after mAddFriends is final, because sortFriendStoryArray keeps recent stories
        // only for uids found there.
        sortData();

        if (hideOperate){
            operateShowMap.clear();
        }

        // Computed after sortData because both values depend on the rebuilt updateStoryArray.
        // Example: 3 recent lists with the recommendation group shown give position 4.
        wonderGroupCount = showFindWonder ? 1 : 0;
        wonderGroupPosition = updateStoryArray.size() + wonderGroupCount;

        notifyDataSetChanged();
    }

    /**
     * Dedupes by uid, keeping the first occurrence. Friends whose initial is "#" are split out,
     * and each half is sorted with FriendNameComparator. Example: friends B, #x, A, B(dup) end up
     * as A, B, #x.
     */
    private void sortAddFriends(){
        ArrayList<AddFriend> normalNameArray = new ArrayList<>();
        ArrayList<AddFriend> spcNameArray = new ArrayList<>();

        //去重复
        HashMap<String, AddFriend> hashFriendsMap = new HashMap<>();
        int size = mAddFriends.size();
        for (int i=0;i<size;i++){
            AddFriend friend = mAddFriends.get(i);
            String uid = "" + friend.getUid();
            if (!hashFriendsMap.containsKey(uid)){
                hashFriendsMap.put(uid, friend);
                if (friend.getFirstNameChar().equals("#")){
                    spcNameArray.add(friend);
                }else {
                    normalNameArray.add(friend);
                }
            }
        }
        //排序
        Collections.sort(normalNameArray, new FriendNameComparator());
        Collections.sort(spcNameArray, new FriendNameComparator());
        hashFriendsMap.clear();
        mAddFriends.clear();
        mAddFriends.addAll(normalNameArray);
        //把#的好友放到最后
        mAddFriends.addAll(spcNameArray);
    }

    /**
     * Counts self stories still uploading (SENDING or START) and those that failed either stage,
     * then orders them with StoryViewedComparator before building the friend lists.
     */
    private void sortData(){
        sendingCount = 0;
        failedCount = 0;
        int size = mSelfStory.size();
        for (int i=0;i<size;i++){
            Story story = mSelfStory.get(i);
            int status = story.getStatus();
            if (status == Story.STATUS_SENDING || status == Story.STATUS_START){
                sendingCount++;
            }else if (status == Story.STATUS_FAILED_UPY || status == Story.STATUS_FAILED_POST){
                failedCount++;
            }
        }
        Collections.sort(mSelfStory, new StoryViewedComparator());

        sortFriendStoryArray();
        LogUtil.i(TAG, "StoryExpandAdapter doRefresh, sendingCount=" + sendingCount + " failedCount=" + failedCount + " recentCount=" + updateStoryArray.size());
    }

    //对好友的updateStory和viewedStory进行排序
    private void sortFriendStoryArray(){
        //对updatestory排序
        updateStoryArray.clear();
        // Each key is parsed with Integer.valueOf, so a key that is not a number throws
        // NumberFormatException here.
        Iterator<Map.Entry<String,ArrayList<Story>>> iter = mRecentUpdateStoryMap.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String, ArrayList<Story>> entry = iter.next();
            int uid = Integer.valueOf(entry.getKey());
            // Recent stories from users who aren't added friends, and empty lists, are left out.
            // Neither gets its own group.
            if (isAddFriend(uid)){
                ArrayList<Story> array = entry.getValue();
                if (array.size()>0){
                    Collections.sort(array, new StoryViewedComparator());
                    updateStoryArray.add(array);
                }
            }
        }
        //对viewedStory排序
        iter = mViewedFriendStoryMap.entrySet().iterator();
        while (iter.hasNext()){
            Map.Entry<String, ArrayList<Story>> entry = iter.next();
            ArrayList<Story> array = entry.getValue();
            // Viewed lists are sorted in place inside the map. getGroupView later copies them in
            // this order.
            Collections.sort(array, new StoryViewedComparator());
        }
        //添加 组员有新分享的好友
        ArrayList<User> hasStoryRecommendUsers = new ArrayList<>();
        //添加 组员没有新分享的好友
        ArrayList<User> noStoryRecommendUsers = new ArrayList<>();
        //新增 组员有新分享的story
        ArrayList<ArrayList<Story>> recommendStoryArray = new ArrayList<>();
        mRecommendStoryMap.clear();
        Iterator<User> userIter = mRecommendUsers.iterator();
        while (userIter.hasNext()){
            User user = userIter.next();
            int uid = user.getUid();
            // Each recommended user's stories come from StoryManager. Users with at least one
            // story go into mRecommendStoryMap and the list-of-lists, and the rest are kept apart
            // to be sorted by name.
            ArrayList<Story> array = StoryManager.getInstance().getStoryArrayByUid(uid);
            //组员有新分享
            if (array!=null && array.size()>0){
                Collections.sort(array, new StoryViewedComparator());
                mRecommendStoryMap.put(""+uid, array);
                recommendStoryArray.add(array);
            }else {
                //组员无新分享
                noStoryRecommendUsers.add(user);
            }
        }
        // The groups are ordered only after being collected, because HashMap iteration order is
        // arbitrary.
        Collections.sort(updateStoryArray, new StoryListComparator());
        Collections.sort(recommendStoryArray, new StoryListComparator());
        Collections.sort(noStoryRecommendUsers, new UserNameComparator());
        //根据story生成user
        Iterator<ArrayList<Story>> storysIter = recommendStoryArray.iterator();
        while (storysIter.hasNext()){
            ArrayList<Story> array = storysIter.next();
            // Every list here is non-empty by the check above, so get(0) is safe. The uid of its
            // first story identifies the owner whose User is looked up.
            Story story = array.get(0);
            int destUid = story.getUid();
            User user = FriendManagerNew.getInstance().getUser(destUid);
            hasStoryRecommendUsers.add(user);
        }
        // After this, mRecommendUsers holds users that have stories, in the sorted story-list
        // order, followed by users without stories sorted by name. Whenever mRecommendStoryMap is
        // not empty, mRecommendUsers is not empty either.
        mRecommendUsers.clear();
        mRecommendUsers.addAll(hasStoryRecommendUsers);
        mRecommendUsers.addAll(noStoryRecommendUsers);
    }

    //该uid是否在addfriend中
    private boolean isAddFriend(int uid){
        int size = mAddFriends.size();
        for (int i=0;i<size;i++){
            if (mAddFriends.get(i).getUid()==uid){
                return true;
            }
        }
        return false;
    }

    @Override
    public int getGroupCount() {
        if (!AccountManager.getInstance().isLogin()){
            LogUtil.i(TAG, "getGroupCount return 0, not login");
            return 0;
        }
        // Self group, plus one group per recent list, plus the optional recommendation group, plus
        // one per friend.
        return 1 + updateStoryArray.size() + wonderGroupCount + mAddFriends.size();
    }

    @Override
    public int getGroupTypeCount() {
        return super.getGroupTypeCount();
    }

    @Override
    public int getGroupType(int groupPosition) {
        return super.getGroupType(groupPosition);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Group and child objects are never served through these methods. Views read the adapter's
        // own lists directly.
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so the list can't track items across
        // data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // One layout holds all three row kinds, and each branch shows exactly one of them. A
        // recycled view can therefore serve any group.
        if (convertView == null){
            convertView = LayoutInflater.from(mContext).inflate(R.layout.story_group_view, null);
        }

        final GroupSelfItemView groupSelfItemView = (GroupSelfItemView) convertView.findViewById(R.id.group_self_item_lay);
        final GroupRecentView groupRecentView = (GroupRecentView) convertView.findViewById(R.id.group_recent_item_lay);
        final GroupViewedItem groupViewedItem = (GroupViewedItem) convertView.findViewById(R.id.group_viewed_item_lay);
        // The self header isn't clickable. Its play action plays all self stories, and its expand
        // listener does nothing.
        if (groupPosition == 0){
            convertView.setClickable(false);
            groupSelfItemView.setVisibility(View.VISIBLE);
            groupRecentView.setVisibility(View.GONE);
            groupViewedItem.setVisibility(View.GONE);
            groupSelfItemView.registerStoryPlayListener(new GroupSelfItemView.StoryPlayListener() {
                @Override public void onPlay() {
                    showStories(mSelfStory);
                }
            });
            groupSelfItemView.registerGroupExpandListener(new GroupSelfItemView.GroupExpandListener() {
                @Override public void onExpand() {
                }
            });
            groupSelfItemView.update(mSelfStory, this);
        }else {
            convertView.setClickable(true);
            int newStoryCount = updateStoryArray.size();
            // Groups 1..n map to updateStoryArray[groupPosition-1]. Example: with n=2, group 2
            // uses index 1, and only group 1 gets true as the second argument of update.
            if (newStoryCount>0 && groupPosition<=newStoryCount){
                groupSelfItemView.setVisibility(View.GONE);
                groupRecentView.setVisibility(View.VISIBLE);
                groupViewedItem.setVisibility(View.GONE);
                final ArrayList<Story> recentStory = updateStoryArray.get(groupPosition - 1);
                groupRecentView.registerStoryPlayListener(new GroupRecentView.StoryPlayListener() {
                    @Override
                    public void onPlay() {
                        showStories(recentStory);
                        hideSelfStory();
                    }
                });
                LogUtil.d(TAG, " getGroupView groupPosition=" + groupPosition);
                groupRecentView.update(recentStory, groupPosition==1);
            }else if (showFindWonder && groupPosition==wonderGroupCount+newStoryCount){
                groupSelfItemView.setVisibility(View.GONE);
                groupRecentView.setVisibility(View.VISIBLE);
                groupViewedItem.setVisibility(View.GONE);
                boolean hasStory = mRecommendStoryMap.size() > 0;
                long time = System.currentTimeMillis();
                // The time defaults to now. When recommended stories exist, it becomes the create
                // time of the last story in the first recommended user's list, which sorted first.
                if (hasStory){
                    ArrayList<Story> lastStroyArray = mRecommendStoryMap.get("" + mRecommendUsers.get(0).getUid());
                    if (lastStroyArray!=null && lastStroyArray.size()>0){
                        Story lastStory = lastStroyArray.get(lastStroyArray.size() - 1);
                        time = lastStory.getCreate_time();
                    }
                }
                groupRecentView.updateRecommend(this, this, groupPosition, mRecommendUsers.size()>0, hasStory, time);
            }else {
                groupSelfItemView.setVisibility(View.GONE);
                groupRecentView.setVisibility(View.GONE);
                groupViewedItem.setVisibility(View.VISIBLE);
                //判断是否需要显示首字母
                final AddFriend friend = mAddFriends.get(groupPosition - newStoryCount - wonderGroupCount - 1);
                boolean hasStory = mViewedFriendStoryMap.containsKey(""+friend.getUid());
                boolean showOperate = operateShowMap.containsKey("" + groupPosition);
                // Views are recycled, so an open position is pointed at whichever view now binds
                // it. That keeps later onShow calls able to close it.
                if (showOperate){
                    operateShowMap.put(""+groupPosition, groupViewedItem);
                }
                String firstNameChar = friend.getFirstNameChar();
                boolean showFirstNameChar;

                // An initial letter header appears on the first friend row, and on any row whose
                // initial differs from the row before. Initials A, A, B show, hide, show.
                if (groupPosition == wonderGroupCount + newStoryCount + 1){
                    //第一位显示首字母
                    showFirstNameChar = true;
                }else {
                    final AddFriend forwardFriend = mAddFriends.get(groupPosition - newStoryCount - wonderGroupCount - 2);
                    String forwardNameChar = forwardFriend.getFirstNameChar();
                    if (!forwardNameChar.equals(firstNameChar)){
                        showFirstNameChar = true;
                    }else {
                        showFirstNameChar = false;
                    }
                }


                final int position = groupPosition;
                // Opening one row's panel closes every other open panel. A row that looks on
                // screen is animated shut, and one off screen is just hidden. The map then holds
                // only this row.
                groupViewedItem.registerOnOperateShowListener(new GroupViewedItem.OnOperateShowListener() {
                    @Override
                    public void onShow() {
                        Iterator<Map.Entry<String , GroupViewedItem> > iter = operateShowMap.entrySet().iterator();
                        while (iter.hasNext()){
                            Map.Entry<String , GroupViewedItem> entry = iter.next();
                            if (entry.getValue()!=null && groupViewedItem!=entry.getValue()){
                                final int lastShowPosition = Integer.valueOf(entry.getKey());

                                // Expanded child rows of the self and recommendation groups come
                                // before the friend rows in the flat list. Subtracting them turns
                                // flat visible positions into group positions. Example: self
                                // expanded with 3 children, first/last visible 5/12, gives visible
                                // groups 2..9.
                                int selfChildCount = 0;
                                if (isGroupExpanded(0)){
                                    selfChildCount = getChildrenCount(0);
                                }

                                int wonderChildCount = 0;
                                if (isGroupExpanded(wonderGroupPosition)){
                                    wonderChildCount = getChildrenCount(wonderGroupPosition);
                                }

                                int groupChildCount = selfChildCount + wonderChildCount;
                                if (lastShowPosition >= mPullExpandListView.getFirstVisiblePosition() - groupChildCount &&
                                        lastShowPosition <= mPullExpandListView.getLastVisiblePosition() - groupChildCount){
                                    entry.getValue().startShowOperateAnim(false);
                                }else {
                                    entry.getValue().setOperateViewGone();
                                    LogUtil.d(TAG, "---->OnOperateShowListener lastShowPosition not visible lastShowPosition="+lastShowPosition+" getFirstVisiblePosition=" + mPullExpandListView.getFirstVisiblePosition()
                                    +" getLastVisiblePosition=" + mPullExpandListView.getLastVisiblePosition());
                                }
                            }
                        }
                        operateShowMap.clear();
                        operateShowMap.put("" + position, groupViewedItem);
                    }

                    @Override
                    public void onHide() {
                        LogUtil.d(TAG, "---->OnOperateShowListener onHide");
                        operateShowMap.remove("" + position);

                    }

                    @Override
                    public void onOperateShowAnimEnd() {
                        LogUtil.d(TAG, "---->OnOperateShowListener onOperateShowAnimEnd, position="+position+" groupViewedItem="+groupViewedItem);
                        // When the last group's panel opens, the list is reselected to it so the
                        // growing panel stays in view. The same happens during the animation
                        // below.
                        if (position==getGroupCount()-1){
                            mPullExpandListView.setSelection(position);
                        }

                        if (isGroupExpanded(0)){
                            LogUtil.d(TAG, "---->OnOperateShowListener onOperateShowAnimEnd, collapseGroup");
                            if (position>2){
                            }
                        }

                    }

                    @Override
                    public void onOperateShowAnimProgress() {
                        if (position==getGroupCount()-1){
                            mPullExpandListView.setSelection(position);
                        }
                    }
                });
                // Always a fresh list, filled only when the friend has viewed stories. The play
                // listener captures this snapshot rather than the map entry.
                final ArrayList<Story> viewedStory = new ArrayList<>();
                if (hasStory){
                    viewedStory.addAll(mViewedFriendStoryMap.get("" + friend.getUid()));
                    groupViewedItem.registerStoryPlayListener(new GroupViewedItem.StoryPlayListener() {
                        @Override
                        public void onPlay() {
                            showStories(viewedStory);
                            hideSelfStory();
                        }
                    });
                }else {
                    groupViewedItem.registerStoryPlayListener(null);
                }
                groupViewedItem.update(this, friend, viewedStory, showFirstNameChar, true, showOperate, hasStory);
            }
        }
        return convertView;
    }

    /**
     * Self group: one visitor/header row plus one row per story. With no stories there are 2 rows
     * if visitors exist (visitor plus an empty note), else 1. Recommendation group: one row per
     * user plus a trailing row. Every other group has no children.
     */
    @Override
    public int getRealChildrenCount(int groupPosition) {
        int count = 0;
        if (groupPosition == 0){
            boolean hasVisitor = StoryManager.getInstance().getVisitor().size()>0;
            if(mSelfStory.size() == 0){
                count = hasVisitor ? 2 : 1;
            }else {
                count = mSelfStory.size() + 1;
            }
        }else {
            if (showFindWonder && groupPosition== wonderGroupCount + updateStoryArray.size()){
                count = 1 + mRecommendUsers.size();
            }
        }
        return count;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //先处理第一组
        if (groupPosition == 0){
            //如果convertView不是普通item的view
            if (convertView == null || convertView instanceof RecommendItemView){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.story_item_view, null);
            }
            final SelfStoryItemView selfStoryItemView = (SelfStoryItemView) convertView.findViewById(R.id.self_story_item_content_lay);
            SelfVisitorView selfVisitorView = (SelfVisitorView) convertView.findViewById(R.id.self_story_item_visitor_lay);

            boolean hasVisitor = StoryManager.getInstance().getVisitor().size()>0;
            // With neither stories nor visitors, the single child shows the empty note. Otherwise
            // child 0 is the visitor row.
            if (mSelfStory.size() == 0 && !hasVisitor){
                selfStoryItemView.setVisibility(View.VISIBLE);
                selfVisitorView.setVisibility(View.GONE);
                selfStoryItemView.showNoStory();
            }else if (childPosition == 0) {
                selfStoryItemView.setVisibility(View.GONE);
                selfVisitorView.setVisibility(View.VISIBLE);
                selfVisitorView.update(mPullExpandListView);
            }else {
                selfStoryItemView.setVisibility(View.VISIBLE);
                selfVisitorView.setVisibility(View.GONE);
                if (mSelfStory.size()==0){
                    selfStoryItemView.showNoStory();
                }else {
                    //第0个child是访客，story从第1个child开始倒序显示
                    final Story story = mSelfStory.get(mSelfStory.size() - 1 - (childPosition - 1));
                    selfStoryItemView.registerStoryPlayListener(new SelfStoryItemView.StoryPlayListener() {
                        @Override public void onPlay() {showSelfStory(story);}
                    });
                    selfStoryItemView.update(story, childPosition == 1);
                }
            }
        }else {
            // Only the recommendation group has children outside group 0, so every child here is a
            // recommended user or the trailing row.
            if (convertView==null || !(convertView instanceof RecommendItemView)){
                convertView = new RecommendItemView(mContext);
            }
            RecommendItemView recommendItemView = (RecommendItemView) convertView;
            // The row at index mRecommendUsers.size() is the trailing item. It is told whether any
            // users were listed at all.
            if (childPosition==mRecommendUsers.size()){
                recommendItemView.updateLast(!(mRecommendUsers.size()==0));
            }else {
                final User user = mRecommendUsers.get(childPosition);
                final ArrayList<Story> array = new ArrayList<Story>();
                boolean hasStory = mRecommendStoryMap.containsKey(""+user.getUid());
                if (mRecommendStoryMap.containsKey("" + user.getUid())){
                    array.addAll(mRecommendStoryMap.get("" + user.getUid()));
                    recommendItemView.registerStoryPlayListener(new GroupViewedItem.StoryPlayListener() {
                        @Override
                        public void onPlay() {
                            // The play set is chosen at tap time, not at bind time, so it reflects
                            // the current viewed flags.
                            final ArrayList<Story> showArray = getRecommendShowStory(array);
                            showStories(showArray);
                            hideSelfStory();
                        }
                    });
                }else {
                    recommendItemView.registerStoryPlayListener(null);
                }
                AddFriend friend = FriendManagerNew.getInstance().getTempAddFriend(user);
                // The row is bound twice: first through the temp AddFriend with the story list,
                // then with the User and whether an unviewed story exists.
                recommendItemView.update(this, friend, array, false, false, false, hasStory);
                boolean isNew = hasNewRecommendStory(array);
                recommendItemView.update(user, isNew);
            }
        }
        return convertView;
    }

    /**
     * True as soon as any story is in STATUS_VIEW and still NOT_VIEWED. An empty list gives false.
     */
    private boolean hasNewRecommendStory(ArrayList<Story> array){
        boolean isNew = false;
        Iterator<Story> iter = array.iterator();
        while (iter.hasNext()){
            Story story = iter.next();
            if (story.getStatus() == Story.STATUS_VIEW
                    && story.getViewed() == Story.NOT_VIEWED){
                isNew = true;
                break;
            }
        }
        return isNew;
    }

    /**
     * Plays only unviewed, viewable stories, and falls back to the whole list when there are none.
     * A viewed value of 2 is first rewritten to HAS_VIEWED on the shared Story objects, which
     * changes the stored flags, not just this result.
     */
    private ArrayList<Story> getRecommendShowStory(ArrayList<Story> array){
        ArrayList<Story> showArray = new ArrayList<>();
        Iterator<Story> iter = array.iterator();
        while (iter.hasNext()){
            Story story = iter.next();
            if (story.getViewed() == 2){
                story.setViewed(Story.HAS_VIEWED);
            }
            if (story.getStatus() == Story.STATUS_VIEW
                    && story.getViewed() == Story.NOT_VIEWED){
                showArray.add(story);
            }
        }
        if (showArray.size() == 0){
            showArray.addAll(array);
        }
        return showArray;
    }

    private void showSelfStory(Story story){
        ArrayList<Story> arrayList = new ArrayList<Story>();
        arrayList.add(story);
        showStories(arrayList);
    }

    /**
     * Starts playback, then routes the list's touch interception to the player and disables
     * pull-to-refresh. The play view's touch listener restores both.
     */
    private void showStories(ArrayList<Story> array){
        storyPlayUtil.showStory(array);
        mPullExpandListView.redirectIntercept();
        mPullToRefreshExpandableListView.setMode(PullToRefreshBase.Mode.DISABLED);
    }

    /**
     * Collapses the self group after a friend or recommended story starts, using the same
     * animation threshold as any collapse.
     */
    private void hideSelfStory(){
        if (isGroupExpanded(0)){
            doCollapseGroup(0);
        }
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    public boolean isGroupExpanded(int groupPosition){
        return mPullExpandListView.isGroupExpanded(groupPosition);
    }

    public void doCollapseGroup(int groupPosition){
        //不超过10 有动画，大于10 无动画
        if (getChildrenCount(groupPosition)<=MAX_GROUP_ANIM_COUNT){
            mPullExpandListView.collapseGroupWithAnimation(groupPosition);
        }else {
            mPullExpandListView.collapseGroupNoAnimation(groupPosition);
        }
    }

    /**
     * Uses the same rule as doCollapseGroup: at most MAX_GROUP_ANIM_COUNT children animate, and
     * more expand instantly.
     */
    public void doExpandGroup(int groupPosition){
        if (getChildrenCount(groupPosition)<=MAX_GROUP_ANIM_COUNT){
            mPullExpandListView.expandGroupWithAnimation(groupPosition);
        }else {
            mPullExpandListView.expandGroupNoAnimation(groupPosition);
        }
    }
}
