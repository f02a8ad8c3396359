/*
 * Fragment that hosts the settings pages in a ViewFlipper driven by the shared
 * SettingFlipperHelper singleton. Building the view binds that flipper and opens the main settings
 * page. Hiding cleans the helper up, and showing again rebinds the stored flipper and reopens
 * view_set_main. Back presses go first to the helper and otherwise hide the fragment.
 */
package com.talvavia.fun.module.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.talvavia.fun.R;
import com.talvavia.fun.module.setting.SettingFlipperHelper;
import com.talvavia.fun.utils.LogUtil;

public class SettingFragment extends BackHandlerFragment {

    private static final String TAG = "SettingFragment";

    /**
     * Kept from onCreateView so it can be rebound to SettingFlipperHelper whenever the fragment is
     * shown again.
     */
    private ViewFlipper flipper;
    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(TAG,"SettingFragment onAttach");
        super.onAttach(activity);

    }

    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG,"SettingFragment onBackPressed");
        // Always returns true; when the helper does not take the press, the fragment hides itself
        // through FragmentHelper instead.
        if (!SettingFlipperHelper.getInstance().onBackPress(getActivity())) {
            FragmentHelper.getInstance().hideFragment(getActivity(),FragmentHelper.TAG_SETTING);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG,"SettingFragment onCreate");

        super.onCreate(savedInstanceState);



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG,"SettingFragment onCreateView");

        View view = inflater.inflate(R.layout.fragment_setting_layout,container,false);

        init(view);


        return view;
    }



    @Override
    public void onStart() {
        LogUtil.d(TAG,"SettingFragment onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        LogUtil.d(TAG,"SettingFragment onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG,"SettingFragment onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        LogUtil.d(TAG,"SettingFragment onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG,"SettingFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG,"SettingFragment onClear");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG,"SettingFragment onDetach");
        super.onDetach();
    }

    private void init(View view) {
        LogUtil.i("MainSettingView","MainSettingView onShow");

        flipper = (ViewFlipper)view.findViewById(R.id.setting_flipper);
        // Binding comes before showNext, the same order that onHiddenChanged uses when the
        // fragment is shown again.
        SettingFlipperHelper.getInstance().initFlipper(flipper);
        SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_main,getActivity());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d(TAG,"SettingFragment onHiddenChanged ="+hidden);

        // super.onHiddenChanged runs first, so the back selection is updated before the helper is
        // cleaned up or rebound.
        if (hidden) {
            SettingFlipperHelper.getInstance().cleanUp();
        } else {
            SettingFlipperHelper.getInstance().initFlipper(flipper);
            SettingFlipperHelper.getInstance().showNext(SettingFlipperHelper.view_set_main,getActivity());
        }
    }
}
