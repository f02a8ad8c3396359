/*
 * Process-wide singleton that adds, shows, hides and removes the settings, friend and scribble
 * fragments in one container of the activity passed as context, which must be an Activity. Each
 * fragment is looked up by its tag in that activity's FragmentManager. One is created and added
 * only when the lookup finds nothing, and every fragment created here is also kept in
 * mFragmentArray. That list is what hideOtherFragments, resumeHideFragment and removeAllFragment
 * walk. Each public method builds and commits a single transaction.
 */
package com.talvavia.fun.module.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.utils.LogUtil;

import java.util.ArrayList;

public class FragmentHelper {

    private static final String TAG = "FragmentHelper";

    public static final String TAG_SETTING = "setting";
    public static final String TAG_FRIEND = "friend";
    public static final String TAG_SCRIBBLE = "scribble";
    private int container  = R.id.fragment_container;

    private static FragmentHelper instance;

    /**
     * Fragments added through this helper, in creation order; only removeAllFragment empties it.
     */
    private ArrayList<Fragment> mFragmentArray = new ArrayList<>();

    private FragmentHelper() {

    }
    /**
     * Lazily created on the first call; every caller shares the same instance and fragment list.
     */
    public static FragmentHelper getInstance() {
        if (instance == null) {
            instance = new FragmentHelper();
        }
        return instance;
    }

    public void showFragment(Context context,String tag) {
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A tag other than TAG_SETTING or TAG_FRIEND with no existing fragment adds nothing, and
        // the transaction is committed empty. A newly added fragment does not hide the others in
        // this transaction.
        if (fragment == null) {
            if (TAG_SETTING.equals(tag)) {
                fragment = new SettingFragment();
                fragmentTransaction.add(container,fragment,tag);
                mFragmentArray.add(fragment);
            } else if (TAG_FRIEND.equals(tag)) {
                fragment = new FriendFragment();
                fragmentTransaction.add(container,fragment,tag);
                mFragmentArray.add(fragment);
            }
        } else {
            //显示已经存在的fragment ，则其他fragment要隐藏
            hideOtherFragments(fragmentTransaction,fragment);

            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
    }

    public void showFriendFragmentAndJump(Context context) {
        String tag = TAG_FRIEND;
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A new fragment reads the jump flag from its arguments when its view is built, while an
        // existing one jumps at once; other fragments are not hidden on this path.
        if (fragment == null) {
            fragment = new FriendFragment();
            Bundle b = new Bundle();
            b.putBoolean("jump",true);
            fragment.setArguments(b);
            fragmentTransaction.add(container,fragment,tag);
            mFragmentArray.add(fragment);
        } else {
            fragmentTransaction.show(fragment);
            FriendFragment friendFragment = (FriendFragment)fragment;
            friendFragment.jump();
        }

        fragmentTransaction.commit();
    }

    public void showScribbleFragment(Context context,Bundle bundle,Bitmap bitmap) {
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ScribbleFragment fragment = (ScribbleFragment)fragmentManager.findFragmentByTag(TAG_SCRIBBLE);
        // The bitmap goes through the application's temporary slot, which ScribbleFragment.init
        // reads and then clears, while the bundle goes in as arguments.
        if (fragment == null) {
            //将相机上的bitmap赋值给app
            FUNApplication.getInstance().setTempCameraTakeBitmap(bitmap);
            fragment = new ScribbleFragment();
            fragment.setArguments(bundle);
            fragmentTransaction.add(container,fragment,TAG_SCRIBBLE);
            mFragmentArray.add(fragment);
        } else {
            // An existing fragment gets the new bundle and bitmap directly, before it is shown.
            fragment.show(bundle,bitmap);
            hideOtherFragments(fragmentTransaction,fragment);
            fragmentTransaction.show(fragment);
        }
        fragmentTransaction.commit();
    }

    public void hideFragment(Context context,String tag) {
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if ( fragment != null ) {
            //如果fragment还没有隐藏，则进行隐藏
            if (fragment.isVisible()) {
                fragmentTransaction.hide(fragment);
                LogUtil.d(TAG,"hideFragment obj="+fragment+" mFragmentArray.size="+mFragmentArray.size());
                fragmentTransaction.commit();
            }
        }
    }
    /**
     * 隐藏其他已添加且可见的fragment
     */
    private void hideOtherFragments(FragmentTransaction fragmentTransaction,Fragment fragmentRemain) {
        for (Fragment fragment:mFragmentArray) {
            // Skips the fragment to keep and any fragment that is not added or is already hidden.
            if (fragment != fragmentRemain && fragment.isAdded() && fragment.isVisible()) {
                fragmentTransaction.hide(fragment);
            }
        }
    }


    /**
     * 将涂鸦之外其他的fragment 都移除
     */
    public void resumeHideFragment(Context context) {
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Removes every tracked fragment except the scribble one; unlike removeAllFragment, this
        // leaves the removed entries in the list.
        for(Fragment fragment : mFragmentArray) {
            if (!TAG_SCRIBBLE.equals(fragment.getTag())) {
                fragmentTransaction.remove(fragment);
            }
        }
        fragmentTransaction.commit();
    }

    /**
     * 将汇总的fragment都清除了
     */
    public void removeAllFragment(Context context) {
        FragmentManager fragmentManager = ((Activity)context).getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for(Fragment fragment  : mFragmentArray) {
                fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
        // Cleared after the removals are queued, so the list is empty for the next fragments
        // added.
        mFragmentArray.clear();
    }
}
