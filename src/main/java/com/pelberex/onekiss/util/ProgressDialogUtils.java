/*
 * Creates and shows the custom progress dialog, hides it again, and builds a plain spinner
 * ProgressDialog. Callers keep the returned custom dialog and pass it back to
 * hideCustomProgressDialog.
 */
package com.pelberex.onekiss.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.pelberex.onekiss.view.custom.SFProgrssDialog;

public class ProgressDialogUtils {

	public static SFProgrssDialog showCustomProgrssDialog(Context context, String msg) {
		return showCustomProgrssDialog(context, msg, true);
	}

	/**
	 * @param isShowText 是否显示提示文本
	 */
	public static SFProgrssDialog showCustomProgrssDialog(Context context, String msg, boolean isShowText) {
		SFProgrssDialog dialog = new SFProgrssDialog(context);
		dialog.setMessage(msg, isShowText);
		dialog.show();
		return dialog;
	}

	public static void hideCustomProgressDialog(SFProgrssDialog dialog) {
		// A null or already hidden dialog is ignored, so calling this twice does nothing more.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * 带提示文本的 ProgressDialog,由调用者 show
	 */
	public static ProgressDialog creatWithMsg(Context context, String msg) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(msg);
		// Neither back nor an outside touch closes it, so the caller must dismiss it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
}
