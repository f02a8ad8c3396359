/*
 * Activity base class that logs each lifecycle step under the concrete subclass's name and reports
 * resume and pause to the Umeng analytics agent. Subclasses keep this only if their overrides call
 * super.
 */
package com.talvavia.fun.basic;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.talvavia.fun.utils.LogUtil;

public class BaseActivity extends Activity {
	public String className = "BaseActivity";
	public Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		// Replaced with the runtime class name, so a subclass logs under its own name; until
		// onCreate runs the default "BaseActivity" is used.
		className = getClass().getSimpleName();
		LogUtil.i(className, className + " --->onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		LogUtil.i(className, className + " --->onResume");
		super.onResume();
		// Reported after super.onResume, and paired with the onPause report below for every
		// activity.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		LogUtil.i(className, className + " --->onPause");
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		LogUtil.i(className, className + " --->onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		LogUtil.i(className, className + " --->onDestroy");
		super.onDestroy();
	}
}
