/*
 * Shows the detail of one payment order. onCreate sets up the title bar and views, reads the order
 * id from the intent, then posts a request carrying the user id, token and order id. A successful
 * reply is parsed, shown, and saved under a cache key tied to that user and order. On a network
 * error the cached copy is read and shown instead, and is not saved again. The labels and the sign
 * of the amount depend on the transaction type, and the body layout is made visible only once a
 * parsed detail has been shown.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.BillingDetail;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class BillDetailActivity extends OneKissBaseActivity {
	private Activity activity;
	private String paymentOrderId;
	private BillingDetail billingDetail;

	private LinearLayout layoutBody;
	private TextView tvServiceName;
	private TextView tvMoney;
	private TextView tvTradeState;
	private TextView tvOrderIdName;
	private TextView tvOrderId;
	private TextView tvBillStateName;
	private TextView tvBillState;
	private TextView tvPayTypeName;
	private TextView tvPayType;
	private TextView tvTenantName;
	private TextView tvTenant;
	private TextView tvTradingTimeName;
	private TextView tvTradingTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill_detail);
		activity = BillDetailActivity.this;
		initTitleBar();
		initView();
		// This must run after initView, since the request uses paymentOrderId and the reply fills
		// the views found there.
		getBillDetailInfo();
	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText("账单明细").setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returning RESULT_OK tells a caller that started this screen for a result that
				// the user left through the title bar's back button.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	public void initView() {
		// If the extra is absent this is null, and the cache key built below then contains the
		// text null.
		paymentOrderId = getIntent().getStringExtra("paymentOrderId");

		layoutBody = (LinearLayout) findViewById(R.id.layoutBody);
		tvServiceName = (TextView) findViewById(R.id.tvServiceName);
		tvMoney = (TextView) findViewById(R.id.tvMoney);
		tvTradeState = (TextView) findViewById(R.id.tvTradeState);
		tvOrderIdName = (TextView) findViewById(R.id.tvOrderIdName);
		tvOrderId = (TextView) findViewById(R.id.tvOrderId);
		tvBillStateName = (TextView) findViewById(R.id.tvBillStateName);
		tvBillState = (TextView) findViewById(R.id.tvBillState);
		tvPayTypeName = (TextView) findViewById(R.id.tvPayTypeName);
		tvPayType = (TextView) findViewById(R.id.tvPayType);
		tvTenantName = (TextView) findViewById(R.id.tvTenantName);
		tvTenant = (TextView) findViewById(R.id.tvTenant);
		tvTradingTimeName = (TextView) findViewById(R.id.tvTradingTimeName);
		tvTradingTime = (TextView) findViewById(R.id.tvTradingTime);
		TextView tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);
		String verName = null;
		ServiceUrlConstant.Release release = ApplicationController.release;
		// The release chosen for the app picks the version suffix shown in the footer; any release
		// not listed gets the v2 suffix.
		switch (release) {
		case KISS:
			verName = getString(R.string.version_beta);
			break;
		case KISS_V2:
			verName = getString(R.string.version_beta_v2);
			break;
		case DEV:
			verName = getString(R.string.version_dev);
			break;
		case TEST:
			verName = getString(R.string.version_test);
			break;
		default:
			verName = getString(R.string.version_beta_v2);
			break;
		}
		tvCopyRight.setText(getText(R.string.copyright) + CommonUtils.getVersion(this) + verName);
		tvCopyRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the footer shows the screen width and height reported by DensityUtil,
				// joined by an asterisk.
				ToastUtils.showToast(BillDetailActivity.this,
						"手机屏幕分辨率:" + DensityUtil.getScreenWidth(BillDetailActivity.this) + "*" + DensityUtil.getScreenHeight(BillDetailActivity.this), Toast.LENGTH_LONG);
			}
		});
	}

	private void getBillDetailInfo() {
		final String url = ServiceUrlConstant.BILL_DETAIL;
		Map<String, String> params = new HashMap<String, String>();
		String userId = SharePreferenceManager.instance().getUserId(activity);
		String token = SharePreferenceManager.instance().getToken(activity);
		params.put("userId", userId);
		params.put("token", token);
		params.put("paymentOrderId", paymentOrderId);
		// The cache key is the request URL plus the user id and the order id, so one user's cached
		// reply is not shown to another user, nor one bill's for another bill.
		final String cacheUrl = url + "_" + userId + "_" + paymentOrderId;
		VolleyNetworkHelper.doPostResultString(activity, url, params, "正在查询，请稍候...", new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String response) {
				loadBillDetailInfo(cacheUrl, response, false);
			}

			@Override
			public void NetErrorResponse() {
				// The cached reply is read with the long cache model and passed on with isCache
				// true, so loadBillDetailInfo shows it without writing it back. If nothing is
				// cached, the empty result closes the screen with a network error toast.
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {
					@Override
					public void backCacheDataResult(String cache) {
						loadBillDetailInfo(cacheUrl, cache, true);
					}
				});
			}

			@Override
			public void LogoutResponse() {
			}

			@Override
			public void ErrorResponse(String resultCode, String res) {
				// A server error result closes the screen; no message is shown here.
				finish();
			}
		}, true);
	}

	/**
	 * Renders a reply that is either fresh or from the cache. A null or empty reply shows the
	 * network error toast and closes the screen. A reply that parses to null shows a toast but
	 * leaves the screen open with its body still hidden. Only a fresh reply that parses is written
	 * to the cache.
	 */
	private void loadBillDetailInfo(String cacheUrl, String response, boolean isCache) {
		if (!StringUtils.isEmptyNull(response)) {
			billingDetail = JSON.parseObject(response, BillingDetail.class);
			if (billingDetail != null) {
				updateViewContent();
				if (!isCache) {
					CacheDataHelper.getInstance(activity).saveJSONCache(response, cacheUrl);
				}
			} else
				ToastUtils.showToast(getApplicationContext(), "服务器未返回数据", Toast.LENGTH_SHORT);
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
			finish();
		}
	}

	private void updateViewContent() {
		tvServiceName.setText(billingDetail.getSERVICE_NAME());

		// TXN_AMT is in cents and is turned into yuan by getYuan, for example 1234 becomes 12.34.
		String money = getYuan(billingDetail.getTXN_AMT());
		String time = DateUtil.dateTransformation(billingDetail.getTXN_TIME());
		String paytype = getPaymentType(billingDetail.getPAYMENT_TYPE());

		// Type 1 shows a plus sign and types 2 and 3 show a minus sign, each with its own field
		// labels. For any other type no field is set, but the body is still made visible below.
		// Within each type, a TXN_STATE other than 0, 1 or 2 leaves both state views unchanged.
		switch (billingDetail.getTXN_TYPE()) {
		case 1:
			tvMoney.setText("+" + money + "元");
			if (billingDetail.getTXN_STATE() == 0) {
				tvTradeState.setText("充值成功");
				tvBillState.setText("支付完成");
			} else if (billingDetail.getTXN_STATE() == 1) {
				tvTradeState.setText("购票失败");
				tvBillState.setText("支付失败");
			} else if (billingDetail.getTXN_STATE() == 2) {
				tvTradeState.setText("交易请求中");
				tvBillState.setText("正在处理");
			}
			tvOrderIdName.setText("订单号");
			tvOrderId.setText(billingDetail.getPAYMENT_ORDER_ID());
			tvBillStateName.setText("订单状态");
			tvPayTypeName.setText("支付方式");
			tvPayType.setText(paytype);
			tvTenantName.setText("商户名称");
			tvTenant.setText(billingDetail.getMERCHANT_NAME());
			tvTradingTimeName.setText("充值时间");
			tvTradingTime.setText(time);
			break;
		case 2:
			tvMoney.setText("-" + money + "元");
			if (billingDetail.getTXN_STATE() == 0) {
				tvTradeState.setText("退款成功");
				tvBillState.setText("退款完成");
			} else if (billingDetail.getTXN_STATE() == 1) {
				tvTradeState.setText("退款失败");
				tvBillState.setText("退款失败");
			} else if (billingDetail.getTXN_STATE() == 2) {
				tvTradeState.setText("交易请求中");
				tvBillState.setText("正在处理");
			}
			tvOrderIdName.setText("退单号");
			tvOrderId.setText(billingDetail.getPAYMENT_ORDER_ID());
			tvBillStateName.setText("退单状态");
			tvPayTypeName.setText("支付方式");
			tvPayType.setText(paytype);
			tvTenantName.setText("商户名称");
			tvTenant.setText(billingDetail.getMERCHANT_NAME());
			tvTradingTimeName.setText("退款时间");
			tvTradingTime.setText(time);
			break;
		case 3:
			tvMoney.setText("-" + money + "元");
			if (billingDetail.getTXN_STATE() == 0) {
				tvTradeState.setText("撤销成功");
				tvBillState.setText("撤销完成");
			} else if (billingDetail.getTXN_STATE() == 1) {
				tvTradeState.setText("撤销失败");
				tvBillState.setText("撤销失败");
			} else if (billingDetail.getTXN_STATE() == 2) {
				tvTradeState.setText("交易请求中");
				tvBillState.setText("正在处理");
			}
			tvOrderIdName.setText("撤销单号");
			tvOrderId.setText(billingDetail.getPAYMENT_ORDER_ID());
			tvBillStateName.setText("撤销状态");
			tvPayTypeName.setText("支付方式");
			tvPayType.setText(paytype);
			tvTenantName.setText("商户名称");
			tvTenant.setText(billingDetail.getMERCHANT_NAME());
			tvTradingTimeName.setText("撤销时间");
			tvTradingTime.setText(time);
			break;
		default:
			break;
		}

		// The body stays hidden from the layout until the first detail is shown here.
		layoutBody.setVisibility(View.VISIBLE);
	}

	/**
	 * Codes 1 to 5 each map to a payment method label; any other code returns the default label
	 * set on the first line.
	 */
	private String getPaymentType(int type) {
		String str = "未知";
		switch (type) {
		case 1:
			str = "银联";
			break;
		case 2:
			str = "成都银行";
			break;
		case 3:
			str = "微信";
			break;
		case 4:
			str = "翼支付";
			break;
		case 5:
			str = "支付宝";
			break;
		}
		return str;
	}

	@SuppressWarnings("unused")
	private String getMoney(String str) {
		String pay;
		if (str.length() > 0) {
			double x = Double.parseDouble(str);
			DecimalFormat df = new DecimalFormat("#0.00");
			pay = df.format(x);
		} else {
			pay = "0.00";
		}
		return pay;
	}

	/**
	 * Positive cents are divided by 100 to scale 2 through MathExtend, then formatted with two
	 * decimals. For example 5 gives 0.05. Zero and negative values are returned as their plain
	 * integer text, so 0 shows as 0 rather than 0.00.
	 */
	private String getYuan(long i) {
		String pay;
		if (i > 0) {
			double x = MathExtend.divide(i, 100.0, 2);
			DecimalFormat df = new DecimalFormat("#0.00");
			pay = df.format(x);
		} else {
			pay = String.valueOf(i);
		}
		return pay;
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}
}
