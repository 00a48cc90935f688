/*
 * Builds and shows the app's dialogs from static methods. Each one inflates a layout, fills its
 * text views and wires its buttons to a DialogBtnCallBack. The prompt-style methods share the
 * static dialog field: each dismisses whatever dialog in it is still showing, stores a new one
 * there and shows it, so these calls never leave two of their dialogs up at once. The result
 * dialogs (purchase, gift, recharge, board, refund and open-service) build local Dialog objects
 * instead and never touch the field, so they can appear over a shared one. Every button first
 * dismisses its dialog and then calls confirmCallBack or cancelCallBack, and most dialogs turn off
 * back-key and outside-touch cancelling, so a button is the normal way to close them.
 */
package com.pelberex.onekiss.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ant.liao.GifView;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.city.cdeticket.CDETicketRecharge;

/**
 * @类名称: MyDialog
 * @类描述: 对话框集合类
 */
public class MyDialog {

	/**
	 * Holds the dialog most recently built by the shared-field methods, and their button listeners
	 * dismiss whatever this field holds at click time. It is null until the first such call and
	 * still refers to the last dialog after that dialog closes.
	 */
	public static Dialog dialog;

	/**
	 * 普通的标题内容样式
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param isShowTitle
	 * @param showCancelBtn
	 */
	public static void showMsgDialog(Context context, String title, String msg, boolean isShowTitle, boolean showCancelBtn, final DialogBtnCallBack dialogBtnCallBack) {
		// Without this step, a still-showing prompt would stay on screen once the field is
		// overwritten, and no reference to it would be left here to dismiss it.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.my_dialog_layout);
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		// A null title becomes an empty string. msg on the next line is concatenated with an empty
		// string instead, so a null message shows as the literal text null.
		tvTitle.setText(title==null?"":title);
		msgTv.setText(msg + "");
		// The dialog is closed before confirmCallBack runs, so the callback may open another
		// dialog right away. The callback object must be non-null or the click throws.
		dialog.findViewById(R.id.confirmBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		dialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		// The title text was already set above, so hiding the view only changes visibility and
		// keeps the text.
		if (isShowTitle) {
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		// Only false changes anything here: the divider and cancel button are hidden, leaving just
		// confirm. When true, the layout's own visibility for them applies.
		if (!showCancelBtn) {
			dialog.findViewById(R.id.lineView).setVisibility(View.GONE);
			dialog.findViewById(R.id.cancelBtn).setVisibility(View.GONE);
		}
		// With both cancel routes off, the back key and outside touches do nothing. The dialog
		// closes through a button or through a later dismissal of the shared field.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 自定义对话框
	 * 
	 * @param context
	 *            上下文环境
	 * @param title
	 *            自定义标题
	 * @param msg
	 *            自定义内容
	 * @param cancelBtnText
	 *            取消按钮文本
	 * @param confirmBtnText
	 *            确认按钮文本
	 * @param isShowTitle
	 *            是否显示标题
	 * @param isShowCancelBtn
	 *            是否显示取消按钮
	 * @param dialogBtnCallBack
	 */
	public static void showCustomDialog(Context context, String title, String msg, String cancelBtnText, String confirmBtnText, boolean isShowTitle, boolean isShowCancelBtn, final DialogBtnCallBack dialogBtnCallBack) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Follows the same shared-field flow as showMsgDialog, except that the button labels can
		// be replaced and the title text is written only when the title is shown.
		dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.my_dialog_layout);
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		msgTv.setText(msg + "");

		Button confirmBtn = (Button) dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});

		if (isShowTitle) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title==null?"":title);
		} else
			tvTitle.setVisibility(View.GONE);

		// A label is replaced only when StringUtils.isEmptyNull returns false for it, so a value
		// it treats as empty keeps the layout's default text.
		if (!StringUtils.isEmptyNull(confirmBtnText)) {
			confirmBtn.setText(confirmBtnText);
		}

		if (!StringUtils.isEmptyNull(cancelBtnText)) {
			cancelBtn.setText(cancelBtnText);
		}

		// Both lookups by id must succeed in this layout, or the calls on the returned null views
		// throw.
		if (!isShowCancelBtn) {
			dialog.findViewById(R.id.lineView).setVisibility(View.GONE);
			dialog.findViewById(R.id.cancelBtn).setVisibility(View.GONE);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

	}

	/**
	 * 自定义对话框
	 * 
	 * @param context
	 *            上下文环境
	 * @param title
	 *            自定义标题
	 * @param msg
	 *            自定义内容
	 * @param cancelBtnText
	 *            取消按钮文本
	 * @param confirmBtnText
	 *            确认按钮文本
	 * @param isShowTitle
	 *            是否显示标题
	 * @param isShowCancelBtn
	 *            是否显示取消按钮
	 * @param dialogBtnCallBack
	 */
	public static void showCheckButtonDialog(Context context, String title, String msg, String cancelBtnText, String confirmBtnText, boolean isShowTitle, boolean isShowCancelBtn, final DialogBtnCallBack dialogBtnCallBack) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = new Dialog(context, R.style.myDialog);
		// Matches showCustomDialog except for this layout, which must also contain msgTv,
		// tv_title, confirmBtn, cancelBtn and lineView. Otherwise findViewById returns null and
		// the calls below throw.
		dialog.setContentView(R.layout.layout_dialog_checkbutton);
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		msgTv.setText(msg + "");

		Button confirmBtn = (Button) dialog.findViewById(R.id.confirmBtn);
		confirmBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});

		Button cancelBtn = (Button) dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});

		if (isShowTitle) {
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(title==null?"":title);
		} else
			tvTitle.setVisibility(View.GONE);

		// The same isEmptyNull rule applies: an empty-looking label leaves the layout's text in
		// place.
		if (!StringUtils.isEmptyNull(confirmBtnText)) {
			confirmBtn.setText(confirmBtnText);
		}

		if (!StringUtils.isEmptyNull(cancelBtnText)) {
			cancelBtn.setText(cancelBtnText);
		}

		if (!isShowCancelBtn) {
			dialog.findViewById(R.id.lineView).setVisibility(View.GONE);
			dialog.findViewById(R.id.cancelBtn).setVisibility(View.GONE);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();

	}
	/**
	 * 版本更新对话框
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 * @param confirmBtnName
	 * @param isShowTitle
	 * @param showCancelBtn
	 * @param dialogBtnCallBack
	 */
	public static void showUpdateDialog(Context context, String title, String msg, String confirmBtnName, boolean isShowTitle, boolean showCancelBtn, final DialogBtnCallBack dialogBtnCallBack) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = new Dialog(context, R.style.myDialog);
		// This layout must provide the same ids as the message dialog: msgTv, tv_title,
		// confirmBtn, cancelBtn and lineView.
		dialog.setContentView(R.layout.my_updatedialog_layout);
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		tvTitle.setText(title==null?"":title);
		msgTv.setText(msg + "");
		Button btnConfirm = (Button) dialog.findViewById(R.id.confirmBtn);
		// The confirm label is swapped before the listener is attached. The cancel label always
		// comes from the layout, because this method takes no text for it.
		if(!StringUtils.isEmptyNull(confirmBtnName)) {
			btnConfirm.setText(confirmBtnName);
		}
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		dialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		if (isShowTitle) {
			tvTitle.setVisibility(View.VISIBLE);
		} else {
			tvTitle.setVisibility(View.GONE);
		}
		if (!showCancelBtn) {
			dialog.findViewById(R.id.lineView).setVisibility(View.GONE);
			dialog.findViewById(R.id.cancelBtn).setVisibility(View.GONE);
		}
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * @功能描述:底部弹出的dialog
	 * @param activity
	 * @param msg
	 * @param dialogBtnCallBack
	 */
	public static void showBottomDialog(Activity activity, String msg, final DialogBtnCallBack dialogBtnCallBack) {
		// The view is inflated with a null parent, so the size it gets comes from the layout
		// params passed to setContentView below: full width and content height.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_cardpad, null);
		// A showing shared dialog is dismissed before this method replaces the shared field.
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// The transparent frame style is paired with the window animation set below so that the
		// sheet slides in from the bottom rather than appearing as a centred box.
		dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		TextView msgTv = (TextView) dialog.findViewById(R.id.msgTv);
		msgTv.setText(msg + "");
		dialog.findViewById(R.id.confirmBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		dialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		// Window attributes are edited only after the content is set and before show(), so the
		// first frame already uses the full width and the bottom offset.
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		// y takes the full display height, for example 1920 on a 1920-pixel-tall display, which
		// pushes the window down to the bottom edge of the screen. x stays 0, so it spans from the
		// left edge.
		wl.y = activity.getWindowManager().getDefaultDisplay().getHeight();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Hands the edited attribute object back to the dialog so that the new position and size
		// take effect.
		dialog.onWindowAttributesChanged(wl);
		// Unlike the prompt dialogs, this one closes on an outside touch, and setCancelable is
		// left at its default. Closing it that way calls neither callback method, because only the
		// buttons invoke them.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	

	/**
	 * 提示对话框
	 * 
	 * @param context
	 * @param msg
	 * @param txtLeftButton
	 * @param txtRightButton
	 * @param isShowCancel
	 *            是否显示取消按钮
	 * @param dialogBtnCallBack
	 */
	public static void showHintDialog(Context context, String msg, String txtLeftButton, String txtRightButton, boolean isShowCancel, final DialogBtnCallBack dialogBtnCallBack) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Uses the dialogTheme style and the dialog_hint layout, whose ids (tvMsg, btn_sure,
		// btn_cancel) differ from those of the other prompt layouts.
		dialog = new Dialog(context, R.style.dialogTheme);
		dialog.setContentView(R.layout.dialog_hint);
		TextView msgTv = (TextView) dialog.findViewById(R.id.tvMsg);
		msgTv.setText(msg + "");

		Button btnSure = (Button) dialog.findViewById(R.id.btn_sure);
		// Only null keeps the layout's label. An empty string replaces it with empty text, unlike
		// the isEmptyNull checks in the other methods.
		if (txtRightButton != null)
			btnSure.setText(txtRightButton);
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		Button btnCancel = (Button) dialog.findViewById(R.id.btn_cancel);
		// Visibility is set in both directions here, so the result does not depend on the layout's
		// default.
		btnCancel.setVisibility(isShowCancel ? View.VISIBLE : View.GONE);
		if (txtLeftButton != null)
			btnCancel.setText(txtLeftButton);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 无按钮的GIF提示对话框，不可取消
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showNoButtonDialog(Context context, String title, String msg) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// No button is added and both cancel routes are switched off below. The dialog therefore
		// stays up until something dismisses it, such as the next call to a shared-field method.
		dialog = new Dialog(context, R.style.dialogTheme);
		dialog.setContentView(R.layout.dialog_nobutton);
		TextView msgTv = (TextView) dialog.findViewById(R.id.tvMsg);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		msgTv.setText(msg + "");
		// Unlike showMsgDialog, a null title is not turned into an empty string, so it shows as
		// the text null.
		tvTitle.setText(title + "");
		GifView myGifView = (GifView) dialog.findViewById(R.id.gvNfcUnRead);
		myGifView.setGifImage(R.drawable.nfc_unread);
		myGifView.setGifImageType(GifView.GifImageType.COVER);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 
	 * @功能描述:购买市民卡结果
	 * @param context
	 * @param noticeMsg
	 * @param useType
	 * @param payAllMoney
	 * @param oneyuanNum
	 * @param towyuanNum
	 * @param buyTime
	 * @param dialogBtnCallBack
	 */
	public static void showBuySccDialog(Context context, String noticeMsg, String useType, String payAllMoney, String oneyuanNum, String towyuanNum, String buyTime, final DialogBtnCallBack dialogBtnCallBack) {
		// Uses a local Dialog instead of the shared field, so an open shared dialog is neither
		// dismissed nor replaced and this one can stack over it.
		Dialog buySccdialog = new Dialog(context, R.style.dialogTheme);
		buySccdialog.setContentView(R.layout.dialog_buy_scc);
		TextView buySccTitleTv = (TextView) buySccdialog.findViewById(R.id.buySccTitleTv);
		TextView goumaizhangshuTv = (TextView) buySccdialog.findViewById(R.id.goumaizhangshuTv);
		TextView buySccTimeTv = (TextView) buySccdialog.findViewById(R.id.buySccTimeTv);
		TextView largessMsgTv = (TextView) buySccdialog.findViewById(R.id.largessMsgTv);
		LinearLayout linearLayout = (LinearLayout) buySccdialog.findViewById(R.id.linearLayout);
		// useType must be non-null, because equals is called on it. When it equals
		// CDETicketRecharge.TOW, the gift labels are used and the notice row shows noticeMsg. Any
		// other value takes the purchase labels and hides that row, so noticeMsg is not displayed.
		if (useType.equals(CDETicketRecharge.TOW)) {
			largessMsgTv.setText(noticeMsg + "");
			linearLayout.setVisibility(View.VISIBLE);
			buySccTitleTv.setText(context.getString(R.string.largess_scc));
			goumaizhangshuTv.setText(context.getString(R.string.largess_num));
			buySccTimeTv.setText(context.getString(R.string.largess_time));
		} else {
			buySccTitleTv.setText(context.getString(R.string.buy_scc));
			goumaizhangshuTv.setText(context.getString(R.string.buy_num));
			buySccTimeTv.setText(context.getString(R.string.buy_time));
			linearLayout.setVisibility(View.GONE);
		}
		// Amount, counts and time are filled the same way in both branches. A null value shows as
		// the text null.
		TextView payAllMoneyTv = (TextView) buySccdialog.findViewById(R.id.payAllMoneyTv);
		payAllMoneyTv.setText(payAllMoney + "");
		TextView towyuanNumTv = (TextView) buySccdialog.findViewById(R.id.towyuanNumTv);
		towyuanNumTv.setText(towyuanNum + "");
		TextView oneyuanNumTv = (TextView) buySccdialog.findViewById(R.id.oneyuanNumTv);
		oneyuanNumTv.setText(oneyuanNum + "");
		TextView buyTimeTv = (TextView) buySccdialog.findViewById(R.id.buyTimeTv);
		buyTimeTv.setText(buyTime + "");

		// Confirm is the only button wired, so cancelCallBack is never called from this dialog.
		Button btnSure = (Button) buySccdialog.findViewById(R.id.confirmBtn);
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buySccdialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		buySccdialog.setCanceledOnTouchOutside(false);
		buySccdialog.setCancelable(false);
		buySccdialog.show();
	}
	/**
	 * 
	* @功能描述:美善赠送结果界面
	 */
	public static void showMeiShanComplimentarySccDialog(final Context context, String noticeMsg, String useType, String payAllMoney, String buyTime, final DialogBtnCallBack dialogBtnCallBack) {
		// Reuses the purchase-result layout but always takes the gift branch, whatever useType
		// holds.
		final Dialog buySccdialog = new Dialog(context, R.style.dialogTheme);
		buySccdialog.setContentView(R.layout.dialog_buy_scc);
		TextView buySccTitleTv = (TextView) buySccdialog.findViewById(R.id.buySccTitleTv);
		TextView goumaizhangshuTv = (TextView) buySccdialog.findViewById(R.id.goumaizhangshuTv);
		TextView buySccTimeTv = (TextView) buySccdialog.findViewById(R.id.buySccTimeTv);
		TextView largessMsgTv = (TextView) buySccdialog.findViewById(R.id.largessMsgTv);
		LinearLayout linearLayout = (LinearLayout) buySccdialog.findViewById(R.id.linearLayout);
		largessMsgTv.setText(noticeMsg + "");
		linearLayout.setVisibility(View.VISIBLE);
		buySccTitleTv.setText(context.getString(R.string.largess_scc));
		goumaizhangshuTv.setText(context.getString(R.string.largess_num));
		buySccTimeTv.setText(context.getString(R.string.largess_time));
		TextView payAllMoneyTv = (TextView) buySccdialog.findViewById(R.id.payAllMoneyTv);
		payAllMoneyTv.setText(payAllMoney + "");
		// Hides both count views together with the row and divider around them, leaving only the
		// notice, amount and time visible.
		buySccdialog.findViewById(R.id.towyuanNumTv).setVisibility(View.GONE);
		buySccdialog.findViewById(R.id.oneyuanNumTv).setVisibility(View.GONE);
		buySccdialog.findViewById(R.id.relat).setVisibility(View.GONE);
		buySccdialog.findViewById(R.id.lineView).setVisibility(View.GONE);
		TextView  allMeoneyTv = (TextView) buySccdialog.findViewById(R.id.allMeoneyTv);
		// Relabels the amount row with a gift-specific string resource in place of the layout's
		// purchase label.
		allMeoneyTv.setText(R.string.largess_moneg);
		TextView buyTimeTv = (TextView) buySccdialog.findViewById(R.id.buyTimeTv);
		buyTimeTv.setText(buyTime + "");

		Button btnSure = (Button) buySccdialog.findViewById(R.id.confirmBtn);
		btnSure.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buySccdialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		buySccdialog.setCanceledOnTouchOutside(false);
		buySccdialog.setCancelable(false);
		buySccdialog.show();
	}
	/**
	 * 
	 * @功能描述:充值结果
	 * @param context
	 * @param noticeMsg
	 * @param payAllMoney
	 * @param cardNo
	 * @param buyTime
	 * @param dialogBtnCallBack
	 */
	public static void showRechargeSccDialog(Context context, String noticeMsg, String payAllMoney, String cardNo, String buyTime, final DialogBtnCallBack dialogBtnCallBack) {
		// Shows amount, card number and time from the recharge layout. Its single confirm button
		// reports through confirmCallBack.
		Dialog buySccdialog = new Dialog(context, R.style.dialogTheme);
		buySccdialog.setContentView(R.layout.dialog_recharge_scc);
		TextView payAllMoneyTv = (TextView) buySccdialog.findViewById(R.id.payAllMoneyTv);
		payAllMoneyTv.setText(payAllMoney + "");
		TextView tvCardNo = (TextView) buySccdialog.findViewById(R.id.tvCardNo);
		tvCardNo.setText(cardNo + "");
		TextView buyTimeTv = (TextView) buySccdialog.findViewById(R.id.buyTimeTv);
		buyTimeTv.setText(buyTime + "");
		Button btnSure = (Button) buySccdialog.findViewById(R.id.confirmBtn);
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				buySccdialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		buySccdialog.setCanceledOnTouchOutside(false);
		buySccdialog.setCancelable(false);
		buySccdialog.show();
	}

	/**
	 * @功能描述:查询餐卡结果
	 * @param context
	 * @param oneyuanNum
	 * @param towyuanNum
	 * @param dialogBtnCallBack
	 */
	public static void showBoardDialog(Context context, String oneyuanNum, String towyuanNum, final DialogBtnCallBack dialogBtnCallBack) {
		// The two buttons map to different callbacks: refund reports cancelCallBack and continue
		// reports confirmCallBack, so a caller tells the choices apart by which method runs.
		final Dialog boardDialog = new Dialog(context, R.style.dialogTheme);
		boardDialog.setContentView(R.layout.dialog_board);
		TextView boardOneyuanNumTv = (TextView) boardDialog.findViewById(R.id.boardOneyuanNumTv);
		boardOneyuanNumTv.setText(oneyuanNum + "");
		TextView boardTowyuanNumTv = (TextView) boardDialog.findViewById(R.id.boardTowyuanNumTv);
		boardTowyuanNumTv.setText(towyuanNum + "");
		boardDialog.findViewById(R.id.boardRefundBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boardDialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		boardDialog.findViewById(R.id.boardContinueBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boardDialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		boardDialog.setCanceledOnTouchOutside(false);
		boardDialog.setCancelable(false);
		boardDialog.show();
	}

	/**
	 * 查询电子现金结果
	 * 
	 * @param context
	 * @param cardNo
	 *            卡号
	 * @param tradeMoney
	 *            交易后余额
	 * @param dialogBtnCallBack
	 */
	public static void showBoardDialogWithVCard(Context context, String cardNo, String tradeMoney, final DialogBtnCallBack dialogBtnCallBack) {
		// Reuses the board view ids in a separate layout: the first value view receives cardNo and
		// the second receives tradeMoney, with the same refund-to-cancel and continue-to-confirm
		// mapping.
		final Dialog boardDialog = new Dialog(context, R.style.dialogTheme);
		boardDialog.setContentView(R.layout.dialog_board_vcard);
		TextView boardOneyuanNumTv = (TextView) boardDialog.findViewById(R.id.boardOneyuanNumTv);
		boardOneyuanNumTv.setText(cardNo + "");
		TextView boardTowyuanNumTv = (TextView) boardDialog.findViewById(R.id.boardTowyuanNumTv);
		boardTowyuanNumTv.setText(tradeMoney + "");
		boardDialog.findViewById(R.id.boardRefundBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boardDialog.dismiss();
				dialogBtnCallBack.cancelCallBack();
			}
		});
		boardDialog.findViewById(R.id.boardContinueBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boardDialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		boardDialog.setCanceledOnTouchOutside(false);
		boardDialog.setCancelable(false);
		boardDialog.show();
	}

	/**
	 * @功能描述:电子票退票
	 * @param context
	 * @param showMsg
	 *            "退票信息,退票单号"，无法拆分时两处都显示原文
	 * @param isShowCanncel
	 * @param dialogBtnCallBack
	 */
	public static void refundTicketDialog(Context context, String showMsg, boolean isShowCanncel, final DialogBtnCallBack dialogBtnCallBack) {
		// Splits showMsg at commas into the refund message and the order number. For example,
		// "ok,A1" gives "ok" and "A1", and "a,b,c" gives "a" and "b", dropping "c". "ok" alone has
		// no second part, and neither has "ok,", because split drops trailing empty strings.
		String refundMsg=null;
		String refundOddNumbers=null;
		try {
			String[] s = showMsg.split(",");
			refundMsg = s[0];
			refundOddNumbers = s[1];
		} catch (Exception e) {
			refundMsg=showMsg;
			refundOddNumbers=showMsg;
		}
		
		final Dialog refundDialog = new Dialog(context, R.style.dialogTheme);
		refundDialog.setContentView(R.layout.dialog_refund_scc);
		TextView refundMsgTv = (TextView) refundDialog.findViewById(R.id.refundMsg);
		refundMsgTv.setText(refundMsg + "");
		TextView refundOddNumbersTv = (TextView) refundDialog.findViewById(R.id.refundOddNumbersTv);
		refundOddNumbersTv.setText(refundOddNumbers + "");

		refundDialog.findViewById(R.id.refundConfirmBtn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refundDialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		// When the flag is false, no listener is set and visibility is left to the layout, so the
		// cancel button does nothing if the layout shows it.
		if (isShowCanncel) {
			refundDialog.findViewById(R.id.cancelBtn).setVisibility(View.VISIBLE);
			refundDialog.findViewById(R.id.cancelBtn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refundDialog.dismiss();
					dialogBtnCallBack.cancelCallBack();
				}
			});
		}
		refundDialog.setCanceledOnTouchOutside(false);
		refundDialog.setCancelable(false);
		refundDialog.show();
	}

	/**
	 * 无按钮的GIF提示对话框，可点击外部取消
	 * 
	 * @param context
	 * @param title
	 * @param msg
	 */
	public static void showNoButtonNoticeDialog(Context context, String title, String msg) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Same content as showNoButtonDialog but with the myDialog style, and cancelable through
		// the back key or an outside touch. No callback exists, so closing reports nothing.
		dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.dialog_nobutton);
		TextView msgTv = (TextView) dialog.findViewById(R.id.tvMsg);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
		msgTv.setText(msg + "");
		tvTitle.setText(title + "");
		GifView myGifView = (GifView) dialog.findViewById(R.id.gvNfcUnRead);
		myGifView.setGifImage(R.drawable.nfc_unread);
		myGifView.setGifImageType(GifView.GifImageType.COVER);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * @功能描述:美善任意门开通服务结果
	 * @param context
	 * @param openServiceCardNo
	 * @param openServiceSccTime
	 * @param dialogBtnCallBack
	 */
	public static void showOpenServiceSccDialog(Context context, String openServiceCardNo, String openServiceSccTime, final DialogBtnCallBack dialogBtnCallBack) {
		// A local dialog showing the card number and the time, with a single confirm button that
		// reports through confirmCallBack.
		Dialog openSccdialog = new Dialog(context, R.style.dialogTheme);
		openSccdialog.setContentView(R.layout.dialog_open_service_scc);
		TextView openServiceCardNoTv = (TextView) openSccdialog.findViewById(R.id.openServiceCardNoTv);
		TextView openServiceSccTimeTv = (TextView) openSccdialog.findViewById(R.id.openServiceSccTimeTv);
		openServiceCardNoTv.setText(openServiceCardNo + "");
		openServiceSccTimeTv.setText(openServiceSccTime + "");
		Button btnSure = (Button) openSccdialog.findViewById(R.id.confirmBtn);
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openSccdialog.dismiss();
				dialogBtnCallBack.confirmCallBack();
			}
		});
		openSccdialog.setCanceledOnTouchOutside(false);
		openSccdialog.setCancelable(false);
		openSccdialog.show();
	}

	/**
	 * Receives button results. confirmCallBack serves the confirm, sure, continue and
	 * refund-confirm buttons; cancelCallBack serves the cancel and board refund buttons. Each
	 * dialog is dismissed before either method runs.
	 */
	public interface DialogBtnCallBack {
		public void cancelCallBack();

		public void confirmCallBack();
	}
}
