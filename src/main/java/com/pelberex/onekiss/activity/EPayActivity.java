/*
 * Pays for an order in two steps. payRequest first asks BuyTicket to create the payment. Once the
 * user confirms in a dialog, payResult asks for the outcome and has the card written or the
 * tickets given to a friend. Amounts are in fen: payAmount is the sum of the lines, writeCardMoney
 * is the value put onto the card, and toPay subtracts any coupon from payAmount. Only a service
 * type 3 order started with an NFC tag goes through MSRecharge, together with a running failure
 * count. On success a summary dialog appears, and confirming it ends the screen.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.Eticket.BuyTicket;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.CouponsBean;
import com.pelberex.onekiss.bean.EPayBean;
import com.pelberex.onekiss.bean.PayRequestResponse;
import com.pelberex.onekiss.city.meishan.MSRecharge;
import com.pelberex.onekiss.order.callback.PayResultCallBack;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * 支付订单：显示订单内容，可选用优惠券(从CouponsActivity选择，实付金额减去券额)，选择支付方式，支付请求后查询支付结果，成功则写卡(或赠送给好友)。
 * 实体卡(service_type 3，带读卡时的Tag)经MSRecharge写卡，其余写SIM卡。
 * 订单完成时返回 RESULT_OK
 */
public class EPayActivity extends OneKissBaseActivity implements View.OnClickListener {
	/**
	 * Later steps read the service id from ePayBeans.get(0), so the list from the Intent must not
	 * be empty.
	 */
	private ArrayList<EPayBean> ePayBeans;
	private String cardAID;
	private String orderId;
	private String centerSeq;
	private String simNo;
	/**
	 * Is -1 when the extra is absent. Value 1 shows the gift button and the ticket summary; value
	 * 3 with a tag routes to MSRecharge.
	 */
	private int serviceType;
	private String userID;
	private String account;
	private String token;
	private RadioGroup radioGroup;
	/** 实付金额、写卡金额，单位分 **/
	private long payAmount = 0;
	/**
	 * Summed from PRICE, not from MONEY, so it can differ from payAmount. It is also sent without
	 * the coupon discount.
	 */
	private long writeCardMoney = 0;
	/** 1元、2元电子票张数 **/
	private int oneyuanNum = 0;
	private int towyuanNum = 0;
	/** 实体卡写卡失败次数，由MSRecharge决定重试或失败退款 **/
	private int failCount = 0;
	private static final int REQUEST_CODE_COUPON = 1;
	/** 选用的优惠券，null为不使用 **/
	private CouponsBean coupon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay);
		ApplicationController.getInstance().addCurrentActivity(this);
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText("支付订单")
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		ePayBeans = getIntent().getParcelableArrayListExtra("epay");
		cardAID = getIntent().getStringExtra("card_aid");
		orderId = getIntent().getStringExtra("OrderId");
		centerSeq = getIntent().getStringExtra("CenterSeq");
		simNo = getIntent().getStringExtra("SIMNO");
		serviceType = getIntent().getIntExtra("service_type", -1);
		userID = SharePreferenceManager.instance().getUserId(this);
		account = SharePreferenceManager.instance().getAccount(this);
		token = SharePreferenceManager.instance().getToken(this);
		initView();
	}

	@Override
	public void initView() {
		((TextView) findViewById(R.id.tv_service_name)).setText(getIntent().getStringExtra("service_name"));
		LinearLayout layoutETicket = (LinearLayout) findViewById(R.id.layout_eTicket);
		for (EPayBean ePayBean : ePayBeans) {
			int num = ePayBean.getETICKET_NUM();
			// A line with a count of zero or less adds nothing and gets no row.
			if (num <= 0) {
				continue;
			}
			// Adds MONEY times the count. For example, MONEY 180 and count 2 add 360 fen to
			// payAmount.
			payAmount += ePayBean.getMONEY() * num;
			// PRICE is widened to long before the multiplication, so the product is computed in
			// long.
			writeCardMoney += (long) ePayBean.getPRICE() * num;
			// Only face values of exactly 100 and 200 fen add to the one- and two-yuan counts. Any
			// other price still adds to both amounts but to neither count.
			if (ePayBean.getPRICE() == 100) {
				oneyuanNum += num;
			} else if (ePayBean.getPRICE() == 200) {
				towyuanNum += num;
			}
			View item = View.inflate(this, R.layout.list_pay_eticket_item, null);
			((TextView) item.findViewById(R.id.tv_payName)).setText(ePayBean.getNAME());
			((TextView) item.findViewById(R.id.tv_payNum)).setText("x" + num);
			((TextView) item.findViewById(R.id.tv_payMoney)).setText(getYuan(ePayBean.getMONEY() * num) + "元");
			layoutETicket.addView(item);
		}
		((TextView) findViewById(R.id.tv_money)).setText(getYuan(payAmount) + "元");
		findViewById(R.id.lay_coupons).setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.mRadioGroup);
		findViewById(R.id.btn_pay).setOnClickListener(this);
		View btnGave = findViewById(R.id.btn_gave);
		btnGave.setOnClickListener(this);
		// 只有电子票可以赠送，充值只能写入本机卡
		btnGave.setVisibility(serviceType == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay:
			payRequest(BuyTicket.ONE, "");
			break;
		case R.id.btn_gave:
			showGiveDialog();
			break;
		case R.id.lay_coupons:
			Intent intent = new Intent(this, CouponsActivity.class);
			// Passes the service id and the current coupon, which may be null, to CouponsActivity.
			intent.putExtra("service_id", ePayBeans.get(0).getSERVICE_ID());
			intent.putExtra(CouponsActivity.Coupon, coupon);
			startActivityForResult(intent, REQUEST_CODE_COUPON);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick keeps the previous coupon. An OK result without the extra sets coupon
		// to null, which empties the label and puts the total back to payAmount.
		if (requestCode == REQUEST_CODE_COUPON && resultCode == RESULT_OK && data != null) {
			coupon = (CouponsBean) data.getSerializableExtra(CouponsActivity.Coupon);
			((TextView) findViewById(R.id.tv_Coupons)).setText(coupon == null ? ""
					: coupon.getCOUPON_NAME() + " -" + getYuan(coupon.getCOUPON_MONEY()) + "元");
			((TextView) findViewById(R.id.tv_money)).setText(getYuan(toPay()) + "元");
		}
	}

	/**
	 * 实付金额(分)：订单金额减去优惠券金额，不小于0
	 */
	private long toPay() {
		// For example, payAmount 500 with a 800-fen coupon gives 0; 500 with a 200-fen coupon
		// gives 300.
		return coupon == null ? payAmount : Math.max(0, payAmount - coupon.getCOUPON_MONEY());
	}

	private void showGiveDialog() {
		final EditText etPhone = new EditText(this);
		etPhone.setInputType(InputType.TYPE_CLASS_PHONE);
		etPhone.setHint("请输入好友手机号");
		new AlertDialog.Builder(this).setTitle("赠送给好友").setView(etPhone)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String phone = etPhone.getText().toString().trim();
						// An empty number shows a toast, and the dialog still closes without
						// paying.
						if (StringUtils.isEmpty(phone)) {
							ToastUtils.showToast(EPayActivity.this, "请输入好友手机号", Toast.LENGTH_SHORT);
						} else {
							// BuyTicket.TOW sends the friend's number as recvAcc. The pay button
							// uses ONE with an empty recvAcc.
							payRequest(BuyTicket.TOW, phone);
						}
					}
				}).show();
	}

	/**
	 * 支付方式：1 银联，2 成都银行，3 微信，5 支付宝
	 */
	private String getPayment() {
		// The default branch covers the bank card button, no selection and any unknown id, and
		// returns "1".
		switch (radioGroup.getCheckedRadioButtonId()) {
		case R.id.bankChengduRadioButton:
			return "2";
		case R.id.weChatPayRadioButton:
			return "3";
		case R.id.payTreasureRadioButton:
			return "5";
		default:
			return "1";
		}
	}

	/**
	 * 支付请求，成功后等用户在支付渠道完成支付再查询结果
	 */
	private void payRequest(final String useType, final String recvAcc) {
		final String payment = getPayment();
		String serviceId = ePayBeans.get(0).getSERVICE_ID() + "";
		// -1 is sent when no coupon is chosen.
		int couponId = coupon == null ? -1 : coupon.getCOUPON_ID();
		// The discounted toPay is what gets charged here.
		BuyTicket.payRequest(this, userID, account, token, serviceId, centerSeq, orderId, couponId,
				toPay() + "", payment, new BuyTicket.ApplyPayCallBack() {

					@Override
					public void result(String code, String msg, PayRequestResponse response) {
						// Only the success code goes on. The result query runs only after the user
						// taps the confirm button, on their word that payment is done.
						if (code.equals(BuyTicket.SCC)) {
							MyDialog.showHintDialog(EPayActivity.this, "请完成支付后点击“已支付”", "取消", "已支付", true,
									new MyDialog.DialogBtnCallBack() {

										@Override
										public void confirmCallBack() {
											payResult(payment, useType, recvAcc);
										}

										@Override
										public void cancelCallBack() {
										}
									});
						}
					}
				});
	}

	/**
	 * 查询支付结果，已支付则写卡或赠送
	 */
	private void payResult(String payment, final String useType, String recvAcc) {
		Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// A type 3 order without the tag extra falls through to the BuyTicket path like every
		// other type.
		if (serviceType == 3 && tag != null) {
			// failCount is passed by value, so each new attempt reports how many card writes have
			// failed so far.
			MSRecharge.instance().payresult(this, serviceType, ePayBeans.get(0).getSERVICE_ID() + "", tag, cardAID, simNo,
					userID, account, token, centerSeq, orderId, payment, useType, recvAcc, writeCardMoney + "", failCount,
					new PayResultCallBack() {

						@Override
						public void result(String code, String msg, String buyOrderId) {
							if (code.equals(MSRecharge.RCARD_WRITE_FAIL)) {
								// Only a write failure raises the count; other error codes leave
								// it unchanged.
								failCount++;
							}
							// buyTime is read from a static field of MSRecharge when the callback
							// runs, not when the request is made.
							payDone(code.equals(MSRecharge.SCC), msg, useType, MSRecharge.buyTime);
						}
					});
			return;
		}
		BuyTicket.payresult(this, cardAID, userID, account, token, centerSeq, orderId, payment,
				useType, recvAcc, writeCardMoney + "", oneyuanNum + "", towyuanNum + "", new BuyTicket.BuyCallBack() {

					@Override
					public void result(String code, String msg, String buyOrderId) {
						payDone(code.equals(BuyTicket.SCC), msg, useType, BuyTicket.buyTime);
					}
				});
	}

	/**
	 * 写卡(赠送)结果：失败提示，成功显示结果框，确认后返回 RESULT_OK
	 */
	private void payDone(boolean succ, String msg, String useType, String buyTime) {
		// On failure the user stays on this page with the same order and coupon and can tap pay
		// again.
		if (!succ) {
			ToastUtils.showToast(EPayActivity.this, msg + "", Toast.LENGTH_LONG);
			return;
		}
		MyDialog.DialogBtnCallBack finishCallBack = new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				// RESULT_OK is set only when the success dialog is confirmed; its cancel button
				// leaves the page open.
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void cancelCallBack() {
			}
		};
		// Type 1 gets the ticket dialog with the one- and two-yuan counts; all other types get the
		// recharge dialog with the SIM number.
		if (serviceType == 1) {
			MyDialog.showBuySccDialog(EPayActivity.this, msg, useType, getYuan(toPay()),
					oneyuanNum + "", towyuanNum + "", buyTime, finishCallBack);
		} else {
			MyDialog.showRechargeSccDialog(EPayActivity.this, msg, getYuan(toPay()), simNo,
					buyTime, finishCallBack);
		}
	}

	/**
	 * 分转元
	 */
	private String getYuan(long fen) {
		// For example, 1250 fen becomes "12.50", and the "#0.00" pattern turns 100 into "1.00".
		return new DecimalFormat("#0.00").format(MathExtend.divide(fen, 100.0, 2));
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}
}
