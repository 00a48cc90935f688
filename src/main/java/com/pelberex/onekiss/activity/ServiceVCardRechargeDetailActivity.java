/*
 * Shows one virtual-card service and lets the user open or close the service, open the card, or go
 * on to recharge. onCreate posts for the service detail. Its reply fills the header and device
 * icons, and when the user holds an open service it posts again for the holder detail, which fills
 * personal fields and appends one row per MakeUp item below the layout's fixed rows. The flags
 * isCloseService and isOpenVCard, set by these replies, decide what the title bar's right button
 * and the bottom button do. Makeup rows are matched to makeUps by position, so the children of
 * ll_cardDetail must keep the list's order.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MakeUp;
import com.pelberex.onekiss.bean.VCard;
import com.pelberex.onekiss.bean.VCardDetailBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.net.VolleyNetworkHelper.PostResponseCallBack;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyDialog.DialogBtnCallBack;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceVCardRechargeDetailActivity extends OneKissBaseActivity
		implements OnClickListener {

	private Activity activity;
	private String title;
	private boolean isChecked;
	private TextView tvServiceExplain;
	private TextView tvServiceName;
	private Intent intent;

	TitleBuilder titleBuilder;
	/**
	 * Read from the launching intent and sent as serviceId in every request except close, which
	 * uses the SERVICE_ID from vcard.
	 */
	private int service_id;
	/**
	 * Stays null until the detail reply parses; the right title button ignores clicks while it is
	 * null.
	 */
	private VCard vcard;
	private LinearLayout ll_cardDetail;
	/**
	 * Number of children ll_cardDetail has from the layout; children at this index and above are
	 * makeup rows.
	 */
	private int cardDetailBaseCount;
	private List<MakeUp> makeUps;
	private VCardDetailBean vCardDetailBean;

	private TextView tvIC;
	private TextView tvPhone;
	private TextView tvName;
	private TextView tvAddress;
	/**
	 * True while the service is not open for this user; only fillVcardDetail clears it and only a
	 * successful close sets it again.
	 */
	private boolean isCloseService = true;
	private RelativeLayout layout_openCard;
	private Button btn_toOpenCard;
	private boolean isOpenVCard = false;
	ImageView iv_bracelet;
	ImageView iv_mobile;
	private ImageView ivServiceLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_recharge_detail);
		activity = this;
		// Runs before initView, so title is still null here and the title bar shows no text until
		// fillData sets it from the server reply.
		initTitleBar();
		initView();
		initEvent();
		getCardServiceDetail();
		ApplicationController.getInstance().addCurrentActivity(this);

	}

	@Override
	public void initView() {

		intent = getIntent();
		title = intent.getStringExtra("service_name");
		// Falls back to -1 when the extra is absent, and that value is then posted as the text
		// "-1".
		service_id = intent.getIntExtra("service_id", -1);
		ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);

		tvServiceExplain = (TextView) findViewById(R.id.tv_service_explain);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);

		iv_bracelet = (ImageView) findViewById(R.id.iv_bracelet);
		iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
		layout_openCard = (RelativeLayout) findViewById(R.id.layout_openCard);
		ll_cardDetail = (LinearLayout) findViewById(R.id.ll_cardDetail);
		// Taken before any makeup row exists, so it counts only the layout's own rows and lets
		// fillVcardDetail drop earlier makeup rows.
		cardDetailBaseCount = ll_cardDetail.getChildCount();
		btn_toOpenCard = (Button) findViewById(R.id.btn_toOpenCard);
		btn_toOpenCard.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tvName);
		tvIC = (TextView) findViewById(R.id.tvIC);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvAddress = (TextView) findViewById(R.id.tvAdress);

	}

	private void fillData(VCard vcard) {

		title = vcard.getSERVICE_NAME();
		titleBuilder.setTitleText(title);
		VolleyNetworkHelper.loadImageByVolley(this, vcard.getSERVICE_LOGO(),
				ivServiceLogo, R.drawable.square, R.drawable.square);

		tvServiceName.setText(vcard.getSERVICE_NAME());
		tvServiceExplain.setText(vcard.getSERVICE_EXPLAIN());

		// Device types come as a "#"-separated list
		String[] eqmTypes = vcard.getSERVICE_EQM_TYPE().split("#");
		// Both icons are hidden first so only the types listed in this reply end up visible.
		iv_mobile.setVisibility(View.GONE);
		iv_bracelet.setVisibility(View.GONE);
		for (String eqmType : eqmTypes) {
			int type = Integer.parseInt(eqmType);
			showEqmType(type);
		}

		// The holder detail is fetched only when both flags are 1; otherwise the card section
		// keeps its layout state and the service reads as not open.
		if (vcard.getAUTH_USER_USE() == 1 && vcard.getIF_OPEN() == 1)
			getVCardOpenCardDetail();

	}

	/**
	 * Types 1 to 3 show the mobile icon and type 4 shows the bracelet. Any other value shows nothing.
	 */
	private void showEqmType(int type) {
		switch (type) {
		case 1:
			iv_mobile.setVisibility(View.VISIBLE);
			break;
		case 2:
			iv_mobile.setVisibility(View.VISIBLE);
			break;
		case 3:
			iv_mobile.setVisibility(View.VISIBLE);
			break;
		case 4:
			iv_bracelet.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Puts the screen in the service-open state: the right button becomes close, the card section
	 * shows, and the bottom button label follows the detail's IF_OPEN.
	 */
	private void fillVcardDetail() {
		isCloseService = false;
		titleBuilder.setRightText(getString(R.string.text_close_service));
		layout_openCard.setVisibility(View.VISIBLE);
		ll_cardDetail.setVisibility(View.VISIBLE);

		tvName.setText(vCardDetailBean.getNAME());
		tvPhone.setText(vCardDetailBean.getPHONE_NO());
		tvIC.setText(vCardDetailBean.getPAPER_NO());
		if (StringUtils.isEmptyNull(vCardDetailBean.getADDRESS())) {
			tvAddress.setText("");

		} else {
			tvAddress.setText(vCardDetailBean.getADDRESS());
		}
		if (vCardDetailBean.getIF_OPEN() == 1) {
			isOpenVCard = true;
			btn_toOpenCard.setText(getString(R.string.text_recharge));
		} else {
			isOpenVCard = false;
			btn_toOpenCard.setText(getString(R.string.text_to_opencard));
		}
		// Strips rows added by an earlier call, e.g. base count 5 with 8 children removes 3, so a
		// second fetch after openService does not duplicate rows.
		ll_cardDetail.removeViews(cardDetailBaseCount,
				ll_cardDetail.getChildCount() - cardDetailBaseCount);
		makeUps = vCardDetailBean.getMAKEUP();
		// With no makeup items only the fixed rows remain and nothing more is added.
		if (makeUps == null || makeUps.size() <= 0)
			return;

		int i = 0;
		for (MakeUp makeUp : makeUps) {

			makeupView(i, makeUp);
			i++;
		}
	}

	/**
	 * Each row shows FIELD_NAME, and only rows of type "string" get INFO in their edit box; rows
	 * are appended, so item k sits at child cardDetailBaseCount + k.
	 */
	private void makeupView(int index, MakeUp makeUp) {
		View view = View.inflate(this, R.layout.item_makeup, null);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);
		tvName.setText(makeUp.getFIELD_NAME());
		if (makeUp.getTYPE().equals("string")) {
			EditText etValue = (EditText) view.findViewById(R.id.etValue);
			etValue.setText(makeUp.getINFO());
		}
		ll_cardDetail.addView(view);
	}

	/**
	 * Left button closes the screen. The right button opens or closes the service, and sends the
	 * user to login first when no token is stored.
	 */
	private void initTitleBar() {
		titleBuilder = new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
				.setTitleText(title)
				.setRightText(getString(R.string.text_open_service))
				.setLeftOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				})
				.setRightOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (vcard != null) {
							String token = SharePreferenceManager.instance()
									.getToken(ServiceVCardRechargeDetailActivity.this);
							if (StringUtils.isEmptyNull(token)) {
								// Reuses the intent that started this screen, so its service
								// extras travel to login; request code 1 is what onActivityResult
								// checks.
								Intent intent = getIntent();
								intent.setClass(
										ServiceVCardRechargeDetailActivity.this,
										LoginActivity.class);
								intent.putExtra("is_skip", true);
								startActivityForResult(intent, 1);

							} else {
								// isCloseService true means the service is not open, so the button
								// opens it; otherwise a confirmation dialog runs cancelServices on
								// confirm.
								if (isCloseService) {
									openService();
								} else {

									MyDialog.showMsgDialog(
											ServiceVCardRechargeDetailActivity.this,
											"温馨提示", "关闭服务后您将不能进行后续操作，确定要关闭吗？",
											true, true,
											new DialogBtnCallBack() {

												@Override
												public void confirmCallBack() {
													cancelServices();
												}

												@Override
												public void cancelCallBack() {
												}
											});

								}
							}

						}
					}
				});
	}

	private void initEvent() {
	}

	/**
	 * 取消服务
	 */
	private void cancelServices() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		params.put("serviceIds", vcard.getSERVICE_ID() + "");
		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.DELETE_USERSERVICE_URL, params, "正在关闭服务中",
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						isCloseService = true;
						titleBuilder
								.setRightText(getString(R.string.text_open_service));
						layout_openCard.setVisibility(View.GONE);
						ll_cardDetail.setVisibility(View.GONE);
						isOpenVCard = false;
						btn_toOpenCard.setText(getString(R.string.text_to_opencard));
						ToastUtils.showToast(
								ServiceVCardRechargeDetailActivity.this,
								"关闭服务成功", Toast.LENGTH_SHORT);

					}

					@Override
					public void ErrorResponse(String code, String msg) {

					}

					@Override
					public void NetErrorResponse() {

						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err), Toast.LENGTH_LONG);

					}
				});
	}

	/**
	 * 获取虚拟卡服务详情
	 */
	private void getCardServiceDetail() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", service_id + "");
		String useId = SharePreferenceManager.instance().getUserId(this);
		if (!StringUtils.isEmptyNull(useId))
			params.put("userId", useId);

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_VCARD_DETAIL, params, "正在获取虚拟卡服务详情...",
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						// A reply that parses to null shows a toast and leaves the screen
						// unfilled.
						vcard = JSON.parseObject(res, VCard.class);
						if (vcard != null) {
							fillData(vcard);
						} else {

							ToastUtils.showToast(
									ServiceVCardRechargeDetailActivity.this,
									"卡服务详情数据为空", Toast.LENGTH_SHORT);
						}

					}

					@Override
					public void ErrorResponse(String code, String msg) {

					}

					@Override
					public void NetErrorResponse() {

						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err), Toast.LENGTH_LONG);

					}
				});

	}

	/**
	 * 获取开卡详情界面
	 */
	private void getVCardOpenCardDetail() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", service_id + "");
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_VCARD_OPEN_DETAIL, params,
				"正在获取开卡详情...", new PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						vCardDetailBean = JSON.parseObject(res,
								VCardDetailBean.class);
						if (vCardDetailBean != null) {
							fillVcardDetail();
						} else {

							ToastUtils.showToast(
									ServiceVCardRechargeDetailActivity.this,
									"开卡详情为空", Toast.LENGTH_SHORT);
						}

					}

					@Override
					public void ErrorResponse(String code, String msg) {

					}

					@Override
					public void NetErrorResponse() {

						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err), Toast.LENGTH_LONG);

					}
				});
	}

	/**
	 * 发送虚拟卡开卡
	 */
	private void sendVCardOpenCard() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", service_id + "");
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		// Appending "" turns each value into text, so a null field is sent as the string "null".
		params.put("paperType", vCardDetailBean.getPAPER_TYPE() + "");
		params.put("paperNo", vCardDetailBean.getPAPER_NO() + "");
		params.put("phoneNo", vCardDetailBean.getPHONE_NO() + "");
		params.put("name", vCardDetailBean.getNAME() + "");
		params.put("address", vCardDetailBean.getADDRESS() + "");
		// Each item sends its INFO unless it is a "string" row, which sends the current text typed
		// in its row; e.g. base count 5 and i = 2 reads child 7.
		if (makeUps != null && makeUps.size() > 0) {
			int i = 0;
			for (MakeUp makeUp : makeUps) {
				String value = makeUp.getINFO() + "";
				if (makeUp.getTYPE().equals("string")) {
					EditText etValue = (EditText) ll_cardDetail.getChildAt(
							cardDetailBaseCount + i).findViewById(R.id.etValue);
					value = etValue.getText().toString();
				}
				params.put(makeUp.getFIELD(), value);
				i++;
			}
		}

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_VCARD_OPEN, params, "正在开卡...",
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						// Both beans are marked open before they are put into the next screen's
						// extras, so the open-card detail screen sees the new state.
						isOpenVCard = true;
						btn_toOpenCard.setText(getString(R.string.text_recharge));
						vcard.setIF_OPEN(1);
						vCardDetailBean.setIF_OPEN(1);
						ToastUtils.showToast(
								ServiceVCardRechargeDetailActivity.this, "开卡成功", Toast.LENGTH_SHORT);
						Intent intent = getIntent();
						intent.setClass(
								ServiceVCardRechargeDetailActivity.this,
								ServiceVCardOpenCardDetailActivity.class);
						intent.putExtra("service_id", vcard.getSERVICE_ID());
						intent.putExtra("service_name",
								vcard.getSERVICE_NAME());
						intent.putExtra("vcard_detail", vcard);
						intent.putExtra("vcard_info", vCardDetailBean);
						startActivity(intent);

					}

					@Override
					public void ErrorResponse(String code, String msg) {

					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err), Toast.LENGTH_LONG);

					}
				});
	}

	/**
	 * Only request 1, the login started from this screen, is handled: a successful login opens the
	 * service, and any other result, including leaving login, closes this screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1
				&& resultCode == Activity.RESULT_OK) {
			openService();
		} else {
			finish();
		}
	}

	/**
	 * Only the bottom button is handled: recharge when the card is open, open card when the
	 * service is open but the card is not, else a toast pointing to the title button.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_toOpenCard:

			if (!isCloseService) {
				if (isOpenVCard) {
					// Passes the id and name from vcard, which replace the values the intent
					// already carries.
					Intent intent = getIntent();
					intent.setClass(ServiceVCardRechargeDetailActivity.this,
							ServiceVCardRechargeActivity.class);
					intent.putExtra("service_id", vcard.getSERVICE_ID());
					intent.putExtra("service_name", vcard.getSERVICE_NAME());
					startActivity(intent);

				} else {
					sendVCardOpenCard();
				}
			} else {

				ToastUtils.showToast(ServiceVCardRechargeDetailActivity.this,
						"您未开通此服务，点击右上角开通服务。", Toast.LENGTH_SHORT);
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

	/**
	 * Builds a device choice dialog sized to the screen width minus 100 pixels and half the screen
	 * height. isChecked is reset on each show, and confirm requires a token and a selection before
	 * it calls openService.
	 */
	private void alertDialog(int service_eqm_type) {

		int width = DensityUtil
				.getScreenWidth(ServiceVCardRechargeDetailActivity.this);
		int height = DensityUtil
				.getScreenHeight(ServiceVCardRechargeDetailActivity.this);
		isChecked = false;
		final AlertDialog alert = new AlertDialog.Builder(
				ServiceVCardRechargeDetailActivity.this).create();
		alert.show();
		alert.getWindow().setLayout(width - 100, height / 2);
		alert.getWindow().setContentView(R.layout.dialog_securitymode);
		alert.findViewById(R.id.layout_securityCard).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Type 2 refuses the card choice and type 1 refuses the bracelet choice;
						// any other value allows both.
						if (service_eqm_type == 2) {
							ToastUtils.showToast(
									ServiceVCardRechargeDetailActivity.this,
									"服务不支持此设备类型", Toast.LENGTH_SHORT);
						} else {
							isChecked = true;
							alert.findViewById(R.id.iv_selectCard)
									.setVisibility(View.VISIBLE);
							alert.findViewById(R.id.iv_selectBracelet)
									.setVisibility(View.INVISIBLE);
						}
					}
				});
		alert.findViewById(R.id.layout_securityBracelet).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (service_eqm_type == 1) {
							ToastUtils.showToast(
									ServiceVCardRechargeDetailActivity.this,
									"服务不支持此设备类型", Toast.LENGTH_SHORT);
						} else {
							isChecked = true;
							alert.findViewById(R.id.iv_selectCard)
									.setVisibility(View.INVISIBLE);
							alert.findViewById(R.id.iv_selectBracelet)
									.setVisibility(View.VISIBLE);
						}
					}
				});

		Button btnDialogCancel = (Button) alert.findViewById(R.id.btn_cancel);
		Button btnSure = (Button) alert.findViewById(R.id.btn_sure);
		btnDialogCancel.setOnClickListener(new OnClickListener() {
			// 点击取消按钮，取消对话框
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		btnSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String token = SharePreferenceManager.instance().getToken(
						ServiceVCardRechargeDetailActivity.this);
				if (!StringUtils.isEmptyNull(token)) {
					if (isChecked) {

						alert.dismiss();
						openService();
					} else {
						ToastUtils.showToast(
								ServiceVCardRechargeDetailActivity.this,
								"请选择设备类型", Toast.LENGTH_SHORT);

					}
				} else {
					// Without a token the dialog closes and login starts with request code 1, so
					// onActivityResult continues to openService.
					alert.dismiss();
					Intent intent = getIntent();
					intent.setClass(ServiceVCardRechargeDetailActivity.this,
							LoginActivity.class);
					intent.putExtra("is_skip", true);
					startActivityForResult(intent, 1);

				}

			}
		});
	}

	/**
	 * 开通服务
	 */
	private void openService() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", service_id + "");
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_OPEN, params, "正在开通服务...",
				new PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						ToastUtils.showToast(
								ServiceVCardRechargeDetailActivity.this,
								"服务开通成功", Toast.LENGTH_SHORT);
						getVCardOpenCardDetail();
					}

					@Override
					public void ErrorResponse(String code, String msg) {

					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err), Toast.LENGTH_LONG);

					}
				});
	}

}
