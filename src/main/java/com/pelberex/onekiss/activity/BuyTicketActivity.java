/*
 * Runs the e-ticket purchase screen. On start it checks the stored token: with no token it opens
 * login for a result, and otherwise it posts the service id to fetch the ticket detail. Each
 * ticket in that detail becomes a row with a quantity editor. Each quantity change updates the row
 * subtotals, a map of discounted subtotals keyed by row index, and the ePayBeans list that later
 * carries the order. The pay button either resumes a stored unfinished transaction or reads the
 * SIM number in the background, submits the order and opens EPayActivity for a result. RESULT_OK
 * from login or payment reloads the detail.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Context;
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
import com.pelberex.onekiss.Eticket.BuyTicket;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.EPayBean;
import com.pelberex.onekiss.bean.ETicket;
import com.pelberex.onekiss.bean.ETicketDetail;
import com.pelberex.onekiss.bean.GoodsInfo;
import com.pelberex.onekiss.bean.SubmitOrderRequest;
import com.pelberex.onekiss.bean.SubmitOrderResponse;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.CustomEditTicketNumView;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;
import com.pelberex.onekiss.view.custom.UserDefineScrollView;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 电子票务服务界面（票务购买界面面）
 * @项目名称 OneKiss
 * @包名 com.pelberex.onekiss.activity
 * @类名 BuyTicketActivity
 */
public class BuyTicketActivity extends OneKissBaseActivity implements
		View.OnClickListener {

	/**
	 * 返回码
	 */
	private final static int REQUEST_CODE_BUYTICKET = 0x1001;

	/**
	 * Set in onCreate before any task starts; the async callbacks and order methods use it as
	 * their Context.
	 */
	private Activity activity;

	/**
	 * Progress message that refund passes to BuyTicket.payCompletion; it is public static because
	 * refund is static too.
	 */
	public static final String dialogMsg = "请求退款中";
	
	private final String GET_SIM_NO = "获取信息中";
	private final String GET_SIM_NO_FAIL = "获取信息失败";

	// 合计
	private TextView tvTotal;
	// 卡号
	private TextView tv_vcardNo;
	// 金额
	private TextView tv_ticketMoney;
	// 服务logo
	private ImageView iv_logo;
	// 动态添加电子票tab的线性布局
	private LinearLayout ll_eticket;
	// 立即购买
	private Button btnPay;

	/**
	 * Assigned in the detail success callback before fillData runs, because setTicketView reads
	 * its service id for every row.
	 */
	ETicketDetail eTicketDetail;
	
	List<ETicket> eTickets;

	/**
	 * Holds one entry per ticket type, with the chosen quantity and both prices, and is later sent
	 * to EPayActivity as a parcelable list. fillETicketBeans replaces entries in place, so whether
	 * an update replaces or appends depends on how EPayBean equality matches two entries.
	 */
	private ArrayList<EPayBean> ePayBeans = new ArrayList<EPayBean>();

	// 自定义添加布局
	private UserDefineScrollView sv_contentView;

	/**需要访问接口的参数**/
	private int service_id;//服务id
	/**
	 * These three values and service_id come from the launching Intent in initView; a missing
	 * string extra leaves null here.
	 */
	private String cardAID = "";
	private String serviceName = "";//服务名称
	private int service_type = -1;//服务类型
	
	/**
	 * Maps a row index, starting at 1, to that row's discounted subtotal in fen;
	 * fillTotalPriceView sums the values to get the total.
	 */
	private HashMap<Integer, Integer> totalHashMap = new HashMap<Integer, Integer>();

	private SFProgrssDialog m_customProgrssDialog = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before the token check, because getBuyETicketDetail posts service_id,
		// which initView reads from the Intent.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyticket);
		initTitleBar();
		activity = this;
		initView();
		initEvent();
		String token = SharePreferenceManager.instance().getToken(this);
		if (StringUtils.isEmptyNull(token)) {
			Intent intent = getIntent();
			// Reuses this activity's own Intent so login receives the same extras; request code 1
			// matches the login case in onActivityResult, which reloads the detail after a
			// successful login.
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		} else {
			getBuyETicketDetail();
		}
		
		// Registers this screen with the application-wide activity tracker.
		ApplicationController.getInstance().addCurrentActivity(
				BuyTicketActivity.this);
	}
	
  private void initTitleBar() {
    // Back arrow in the title bar simply finishes the screen.
    new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
    		.setTitleText(getString(R.string.text_buy_ticket))
    		.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
  }

	/**
	 * @Title: initView
	 * @Description: 初始变量及控件
	 */
	@Override
	public void initView() {

		// Binds views, hooks the pay button and reads the launch extras; the amount labels start
		// at zero until the detail and card balance arrive.
		tvTotal = (TextView) findViewById(R.id.tv_total);

		// 卡号
		tv_vcardNo = (TextView) findViewById(R.id.tv_vcardNo);
		// 金额
		tv_ticketMoney = (TextView) findViewById(R.id.tv_ticketMoney);
		// 服务logo
		iv_logo = (ImageView) findViewById(R.id.iv_logo);
		// 立即购买
		btnPay = (Button) findViewById(R.id.btn_toPay);
		btnPay.setOnClickListener(this);
		
		// 动态添加电子票视图的线性布局
		ll_eticket = (LinearLayout) findViewById(R.id.ll_eticket);

		// 自定义添加布局
		sv_contentView = (UserDefineScrollView) findViewById(R.id.sv_contentView);

		// 接受参数
		service_id = getIntent().getIntExtra("service_id", -1);
		cardAID = getIntent().getStringExtra("card_aid");// 服务AID号
		serviceName = getIntent().getStringExtra("service_name");// 服务名称
		service_type = getIntent().getIntExtra("service_type", -1);// 服务类型

		tv_ticketMoney.setText("0.00");
		tvTotal.setText("0.00元");
	}
	
	/**
	 * @Title: fillData
	 * @Description: 通过解析json得到票据详细信息，然后在页面填写数据
	 */
	private void fillData(ETicketDetail eTicketDetail) {
		// Resets the total, the rows and the subtotal map so that a reload after login or payment
		// does not stack old rows or old sums. ePayBeans is not cleared here; each row
		// re-registers its ticket with quantity 0 in setTicketView.
		tvTotal.setText("0.00元");
		ll_eticket.removeAllViews();
		totalHashMap.clear();
		
		sv_contentView.setVisibility(View.VISIBLE);
		btnPay.setVisibility(View.VISIBLE);
		if (eTicketDetail.getSERVICE_LOGO() != null) {
			VolleyNetworkHelper.loadImageByVolley(this, eTicketDetail.getSERVICE_LOGO(), iv_logo,
					R.drawable.square, R.drawable.square);
		}
		tv_vcardNo.setText(eTicketDetail.getVCARD_NO());
		VolleyNetworkHelper.loadImageByVolley(this, eTicketDetail.getSERVICE_LOGO(), iv_logo, R.drawable.square, R.drawable.square);
		
		eTickets = eTicketDetail.getEtickets();
		if (eTickets != null && eTickets.size() > 0) {
			// Row indices start at 1, so the first ticket gets tag 1; the same number is the view
			// tag and the key into totalHashMap.
			int index = 0;
			for (ETicket eTicket : eTickets) {
				index++;
				View view = setTicketView(eTicket, index);
				ll_eticket.addView(view);
			}
		}
		// Reads the card balance in the background using the card AID from the detail, then writes
		// it into tv_ticketMoney.
		getETicketMoney(eTicketDetail.getCARD_AID(), tv_ticketMoney);
	}

	/**
	 * Inflates one ticket row and wires its quantity editor to the row labels, the total and
	 * ePayBeans.
	 */
	private View setTicketView(final ETicket eTicket, final int index) {
		View view = View.inflate(this, R.layout.list_item_buy_eticket, null);

		TextView tvTicketName = (TextView) view.findViewById(R.id.tv_ticketName);

		LinearLayout ll_editETicketNum = (LinearLayout) view.findViewById(R.id.ll_editETicketNum);

		final TextView tvDiscountSubTotal = (TextView) view.findViewById(R.id.tvDiscountSubTotal);
		final TextView tvSubTotal = (TextView) view.findViewById(R.id.tvSubTotal);
		// The original-price subtotal is drawn struck through, and the discounted subtotal beside
		// it is the amount that counts toward the total.
		tvSubTotal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		view.setTag(index);

		tvTicketName.setText(eTicket.getETICKET_NAME());
		
		tvDiscountSubTotal.setText("0.00元");
		tvSubTotal.setText("0.00元");

		// Registers the ticket with quantity 0 so every ticket type is present in ePayBeans before
		// the user changes anything.
		fillETicketBeans(eTicket.getSERVICE_ETICKET_ID(), 0, eTicket.getDISCOUNT_PRICE(), eTicket.getPRICE(), eTicket.getETICKET_NAME(), eTicketDetail.getSERVICE_ID());

		// 编辑电子票数量视图
		CustomEditTicketNumView customEditTicketNumView = new CustomEditTicketNumView(
				this, eTicket.getPRICE(), eTicket.getDISCOUNT_PRICE(), index, -1);
		// Amounts arrive in fen and go through getYuan; for example, allDiscount_Price 300 is
		// shown as "3.00元".
		customEditTicketNumView.setETicketPriceCallBack(new CustomEditTicketNumView.ETicketPriceCallBack() {

			@Override
			public void resultData(int tag, int eticketNum,	int allPrice, int allDiscount_Price) {
				tvDiscountSubTotal.setText(getYuan(allDiscount_Price) + "元");
				tvSubTotal.setText(getYuan(allPrice) + "元");

				// put overwrites the row's earlier value, so the map always holds the latest
				// subtotal per row rather than a running sum.
				totalHashMap.put(tag, allDiscount_Price);

				fillTotalPriceView();
				
				fillETicketBeans(eTicket.getSERVICE_ETICKET_ID(), eticketNum,
						eTicket.getDISCOUNT_PRICE(), eTicket.getPRICE(), eTicket.getETICKET_NAME(),
						eTicketDetail.getSERVICE_ID());
			}
		});
		ll_editETicketNum.addView(customEditTicketNumView);

		return view;
	}

	/**
	 * Argument order matters: money is the discount price and price is the original price, and
	 * they are passed to the EPayBean constructor in that order along with the name and quantity.
	 */
	private void fillETicketBeans(int eticketId, int eticketNum, long money,
			int price, String name, int service_id) {
		EPayBean ePayBean = new EPayBean(eticketId, name, money, price,
				eticketNum, service_id);
		int index = ePayBeans.indexOf(ePayBean);
		if (index >= 0) {
			ePayBeans.set(index, ePayBean);
		} else {
			ePayBeans.add(ePayBean);
		}
	}

	/**
	 * Sums all row subtotals into the total label. When the map is empty the label is left as it
	 * is, which after fillData is "0.00元".
	 */
	private void fillTotalPriceView() {
		int totalPrice = 0;
		if (totalHashMap != null && totalHashMap.size() > 0) {
			Iterator<Map.Entry<Integer, Integer>> iterator = totalHashMap
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, Integer> entry = iterator.next();
				Integer price = entry.getValue();
				totalPrice += price;
			}

			tvTotal.setText(getYuan(totalPrice) + "元");
		}
	}

	/**
	 * Converts fen to yuan with two decimals: 1234 becomes 12.34 and is formatted as "12.34", and
	 * 5 becomes "0.05". A negative value is returned unformatted, so -5 gives "-5".
	 */
	private String getYuan(int fen) {
		String money = "";
		if (fen >= 0) {
			double divide = MathExtend.divide(fen, 100.0, 2);
			DecimalFormat df = new DecimalFormat("#0.00");
			money = df.format(divide);
		} else {
			money = String.valueOf(fen);
		}
		return money;
	}

	/**
	 * @Title: getBuyETicketDetail
	 * @Description: 通过服务id获取购票信息
	 */
	private void getBuyETicketDetail() {
		// Request body for the detail endpoint: user id and token from stored preferences, plus
		// the service id as text (-1 when the extra was missing).
		Map<String, String> params = new HashMap<String, String>();

		params.put("userId", SharePreferenceManager.instance().getUserId(this));// 用户id
		params.put("token", SharePreferenceManager.instance().getToken(this));// 用户口令
		params.put("serviceId", service_id + "");// 服务商户id

		VolleyNetworkHelper.doPostResultString(BuyTicketActivity.this,
				ServiceUrlConstant.ETICKET_DETAIL, params, "正在加载，请稍等",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						// The response string is parsed with fastjson. A null result only shows a
						// toast and leaves the screen empty, while server or network errors close
						// the screen.
						eTicketDetail = JSON.parseObject(res,
								ETicketDetail.class);
						 if (eTicketDetail != null) {
							 fillData(eTicketDetail);
						 } else {
							 ToastUtils.showToast(BuyTicketActivity.this, "购票详情数据为空", Toast.LENGTH_SHORT);	 
						 }
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						BuyTicketActivity.this.finish();
					}

					@Override
					public void NetErrorResponse() {
						BuyTicketActivity.this.finish();
					}
				});
	}

	private void initEvent() {
	}

	/**
	 * @Title: onClick
	 * @Description: 点击事件
	 */
	@Override
	public void onClick(View v) {
		// Only the pay button is handled here.
		int id = v.getId();
		switch (id) {
		case R.id.btn_toPay:// 下一步----购买电子票
			// A non-empty stored abnormal transaction takes precedence. The user cannot start a
			// new purchase until buyTicketAbnormalTransaction resolves and clears that record.
			String str = SharePreferenceManager.instance()
					.getAbnormalTransaction(this);
			if (!StringUtils.isEmpty(str)) {// 存在未完成的交易
				buyTicketAbnormalTransaction();
			} else {// 正常交易
				if (isHasTickets()) {
					getSimNOTask();
				} else {
					ToastUtils.showToast(BuyTicketActivity.this, "请选择购买数量", Toast.LENGTH_LONG);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Demo path: opens EPayActivity with empty order fields and no SIM number. It is started
	 * without a result, so returning from it does not reload the detail.
	 */
	private void demoSubmit() {
		Intent intent = getIntent();
		intent.setClass(this, EPayActivity.class);
		intent.putParcelableArrayListExtra("epay", ePayBeans);
		intent.putExtra("card_aid", cardAID);
		intent.putExtra("OrderId", "");
		intent.putExtra("OrderTime", "");
		intent.putExtra("CenterSeq", "");
		intent.putExtra("service_name", serviceName);
		intent.putExtra("service_type", service_type);
		intent.putExtra("SIMNO", "");
		startActivity(intent);
	}
	
	/**
	 * Returns true as soon as any ticket type has a quantity above 0; all zeros, or an empty list,
	 * gives false.
	 */
	private boolean isHasTickets() {
		boolean flag = false;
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
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; a cancelled login or payment leaves the screen as it was.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1: // 登录返回
			case REQUEST_CODE_BUYTICKET:
				getBuyETicketDetail();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Keeps the dialog handle so dismissDialog hides the same instance that was shown.
	 */
	private void showDialog(Context context, String msg) {
		m_customProgrssDialog = ProgressDialogUtils.showCustomProgrssDialog(context, msg);
	}

	private void dismissDialog() {
		ProgressDialogUtils.hideCustomProgressDialog(m_customProgrssDialog);
	}

	private void getSimNOTask() {
		// Reads the SIM number off the UI thread while a progress dialog is shown. Any exception
		// becomes an empty string, so the failure branch in onPostExecute sees "".
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showDialog(activity, GET_SIM_NO);
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String simNO = "";
				try {
					// 读取SIM卡号
					simNO = SIMCardUtil.getInstance().sendApduCommand(cardAID, "00b0950c08");
				} catch (Exception e) {
					simNO = "";
				}
				return simNO;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The card channel is closed on the UI thread after the read, whether or not the
				// read succeeded.
				SIMCardUtil.getInstance().closeChannel();
				dismissDialog();
				
				// With the demo flag set, the order skips the server whatever the read returned;
				// otherwise an empty SIM number only shows a toast.
				if (ApplicationController.isDemoVersion) {
					demoSubmit();
				} else {
					if (result.equals("")) {
						ToastUtils.showToast(activity, GET_SIM_NO_FAIL,
								Toast.LENGTH_SHORT);
					} else {
						submitOrder(result);
					}
				}
			}

		};
		task.execute();
	}

	/**
	 * Builds the order from stored credentials and the SIM number. It adds one GoodsInfo for each
	 * ticket type with a quantity above 0 and skips types left at 0.
	 */
	private void submitOrder(final String simNO) {
		String userID = SharePreferenceManager.instance().getUserId(activity);
		String account = SharePreferenceManager.instance().getAccount(activity);
		String token = SharePreferenceManager.instance().getToken(activity);

		SubmitOrderRequest orderRequest = new SubmitOrderRequest();
		orderRequest.UserID = userID;// 用户ID
		orderRequest.Account = account;// 卡号
		orderRequest.Token = token;// token
		orderRequest.ServiceId = service_id + "";// 服务ID
		orderRequest.CardId = simNO;// SIM卡号
		orderRequest.RqstType = "1";// 请求类型
		// 商品信息
		int size = ePayBeans.size();
		for (int i = 0; i < size; i++) {
			EPayBean ePayBean = ePayBeans.get(i);
			int num = ePayBean.getETICKET_NUM();
			if (num > 0) {
				// Goods value uses the original price, not the discount price. For example, a
				// price of 500 fen and 3 tickets give "1500".
				long price = ePayBean.getPRICE() * num;

				GoodsInfo goodsInfo = new GoodsInfo();
				goodsInfo.GoodsId = ePayBean.getSERVICE_ETICKET_ID() + "";// 商品ID
				goodsInfo.GoodsNumber = num + "";// 商品数量
				goodsInfo.GoodsValues = price + "";// 商品价格

				orderRequest.GoodsInfo.add(goodsInfo);
			}
		}

		Gson gson = new Gson();
		// Gson serializes the request and org.json re-parses it, because BuyTicket.submitOrder
		// takes a JSONObject. A parse failure is only printed and leaves params null.
		String json = gson.toJson(orderRequest);
		
		JSONObject params = null;
		try {
			params = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BuyTicket.submitOrder(activity, params, new BuyTicket.SubmitOrderCallBack() {

			@Override
			public void result(String code, String msg,
					SubmitOrderResponse response) {
				// On success the order id, time and center sequence go to EPayActivity, started
				// with REQUEST_CODE_BUYTICKET so a successful payment reloads this screen.
				// Otherwise the message is toasted, where msg + "" turns a null into "null".
				if (code.equals(BuyTicket.SCC)) {
					Intent intent = getIntent();
					intent.setClass(activity, EPayActivity.class);
					intent.putParcelableArrayListExtra("epay", ePayBeans);
					intent.putExtra("card_aid", cardAID);
					intent.putExtra("OrderId", response.OrderId);
					intent.putExtra("OrderTime", response.OrderTime);
					intent.putExtra("CenterSeq", response.CenterSeq);
					intent.putExtra("service_name", serviceName);
					intent.putExtra("service_type", service_type);
					intent.putExtra("SIMNO", simNO);
					startActivityForResult(intent, REQUEST_CODE_BUYTICKET);
				} else {
					ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	// 处理未完成的交易
	private void buyTicketAbnormalTransaction() {
		// The stored record is one comma-separated string of 13 fields, read by position from
		// index 0 to 12. Any exception, including too few fields, is swallowed and nothing
		// happens. Recovery is attempted only when the stored token is non-empty and the stored
		// account equals the current account.
		String transaction = SharePreferenceManager.instance().getAbnormalTransaction(activity);
		if (!StringUtils.isEmpty(transaction)) {
			
			String[] str = transaction.split(",");
			try {
				String userID = str[0];
				String account = str[1];
				String token = str[2];
				String centerSeq = str[3];
				String orderId = str[4];
				String payment = str[5];
				String UseType = str[6];
				String simNo = str[7];
				
				String RecvAcc = str[8];
				String ReloadAmt = str[9];
				String AID = str[10];
				String oneyuanNum = str[11];
				String towyuanNum = str[12];
				
				if (!StringUtils.isEmpty(token)) {

					String Account = SharePreferenceManager.instance().getAccount(activity);
					// 验证上次交易的accountNO是否和当前卡号一致
					if (Account.equals(account)) {
						//中心查询交易状态中
						getPayResult(activity, userID, Account, token,
								centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
					}
				}
			} catch (Exception e) {

			}
		}
	}

	private void getPayResult(final Context context, final String userID,
			final String account, final String token, final String centerSeq,
			final String orderId, final String payment, final String UseType, final String simNo, final String RecvAcc,
			final String ReloadAmt, final String AID, final String oneyuanNum, final String towyuanNum) {
		
	  // Asks the server for the stored order's payment result. Success picks the buy dialog when
	  // UseType equals BuyTicket.ONE and the gift dialog otherwise.
	  BuyTicket.getPayresult(context, userID, account, token, centerSeq, orderId,
				payment, new BuyTicket.GetPayresultCallBack() {

					@Override
					public void result(String code, String msg) {
						if (code.equals(BuyTicket.SCC)) {// 成功
							if (UseType.equals(BuyTicket.ONE)) {
								showAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
							} else {
								showGiveTicketAbnormalTransactionDialog(context, userID, account, token, centerSeq, orderId, payment, UseType, simNo, RecvAcc, ReloadAmt, AID, oneyuanNum, towyuanNum);
							}
						} else if (code.equals(BuyTicket.FAIL)) {// 失败
							ToastUtils.showToast(activity, msg + "", Toast.LENGTH_SHORT);
							// A definite failure clears the record so later clicks start a normal
							// purchase. Any other code keeps the record, so the next pay click
							// queries again.
							SharePreferenceManager.instance().saveAbnormalTransaction(context, "");// 失败后就不需要查询支付结果
						} else {// 异常
							ToastUtils.showToast(activity, activity.getString(R.string.data_exception), Toast.LENGTH_LONG);
						}
					}
				});

	}

	/**
	 * Static and driven only by its arguments, so the dialog works from the Context passed in.
	 * Confirming completes the purchase with use type "1" and an empty receiving account;
	 * cancelling requests a refund.
	 */
	private static void showAbnormalTransactionDialog(final Context context,
			final String userID, final String account, final String token,
			final String centerSeq, final String orderId, final String payment,
			final String UseType, final String simNo, final String RecvAcc, final String ReloadAmt, final String AID, final String oneyuanNum, final String towyuanNum) {
		MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						String useType = "1";
						String recvAcc = "";
						BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, useType, recvAcc, ReloadAmt, oneyuanNum, towyuanNum,
								new BuyTicket.BuyCallBack() {

									@Override
									public void result(String code, String msg,
											String orderId) {
										// As in the gift-ticket callbacks, the stored record is
										// cleared on success.
										ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
										// On a non-success code the record is kept, so the next
										// pay click repeats the query and dialog.
										if (code.equals(BuyTicket.SCC))
											SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
									}
								});
					}

					@Override
					public void cancelCallBack() {
						refund(context, userID, account, token, centerSeq, orderId);
					}

				});
	}

	private static void showGiveTicketAbnormalTransactionDialog(final Context context, final String userID,
			final String account, final String token, final String centerSeq, final String orderId,
			final String payment, final String UseType, final String simNo, final String RecvAcc, final String ReloadAmt, final String AID,
			final String oneyuanNum, final String towyuanNum) {

		String msg = "赠票交易流程未完成!";
		// The gift path opens the hint dialog; the board dialog opens only after the hint is
		// cancelled. Confirming the hint continues with the stored UseType and RecvAcc.
		MyDialog.showHintDialog(context, msg, "退款", "继续", true, new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {
				// Clears the stored record only on success; any other code leaves it for the next
				// attempt.
				BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment, UseType, RecvAcc, ReloadAmt, oneyuanNum, towyuanNum,
						new BuyTicket.BuyCallBack() {

							@Override
							public void result(String code, String msg,
									String orderId) {
								ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
								if (code.equals(BuyTicket.SCC))
									SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
							}
						});
			}

			@Override
			public void cancelCallBack() {
				MyDialog.showBoardDialog(context, oneyuanNum, towyuanNum, new MyDialog.DialogBtnCallBack() {

					@Override
					public void confirmCallBack() {
						String useType = "1";
						String recvAcc = "";
						BuyTicket.payresult(context, AID, userID, account, token, centerSeq, orderId, payment,
								useType, recvAcc, ReloadAmt, oneyuanNum, towyuanNum,
								new BuyTicket.BuyCallBack() {

									@Override
									public void result(String code, String msg,
											String orderId) {
										ToastUtils.showToast(context, msg, Toast.LENGTH_SHORT);
										if (code.equals(BuyTicket.SCC))
											SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
									}
								});
					}

					@Override
					public void cancelCallBack() {
						refund(context, userID, account, token, centerSeq, orderId);
					}

				});
			}
		});
	}

	/**
	 * Reports the order as failed through BuyTicket.payCompletion, showing dialogMsg. Unlike the
	 * payresult callbacks, it clears the stored record whatever code comes back.
	 */
	public static void refund(final Context context, String userID,
			String account, String token, String centerSeq, String orderId) {

		BuyTicket.payCompletion(context, dialogMsg, true, true, userID, account, token, centerSeq, orderId, BuyTicket.FAIL, BuyTicket.FAIL, BuyTicket.BUY_FAIL_CODE, new BuyTicket.BuyCallBack() {

					@Override
					public void result(String code, String msg,
							String orderId) {
						SharePreferenceManager.instance().saveAbnormalTransaction(context, "");
						ToastUtils.showToast(context, msg + "", Toast.LENGTH_SHORT);
					}
				});
	}

	private void getETicketMoney(final String AID, final TextView tvMoney) {
		// Reads the e-ticket balance from the card in the background; only an IOException is
		// turned into an empty result here.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... arg0) {
				String money = "";
				try {
					// 读取电子票余额
					money = SIMCardUtil.getInstance().sendApduCommand(AID,
							"805c000204");
				} catch (IOException e) {
					money = "";
				}
				return money;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The channel is closed before the result is used. A non-empty result is parsed as
				// hexadecimal fen, so "03E8" becomes 1000 and is shown as "10.00".
				SIMCardUtil.getInstance().closeChannel();
				if (!StringUtils.isEmptyNull(result)) {
					int fen = Integer.parseInt(result, 16);
					tvMoney.setText(getYuan(fen));
				}
			}

		};
		task.execute();
	}

}
