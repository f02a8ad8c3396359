/*
 * Pull-down handler for the snap list that asks SnapManager to refresh and stops the refresh
 * indicator when the request succeeds or fails, or after FunConfig.SNAP_REFRESH_UI_TIMEOUT if no
 * answer comes first; pulling up does nothing.
 */
package com.talvavia.fun.module.snap;

import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvavia.fun.config.FunConfig;

public class SnapRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {
	private PullToRefreshListView listView;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public SnapRefreshListener(PullToRefreshListView listView) {
		this.listView = listView;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				listView.onRefreshComplete();
			}
		};
		// Fallback so the indicator stops even if no callback arrives.
		mHandler.postDelayed(run, FunConfig.SNAP_REFRESH_UI_TIMEOUT);

		SnapManager.getInstance().refreshSnap(new SnapManager.UpdateCallback() {
			@Override
			public void onSuccess() {
				// Removing the pending fallback before posting means completion usually runs only
				// once.
				mHandler.removeCallbacks(run);
				mHandler.post(run);
			}

			@Override
			public void onFail() {
				mHandler.removeCallbacks(run);
				mHandler.post(run);
			}
		});
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

	}
}
