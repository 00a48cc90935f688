/*
 * Builds progress dialogs for callers. creat returns an unshown spinner dialog that neither the
 * back key nor an outside touch can dismiss, and creatWithMsgAndTitle sets a title and message on
 * that same unshown dialog. creatWithMsg and creatWithMsgDownCap take identical steps with
 * MyProgressDialog: they show it first and then set the message, so it is already on screen when
 * returned.
 */
package com.zalletia.electronicTicket.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialogUtils {
    public static ProgressDialog creat(Context mActivity){
        ProgressDialog dialog = new ProgressDialog(mActivity);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The listener does nothing, and because the dialog is made non-cancelable below, only a
        // cancel() call from code reaches it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                //Add code here if you want to cancel the dialog
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
    public static MyProgressDialog creatWithMsg(Context mActivity,String msg){
        MyProgressDialog dialog = new MyProgressDialog(mActivity);
        dialog.show();
        dialog.setShowMsg(msg);
        return dialog;
    }
    public static MyProgressDialog creatWithMsgDownCap(Context mActivity,String msg){
        MyProgressDialog dialog = new MyProgressDialog(mActivity);
        dialog.show();
        dialog.setShowMsg(msg);
        return dialog;
    }
    public static ProgressDialog creatWithMsgAndTitle(Context mActivity,String title,String msg){
        ProgressDialog dialog = creat(mActivity);
        dialog.setMessage(msg);
        dialog.setTitle(title);
        return dialog;
    }
}
