/*
 * Shows the user's own story as one row and reacts to taps on it. update fills the title,
 * thumbnail and status line from the story's status and attaches fresh handlers that all act on
 * that same Story object; showNoStory swaps the row for an empty-state text. A tap on the row
 * retries a failed send or starts a download, and a long press on a sent or viewed story goes to
 * the registered StoryPlayListener. The settings area opens a save/share/delete menu, and the
 * thumbnail opens a remaining-time popup. Status changes made here are announced with a
 * "story_refresh" broadcast so the owning list can redraw.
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
import com.talvavia.fun.config.FunConfig;
import com.talvavia.fun.helper.broadcast.BroadcastHelper;
import com.talvavia.fun.helper.pref.PrefUtil;
import com.talvavia.fun.helper.share.ShareUtil;
import com.talvavia.fun.manager.DownloadManagerNew;
import com.talvavia.fun.manager.StoryFileManager;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.db.WPStore;
import com.talvavia.fun.model.entity.Story;
import com.talvavia.fun.module.cameraresource.CameraResource;
import com.talvavia.fun.module.cameraresource.CameraResourceTask;
import com.talvavia.fun.module.cameraview.CameraTextView;
import com.talvavia.fun.module.dialog.DialogUtil;
import com.talvavia.fun.module.main.MainActivity;
import com.talvavia.fun.module.main.MainTabView;
import com.talvavia.fun.module.snap.MyTouchListener;
import com.talvavia.fun.module.view.SectorImageView;
import com.talvavia.fun.module.view.ThumbLoadingView;
import com.talvavia.fun.utils.JNCryptorUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.NetWorkUtil;
import com.talvavia.fun.utils.TimeUtil;
import com.talvavia.fun.utils.ToastHelper;
import com.talvavia.fun.utils.ZipUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的 story 的显示
 */
public class SelfStoryItemView extends LinearLayout {
    private static final String TAG = "SelfStoryItemView";

    /**
     * Used for inflation, dialogs and popups, and cast to MainActivity in jump2SendStory, so this
     * view must be built with a MainActivity context or a tap on the title image throws
     * ClassCastException.
     */
    private Context mContext;

    /**
     * View Components
     */
    private RelativeLayout selfStoryLay;
    private RelativeLayout selfStorySettingLay;
    private RelativeLayout thumbLay;
    private SectorImageView mSectorImageView;
    private ThumbLoadingView thumbLoadingView;
    private TextView selfStoryTitle;
    private TextView statusTx;
    private TextView noStoryTx;
    private ImageView funTitleImage;
    private RelativeLayout titlelay;
    /**
     * Set by registerStoryPlayListener; while it is null a long press does nothing.
     */
    private StoryPlayListener mStoryPlayListener;

    public SelfStoryItemView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SelfStoryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        // Inflates into this view itself, so the findViewById calls below find the layout's
        // children.
        LayoutInflater.from(mContext).inflate(R.layout.self_story_item_view, this);
        selfStoryLay = (RelativeLayout) findViewById(R.id.self_story_content_lay);
        titlelay = (RelativeLayout) findViewById(R.id.self_story_fun_title_lay);
        selfStorySettingLay = (RelativeLayout) findViewById(R.id.self_story_setting_lay);
        thumbLay = (RelativeLayout) findViewById(R.id.self_story_thumbnail_lay);
        thumbLoadingView = (ThumbLoadingView) findViewById(R.id.self_story_thumbnail_view);
        mSectorImageView = (SectorImageView) findViewById(R.id.self_story_thumb_sector_view);
        selfStoryTitle = (TextView) findViewById(R.id.self_story_title);
        statusTx = (TextView) findViewById(R.id.self_story_status);
        funTitleImage = (ImageView) findViewById(R.id.self_story_fun_title_image);
        noStoryTx= (TextView) findViewById(R.id.self_no_story_text);


        funTitleImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                jump2SendStory();
            }
        });
    }

    // 跳转到发送story 界面
    private void jump2SendStory() {
        HashMap<String, String> data = new HashMap<>();
        data.put("recvuid", "-1");
        data.put("from", "story");
        // The broadcast goes out before the tab switch; the receiver gets a receiver id of "-1"
        // and an origin of "story".
        BroadcastHelper.sendBroadCast("ACTION_SEND_PERSONAL_SNAP", data);
        ((MainActivity) mContext).showTab(MainTabView.PAGE_CENTER);
    }

    /**
     * Call this on every bind: it restores the content row hidden by showNoStory, and setEvent
     * replaces the listeners, which capture the story passed here.
     */
    public void update(Story story, boolean showTitle) {
        selfStoryLay.setVisibility(View.VISIBLE);
        titlelay.setVisibility(showTitle ? View.VISIBLE : View.GONE);
        noStoryTx.setVisibility(View.GONE);
        updateViews(story);
        setEvent(story);
    }

    /**
     * The title row is always shown here, whatever showTitle was in the last update.
     */
    public void showNoStory() {
        selfStoryLay.setVisibility(View.GONE);
        titlelay.setVisibility(View.VISIBLE);
        noStoryTx.setVisibility(View.VISIBLE);
    }


    // 更新story 按钮的内容
    private void updateViews(Story story) {
        // 显示story的标题
        // text类型的story,显示的内容是 文字内容,而不是 story.getCaption_display_text()
        if (story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT) {
            selfStoryTitle.setText(story.getTextString());
        } else {
            selfStoryTitle.setText("" + story.getCaption_display_text());
        }
        // 显示story的封面
        StoryItemUtil.showThumbnail(mContext, thumbLoadingView.getThumbImage(), thumbLoadingView.getThumbText(), story);
        LogUtil.d(TAG, "SelfStoryItemView updateViews story.getStatus=" + story.getStatus());

        // Hidden before the switch; the cases below only set its angle.
        mSectorImageView.setVisibility(GONE);
        // The loading view gets the raw status to choose its own look; for STATUS_LOADING the
        // switch also starts its animation.
        thumbLoadingView.updateSelfStatus(story.getStatus());

        // Any other status leaves statusTx showing the previous text.
        switch (story.getStatus()) {
            case Story.STATUS_START:
            case Story.STATUS_SENDING:
                LogUtil.d("updateViews", "Story.STATUS_SENDING start anim");
                statusTx.setText("正在添加到我的Fun圈...");
                break;
            case Story.STATUS_SENT:
            case Story.STATUS_VIEW:
                // create_time is in seconds and is multiplied by a long 1000L to get milliseconds;
                // 1,700,000,000 s becomes 1,700,000,000,000 ms, which would overflow an int.
                String time = TimeUtil.longToTimeString(story.getCreate_time() * 1000L);
                statusTx.setText(time + " - 长按查看");
                mSectorImageView.setAngle(getDegree(story));
                break;
            case Story.STATUS_FAILED_UPY:
                statusTx.setText("发送失败,单击重试");
                break;
            case Story.STATUS_FAILED_POST:
                statusTx.setText("发送失败,单击重试");
                break;
            case Story.STATUS_NEED_MANUAL_LOAD:
                statusTx.setText("单击加载");
                mSectorImageView.setAngle(getDegree(story));
                break;
            case Story.STATUS_LOADING:
                statusTx.setText("正在加载...");
                thumbLoadingView.showAnim();
                mSectorImageView.setAngle(getDegree(story));
                break;
            case Story.STATUS_LOAD_FAIL:
                statusTx.setText("加载失败,单击重试");
                mSectorImageView.setAngle(getDegree(story));
                break;
        }
    }

    // 根据已过去的时间计算扇形的角度(一天对应360度)
    private float getDegree(Story story) {
        // Server time in seconds, saved at the last refresh; until one is stored, the device clock
        // in seconds is used.
        long serverTime = PrefUtil.getInstance().getLong("last_refresh_server_time", System.currentTimeMillis() / 1000L) ;
        long createTime = story.getCreate_time();
        // The 1.0f makes the division floating point, because long division would give 0 for any
        // story younger than its lifetime. With a lifetime of L seconds, a story created L/4 ago
        // gives 0.25 × 360 = 90 degrees. The value is not clamped: it goes negative if createTime
        // is later than serverTime and passes 360 once the lifetime is over.
        float degree = 1.0f * (serverTime - createTime) / FunConfig.STORY_LIFE_TIME * 360;
        LogUtil.d("", "----->serverTime=" + serverTime + " createTime=" + createTime + " degree=" + degree);
        return degree;
    }



    /**
     * Each call replaces the three listeners, so only the story from the latest update is acted
     * on.
     */
    private void setEvent(final Story story) {
        //story item view单击，长按事件
        selfStoryLay.setOnTouchListener(new MyTouchListener(selfStoryLay) {
            @Override
            public void onClick() {
                // The status is read at tap time, because retries and downloads change it after
                // binding; statuses that are not listed are ignored.
                switch (story.getStatus()) {
                    case Story.STATUS_FAILED_UPY:
                    case Story.STATUS_FAILED_POST:
                        rePostStory(story);
                        break;

                    case Story.STATUS_NEED_MANUAL_LOAD:
                        // The status changes in memory before the download request, and no refresh
                        // broadcast is sent here, so the row shows the loading state only after
                        // the next refresh.
                        story.setStatus(Story.STATUS_LOADING);
                        ArrayList<Story> array = new ArrayList<>();
                        array.add(story);
                        DownloadManagerNew.getInstance().loadStory(array, false, true);
                        break;
                    case Story.STATUS_LOAD_FAIL:
                        story.setStatus(Story.STATUS_LOADING);
                        ArrayList<Story> array1 = new ArrayList<>();
                        array1.add(story);
                        DownloadManagerNew.getInstance().loadStory(array1, false, true);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLongClick() {
                // Playback is offered only once the story is sent or viewed.
                switch (story.getStatus()) {
                    case Story.STATUS_SENT:
                    case Story.STATUS_VIEW:
                        if(mStoryPlayListener!=null){
                            mStoryPlayListener.onPlay();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        //story设置区域的点击事件
        selfStorySettingLay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.i(TAG, "click selfStorySettingLay");
                // 视频类型的story不能被分享
                boolean canShare = !CameraResource.isVideo(story.getMedia_type());
                // Video stories get the shorter menu with no share entries.
                if (canShare) {
                    initMenuWithShare(story);
                } else {
                    initMenuWidthNoShare(story);
                }
            }
        });


        //显示剩余时间的弹窗
        thumbLoadingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at tap time rather than bind time, since other handlers
                // change it.
                int status = story.getStatus();
                // The remaining-time popup is withheld while the story is sending or its send
                // failed.
                boolean canGoUpdateTime = !(status == Story.STATUS_FAILED_UPY || status == Story.STATUS_FAILED_POST
                        || status == Story.STATUS_START || status == Story.STATUS_SENDING);
                if (canGoUpdateTime) {
                    StoryPopUtil.showSelfStoryRemainTimePop(mContext, thumbLay, story);
                }
            }
        });
    }

    /**
     * 显示带分享的菜单
     * @param story
     */
    private void initMenuWithShare(final Story story) {
        // The share type last picked in showShareDialog is stored under "last_share_type", and
        // ShareUtil.TYPE_WXLINE is used until one exists; its name becomes the second menu entry.
        int lastShareType = PrefUtil.getInstance().getInt("last_share_type", ShareUtil.TYPE_WXLINE);
        String lastShareName = ShareUtil.getLastShareName(lastShareType);
        // onItemSelect relies on these positions: 0 save, 1 last share type, 2 more networks, 3
        // delete. Any other index, including cancel at 4, only logs.
        String[] strs = {"保存到手机相册", lastShareName, "分享到其他社交网络...", "删除", "取消"};
        // 未发布到服务器的story不能分享
        if (story.getStatus() == Story.STATUS_START || story.getStatus() == Story.STATUS_SENDING) return;

        final int finalLastShareType = lastShareType;
        DialogUtil.showItemSelectDialog(mContext, strs, false, null, false, new DialogUtil.DialogItemCallback() {
            @Override
            public void onItemSelect(int item) {
                if (item == 0) {
                    LogUtil.i(TAG, "onClick save");
                    // Saving is skipped while the story is loading or its load failed, and nothing
                    // tells the user.
                    if (story.getStatus() != Story.STATUS_LOADING && story.getStatus() != Story.STATUS_LOAD_FAIL) {
                        StoryFileManager.getInstance().saveMedia(mContext, story);
                    }
                } else if (item == 1) {
                    LogUtil.i(TAG, "------>onClick share");
                    share(finalLastShareType,story);
                } else if (item == 2) {
                    showShareDialog(story);
                } else if (item == 3) {
                    LogUtil.i(TAG, "onClick delete");
                    // Deletion is followed by a refresh broadcast so the list rebuilds without
                    // this story.
                    StoryManager.getInstance().removeSelfStory(story);
                    BroadcastHelper.sendBroadCast("story_refresh");
                } else {
                    LogUtil.i(TAG, "onClick cancel");
                }
            }
        });
    }

    /**
     * 显示不带分享的菜单(针对视频,它没有分享的条目)
     * @param story
     */
    private void initMenuWidthNoShare(final Story story) {
        // Positions differ from the share menu (1 is delete here), so the two callbacks are kept
        // separate.
        String[] strs = {"保存到手机相册", "删除", "取消"};
        // 未发布到服务器的story不显示菜单
        if (story.getStatus() == Story.STATUS_START || story.getStatus() == Story.STATUS_SENDING) return;

        DialogUtil.showItemSelectDialog(mContext, strs, false, null, false, new DialogUtil.DialogItemCallback() {
            @Override
            public void onItemSelect(int item) {
                if (item == 0) {
                    LogUtil.i(TAG, "onClick save");
                    if (story.getStatus() != Story.STATUS_LOADING && story.getStatus() != Story.STATUS_LOAD_FAIL) {
                        StoryFileManager.getInstance().saveMedia(mContext, story);
                    }
                } else if(item == 1) {
                    LogUtil.i(TAG, "onClick delete");
                    StoryManager.getInstance().removeSelfStory(story);
                    BroadcastHelper.sendBroadCast("story_refresh");
                } else {
                    LogUtil.i(TAG, "onClick cancel");
                }
            }
        });
    }

    /**
     * 显示分享的条目
     * @param story
     */
    private void showShareDialog(final Story story) {
        // The index of each label maps to a share type below; the last label and any index above
        // it fall through to the final else branch.
        String[] strs = {"微信朋友圈", "QQ空间", "新浪微博", "微信好友", "QQ好友"};
        // 未发布到服务器的story不能分享
        if (story.getStatus() == Story.STATUS_START || story.getStatus() == Story.STATUS_SENDING) return;

        DialogUtil.showItemSelectDialog(mContext, strs, true, "选择社交网络", true, new DialogUtil.DialogItemCallback() {
            @Override
            public void onItemSelect(int item) {
                int shareType;
                if (item == 0) {
                    shareType = ShareUtil.TYPE_WXLINE;
                } else if (item == 1) {
                    shareType = ShareUtil.TYPE_QZONE;
                } else if (item == 2) {
                    shareType = ShareUtil.TYPE_SINA;
                } else if (item == 3) {
                    shareType = ShareUtil.TYPE_WX_FRIEND;
                } else {
                    shareType = ShareUtil.TYPE_QQ_FRIEND;
                }
                // Saved so the next initMenuWithShare offers this network directly as item 1.
                PrefUtil.getInstance().setInt("last_share_type", shareType); // 记住用户上次选择的分享方式
                share(shareType,story);
            }
        });

    }

    /**
     * 针对不同的媒体类型做不同的分享
     * @param shareType
     * @param story
     */
    private void share(int shareType, Story story) {
        // Text stories are shared from their text and view time, with the view time narrowed to
        // int; every other media type goes through ShareUtil.doShare with the whole story.
        if (CameraResource.isText(story.getMedia_type())) {
            CameraTextView.shareText(mContext, shareType,story.getTextString(),(int)story.getViewtime());
        } else {
            ShareUtil.doShare(mContext, story, shareType);
        }
    }

    /**
     * 重新上传story
     * @param story
     */
    private void rePostStory(final Story story) {
        // When offline, the user gets a toast and the status stays failed, so a later tap can
        // retry.
        if (!NetWorkUtil.isNetworkConnected()) {
            ToastHelper.show("网络没有连接");
            return;
        } else {
            // text的story单独做处理
            if (story.getMedia_type() == CameraResource.MEDIA_TYPE_TEXT) {
                // Text stories never upload files; both failed statuses go straight to
                // the post request.
                story.setStatus(Story.STATUS_SENDING);
                // The broadcast goes out before the request so the row shows the sending text
                // while it runs.
                BroadcastHelper.sendBroadCast("story_refresh");
                StoryManager.getInstance().sendPostStoryRequest(story);
                return;
            }
            // Only the two failed statuses are handled, and onClick calls this method only for
            // them.
            switch (story.getStatus()) {
                case Story.STATUS_FAILED_UPY:
                    // STATUS_START marks a restarted upload, and the broadcast makes the row show
                    // it as sending.
                    story.setStatus(Story.STATUS_START);
                    BroadcastHelper.sendBroadCast("story_refresh");
                    story.getMedia_url();
                    // The local paths are resolved once and made final so the callbacks and the
                    // background thread can use them.
                    final String mediaPath = StoryFileManager.getInstance().getStoryMediaFile(story);
                    final String thumbPath = StoryFileManager.getInstance().getStoryThumbnailFile(story);
                    final String overlayPath = StoryFileManager.getInstance().getStoryOverlayFile(story);
                    // All three local files are uploaded again; the callbacks receive the uploaded
                    // results for media, thumbnail and overlay.
                    CameraResourceTask.uploadFiles(true,mediaPath, thumbPath, overlayPath, story.getMedia_type(), new CameraResourceTask.FileUploadCallback() {
                        @Override
                        public void onFileUploadSuccess(String origin, String thumbnail, String overlay) {
                            // StoryManager gets the uploaded file references and continues the
                            // send with them.
                            StoryManager.getInstance().onMyStoryUploadSuccess(story, origin, thumbnail, overlay);
                            // 上传成功后在后台解密本地媒体文件,zip类型再解压
                            if (story.getMedia_type() < 5) {
                                // Runs on a new thread so file work stays off the callback. The
                                // media is decrypted in place (the same path is input and output),
                                // and zip media is then extracted into mediaPath + "_zip/". Any
                                // exception is only logged.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean isZip = CameraResource.isZip(story.getMedia_type());
                                        try {
                                            JNCryptorUtil.decryptFile(mediaPath, mediaPath);
                                            if (isZip) {
                                                ZipUtil.unZip(mediaPath, mediaPath + "_zip/");
                                            }
                                        } catch (Exception e) {
                                            LogUtil.e(TAG, LogUtil.getExceptionString(e));
                                        }
                                    }
                                }).start();
                            }
                        }

                        @Override
                        public void onFileUploadFailed() {
                            // 上传失败时，延迟恢复为发送失败状态并保存、刷新
                            SelfStoryItemView.this.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // postDelayed runs this on the view's UI thread 100 ms later:
                                    // the failed-upload status is restored, saved asynchronously
                                    // and broadcast so a tap can retry.
                                    story.setStatus(Story.STATUS_FAILED_UPY);
                                    WPStore.getInstance().saveAsync(story, null);
                                    BroadcastHelper.sendBroadCast("story_refresh");
                                }
                            },100);
                        }
                    });
                    return;
                case Story.STATUS_FAILED_POST:
                    // A post failure skips the upload and only resends the post request.
                    story.setStatus(Story.STATUS_SENDING);
                    BroadcastHelper.sendBroadCast("story_refresh");
                    StoryManager.getInstance().sendPostStoryRequest(story);
                    return;
            }
        }
    }

    /**
     * Replaces any earlier listener; passing null turns long-press playback off.
     */
    public void registerStoryPlayListener(StoryPlayListener storyPlayListener) {
        mStoryPlayListener = storyPlayListener;
    }

    public interface StoryPlayListener {
        void onPlay();
    }
}
