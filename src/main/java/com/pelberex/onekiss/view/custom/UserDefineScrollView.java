/*
 * Adds nothing to ScrollView: the three constructors only pass the context, attributes and default
 * style through, so it can be built from code or inflated from layout XML.
 */
package com.pelberex.onekiss.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 页面内容的 ScrollView
 */
public class UserDefineScrollView extends ScrollView {

	public UserDefineScrollView(Context context) {
		super(context);
	}

	public UserDefineScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserDefineScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
