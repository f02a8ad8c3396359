/*
 * Supplies the friend screen's four pages to the BaseFlipperHelper framework. createView maps each
 * page id (0 to 3) to a new view, and the push animations are set per direction. The single shared
 * instance comes from getInstance. The back key steps to the previous page, except on the main
 * friend page, where it is left unhandled.
 */
package com.talvavia.fun.module.friend;

import android.content.Context;
import android.view.View;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.libs.filpper.BaseFlipperHelper;
import com.talvavia.fun.module.login.RecommendView;
import com.talvavia.fun.utils.LogUtil;

public class FriendFlipper extends BaseFlipperHelper {

    /**
     * These page ids are the keys of the createView switch. onBackPress compares the inherited
     * currentViewId against them.
     */
    public static final int view_friend_main = 0;
    public static final int view_new_friend = 1;
    public static final int view_contact = 2;
    public static final int view_friend_recommend=3;


    private static FriendFlipper mInstance = null;

    /**
     * Matches the four page ids 0 to 3 that createView knows.
     */
    private final static int COUNT = 4;

    private FriendFlipper() {
    }

    /**
     * Creates the instance lazily on the first call and returns that same object on every later
     * call.
     */
    public static FriendFlipper getInstance() {
        if (mInstance == null) {
            mInstance = new FriendFlipper();
        }
        return mInstance;
    }

    @Override
    public int getCount() {
        return COUNT;
    }

    @Override
    public Boolean showPrevious(Context context) {

        boolean result = super.showPrevious(context);
        return result;
    }


    @Override
    public View createView(int id, Context context) {
        View view = null;
        // An id outside 0 to 3 matches no case, and null is returned.
        switch (id) {
            case view_friend_main:
                view = new MainFriendNew(context);
                break;

            case view_new_friend:
                view = new NewFriendView(context);
                break;
            case view_contact:
                view = new PhoneContactsView(context);
                break;
            case view_friend_recommend:
                view=new RecommendView(context);
                break;
        }
        return view;
    }

    @Override
    public void setLeftAnim(ViewFlipper viewFlipper, Context context) {
        viewFlipper.setInAnimation(context, R.anim.bp_push_left_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_left_out);
    }

    @Override
    public void setRightAnim(ViewFlipper viewFlipper, Context context) {
        viewFlipper.setInAnimation(context, R.anim.bp_push_right_in);
        viewFlipper.setOutAnimation(context, R.anim.bp_push_right_out);
    }

    @Override
    public boolean onBackPress(Context context) {
        LogUtil.d("FriendFlipper", "onBackPress");
        // On the main page it returns false, so the caller handles back itself. Otherwise it moves
        // back one page and returns showPrevious's result.
        return currentViewId == view_friend_main ? false : showPrevious(context);
    }

}
