/*
 * Base class for fragments that take back-key presses. Each instance registers itself with its
 * hosting activity through BackHandlerInterface.setSelectedFragment when it is created, started or
 * unhidden, and passes null when it is stopped or hidden. The host must implement the interface,
 * which onCreate checks, and the reference is dropped in onDetach.
 */
package com.talvavia.fun.module.fragment;

import android.app.Fragment;
import android.os.Bundle;

public abstract class BackHandlerFragment extends Fragment{
    /**
     * 处理返回键，如果被fragment处理了，就返回true,否则返回false
     */
    public abstract boolean onBackPressed();

    /**
     * Set in onCreate and nulled in onDetach; the null checks in the later callbacks cover calls
     * made after detach.
     */
    protected BackHandlerInterface mBackHandlerInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!(getActivity() instanceof BackHandlerInterface)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.mBackHandlerInterface = (BackHandlerInterface)getActivity();
        }
        this.mBackHandlerInterface.setSelectedFragment(this);
    }

    @Override
    public void onStart() {
        super.onStart();


        // Mark this fragment as the selected Fragment.
        if(this.mBackHandlerInterface != null ) {
            this.mBackHandlerInterface.setSelectedFragment(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.mBackHandlerInterface != null) {
            this.mBackHandlerInterface.setSelectedFragment(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (this.mBackHandlerInterface != null) {
            this.mBackHandlerInterface.setSelectedFragment(hidden ? null : this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mBackHandlerInterface = null;
    }
}
