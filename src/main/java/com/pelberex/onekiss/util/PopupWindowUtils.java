/*
 * Builds PopupWindows that outside touches can close, with an optional fade animation added on top
 * of the same base setup.
 */
package com.pelberex.onekiss.util;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.pelberex.onekiss.R;

public class PopupWindowUtils {

	/**
	 * 点击外部可关闭的 PopupWindow
	 */
	public static PopupWindow popupWindow(Context context, View contentView, int bgResId, int width, int height) {
		// The true argument makes the window focusable, so it takes key input while shown.
		PopupWindow popupWindow = new PopupWindow(contentView, width, height, true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(bgResId));
		popupWindow.setOutsideTouchable(true);
		return popupWindow;
	}

	/**
	 * 带淡入淡出动画的 PopupWindow
	 */
	public static PopupWindow popupWindowWithAnimation(Context context, View contentView, int bgResId, int width, int height) {
		// Reuses every setting of popupWindow and only adds the animation style.
		PopupWindow popupWindow = popupWindow(context, contentView, bgResId, width, height);
		popupWindow.setAnimationStyle(R.style.AnimationFade);
		return popupWindow;
	}
}
