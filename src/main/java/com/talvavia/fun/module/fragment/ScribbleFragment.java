/*
 * Fragment that wraps a ScribbleView and forwards resume, pause and back presses to it. Its first
 * content arrives in two parts: the bundle as fragment arguments and the bitmap through the
 * application's temporary slot, and both are consumed when the view is built. Later content is
 * pushed in by FragmentHelper through show, and hiding the fragment clears the view.
 */
package com.talvavia.fun.module.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvavia.fun.R;
import com.talvavia.fun.basic.FUNApplication;
import com.talvavia.fun.module.camerascribble.ScribbleView;
import com.talvavia.fun.utils.LogUtil;

public class ScribbleFragment extends BackHandlerFragment {
    private static final String TAG = "ScribbleFragment";
    private ScribbleView scribble;
    @Override
    public void onAttach(Activity activity) {
        LogUtil.d(TAG,"ScribbleFragment onAttach");
        super.onAttach(activity);
    }

    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG,"ScribbleFragment onBackPressed");
        // The view decides whether the press counts as handled.
        return scribble.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d(TAG,"ScribbleFragment onCreate");


        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG,"ScribbleFragment onCreateView");

        View view = inflater.inflate(R.layout.fragment_scribble_layout,container,false);

        init(view);


        return view;
    }



    @Override
    public void onStart() {
        LogUtil.d(TAG,"ScribbleFragment onStart");
        super.onStart();

    }

    @Override
    public void onResume() {
        LogUtil.d(TAG,"ScribbleFragment onResume");
        super.onResume();
        scribble.onResume();
    }

    @Override
    public void onPause() {
        LogUtil.d(TAG,"ScribbleFragment onPause");
        super.onPause();
        scribble.onPause();
    }

    @Override
    public void onStop() {
        LogUtil.d(TAG,"ScribbleFragment onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LogUtil.d(TAG,"ScribbleFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG,"ScribbleFragment onClear");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LogUtil.d(TAG,"ScribbleFragment onDetach");
        super.onDetach();
    }

    private void init(View view) {

        // Set here during onCreateView, so the callbacks that use scribble expect the view to have
        // been created.
        scribble = (ScribbleView)view.findViewById(R.id.fragment_scribble);

        Bitmap bitmap = FUNApplication.getInstance().getTempCameraTakeBitmap();
        //获取图片之后就把它置为空
        FUNApplication.getInstance().setTempCameraTakeBitmap(null);

        scribble.onShow(getArguments(),bitmap);
    }

    /**
     * Called by FragmentHelper.showScribbleFragment on an existing fragment before it is shown, so
     * the view already holds the new content when it becomes visible.
     */
    public void show(Bundle bundle,Bitmap bitmap) {
        scribble.onShow(bundle,bitmap);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.i(TAG,"onHiddenChanged hidden="+hidden);
        super.onHiddenChanged(hidden);
        // There is no branch for showing again, because new content comes in through show.
        if (hidden) {
            scribble.onClear();
        }
    }
}
