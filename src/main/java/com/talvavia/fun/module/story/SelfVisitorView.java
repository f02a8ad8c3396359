/*
 * Shows the visitors of the user's own story as a horizontal row of avatars. update copies
 * StoryManager's visitor list, sorts it newest first and keeps at most
 * StoryManager.MAX_VISITOR_NUM entries. It then sizes the icon row to fit them and inflates one
 * avatar per visitor; with no visitors it shows a placeholder text instead. For users not known
 * locally, a user-info request is sent and its result is stored through FriendManagerNew. Tapping
 * an avatar opens a popup anchored to it and shakes it; the static mVisitorPop slot lets callers
 * hold and dismiss one such popup.
 */
package com.talvavia.fun.module.story;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullExpandListView;
import com.talvavia.fun.R;
import com.talvavia.fun.config.OkHttpConfig;
import com.talvavia.fun.helper.http.WPOKHttpClient;
import com.talvavia.fun.manager.FriendManagerNew;
import com.talvavia.fun.manager.StoryManager;
import com.talvavia.fun.model.entity.User;
import com.talvavia.fun.model.entity.Visitor;
import com.talvavia.fun.utils.ImageLoaderUtil;
import com.talvavia.fun.utils.LogUtil;
import com.talvavia.fun.utils.ScreenUtil;
import com.talvavia.fun.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 *
 * 我的story的访客区域
 *
 */
public class SelfVisitorView extends LinearLayout {
    private static final String TAG = "SelfVisitorView";

    private LinearLayout iconLay;
    private VisitorScrollView horizontalScrollView;
    private TextView mNoVisitorText;
    private Context mContext;

    /**
     * Working copy, refilled on every update; sorting and trimming it leaves StoryManager's list
     * untouched.
     */
    private ArrayList<Visitor> mVisitor = new ArrayList<Visitor>();
    /**
     * Kept from the last update and passed to the popup shown on an avatar tap.
     */
    private PullExpandListView outList;

    private float af = 1.05f;

    /**
     * Static, so every instance shares one slot and at most one popup is held at a time.
     */
    public static PopupWindow mVisitorPop = null;

    /**
     * The previous popup is dropped without being dismissed; call clearVisitorPop first if it may
     * still be showing.
     */
    public static void setVisitorPop(PopupWindow pop) {
        if (mVisitorPop != null) {
            mVisitorPop = null;
        }
        mVisitorPop = pop;
    }

    /**
     * Does nothing when no popup is held.
     */
    public static void clearVisitorPop() {
        if (mVisitorPop != null) {
            mVisitorPop.dismiss();
            mVisitorPop = null;
        }
    }

    public SelfVisitorView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public SelfVisitorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.self_visitor_view, this);
        iconLay = (LinearLayout) findViewById(R.id.visitor_icon_lay);
        horizontalScrollView = (VisitorScrollView) findViewById(R.id.visitor_scroll_view);
        mNoVisitorText = (TextView) findViewById(R.id.no_visitor_text);
    }

    /**
     * 刷新访客区域
     * @param list
     */
    public void update(PullExpandListView list) {
        LogUtil.d(TAG, "updateOnImage SelfVisitorView");
        mVisitor.clear();
        mVisitor.addAll(StoryManager.getInstance().getVisitor());
        outList = list;
        // 无访客显示无访客布局
        if(mVisitor.size() == 0) {
            // INVISIBLE rather than GONE, so the row keeps its space under the placeholder.
            iconLay.setVisibility(View.INVISIBLE);
            mNoVisitorText.setVisibility(View.VISIBLE);
        } else {
            iconLay.setVisibility(View.VISIBLE);
            mNoVisitorText.setVisibility(View.INVISIBLE);
            // 对访问时间重新排序，然后拉出前50个
            Collections.sort(mVisitor, new VisitorComparator());
            ArrayList<Visitor> tempArray = new ArrayList<>();
            int size = mVisitor.size();
            // With 70 visitors and a limit of 50, the 50 most recent are kept; with 3, all 3 are
            // kept.
            for (int i = 0; i < size && i < StoryManager.MAX_VISITOR_NUM; i++) {
                tempArray.add(mVisitor.get(i));
            }
            mVisitor.clear();
            mVisitor.addAll(tempArray);
            updateIconLay();
        }
    }


    private void updateIconLay() {
        iconLay.removeAllViews();
        setIconLayWidth();
        addIcons();
    }


    // 根据访客数量设置图标区域的宽度
    private void setIconLayWidth() {
        int horizontalSpacing = ScreenUtil.dip2px(mContext,14);
        int columnWidth = ScreenUtil.dip2px(mContext, 50);
        // n avatars of 50dp with 14dp gaps only between them: 3 visitors give 3 × 64 − 14 = 178dp,
        // converted to px. update only gets here with at least one visitor.
        int width = mVisitor.size() * (columnWidth+horizontalSpacing) - horizontalSpacing;
        LayoutParams params = new LayoutParams(width,LayoutParams.MATCH_PARENT);
        iconLay.setLayoutParams(params);
    }

    private void addIcons() {
        // 添加访客view
        for (int i = 0; i < mVisitor.size() ; i++) {
            final View view = LayoutInflater.from(mContext).inflate(R.layout.self_visitor_gird_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.visitor_grid_image);
            ImageView imageNew = (ImageView) view.findViewById(R.id.visitor_image_new);

            final Visitor visitor = mVisitor.get(i);
            // The uid is stored as a string; a non-numeric value throws NumberFormatException
            // here.
            final int uid = Integer.valueOf(visitor.getUid());
            final User user = FriendManagerNew.getInstance().getUser(uid);
            // A uid of 0 on the result means the user is not known locally, so the profile is
            // requested from the server. getUser must not return null, because its result is used
            // without a check.
            if(user.getUid() == 0){
                getRemoteUserInfo(""+uid, image);
                LogUtil.d(TAG, "check uid valid failed -->" + uid);
            }
            LogUtil.d(TAG, "getView:Avatar_url=" + user.getAvatar_url() + " uid=" + user.getUid());
            ImageLoaderUtil.loadHeadImage(user.getAvatar_url(),90, image);
            // Unviewed visitors show the "new" marker.
            imageNew.setVisibility((visitor.getViewed() == Visitor.VIEWED_NO) ? View.VISIBLE:View.GONE);
            final LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            // Every avatar but the last gets the 14dp right margin, which matches the width
            // computed in setIconLayWidth.
            if (i!= mVisitor.size()-1) {
                params.rightMargin = ScreenUtil.dip2px(mContext, 14);
            }
            iconLay.addView(view, params);
            // 加入点击事件
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int uid = Integer.valueOf(visitor.getUid());
                    // update_time is in seconds and is turned into milliseconds for formatting.
                    String time = TimeUtil.longToTimeString(visitor.getUpdate_time() * 1000L);
                    StoryPopUtil.showSelfVisitorPop(mContext, horizontalScrollView, outList, view, uid, time);
                    startAnim(mContext, view);
                }
            });
        }
    }

    /**
     * Static, so it can shake any view with the shake_y animation.
     */
    public static void startAnim(Context mContext, View mView) {
        LogUtil.d("", "startAnim");
        Animation shaky = AnimationUtils.loadAnimation(mContext, R.anim.shake_y);
        mView.startAnimation(shaky);
    }


    private void getRemoteUserInfo(final String uid,final ImageView image) {
        HashMap<String, String> map = new HashMap<>();
        String url ;

        url = "http://api.example/user_api/get_user_info";
        map.put("target_uid", ""+uid);
        LogUtil.d(TAG, "start get user info -->" + uid);

        // Sends target_uid by POST. A successful "data" object is handed to FriendManagerNew; a
        // bad code, a parse error or a failed request is only logged.
        WPOKHttpClient.OKHttpPost(url, map, new WPOKHttpClient.OKHttpCallback() {
            @Override
            public void onSuccess(JsonObject jsonObject) {
                try{
                    int code = jsonObject.get("code").getAsInt();
                    if (code == OkHttpConfig.CODE_OK) {
                        LogUtil.d(TAG, "get user info success -->" + uid);
                        JsonObject json = jsonObject.get("data").getAsJsonObject();
                        FriendManagerNew.getInstance().addTempUser(json);
                    } else {
                        LogUtil.e(TAG, "get user info failed 1 -->" + jsonObject.get("code").getAsInt());
                    }
                } catch (Exception e) {
                    LogUtil.e("Error", LogUtil.getExceptionString(e));
                    LogUtil.e(TAG, "get user info failed 2 -->" + uid);
                }
            }

            @Override
            public void onFail(String content) {
                LogUtil.e(TAG, "get user info failed 3 -->" + uid);
            }
        });
    }

    // 按访问时间倒序排列
    class VisitorComparator implements Comparator<Visitor> {
        @Override
        public int compare(Visitor lhs, Visitor rhs) {
            long leftTime = lhs.getUpdate_time();
            long rightTime = rhs.getUpdate_time();
            // Newer visits (larger update_time) sort first and equal times compare as 0; comparing
            // instead of subtracting avoids narrowing a long difference to an int.
            return leftTime == rightTime ? 0 : leftTime > rightTime ? -1 : 1;
        }
    }

}
