/*
 * Lets the user choose how many of their electronic tickets for one service to refund. After a
 * login check, it fetches the ticket detail for the service_id extra. It then reads the card
 * amount on a background thread by sending an APDU command to the card AID. processingAmount
 * splits that amount across the ticket types to find how many of each are held, and builds one row
 * per held type. Each row's quantity editor updates a per-row subtotal map, the grand total and
 * the EPayBean list that the refund button hands to RefundTicket.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.Eticket.RefundTicket;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.EPayBean;
import com.pelberex.onekiss.bean.ETicket;
import com.pelberex.onekiss.bean.ETicketDetail;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.CustomEditTicketNumView;
import com.pelberex.onekiss.view.custom.UserDefineScrollView;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RefundTicketActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;
	private LinearLayout ll_eticket;
	private UserDefineScrollView sv_contentView;
	private TextView tvTotal;
	private Button btnRefund;

	private int service_id;
	private ETicketDetail eTicketDetail;

	private List<ETicket> eTickets;// 支持服务电子票列表
	/**
	 * Maps each row's tag to its discounted subtotal in fen; fillTotalPriceView sums the values,
	 * so a row that was never edited adds nothing.
	 */
	HashMap<Integer, Integer> totalHashMap = new HashMap<Integer, Integer>();

	/**
	 * One EPayBean per displayed ticket type, carrying the chosen refund count; this is the list
	 * RefundTicket receives.
	 */
	private ArrayList<EPayBean> ePayBeans = new ArrayList<EPayBean>();

	/**
	 * Starts true and is set again when the card read finishes: false when the read returned
	 * nothing, which then blocks the refund button.
	 */
	private boolean getETicketMoneyScc = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refundticket);
		activity = this;
		initTitleBar();
		initView();
		initEvent();
		
		String token = SharePreferenceManager.instance().getToken(RefundTicketActivity.this);
		//登录
		if(StringUtils.isEmptyNull(token)){
			Intent intent = getIntent();
			intent.setClass(RefundTicketActivity.this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		}else{
			getBuyETicketDetail();
		}
		
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.text_refund_ticket)).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void initView() {
		tvTotal = (TextView) findViewById(R.id.tv_total);
		btnRefund = (Button) findViewById(R.id.btn_refund);
		btnRefund.setOnClickListener(this);
		ll_eticket = (LinearLayout) findViewById(R.id.ll_eticket);
		sv_contentView = (UserDefineScrollView) findViewById(R.id.sv_contentView);

		// -1 is the default when the caller passes no service id; it is still sent as serviceId in
		// the detail request.
		service_id = getIntent().getIntExtra("service_id", -1);

		tvTotal.setText("0.00元");

	}

	private void fillData(ETicketDetail eTicketDetail) {

		ll_eticket.removeAllViews();
		sv_contentView.setVisibility(View.VISIBLE);

		// Stored before the card read starts, because processingAmount reads this field when the
		// read completes.
		eTickets = eTicketDetail.getEtickets();
		// 异步获取卡内的总金额，然后按电子类型去减，获取每种类型的退票数
		getETicketMoney(eTicketDetail.getCARD_AID());
	}

	private View setTicketView(final ETicket eTicket, int i) {

		View view = View.inflate(this, R.layout.list_item_refund_eticket, null);
		ImageView iv_logo = (ImageView) view.findViewById(R.id.iv_logo);

		TextView tvTicketName = (TextView) view.findViewById(R.id.tv_ticketName);
		TextView tvValidityTime = (TextView) view.findViewById(R.id.tv_ticketValidityTime);
		LinearLayout ll_editETicketNum = (LinearLayout) view.findViewById(R.id.ll_editETicketNum);
		final TextView tvDiscountSubTotal = (TextView) view.findViewById(R.id.tvDiscountSubTotal);
		final TextView tvSubTotal = (TextView) view.findViewById(R.id.tvSubTotal);
		tvSubTotal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		// The tag is the row's index among displayed rows; the quantity editor echoes it back as
		// the key into totalHashMap.
		view.setTag(i);

		VolleyNetworkHelper.loadImageByVolley(this, eTicket.getETICKET_PIC(), iv_logo, R.drawable.square, R.drawable.square);
		tvTicketName.setText(eTicket.getETICKET_NAME());
		tvValidityTime.setText(eTicket.getBUY_NUM() + "张");

		tvDiscountSubTotal.setText("0.00元");
		tvSubTotal.setText("0.00元");
		fillTotalPriceView();
		// 会传0张类型
		fillETicketBeans(eTicket.getSERVICE_ETICKET_ID(), 0, eTicket.getDISCOUNT_PRICE(), eTicket.getPRICE(), eTicket.getETICKET_NAME(), eTicketDetail.getSERVICE_ID());

		// The editor is given both prices, the row tag and the count that processingAmount derived
		// from the card amount.
		CustomEditTicketNumView customEditTicketNumView = new CustomEditTicketNumView(this, eTicket.getPRICE(), eTicket.getDISCOUNT_PRICE(), i, eTicket.getBUY_NUM());

		customEditTicketNumView.setETicketPriceCallBack(new CustomEditTicketNumView.ETicketPriceCallBack() {

			@Override
			public void resultData(int tag, int num, int allPrice, int allDiscount_Price) {
				tvDiscountSubTotal.setText(getYuan(allDiscount_Price) + "元");
				tvSubTotal.setText(getYuan(allPrice) + "元");
				// Putting by tag keeps one subtotal per row, so repeated edits overwrite rather
				// than add up.
				totalHashMap.put(tag, allDiscount_Price);
				fillTotalPriceView();

				fillETicketBeans(eTicket.getSERVICE_ETICKET_ID(), num, eTicket.getDISCOUNT_PRICE(), eTicket.getPRICE(), eTicket.getETICKET_NAME(), eTicketDetail.getSERVICE_ID());
			}
		});

		ll_editETicketNum.addView(customEditTicketNumView);

		return view;
	}

	private void fillETicketBeans(int eticket_id, int num, long money, int parMoney, String name, int service_id) {
		EPayBean ePayBean = new EPayBean(eticket_id, name, money, parMoney, num, service_id);
		// indexOf relies on EPayBean.equals: an entry equal to the new bean is replaced with the
		// new count, so the zero-count bean added when the row was built is the one later
		// overwritten.
		int index = ePayBeans.indexOf(ePayBean);
		if (index >= 0) {
			ePayBeans.set(index, ePayBean);
		} else {
			ePayBeans.add(ePayBean);
		}
	}

	/**
	 * 重写总价文字
	 */
	private void fillTotalPriceView() {
		int totalPrice = 0;
		// With an empty map the total text is left as it is, which is why callers reset it to
		// 0.00元 themselves.
		if (totalHashMap != null && totalHashMap.size() > 0) {
			Iterator<Map.Entry<Integer, Integer>> iterator = totalHashMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				Integer price = entry.getValue();
				totalPrice += price.intValue();
			}
			tvTotal.setText(getYuan(totalPrice) + "元");
		}

	}

	/**
	 * 获取以元为精度
	 * 
	 * @param fen 以分为单位的金额
	 */
	private String getYuan(int fen) {
		String s = null;
		// Example: 1250 fen divides to 12.5 and formats as 12.50; a negative amount such as -5
		// skips the conversion and comes back as "-5".
		if (fen >= 0) {
			double x = MathExtend.divide(fen, 100.0, 2);
			DecimalFormat df = new DecimalFormat("#0.00");
			s = df.format(x);
		} else {
			s = String.valueOf(fen);
		}
		return s;
	}

	/**
	 * 请求服务的电子票购票详情
	 */
	private void getBuyETicketDetail() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		params.put("serviceId", service_id + "");
		VolleyNetworkHelper.doPostResultString(this, ServiceUrlConstant.ETICKET_DETAIL, params, "正在加载，请稍等", new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String res) {
				// Kept in the field because setTicketView and the refund click later read its
				// service id and card AID.
				eTicketDetail = JSON.parseObject(res, ETicketDetail.class);

				if (eTicketDetail != null) {
					fillData(eTicketDetail);
				} else {
					ToastUtils.showToast(RefundTicketActivity.this,"购票详情数据为空", Toast.LENGTH_SHORT);
				}

			}

			@Override
			public void ErrorResponse(String code, String msg) {

			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
			}
		});
	}

	private void initEvent() {

	}

	private boolean isHasTickets() {
		boolean flag = false;
		// True when at least one bean has a positive count; the zero-count beans of unedited rows
		// don't count.
		if (ePayBeans != null && ePayBeans.size() > 0) {
			for (EPayBean ePayBean : ePayBeans) {
				if (ePayBean.getETICKET_NUM() > 0) {
					flag = true;
				}
			}
		}

		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_refund:
			if (!getETicketMoneyScc) {
				ToastUtils.showToast(activity, "获取购票数量失败，不能退票", Toast.LENGTH_SHORT);
				break;
			}
			if (isHasTickets()) {

				String aid = eTicketDetail.getCARD_AID();
				String ServiceId = service_id + "";
				String UserID = SharePreferenceManager.instance().getUserId(this);
				String Account = SharePreferenceManager.instance().getAccount(this);
				String Token = SharePreferenceManager.instance().getToken(this);

				RefundTicket.refundTicket(this, aid, UserID, Account, Token, ServiceId, ePayBeans, new RefundTicket.RefundTicketCallBack() {

					@Override
					public void result(String code, String msg) {
						// Only the success code leads to the dialog.
						if (code.equals(RefundTicket.SCC)) {
							refundSccDialog(msg);
						}
					}
				});
			} else {
				ToastUtils.showToast(this, "请选择退票数量", Toast.LENGTH_LONG);
			}
			break;

		default:
			break;
		}
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return for request code 1 loads the detail; any other result leaves
		// the screen without data loaded.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				getBuyETicketDetail();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 获取卡内电子金额
	 * 
	 * @param AID 卡应用AID
	 */
	private void getETicketMoney(String AID) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String s = "";
				try {
					// Runs on the background thread; an IOException leaves the empty string, which
					// onPostExecute treats as a failed read.
					s = SIMCardUtil.getInstance().sendApduCommand(AID, "805c000204");
				} catch (IOException e) {
					
				}
				return s;
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Runs on the UI thread after the read, whether or not the read succeeded.
				SIMCardUtil.getInstance().closeChannel();
				if (result.equals("")) {
					getETicketMoneyScc = false;
				} else {
					getETicketMoneyScc = true;
					// The reply is parsed as a hexadecimal integer and used as an amount in the
					// same units as the ticket prices.
					int money = Integer.parseInt(result, 16);
					processingAmount(money);
				}
			}
		};

		task.execute();
	}

	// 在卡内金额减退票
	private void processingAmount(int money) {
		System.out.println("---卡内总金额----->" + money);

		// 电子票按大小排列，再按优先级减电子票
		eTicketsSort();

		// Each type, in sorted order, takes as many whole tickets as the remaining amount allows.
		// Example with prices 300 then 100 and an amount of 700: 700/300 = 2 leaves 100, then
		// 100/100 = 1 leaves 0, and any later types are set to 0. If the amount never reaches 0,
		// every type keeps its quotient and the remainder is dropped.
		int size = eTickets.size();
		for (int i = 0; i < size; i++) {
			int yu = money / eTickets.get(i).getPRICE();
			eTickets.get(i).setBUY_NUM(yu);
			money = money - eTickets.get(i).getPRICE() * yu;
			if (money == 0) {
				for (int j = i + 1; j < size; j++) {
					eTickets.get(j).setBUY_NUM(0);
				}
				break;
			}
		}

		// Views, subtotals, beans and total are reset before rebuilding, so a reload after a
		// refund starts from zero.
		ll_eticket.removeAllViews();
		totalHashMap.clear();
		ePayBeans.clear();
		tvTotal.setText("0.00元");

		int i = 0;
		if (eTickets != null && eTickets.size() > 0) {
			for (ETicket eTicket : eTickets) {
				// Only types with a positive derived count get a row, and i counts those rows so
				// the tags stay consecutive.
				if (eTicket != null && eTicket.getBUY_NUM() > 0) {
					View view = setTicketView(eTicket, i);
					ll_eticket.addView(view);
					i++;
				}
			}
		}

		// With no rows, the refund button is hidden.
		if (i == 0) {
			btnRefund.setVisibility(View.GONE);
		} else {
			btnRefund.setVisibility(View.VISIBLE);
		}

	}

	// 电子票按大小排列
	private void eTicketsSort() {
		// The order comes from ETicket's own compareTo, which decides which types processingAmount
		// fills first.
		Collections.sort(eTickets);
	}

	// 退票成功提示
	private void refundSccDialog(String msg) {
		String s = null;
		if (msg == null || msg.equals("")) {
			s = "退票已受理";
		} else {
			s = msg;
		}

		// Confirm closes the screen; cancel reloads the ticket detail, which runs the card read
		// again and rebuilds the rows.
		MyDialog.refundTicketDialog(activity, s, false, new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				finish();
			}

			@Override
			public void cancelCallBack() {
				// 获取退票后的电子票列表
				getBuyETicketDetail();
			}

		});

	}

}
