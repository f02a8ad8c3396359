/*
 * Shows the search panel in a dialog and keeps a static reference to it, so destroySearchPop can
 * close it from elsewhere. Dismiss handlers clear the reference only while it still points to
 * their own dialog.
 */
package com.talvavia.fun.module.friend;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talvavia.fun.R;

public class SearchPopUtil {
	private static Dialog dialog;

	public static void showSearchPop(Context context) {
		dialog = null;
		SearchFriendView searchFriendView = new SearchFriendView(context);
		final Dialog current = new Dialog(context, R.style.dialog_search_style);
		dialog = current;
		dialog.setContentView(searchFriendView);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The identity check keeps a newer dialog's reference from being cleared when an
				// older dialog closes.
				if (dialog == current) {
					dialog = null;
				}
			}
		});
		dialog.show();

		searchFriendView.registerOnDismissListener(new SearchFriendView.OnDismissListener() {
			@Override
			public void onDismiss() {
				current.dismiss();
				if (dialog == current) {
					dialog = null;
				}
			}
		});
	}

	public static void destroySearchPop() {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {
		}
	}
}
