/*
 * Base for activities: subclasses supply getCurrentActivity, may override the empty initView hook,
 * and get TAG set to their own runtime class name.
 */
package com.pelberex.onekiss;

import android.app.Activity;

/**
 * 本工程 Activity 的基类
 */
public abstract class OneKissBaseActivity extends Activity {

	protected String TAG = getClass().getSimpleName();

	/**
	 * 当前 Activity
	 */
	public abstract Activity getCurrentActivity();

	/**
	 * 初始化视图,子类按需覆盖
	 */
	public void initView() {
	}
}
