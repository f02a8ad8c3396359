/*
 * Starts the data refresh chain run on entering the main page: snaps load first and, only once
 * they succeed, stories follow. The first-launch variant also starts location and a contact
 * update. A one-shot static flag lets a caller skip exactly the next ordinary refresh, and both
 * entry points do nothing while no user is logged in.
 */
package com.talvavia.fun.helper.http;

import com.talvavia.fun.helper.callbcak.CommonCallback;
import com.talvavia.fun.manager.AccountManager;
import com.talvavia.fun.manager.ContactManager;
import com.talvavia.fun.module.snap.SnapManager;
import com.talvavia.fun.module.story.StoryHttpUtil;
import com.talvavia.fun.utils.LocationUtil;
import com.talvavia.fun.utils.ToastHelper;

public class RefreshHelper {

    /**
     * One-shot: cleared by setNextDoNotRefresh and set back to true by the next doRefresh that
     * finds it cleared.
     */
    private static boolean needRefresh = true;


    /**
     * 下次进入主页的时候 不刷新页面
     */
    public static void setNextDoNotRefresh() {
        needRefresh = false;
    }

    public static void doRefresh() {
        // Returning here leaves a pending skip in place, so it is consumed by the first refresh
        // made while logged in.
        if (!AccountManager.getInstance().isLogin())
            return;

        if (!needRefresh) {
            needRefresh = true;
            return;
        }

        SnapManager.getInstance().refreshSnap(new SnapManager.UpdateCallback() {

            @Override
            public void onSuccess() {
                // Stories are refreshed only after snaps succeed; a snap failure skips them and
                // nothing is reported.
                StoryHttpUtil.refreshStory(new CommonCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail(String errMsg) {

                    }
                });

            }

            @Override
            public void onFail() {

            }
        });
    }


    /**
     * 首次启动
     */
    public static void doFirstRefresh() {
        // 如果没有登录，不刷新数据
        if (!AccountManager.getInstance().isLogin())
            return;

        // The skip flag is neither read nor reset on first launch.
        LocationUtil.getInstance().locate();

        SnapManager.getInstance().refreshSnap(new SnapManager.UpdateCallback() {
            @Override
            public void onSuccess() {
                StoryHttpUtil.refreshStory(new CommonCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail(String errMsg) {
                        ToastHelper.debugShow(errMsg);
                    }
                });

                // Runs right after the story request is issued, not from its callback, so contacts
                // update whether or not stories succeed.
                ContactManager.getInstance().updateContact(null);
            }

            @Override
            public void onFail() {

            }
        });
    }
}
