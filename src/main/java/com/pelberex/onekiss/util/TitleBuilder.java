/*
 * Finds the title bar's left image, title and right text in an activity and sets them through
 * chained setters that each return this.
 */
package com.pelberex.onekiss.util;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberex.onekiss.R;

/**
 * 标题栏(include_titlebar)构建
 */
public class TitleBuilder {

	private ImageView ivLeft;
	private TextView tvTitle;
	private TextView tvRight;

	public TitleBuilder(Activity activity) {
		// These lookups need the activity's content view with these ids to be set already;
		// otherwise the fields are null and the setters throw.
		ivLeft = (ImageView) activity.findViewById(R.id.titlebar_iv_left);
		tvTitle = (TextView) activity.findViewById(R.id.titlebar_tv);
		tvRight = (TextView) activity.findViewById(R.id.titlebar_tv_right);
	}

	public TitleBuilder setLeftImage(int resId) {
		ivLeft.setImageResource(resId);
		ivLeft.setVisibility(View.VISIBLE);
		return this;
	}

	public TitleBuilder setTitleText(String text) {
		tvTitle.setText(text);
		return this;
	}

	public TitleBuilder setRightText(String text) {
		tvRight.setText(text);
		// Null or empty text hides the right view.
		tvRight.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		return this;
	}

	public TitleBuilder setLeftOnClickListener(View.OnClickListener listener) {
		ivLeft.setOnClickListener(listener);
		return this;
	}

	public TitleBuilder setRightOnClickListener(View.OnClickListener listener) {
		tvRight.setOnClickListener(listener);
		return this;
	}
}
