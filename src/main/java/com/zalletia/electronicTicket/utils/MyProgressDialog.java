/*
 * A spinner ProgressDialog that neither the back key nor an outside touch dismisses; setShowMsg
 * only forwards to setMessage.
 */
package com.zalletia.electronicTicket.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带提示文字的进度对话框。
 */
public class MyProgressDialog extends ProgressDialog {

	public MyProgressDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_SPINNER);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setShowMsg(String msg) {
		setMessage(msg);
	}
}
