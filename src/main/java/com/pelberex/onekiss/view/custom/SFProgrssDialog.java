/*
 * Shows a dialog with a custom style and a fixed layout whose one text view holds the message; an
 * outside touch does not close it. setMessage(msg) calls setMessage(msg, true), which sets the
 * text and either shows the view or, with false, removes it from the layout.
 */
package com.pelberex.onekiss.view.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelberex.onekiss.R;

/**
 * 自定义等待对话框(布局 sf_view_custom_progress_dialog)
 */
public class SFProgrssDialog extends Dialog {

	private TextView tvMsg;

	public SFProgrssDialog(Context context) {
		super(context, R.style.SF_dialogCustom);
		setContentView(R.layout.sf_view_custom_progress_dialog);
		setCanceledOnTouchOutside(false);
		tvMsg = (TextView) findViewById(R.id.sf_tv_progress_dialog_loading);
	}

	public void setMessage(String msg) {
		setMessage(msg, true);
	}

	/**
	 * @param isShowText 是否显示提示文本
	 */
	public void setMessage(String msg, boolean isShowText) {
		tvMsg.setText(msg);
		tvMsg.setVisibility(isShowText ? View.VISIBLE : View.GONE);
	}
}
