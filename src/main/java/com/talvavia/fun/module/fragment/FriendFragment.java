/*
 * Fragment that hosts the friend pages inside a ViewFlipper driven by the shared FriendFlipper
 * singleton. Building the view binds that flipper and opens the main friend page. When the jump
 * argument is true, it then moves on to the new-friend page with a loading dialog. Hiding the
 * fragment cleans up FriendFlipper, and showing it again rebinds the stored flipper and reopens
 * the main page.
 */
package com.talvavia.fun.module.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.module.friend.FriendFlipper;
import com.talvavia.fun.module.friend.NewFriendView;
import com.talvavia.fun.utils.LogUtil;

public class FriendFragment extends BackHandlerFragment {

    private static final String TAG = "FriendFragment";


    /**
     * Kept after onCreateView so the flipper can be rebound to FriendFlipper each time the
     * fragment is shown again.
     */
    private ViewFlipper flipper;


    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(TAG,"FriendFragment onAttach");
        super.onAttach(activity);

    }

    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG,"FriendFragment onBackPressed");
        //如果flipper的view都未处理back事件，则把该fragment隐藏掉 标记为不可见
        if (!FriendFlipper.getInstance().onBackPress(getActivity())) {

            FragmentHelper.getInstance().hideFragment(getActivity(),FragmentHelper.TAG_FRIEND);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG,"FriendFragment onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG,"FriendFragment onCreateView");
        View view = inflater.inflate(R.layout.fragment_friend_layout,container,false);

        initView(view);

        return view;
    }

    private void initView(View view) {
        LogUtil.i(TAG,"MainSettingView onShow");

        flipper = (ViewFlipper)view.findViewById(R.id.friend_flipper);
        FriendFlipper.getInstance().initFlipper(flipper);
        FriendFlipper.getInstance().showNext(FriendFlipper.view_friend_main,getActivity());

        // Arguments come from showFriendFragmentAndJump; a missing bundle or a missing key means
        // no jump.
        Bundle b = getArguments();
        if (b != null) {
            boolean jump = b.getBoolean("jump",false);
            if (jump == true) {
                jump();
            }
        }
    }

    public void jump() {
        //跳转到新朋友view并显示加载框
        FriendFlipper.getInstance().showNext(FriendFlipper.view_new_friend,getActivity());
        // The view stored for view_new_friend must be a NewFriendView, or this cast fails.
        NewFriendView newFriendView = (NewFriendView)FriendFlipper.getInstance().getView(FriendFlipper.view_new_friend);
        newFriendView.showLoadingDialog();
    }

    @Override
    public void onStart() {
        LogUtil.d(TAG,"FriendFragment onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        LogUtil.d(TAG,"FriendFragment onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG,"FriendFragment onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtil.d(TAG,"FriendFragment onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG,"FriendFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG,"FriendFragment onClear");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG,"FriendFragment onDetach");
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(TAG,"FriendFragment onHiddenChanged hidden="+hidden);
        super.onHiddenChanged(hidden);

        //好友hide
        if(hidden) {
            FriendFlipper.getInstance().cleanUp();
        } else {//好友显示
            FriendFlipper.getInstance().initFlipper(flipper);
            FriendFlipper.getInstance().showNext(FriendFlipper.view_friend_main,getActivity());
        }
    }
}
