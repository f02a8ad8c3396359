/*
 * Binds a list of snap conversations to pull-to-refresh rows, where each list element is a group
 * of WPSnap objects and the group's first snap drives the row. getView inflates or reuses a row
 * wrapped in a SlideView, then initSlideView configures the swipe menu and setHolderViews fills
 * the row, handing off to setClickMagicSnapSendView when the snap's uid is WPSnap.MAGIC_UID.
 * Countdown timers are shared with the caller through a map keyed by uid as a string, and when a
 * timer exists its life value replaces the status icon. Taps, long presses and the two swipe-menu
 * buttons are reported through ItemTouchListener with the row position and snap.
 */
package com.talvavia.fun.module.mbox;

import android.content.Context;
import android.graphics.Color;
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
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.snap.LifeTimer;
import com.talvavia.fun.module.snap.MyTouchListener;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class MagicBoxAdapter extends BaseAdapter {
    public static final String TAG = "SnapListAdapter";

    /**
     * Caches the row's subviews so a recycled row needs no findViewById calls; it is stored as the
     * tag of the SlideView that wraps the row, not of the inflated layout.
     */
    class ViewHolder {
        RelativeLayout msgLay;
        ImageView headImage;
        TextView nickText;
        ImageView statusImage;
        TextView statusText;
        TextView statusLife;
        TextView timeText;

        TextView sendText;
        TextView rightArrow;
    }

    private Context mContext;
    /**
     * Each inner list holds one row's snaps, and element 0 is the snap displayed and returned by
     * getItem, so every inner list must be non-empty.
     */
    private ArrayList<ArrayList<WPSnap>> mSnapList;
    /**
     * Inner list of mRefreshListView, used to hand it a callback that takes over the next down
     * event while a row's swipe menu is open.
     */
    private PullListView mPullListView;
    private PullToRefreshListView mRefreshListView;
    private ItemTouchListener mTouchListener;
    /**
     * Keyed by uid as a decimal string, with "2" used for the magic box; a present entry means the
     * row shows the timer's life value instead of a status icon.
     */
    private HashMap<String, LifeTimer> mTimerMap;

    public MagicBoxAdapter(Context context, ArrayList<ArrayList<WPSnap>> snaps, HashMap<String, LifeTimer> timerMap,
                           ItemTouchListener listener, PullToRefreshListView refreshListView) {
        mContext = context;
        mSnapList = snaps;
        mTimerMap = timerMap;

        mTouchListener = listener;
        mRefreshListView = refreshListView;
        // The cast requires the refresh view to wrap a PullListView.
        mPullListView = (PullListView) mRefreshListView.getRefreshableView();
    }

    /**
     * Receives row gestures; menu 1 and menu 2 are the first and second buttons labelled in
     * getView through slideView.setText.
     */
    public interface ItemTouchListener {
        public void onClick(int position, WPSnap snap);

        public void onMenu1Click(int position, WPSnap snap);

        public void onMenu2Click(int position, WPSnap snap);

        public void onLongClick(int position, WPSnap snap);
    }

    /**
     * 魔盒条目：无收发中的快照时显示发送入口，否则显示快照状态
     *
     * @param holder
     * @param snap
     */
    private void setClickMagicSnapSendView(ViewHolder holder, WPSnap snap) {
        // Every magic-box row starts with this teal background; only the no-chance branch below
        // replaces it with gray.
        holder.msgLay.setBackgroundColor(Color.rgb(0, 199, 175));
        int state = snap.getSnapState();
        // These five states mean a snap is failed, in flight, or waiting to be opened; any other
        // state, such as delivered or viewed, falls through to the send-entry layout.
        if (state == WPSnap.STATUS_SENDFAIL || state == WPSnap.STATUS_SENDING
                || state == WPSnap.STATUS_TOLOAD || state == WPSnap.STATUS_LOADING
                || state == WPSnap.STATUS_LOADED) {
            holder.nickText.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusText.setTextColor(Color.WHITE);
            holder.nickText.setTextColor(Color.WHITE);
            holder.timeText.setTextColor(Color.WHITE);
            // For received snaps this word is put into the nickname line; any type
            // CameraResource.isVideo accepts uses the video word, all others the picture word.
            String mediaType = "图片";
            if (CameraResource.isVideo(snap.getMediaType())) {
                mediaType = "视频";
            }
            if (state == WPSnap.STATUS_SENDFAIL) {
                holder.headImage.setImageResource(R.drawable.magicbox_head_image);
                holder.nickText.setText("魔盒");
                holder.statusText.setText("点击再次发送");
            } else if (state == WPSnap.STATUS_SENDING) {
                holder.headImage.setImageResource(R.drawable.magicbox_head_image);
                holder.nickText.setText("魔盒");
                holder.statusText.setText("正在施展魔法...");
            } else if (state == WPSnap.STATUS_TOLOAD) {
                holder.headImage.setImageResource(R.drawable.magicbox_head_image);
                holder.nickText.setText("收到新的" + mediaType);
                holder.statusText.setText("点击加载");
            } else if (state == WPSnap.STATUS_LOADING) {
                holder.headImage.setImageResource(R.drawable.magicbox_head_image_recv);
                holder.nickText.setText("魔盒");
                holder.statusText.setText("正在加载...");
            } else if (state == WPSnap.STATUS_LOADED) {
                holder.headImage.setImageResource(R.drawable.magicbox_head_image_recv);
                holder.nickText.setText("收到新的" + mediaType);
                holder.statusText.setText("长按查看");
            }

            // 魔盒的 uid 为 2
            LifeTimer timer = mTimerMap.get("2");
            // A running timer under the magic box key hides the icon and shows the remaining life
            // as plain text.
            if (timer != null) {
                holder.statusImage.setVisibility(View.GONE);
                holder.statusLife.setVisibility(View.VISIBLE);
                holder.statusLife.setText("" + timer.life);
            } else {
                holder.statusLife.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);

                int snapMediaType = snap.getMediaType();
                // Text snaps are drawn with the new-picture icons, so a text snap in TOLOAD or
                // LOADED gets snap_image_toread rather than snap_text_toread.
                if (snapMediaType == CameraResource.MEDIA_TYPE_TEXT) {
                    snapMediaType = CameraResource.MEDIA_TYPE_PICTURE_NEW;
                }
                int resId = getStatusImageResource(snapMediaType, state);
                holder.statusImage.setImageResource(resId);
                // snap_loading is an animation that does not play by itself, so it is started
                // after being set; the cast relies on that resource inflating to an
                // AnimationDrawable.
                if (resId == R.drawable.snap_loading) {
                    ((AnimationDrawable) holder.statusImage.getDrawable()).start();
                }
            }
            // Sending and loading snaps have no meaningful time yet, so the time view is hidden
            // for them.
            if (snap.getSnapState() == WPSnap.STATUS_LOADING
                    || snap.getSnapState() == WPSnap.STATUS_SENDING) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                holder.timeText.setText(TimeUtil.longToTimeString(snap
                        .getCreateTime()));
                holder.timeText.setVisibility(View.VISIBLE);
            }
            // The send prompt and arrow belong only to the send-entry layout and must be hidden
            // here because rows are recycled.
            holder.sendText.setVisibility(View.GONE);
            holder.rightArrow.setVisibility(View.GONE);
        } else {

            // Send-entry layout: all status views are hidden so a recycled row cannot keep text
            // from an earlier state.
            holder.nickText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.statusImage.setVisibility(View.GONE);
            holder.statusLife.setVisibility(View.GONE);
            holder.timeText.setVisibility(View.GONE);
            holder.sendText.setVisibility(View.VISIBLE);
            holder.rightArrow.setVisibility(View.VISIBLE);
            holder.headImage.setImageResource(R.drawable.magicbox_head_image);


            // One-shot flag: it is cleared as soon as it is read, so the "no photo received"
            // message appears on a single bind and later binds show the normal prompt.
            if (MagicBoxManager.getInstance().getJustGetNoReplyFromMagicBox()) {//没换到
                holder.sendText.setText("没换到照片，再试试吧~");
                MagicBoxManager.getInstance().setJustGetNoReplyFromMagicBox(false);

            } else {
                // With chances left the row invites sending; otherwise the background turns gray
                // and the row says the daily limit is used up.
                if (MagicBoxStateManager.getInstance().haveChance()) {
                    holder.sendText.setText("给魔盒发照片");
                } else {
                    holder.msgLay.setBackgroundColor(0xffb5b5b5);
                    holder.sendText.setText("今日魔盒次数已用完");
                }
            }

        }
    }

    @Override
    public Object getItem(int position) {
        // A row stands for its whole group, but the item is always the group's first snap.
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is made on every call; for a reused row it is replaced by the one stored
        // in the tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.magic_list_item, null);
            holder.msgLay = (RelativeLayout) convertView
                    .findViewById(R.id.msg_item_lay);
            holder.headImage = (ImageView) convertView
                    .findViewById(R.id.msg_item_head_image);
            holder.nickText = (TextView) convertView
                    .findViewById(R.id.msg_item_nickname);
            holder.statusImage = (ImageView) convertView
                    .findViewById(R.id.msg_item_status_image);
            holder.statusText = (TextView) convertView
                    .findViewById(R.id.msg_item_status_text);
            holder.statusLife = (TextView) convertView
                    .findViewById(R.id.msg_item_status_life);
            holder.timeText = (TextView) convertView
                    .findViewById(R.id.msg_item_time);

            holder.sendText = (TextView) convertView
                    .findViewById(R.id.msg_item_send_text);
            holder.rightArrow = (TextView) convertView
                    .findViewById(R.id.msg_item_right_arrow);

            // The inflated row becomes the content of a SlideView, and the SlideView is returned
            // as the convertView, so the reuse branch gets a SlideView back and finds the holder
            // in its tag.
            SlideView slideView = new SlideView(mContext);
            slideView.setContentView(convertView);
            slideView.setText("拉黑", "删除");

            convertView = slideView;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        WPSnap snap = mSnapList.get(position).get(0);
        // The unread count is taken over the whole group, not just the displayed snap.
        int unreadNum = SnapManager.getUnreadNum(mSnapList.get(position));

        SlideView slideView = (SlideView) convertView;
        initSlideView(position, snap, slideView);

        setHolderViews(holder, snap, unreadNum, position);
        return convertView;
    }

    private void initSlideView(final int position, final WPSnap snap, final SlideView slideView) {

        // A recycled row may still have an open menu or leave a steal callback from another
        // position, so both are reset before the row is rebound.
        slideView.close();
        mPullListView.setStealNextDownEvent(null);
        int uid = SnapManager.getUidBySnap(snap);
        // Magic-box rows and rows that are sending or loading cannot be swiped, so they never show
        // the menu.
        if (uid == WPSnap.MAGIC_UID
                || (snap.getSnapState() == WPSnap.STATUS_SENDING || snap
                .getSnapState() == WPSnap.STATUS_LOADING)) {
            slideView.setSlideEnabled(false);
        } else {
            slideView.setSlideEnabled(true);
            // Handles the touch gesture the list passes in once a menu is open: down on a button
            // arms it, and up on the same button fires its callback.
            final PullListView.StealDownEventCallback callback = new PullListView.StealDownEventCallback() {
                // Remember which button the down landed on, so a click needs both down and up over
                // the same button.
                private boolean downOnMenu1 = false;
                private boolean downOnMenu2 = false;

                @Override
                public void onListEvent(MotionEvent event) {
                    int x = (int) event.getRawX();
                    int y = (int) event.getRawY();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Pull-to-refresh is disabled from down to up or cancel so this gesture
                        // cannot start a refresh.
                        mRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
                        // Button hit tests use raw screen coordinates, matching getRawX and
                        // getRawY above.
                        downOnMenu1 = slideView.clickOnMenu1(x, y);
                        downOnMenu2 = slideView.clickOnMenu2(x, y);
                        // A down outside both buttons shrinks the open menu instead of starting a
                        // click.
                        if (!downOnMenu1 && !downOnMenu2) {
                            slideView.shrink();
                        }
                    }

                    // For example, down on menu 1 and up on menu 2 fires nothing and shrinks the
                    // menu; menu 2 closes the row before its callback, menu 1 leaves it as it is.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (downOnMenu1 || downOnMenu2) {
                            if (downOnMenu1 && slideView.clickOnMenu1(x, y)) {
                                mTouchListener.onMenu1Click(position, snap);
                            } else if (downOnMenu2 && slideView.clickOnMenu2(x, y)) {
                                slideView.close();
                                mTouchListener.onMenu2Click(position, snap);
                            } else {
                                slideView.shrink();
                            }
                        }
                        // Pull-to-refresh is turned back on after every up, whether or not a
                        // button fired.
                        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                    // A cancelled gesture must also restore pull-to-refresh, or it would stay
                    // disabled after the down above.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            };
            // The steal callback is installed only when the menu slides open; onSlideOff does
            // nothing, and the callback is cleared when a row is next bound in initSlideView.
            slideView.setItemSlideListener(new SlideView.OnItemSlideListener() {
                @Override
                public void onSlideOn() {
                    mPullListView.setStealNextDownEvent(callback);
                }

                @Override
                public void onSlideOff() {

                }
            });
        }
    }

    private void setHolderViews(ViewHolder holder, final WPSnap snap, int unreadNum, final int position) {
        // A new touch listener is set on each bind so a recycled row reports its current position
        // and snap, not those it was first bound with.
        holder.msgLay.setOnTouchListener(new MyTouchListener(holder.msgLay) {
            @Override
            public void onClick() {
                mTouchListener.onClick(position, snap);
            }

            public void onLongClick() {
                mTouchListener.onLongClick(position, snap);
            }
        });

        int uid = SnapManager.getUidBySnap(snap);
        // Magic-box rows use their own layout logic; every other uid is a friend row.
        if (uid == WPSnap.MAGIC_UID) {
            setClickMagicSnapSendView(holder, snap);
        } else {
            // Friend rows reset colours and visibility because a recycled row may still carry
            // magic-box styling or the send-entry layout.
            holder.msgLay.setBackgroundColor(Color.WHITE);
            holder.nickText.setTextColor(0xff55585e);
            holder.statusText.setTextColor(0xff909090);

            holder.timeText.setTextColor(0xff909090);
            holder.nickText.setVisibility(View.VISIBLE);
            holder.statusText.setVisibility(View.VISIBLE);
            holder.statusLife.setVisibility(View.VISIBLE);
            holder.timeText.setVisibility(View.VISIBLE);
            holder.sendText.setVisibility(View.GONE);
            holder.rightArrow.setVisibility(View.GONE);

            String nickName = FriendManagerNew.getInstance().getDisplayNameByUid(uid);
            User user = FriendManagerNew.getInstance().getUser(uid);
            // The "!avatar" suffix is added only to a non-empty URL; an empty URL is passed on as
            // is.
            String avatarUrl = user.getAvatar_url();
            if (!"".equals(avatarUrl)) {
                avatarUrl += "!avatar";
            }
            // The head image is loaded at 90dp converted to pixels for the current screen.
            int pixel = ScreenUtil.dip2px(mContext, 90.0F);
            ImageLoaderUtil.loadHeadImage(avatarUrl, pixel, holder.headImage);
            holder.nickText.setText(nickName);

            String statusStr = getStatusText(snap.getMediaType(), snap.getSnapState());
            holder.statusText.setText(statusStr);

            // Timers are looked up by uid as a string, for example uid 15 uses the key "15".
            LifeTimer timer = mTimerMap.get("" + uid);
            if (timer != null) {
                holder.statusImage.setVisibility(View.GONE);
                holder.statusLife.setVisibility(View.VISIBLE);
                holder.statusLife.setText("" + timer.life);
            } else {
                holder.statusLife.setVisibility(View.GONE);
                holder.statusImage.setVisibility(View.VISIBLE);

                int resId = getStatusImageResource(snap.getMediaType(), snap.getSnapState());
                holder.statusImage.setImageResource(resId);
                if (resId == R.drawable.snap_loading) {
                    ((AnimationDrawable) holder.statusImage.getDrawable()).start();
                }
            }

            if (snap.getSnapState() == WPSnap.STATUS_LOADING
                    || snap.getSnapState() == WPSnap.STATUS_SENDING) {
                holder.timeText.setVisibility(View.GONE);
            } else {
                // Viewed, friend-viewed and screenshot snaps show their update time; every other
                // state shows the creation time.
                int time = WPSnap.STATUS_VIEWED;
                long viewTime;
                if (snap.getSnapState() == time
                        || snap.getSnapState() == WPSnap.STATUS_FRIEND_VIEWED
                        || snap.getSnapState() == WPSnap.STATUS_FRIEND_SCREENSHOT) {
                    viewTime = snap.getUpdateTime();
                } else {
                    viewTime = snap.getCreateTime();
                }

                holder.timeText.setText(TimeUtil.longToTimeString(viewTime));
                holder.timeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Unknown media types throw a RuntimeException, which propagates out of getView while the row
     * is being bound.
     */
    private String getMediaTypeText(int mediaType) {
        String type = null;
        if (mediaType == CameraResource.MEDIA_TYPE_PICTURE
                || mediaType == CameraResource.MEDIA_TYPE_PICTURE_NEW) {
            type = "图片";
        } else if (mediaType == CameraResource.MEDIA_TYPE_TEXT) {
            type = "文字";
        } else if (mediaType == CameraResource.MEDIA_TYPE_VIDEO
                || mediaType == CameraResource.MEDIA_TYPE_ZIP
                || mediaType == CameraResource.MEDIA_TYPE_VIDEO_NEW) {
            type = "视频";
        } else {
            throw new RuntimeException("mediaType is not defined : "
                    + mediaType);
        }
        return type;
    }

    /**
     * Each known state has fixed text; delivered and viewed prefix the media-type word, and any
     * other state throws.
     */
    private String getStatusText(int mediaType, int snapState) {
        String resultStr = null;
        if (snapState == WPSnap.STATUS_SENDFAIL) {
            resultStr = "点击再次发送";
        } else if (snapState == WPSnap.STATUS_SENDING) {
            resultStr = "正在发送...";
        } else if (snapState == WPSnap.STATUS_TOLOAD) {
            resultStr = "点击加载";
        } else if (snapState == WPSnap.STATUS_LOADING) {
            resultStr = "正在加载...";
        } else if (snapState == WPSnap.STATUS_LOADED) {
            resultStr = "长按查看";
        } else if (snapState == WPSnap.STATUS_DELIVERED) {
            resultStr = getMediaTypeText(mediaType) + "已发送";
        } else if (snapState == WPSnap.STATUS_VIEWED) {
            resultStr = getMediaTypeText(mediaType) + "已查看";
        } else if (snapState == WPSnap.STATUS_FRIEND_SCREENSHOT) {
            resultStr = "对方截图了！";
        } else if (snapState == WPSnap.STATUS_FRIEND_VIEWED) {
            resultStr = "对方已查看";
        } else {
            throw new RuntimeException("snap state is not defined : "
                    + snapState);
        }
        return resultStr;
    }

    /**
     * Within the to-load, loaded and viewed states, text and picture types get their own icons and
     * every other type gets the video icon; each branch either assigns a resource or throws, so
     * the initial 0 is never returned.
     */
    private int getStatusImageResource(int mediaType, int snapState) {
        int resId = 0;
        boolean isText = (mediaType == CameraResource.MEDIA_TYPE_TEXT);
        boolean isImage = (mediaType == CameraResource.MEDIA_TYPE_PICTURE || mediaType == CameraResource.MEDIA_TYPE_PICTURE_NEW);
        if (snapState == WPSnap.STATUS_SENDFAIL) {
            resId = R.drawable.snap_send_fail;
        } else if (snapState == WPSnap.STATUS_SENDING) {
            resId = R.drawable.snap_loading;
        } else if (snapState == WPSnap.STATUS_TOLOAD) {
            if (isText)
                resId = R.drawable.snap_text_toread;
            else if (isImage)
                resId = R.drawable.snap_image_toread;
            else
                resId = R.drawable.snap_video_toread;
        } else if (snapState == WPSnap.STATUS_LOADING) {
            resId = R.drawable.snap_loading;
        } else if (snapState == WPSnap.STATUS_LOADED) {
            if (isText)
                resId = R.drawable.snap_text_toread;
            else if (isImage)
                resId = R.drawable.snap_image_toread;
            else
                resId = R.drawable.snap_video_toread;
        } else if (snapState == WPSnap.STATUS_DELIVERED) {
            resId = R.drawable.snap_send;
        } else if (snapState == WPSnap.STATUS_VIEWED) {
            if (isText)
                resId = R.drawable.snap_text_readed;
            else if (isImage)
                resId = R.drawable.snap_image_readed;
            else
                resId = R.drawable.snap_video_readed;
        } else if (snapState == WPSnap.STATUS_FRIEND_SCREENSHOT) {
            resId = R.drawable.snap_screenshot;
        } else if (snapState == WPSnap.STATUS_FRIEND_VIEWED) {
            resId = R.drawable.snap_send_viewed;
        } else {
            throw new RuntimeException("snapState is not defined : "
                    + snapState);
        }
        return resId;
    }
}
