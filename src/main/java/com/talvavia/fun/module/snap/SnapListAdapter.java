/*
 * Renders the snap conversation list. Each row stands for one inner list of snaps and is drawn
 * from that list's first snap, inside a SlideView that can swipe open a delete menu. getView
 * creates or reuses the row, then initSlideView sets up swiping and menu touches through the
 * PullListView's steal-next-down-event hook, and setHolderViews fills in the name, avatar, status
 * and time. The outer list and the timer map are the caller's own objects and are read on each
 * bind, so changes to them show only after notifyDataSetChanged. Rows whose uid is
 * WPSnap.MAGIC_UID get a fixed magic-box entry view instead of friend data.
 */
package com.talvavia.fun.module.snap;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvavia.fun.R;
import com.talvavia.fun.libs.slide.SlideView;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.WPSnap;
import com.talvavia.fun.model.entity.WPSnapMultiple;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.mbox.MagicBoxManager;
import com.talvavia.fun.module.mbox.MagicBoxStateManager;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SnapListAdapter extends BaseAdapter {

	public static final String TAG = "SnapListAdapter";
	private Context mContext;
    private PullListView mPullListView;
    private PullToRefreshListView mRefreshListView;
	/**
	 * Each inner list is one row's group of snaps, and index 0 is the snap that is displayed.
	 * getItem and getView assume that no group is empty, or get(0) throws.
	 */
	private ArrayList<ArrayList<WPSnap>> mSnapList;
	/**
	 * Keyed by uid as a decimal string (uid + ""). If a row's uid has an entry, the row shows that
	 * timer's remaining life in place of a status icon.
	 */
	private HashMap<String, LifeTimer> mTimerMap;
    private ItemTouchListener mTouchListener;

    /**
     * Every callback gets the row position and that row's first snap, not the whole group.
     */
    public interface ItemTouchListener {

        public void onClick(int position,WPSnap message);
        public void onLongClick(int position,WPSnap message);
        public void onMenuClick(int position, WPSnap snap);
    }

	public SnapListAdapter(Context context, ArrayList<ArrayList<WPSnap>> snapList, HashMap<String, LifeTimer> timerMap, ItemTouchListener listener, PullToRefreshListView refreshListView) {

		mContext = context;
		mSnapList = snapList;
		mTimerMap = timerMap;
        mTouchListener = listener;
        mRefreshListView = refreshListView;
        // Assumes the refreshable view is a PullListView. It is needed to install and clear the
        // steal-down callbacks in initSlideView.
        mPullListView = (PullListView) refreshListView.getRefreshableView();
	}

	public Object getItem(int position) {
		// Returns the group's first snap, not the group itself.
		return mSnapList.get(position).get(0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public int getCount() {
		return mSnapList.size();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

		// This holder is used only for a fresh row. For a recycled row it is replaced by the
		// holder stored in the view's tag.
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {

			// Inflated without a parent because the layout is placed inside a SlideView rather
			// than attached to the list directly.
			View mainLay = LayoutInflater.from(mContext).inflate(R.layout.snap_list_item, null);
			holder.msgLay = (RelativeLayout) mainLay.findViewById(R.id.msg_item_lay);
			holder.headImage = (ImageView) mainLay.findViewById(R.id.msg_item_head_image);
			holder.nickText = (TextView) mainLay.findViewById(R.id.msg_item_nickname);
			holder.statusImage = (ImageView) mainLay.findViewById(R.id.msg_item_status_image);
			holder.statusLife = (TextView) mainLay.findViewById(R.id.msg_item_status_life);
			holder.statusText = (TextView) mainLay.findViewById(R.id.msg_item_status_text);
			holder.timeText = (TextView) mainLay.findViewById(R.id.msg_item_time);

			SlideView slideView = new SlideView(mContext);
			slideView.setContentView(mainLay);
			slideView.setOnlyOneItem();
            slideView.setText("","删除");

			convertView = slideView;
			// The tag sits on the SlideView, which is the view the list recycles, so the else
			// branch assumes any convertView is a SlideView built here.
			convertView.setTag(holder);

		}else{

			holder = (ViewHolder) convertView.getTag();
		}

		WPSnap snap = mSnapList.get(position).get(0);
		int unreadNum = SnapManager.getUnreadNum(mSnapList.get(position));

		// Slide wiring runs before the views are filled. A recycled row may still be slid open or
		// hold a callback from the row it showed before.
		initSlideView(position,snap, (SlideView) convertView);
		setHolderViews(holder, snap, unreadNum, position);

		return convertView;

	}


    /** detailDesc :uid 为 2 的魔盒入口 item, 需要setEnterMagicSnapView.
      * @param holder 魔盒入口 item 的 view。
      * @param snap 魔盒入口 item 对应的 snap */

	private void setEnterMagicSnapView(ViewHolder holder, WPSnap snap){

		// The magic row never shows a timer. It resets both views because a recycled row may have
		// had the life text showing.
		holder.statusImage.setVisibility(View.VISIBLE);
		holder.statusLife.setVisibility(View.GONE);

		//head
		holder.headImage.setImageResource(R.drawable.magicbox_snap_head_image);
		holder.nickText.setText("魔盒");

		// When the box is on, the icon and text depend on whether the magic box has unread
		// messages, and the creation time is shown. When it is off, a lock icon and enable text
		// are shown and the time is hidden.
		if(MagicBoxStateManager.getInstance().isMagicBoxOn()){

			if(MagicBoxManager.getInstance().getUnreadSnapMsgNum() > 0){
				holder.statusImage.setImageResource(R.drawable.magicbox_snap_icon_msg);
				holder.statusText.setText("魔盒有新消息");
			}else{
				holder.statusImage.setImageResource(R.drawable.magicbox_snap_icon_enter);
				holder.statusText.setText("进入魔盒");
			}
			holder.timeText.setText(TimeUtil.longToTimeString(snap.getCreateTime()));
			holder.timeText.setVisibility(View.VISIBLE);
		}else{
			holder.statusImage.setImageResource(R.drawable.magicbox_snap_icon_lock);
			holder.statusText.setText("开启魔盒");
			holder.timeText.setVisibility(View.GONE);
		}
	}


    /** detailDesc：滑动事件初始化
      * @param clickPos item position
      * @param slideView listviewitem XML holder
      * @param touchItemSnap mSnapList 中所点击的 item
      */

    private void initSlideView(final int clickPos, final WPSnap touchItemSnap, final SlideView slideView){

        // Resets the slide state and clears any pending steal callback on every bind, whichever
        // row installed it. So an open menu does not carry over to a recycled row.
        slideView.close();
        mPullListView.setStealNextDownEvent(null);

        // Swiping is turned off for the magic row and for snaps still sending or loading, so those
        // rows never show the delete menu.
        if(!(SnapManager.getUidBySnap(touchItemSnap) == WPSnap.MAGIC_UID || touchItemSnap.getSnapState() == WPSnap.STATUS_SENDING || touchItemSnap.getSnapState() == WPSnap.STATUS_LOADING)) {

            slideView.setSlideEnabled(true);

            // After a row slides open, this callback gets the list's next touch events. A delete
            // needs both the down and the up to land on the menu. For example, pressing the delete
            // button and lifting the finger outside it only shrinks the row.
            final PullListView.StealDownEventCallback callback = new PullListView.StealDownEventCallback() {
                // Per-callback flag, set on ACTION_DOWN, that records whether the gesture started
                // on the menu.
                private boolean downOnMenu = false;
                @Override
                public void onListEvent(MotionEvent event) {

                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {

                        // Pull-to-refresh is turned off during the gesture, so that a drag on an
                        // open row does not start a refresh.
                        mRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

                        if (!slideView.clickOnMenu2(x, y)) {
                            downOnMenu = false;
                            slideView.shrink();
                        }else{
                            downOnMenu = true;
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {

                        if(downOnMenu){

                            if (slideView.clickOnMenu2(x, y)) {

                                slideView.close();
                                mTouchListener.onMenuClick(clickPos, touchItemSnap);
                            }else{

                                slideView.shrink();
                            }
                        }

                        // Pull-to-refresh is restored on every up, whether or not the menu was
                        // hit.
                        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        // A cancelled gesture never reaches the up branch, so the refresh mode is
                        // restored here too.
                        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            };

            slideView.setItemSlideListener(new SlideView.OnItemSlideListener() {
                @Override
                public void onSlideOn() {
                    // The callback is installed only when the row opens. Nothing removes it on
                    // slide-off; it is cleared by the next bind or replaced by the next opened
                    // row.
                    mPullListView.setStealNextDownEvent(callback);
                }

                @Override
                public void onSlideOff() {

                }
            });

        }else{
            slideView.setSlideEnabled(false);
        }
    }


    /** detailDesc：item view init
      * @param holder listview item holder*/

    private void setHolderViews(ViewHolder holder, final WPSnap snap, int unreadNum, final int position ) {

        // A new listener on every bind captures this row's current position and snap, so a
        // recycled row reports the right item.
        holder.msgLay.setOnTouchListener(new MyTouchListener(holder.msgLay) {

            @Override
            public void onClick() {
                mTouchListener.onClick(position, snap);
            }

            @Override
            public void onLongClick() {
                mTouchListener.onLongClick(position, snap);
            }
        });

		/** detailDesc:进入魔盒status 一些初始化 */
        int uid = SnapManager.getUidBySnap(snap);
		if (uid == WPSnap.MAGIC_UID) {

            setEnterMagicSnapView(holder,snap);
			/** detailDesc: 普通snap列表一些初始化操作 */
		} else {

			String nickValue = "";
			// For a multi-recipient snap, the names are joined with commas and the trailing comma
			// is cut. For example, "A,B," becomes "A,B". With no recipients the name stays empty,
			// and a shared group avatar is used.
			if(snap instanceof  WPSnapMultiple) {
				for(int _uid : ((WPSnapMultiple) snap).getRecvUids()) {
					nickValue += FriendManagerNew.getInstance().getDisplayNameByUid(_uid) + ",";
				}
				if(nickValue.length() != 0) {
					nickValue = nickValue.substring(0,nickValue.length()-1);
				}
				holder.headImage.setImageResource(R.drawable.snap_send_multiple_head);
			} else {
				nickValue = FriendManagerNew.getInstance().getDisplayNameByUid(uid);
				// Assumes getUser returns a user for every uid in the list. A non-empty avatar URL
				// gets the "!avatar" suffix before loading; an empty one is passed on as is.
				User user = FriendManagerNew.getInstance().getUser(uid);
				String avatar_url = user.getAvatar_url();
				if(!"".equals(avatar_url)) {
					avatar_url += "!avatar";
				}
				// Asks the image loader for a 90dp image converted to pixels for this screen.
				int avtarWidth = ScreenUtil.dip2px(mContext, 90.0f);
				ImageLoaderUtil.loadHeadImage(avatar_url, avtarWidth, holder.headImage);
			}

            holder.nickText.setText(nickValue);
            // getStatusText throws on an unknown state. For delivered and viewed snaps it also
            // throws on an unknown media type, so bad data fails the bind.
            holder.statusText.setText(getStatusText(snap.getMediaType(), snap.getSnapState()));
			/**  对LifeTime进行简单处理 */
			LifeTimer lifeTimer = mTimerMap.get(uid + "");

            // A running timer for this uid replaces the status icon with its remaining life
            // number.
            if (lifeTimer != null) {
                holder.statusImage.setVisibility(View.GONE);
                holder.statusLife.setVisibility(View.VISIBLE);
                holder.statusLife.setText(lifeTimer.life + "");

            } else {
                holder.statusLife.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);
                int resource = getStatusImageResource(snap.getMediaType(), snap.getSnapState());
                holder.statusImage.setImageResource(resource);
                // snap_loading is cast to AnimationDrawable and started by hand. Sending and
                // loading snaps both map to this resource.
                if (resource == R.drawable.snap_loading) {
                    AnimationDrawable drawable = (AnimationDrawable) holder.statusImage.getDrawable();
                    drawable.start();
                }
            }

            /** detailDesc:格式化 正在loading ，sending 的 snap*/
            if (snap.getSnapState() == WPSnap.STATUS_LOADING || snap.getSnapState() == WPSnap.STATUS_SENDING) {
                // Sending and loading snaps show no time.
                holder.timeText.setVisibility(View.GONE);

            } else {

                long time = snap.getCreateTime();

				// Once a snap has been viewed or screenshotted, the row shows its update time.
				// Otherwise it shows the creation time.
				if (snap.getSnapState() == WPSnap.STATUS_VIEWED || snap.getSnapState() == WPSnap.STATUS_FRIEND_VIEWED || snap.getSnapState() == WPSnap.STATUS_FRIEND_SCREENSHOT) {
					time = snap.getUpdateTime();
                }
                holder.timeText.setText(TimeUtil.longToTimeString(time));
                holder.timeText.setVisibility(View.VISIBLE);
            }

        }
    }


    /***
     * 根据snap类型 返回媒体类型字符串
     */
    private String getMediaTypeText(int mediaType) {

        // Only the delivered and viewed branches of getStatusText call this. Any media type
        // outside the listed cases throws.
        String text;

        switch (mediaType) {
            case CameraResource.MEDIA_TYPE_PICTURE:
            case CameraResource.MEDIA_TYPE_PICTURE_NEW:

                text = "图片";
                break;

            case CameraResource.MEDIA_TYPE_VIDEO:
            case CameraResource.MEDIA_TYPE_ZIP:
            case CameraResource.MEDIA_TYPE_VIDEO_NEW:

                text = "视频";
                break;

            case CameraResource.MEDIA_TYPE_TEXT:

                text = "文字";
                break;

            default:

                throw new RuntimeException("mediaType is not defined : " + mediaType);
        }

        return text;
    }


    /***
     * 状态字符串 -- 会根据mediaType,SnapStatus返回相应字符串
     */
    private String getStatusText(int mediaType, int SnapStatus) {

        // The text is chosen by state first. Only the delivered and viewed states also take the
        // media type into account.
        String text;

        if (SnapStatus == WPSnap.STATUS_SENDFAIL) {
            text = "点击再次发送";
        } else if (SnapStatus == WPSnap.STATUS_SENDING) {
            text = "正在发送...";
        } else if (SnapStatus == WPSnap.STATUS_TOLOAD) {
            text = "点击加载";
        } else if (SnapStatus == WPSnap.STATUS_LOADING) {
            text = "正在加载...";
        } else if (SnapStatus == WPSnap.STATUS_LOADED) {
            text = "长按查看";
        } else if (SnapStatus == WPSnap.STATUS_DELIVERED ) {
            text = getMediaTypeText(mediaType) + "已发送";
        } else if (SnapStatus == WPSnap.STATUS_VIEWED) {
            text = getMediaTypeText(mediaType) + "已查看";
        } else if (SnapStatus == WPSnap.STATUS_FRIEND_SCREENSHOT) {
            text = "对方截图了！";
        } else if (SnapStatus == WPSnap.STATUS_FRIEND_VIEWED) {
            text = "对方已查看";
        } else {
            throw new RuntimeException("snap state is not defined : " + SnapStatus);
        }

        return text;
    }


    /***
     * 获取资源id
     */
    private int getStatusImageResource(int mediaType, int SnapStatus) {

        // Anything that is neither text nor picture gets the video icons, including MEDIA_TYPE_ZIP
        // and unknown values. So, unlike getMediaTypeText, this method never throws on the media
        // type. For example, a zip snap in STATUS_TOLOAD gets snap_video_toread.
        boolean isText = mediaType == CameraResource.MEDIA_TYPE_TEXT;
        boolean isPhoto = mediaType == CameraResource.MEDIA_TYPE_PICTURE || mediaType == CameraResource.MEDIA_TYPE_PICTURE_NEW;

        int resId;

        if (SnapStatus == WPSnap.STATUS_SENDFAIL) {
            resId = R.drawable.snap_send_fail;
        } else if (SnapStatus == WPSnap.STATUS_SENDING) {
            resId = R.drawable.snap_loading;
        } else if (SnapStatus == WPSnap.STATUS_TOLOAD) {
            resId = isText ? R.drawable.snap_text_toread : isPhoto ? R.drawable.snap_image_toread : R.drawable.snap_video_toread;
        } else if (SnapStatus == WPSnap.STATUS_LOADING) {
            resId = R.drawable.snap_loading;
        } else if (SnapStatus == WPSnap.STATUS_LOADED) {
            resId = isText ? R.drawable.snap_text_toread : isPhoto ? R.drawable.snap_image_toread : R.drawable.snap_video_toread;
        } else if (SnapStatus == WPSnap.STATUS_DELIVERED) {
            resId = R.drawable.snap_send;
        } else if (SnapStatus == WPSnap.STATUS_VIEWED) {
            resId = isText ? R.drawable.snap_text_readed : isPhoto ? R.drawable.snap_image_readed : R.drawable.snap_video_readed;
        } else if (SnapStatus == WPSnap.STATUS_FRIEND_SCREENSHOT) {
            resId = R.drawable.snap_screenshot;
        } else if (SnapStatus == WPSnap.STATUS_FRIEND_VIEWED) {
            resId = R.drawable.snap_send_viewed;
        } else {
            // An unknown state throws here as well, matching getStatusText.
            throw new RuntimeException("snapState is not defined : " + SnapStatus);
        }

        return resId;
    }


    /** 使用viewHoler包装item 的各个Bean */
	class ViewHolder {

		RelativeLayout msgLay;
		ImageView headImage;
		TextView nickText;
		ImageView statusImage;
		TextView statusLife;
		TextView statusText;
		TextView timeText;
	}


}
