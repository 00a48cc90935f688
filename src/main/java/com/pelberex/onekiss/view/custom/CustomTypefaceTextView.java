/*
 * TextView that applies the typeface held by the ApplicationController instance once, from each
 * constructor; the system font stays when there is no instance or no typeface.
 */
package com.pelberex.onekiss.view.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.pelberex.onekiss.ApplicationController;

/**
 * 使用 ApplicationController 中设置的字体的 TextView(未设置时用系统字体)
 */
public class CustomTypefaceTextView extends TextView {

	public CustomTypefaceTextView(Context context) {
		super(context);
		applyTypeface();
	}

	public CustomTypefaceTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTypeface();
	}

	public CustomTypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyTypeface();
	}

	private void applyTypeface() {
		ApplicationController app = ApplicationController.getInstance();
		// The typeface is read only at construction, so a later change in ApplicationController
		// does not reach existing views.
		Typeface typeface = app == null ? null : app.getTypeFace();
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}
