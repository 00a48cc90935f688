/*
 * Shows one electronic-ticket service and lets the user open it, close it, or go on to buy
 * tickets. onCreate builds the views and title bar, then posts for the service detail; the reply
 * fills the screen and may start an on-card check. The isCloseService flag is shared by every
 * path: the detail reply, the card check, the open and close requests and the open-service result
 * all set it. The right title-bar button reads it to choose between opening and closing, and the
 * buy button reads it before leaving. Opening either posts to the server in the demo build or goes
 * through NFC and ServiceProcessing; closing reads the card balance first outside the demo build.
 */
package com.pelberex.onekiss.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.ETicketAdapter;
import com.pelberex.onekiss.bean.ETicket;
import com.pelberex.onekiss.bean.ServiceEticketDetailBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.serviceProcessing.ServiceProcessing;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.telecomCAP.TelecomCAPTool;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电子票相关服务
 */
public class ServiceETicketActivity extends OneKissBaseActivity implements
		OnClickListener {
	private ListView mListView;
	private ETicketAdapter eTicketAdapter;
	/**
	 * Starts empty so the adapter built in initView has a list before the detail reply arrives.
	 */
	private List<ETicket> eTickets = new ArrayList<ETicket>();
	private String title;
	/**
	 * Defaults to -1 when the launching intent carries no service_id, and that -1 is then sent as
	 * the serviceId parameter.
	 */
	private int service_id;// 根据Intent传过来的serviceId判断是哪个服务
	ImageView iv_bracelet, iv_mobile;
	private TextView tvServiceExplain, tvServiceName;
	private ImageView ivServiceLogo;
	private LinearLayout rl_top;
	private Button btn_toBuy;
	private Intent intent;
	private ServiceEticketDetailBean serviceEticketDetailBean;

	private Activity activity;
	TitleBuilder titleBuilder;
	/**
	 * Starts true, so the screen treats the service as closed until the detail reply, the card
	 * check or an open request says otherwise.
	 */
	private boolean isCloseService = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: initView reads the title from the intent before initTitleBar uses it,
		// and the detail request comes last because fillData writes into the titleBuilder that
		// initTitleBar creates.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_eticket);
		activity = this;
		initView();
		initEvent();
		initTitleBar();
		getETicketServiceDetail();
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	@Override
	public void initView() {
		intent = getIntent();
		title = intent.getStringExtra("service_name");
		service_id = intent.getIntExtra("service_id", -1);

		rl_top = (LinearLayout) findViewById(R.id.rl_top);
		ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);
		tvServiceExplain = (TextView) findViewById(R.id.tv_service_explain);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);
		iv_bracelet = (ImageView) findViewById(R.id.iv_bracelet);
		iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
		mListView = (ListView) findViewById(R.id.eTicketListView);
		btn_toBuy = (Button) findViewById(R.id.btn_toBuy);
		btn_toBuy.setOnClickListener(this);

		eTicketAdapter = new ETicketAdapter(this, eTickets);
		mListView.setAdapter(eTicketAdapter);
	}

	/**
	 * Runs only from a successful detail reply, and replaces the intent's title with the server's
	 * service name.
	 */
	private void fillData(ServiceEticketDetailBean serviceEticketDetailBean) {
		rl_top.setVisibility(View.VISIBLE);
		title = serviceEticketDetailBean.getSERVICE_NAME();
		titleBuilder.setTitleText(title);

		// IF_OPEN == 1 clears the flag, but only the demo build updates the title text and the buy
		// button here. The other builds keep the empty right text from initTitleBar until
		// checkHasCapPageTask answers.
		if (serviceEticketDetailBean.getIF_OPEN() == 1) {
			isCloseService = false;
			if (ApplicationController.isDemoVersion) {
				titleBuilder.setRightText(getString(R.string.text_close_service));
				btn_toBuy.setVisibility(View.VISIBLE);
			}
		}
		else {
			isCloseService = true;
			titleBuilder.setRightText(getString(R.string.text_open_service));
			btn_toBuy.setVisibility(View.GONE);
		}		

		VolleyNetworkHelper.loadImageByVolley(this,
				serviceEticketDetailBean.getSERVICE_LOGO(), ivServiceLogo,
				R.drawable.square, R.drawable.square);
		tvServiceName.setText(serviceEticketDetailBean.getSERVICE_NAME());
		tvServiceExplain.setText(serviceEticketDetailBean.getSERVICE_EXPLAIN());
		String[] eqmTypes = serviceEticketDetailBean.getSERVICE_EQM_TYPE()
				.split("#");
		// Each entry must parse as an integer, or parseInt throws. Both icons start hidden and
		// each entry shows its own: "1#4" shows both mobile and bracelet.
		iv_mobile.setVisibility(View.GONE);
		iv_bracelet.setVisibility(View.GONE);
		for (String eqmType : eqmTypes) {
			int type = Integer.parseInt(eqmType);
			showEqmType(type);
		}

		// 该服务的所有电子票
		eTickets = serviceEticketDetailBean.geteTickets();
		// A null or empty ticket list only shows a toast, and the adapter is not reloaded in that
		// case.
		if (eTickets != null && eTickets.size() > 0) {
			eTicketAdapter.reloadETicketList(eTickets);
		} else {
			ToastUtils.showToast(this, "电子票为空", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Types 1, 2 and 3 all show the mobile icon and 4 shows the bracelet icon. Any other number
	 * shows nothing and throws no error.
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
		case 4:// 手环
			iv_bracelet.setVisibility(View.VISIBLE);
			break;
		default:
			break;

		}
	}

	/**
	 * 标题栏
	 */
	private void initTitleBar() {
		// The right button's action is chosen on each tap from the login token, the loaded detail
		// and isCloseService, so the same button either opens or closes the service.
		titleBuilder = new TitleBuilder(this)
				.setLeftImage(R.drawable.iv_back).setTitleText(title)
				.setRightText("")
				.setLeftOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ServiceETicketActivity.this.finish();
					}
				})
				.setRightOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String token = SharePreferenceManager.instance()
								.getToken(ServiceETicketActivity.this);
						// With no token, the activity's own intent is re-targeted at LoginActivity
						// so its extras travel along. Request code 1 brings a successful login
						// back to onActivityResult, which reloads the detail.
						if (StringUtils.isEmptyNull(token)) {
							Intent intent = ServiceETicketActivity.this
									.getIntent();
							intent.setClass(ServiceETicketActivity.this,
									LoginActivity.class);
							intent.putExtra("is_skip", true);
							startActivityForResult(intent, 1);
						} else {
							if (serviceEticketDetailBean == null) {
								ToastUtils.showToast(ServiceETicketActivity.this,
										"票服务详情数据为空", Toast.LENGTH_SHORT);
								return;
							}

							if (isCloseService) {
								/*******************
								 * 服务需要实名认证
								 *****************/
								if (serviceEticketDetailBean.getAUTH_USER_USE() == 1) {
									if (serviceEticketDetailBean.getAUTH_TYPE() == 3) {

										openETicketService();

									}

									else if (serviceEticketDetailBean
											.getAUTH_TYPE() == 2) {

										MyDialog.showHintDialog(
												ServiceETicketActivity.this,
												"此实名认证用户正在审核中，审核通过后方能开通服务。", null, "确定",
												false,
												new MyDialog.DialogBtnCallBack() {
													@Override
													public void confirmCallBack() {

													}

													@Override
													public void cancelCallBack() {

													}
												});

									} else {
										MyDialog.showHintDialog(
												ServiceETicketActivity.this,
												"使用该服务需要实名认证！", "取消",
												"去认证", true,
												new MyDialog.DialogBtnCallBack() {
													@Override
													public void confirmCallBack() {
														Intent intent = ServiceETicketActivity.this
																.getIntent();
														intent.setClass(
																ServiceETicketActivity.this,
																AuthCenterActivity.class);
														intent.putExtra(
																"is_skip", true);
														startActivityForResult(
																intent, 2);
													}

													@Override
													public void cancelCallBack() {

													}
												});
									}
								}

								/********************
								 * 服务不需要实名认证
								 **********************/
								else {
									openETicketService();
								}
							}

							else {
								// Closing always asks for confirmation first. The demo build then
								// closes straight away, while other builds read the card balance
								// and close only when it is zero.
								MyDialog.showMsgDialog(ServiceETicketActivity.this,
										"温馨提示", "关闭服务后您将不能进行后续操作，确定要关闭吗？",
										true, true, new MyDialog.DialogBtnCallBack() {
											@Override
											public void confirmCallBack() {
												if (ApplicationController.isDemoVersion)
												{
													cancelServices();
												}
												else
												{
													getETicketMoney(serviceEticketDetailBean
															.getCARD_AID() + "");
												}													
											}

											@Override
											public void cancelCallBack() {

											}
										});
							}

						}

					}
				});

	}

	private void initEvent() {

	}

	/**
	 * userId and token are sent only when a userId is stored; an anonymous user gets the detail
	 * with serviceId alone.
	 */
	private void getETicketServiceDetail() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId", service_id + "");
		String userId = SharePreferenceManager.instance().getUserId(this);
		String token = SharePreferenceManager.instance().getToken(this);
		if (!StringUtils.isEmptyNull(userId)) {
			params.put("userId", userId);
			params.put("token", token);
		}

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_ETICKET_DETAIL, params,
				"获取票服务详情中", new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String res) {
						serviceEticketDetailBean = JSON.parseObject(res,
								ServiceEticketDetailBean.class);
						if (serviceEticketDetailBean != null) {
							fillData(serviceEticketDetailBean);
							String token = SharePreferenceManager.instance().getToken(ServiceETicketActivity.this);
							// The card check runs only outside the demo build, only with a login
							// token, and only when fillData has just marked the service open, so
							// the server's open state is confirmed against the card.
							if(!ApplicationController.isDemoVersion && !StringUtils.isEmptyNull(token)&& !isCloseService)
								checkHasCapPageTask();
						} else {
							ToastUtils.showToast(ServiceETicketActivity.this,
									"票服务详情数据为空", Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
						// A server error closes the screen without a message, while a network
						// error shows a toast before closing.
						finish();
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
						finish();
					}
				});
	}

	/**
	 * 关闭服务
	 */
	private void cancelServices() {
		// serviceIds carries the single id of this service. It reads serviceEticketDetailBean, so
		// it must run only after the detail has loaded.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		params.put("serviceIds", serviceEticketDetailBean.getSERVICE_ID() + "");

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.DELETE_USERSERVICE_URL, params,
				"正在关闭此服务...", new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String res) {
						isCloseService = true;
						
						titleBuilder.setRightText(getString(R.string.text_open_service));
						btn_toBuy.setVisibility(View.GONE);
						ToastUtils.showToast(ServiceETicketActivity.this, "关闭服务成功",
								Toast.LENGTH_SHORT);
					}

					// On a server error the flag and buttons are left as they were, so the screen
					// still shows the service as open.
					@Override
					public void ErrorResponse(String code, String msg) {
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.net_err),
								Toast.LENGTH_LONG);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 登陆成功，重新获取详情
		if (requestCode == 1
				&& resultCode == RESULT_OK) {
			getETicketServiceDetail();
		}
		// 实名认证成功
		else if (requestCode == 2
				&& resultCode == RESULT_OK) {
			if (serviceEticketDetailBean != null) {
				// Setting AUTH_TYPE to 2 locally makes the next tap show the pending-review notice
				// instead of sending the user to verification again.
				serviceEticketDetailBean.setAUTH_TYPE(2);
			}
		} else {
			// Any other outcome, including a cancelled login or verification, closes this screen.
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_toBuy:
			// The checks run in a fixed order: detail loaded, then logged in, then service open.
			// Only when all three pass is BuyTicketActivity started.
			if (serviceEticketDetailBean == null) {
				ToastUtils.showToast(this, "票服务详情数据为空", Toast.LENGTH_SHORT);
				return;
			}

			String token = SharePreferenceManager.instance().getToken(this);
			if (StringUtils.isEmptyNull(token)) {
				ToastUtils.showToast(activity, "请先登录", Toast.LENGTH_SHORT);
				Intent intent = getIntent();
				intent.setClass(this, LoginActivity.class);
				intent.putExtra("is_skip", true);
				startActivityForResult(intent, 1);
				return;
			}

			if (isCloseService) {
				ToastUtils.showToast(activity, "请先开通服务", Toast.LENGTH_SHORT);
				
				return;
			}

			// After fillData, title holds the server's service name rather than the one from the
			// intent.
			Intent intent = getIntent();
			intent.setClass(this, BuyTicketActivity.class);
			intent.putExtra("service_id", serviceEticketDetailBean.getSERVICE_ID());
			intent.putExtra("service_type", serviceEticketDetailBean.getSERVICE_TYPE());
			intent.putExtra("card_aid", serviceEticketDetailBean.getCARD_AID());
			intent.putExtra("service_name", title);
			startActivity(intent);
			break;

		default:
			break;
		}

	}

	@Override
	public Activity getCurrentActivity() {

		return activity;
	}

	/**
	 * Shared by the listeners of the dialog built in alertDialog, and reset to false each time
	 * that dialog is built, so a fresh dialog cannot be confirmed until a device is picked.
	 */
	private boolean isChecked;

	/**
	 * service_eqm_type 2 refuses the card choice and 1 refuses the bracelet choice, while any
	 * other value allows both. The dialog is 100 pixels narrower than the screen and half its
	 * height.
	 */
	private void alertDialog(final int service_eqm_type) {

		int width = DensityUtil.getScreenWidth(ServiceETicketActivity.this);
		int height = DensityUtil.getScreenHeight(ServiceETicketActivity.this);

		isChecked = false;

		final AlertDialog alert = new AlertDialog.Builder(ServiceETicketActivity.this).create();
		alert.show();
		alert.getWindow().setLayout(width - 100, height / 2);
		// The custom layout is set after show(), and every findViewById below looks up views in
		// that layout.
		alert.getWindow().setContentView(R.layout.dialog_securitymode);

		View securityCard = alert
				.findViewById(R.id.layout_securityCard);

		securityCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service_eqm_type == 2) {
					ToastUtils.showToast(ServiceETicketActivity.this, "服务不支持此设备类型", Toast.LENGTH_SHORT);
					return;
				} else {

					isChecked = true;

					alert.findViewById(R.id.iv_selectCard).setVisibility(View.VISIBLE);
					alert.findViewById(R.id.iv_selectBracelet).setVisibility(View.INVISIBLE);
				}
			}
		});

		View securityBracelet = alert
				.findViewById(R.id.layout_securityBracelet);
		securityBracelet.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (service_eqm_type == 1) {
					ToastUtils.showToast(ServiceETicketActivity.this, "服务不支持此设备类型", Toast.LENGTH_SHORT);
					return;
				} else {

				isChecked = true;


					alert.findViewById(R.id.iv_selectCard).setVisibility(View.INVISIBLE);
					alert.findViewById(R.id.iv_selectBracelet).setVisibility(View.VISIBLE);
				}

			}
		});

		Button btnDialogCancel = (Button) alert.findViewById(R.id.btn_cancel);
		Button btnSure = (Button) alert.findViewById(R.id.btn_sure);

		btnDialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		btnSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirm does nothing until a device row has been picked. After a pick it
				// dismisses the dialog and runs the same open flow as the title bar.
				if (isChecked) {
					alert.dismiss();
					openETicketService();
				} else {
					ToastUtils.showToast(ServiceETicketActivity.this, "请选择设备类型", Toast.LENGTH_SHORT);
				}
			}
		});
	}

	private void checkHasCapPageTask() {
		// The card AID is passed as a string. The callback's complete flag alone decides the open
		// or closed state and the buttons.
		ServiceProcessing
				.instance(ServiceETicketActivity.this).checkServiceInit(
						serviceEticketDetailBean.getCARD_AID() + "",
						new CheckServicePersonalCallBack() {
							@Override
							public void exist(boolean complete) {
								if (complete) {
									isCloseService = false;

									titleBuilder.setRightText(getString(R.string.text_close_service));
									btn_toBuy.setVisibility(View.VISIBLE);
								} else {
									isCloseService = true;
									titleBuilder.setRightText(getString(R.string.text_open_service));
									btn_toBuy.setVisibility(View.GONE);
								}
							}

						});
	}

	/**
	 * Reads the current operator into ApplicationController.operator and uses it to choose the
	 * security-domain AID and CAP download URL. Code "0000" takes the MOBILE_ fields, "0002" the
	 * TELECOM_ fields and "0001" the UNICOM_ fields. Any other code keeps the empty defaults.
	 */
	private void openService() {
		String auxiliarySecurityDomainAID = "";
		String downCAPPlugUrl = "";
		
		ApplicationController.operator = PhoneHelper.instance(activity)
				.getOperatorInformation();
		
		if (ApplicationController.operator.equals("0000")) {
			auxiliarySecurityDomainAID = serviceEticketDetailBean.getMOBILE_SE_DOMAIN();
			downCAPPlugUrl = serviceEticketDetailBean.getMOBILE_CAP_URL();
		} else if (ApplicationController.operator.equals("0002")) {
			auxiliarySecurityDomainAID = serviceEticketDetailBean.getTELECOM_SE_DOMAIN();
			downCAPPlugUrl = serviceEticketDetailBean.getTELECOM_CAP_URL();
		}else if (ApplicationController.operator.equals("0001")) {
			auxiliarySecurityDomainAID = serviceEticketDetailBean.getUNICOM_SE_DOMAIN();
			downCAPPlugUrl = serviceEticketDetailBean.getUNICOM_CAP_URL();
		}
		
		
		String serviceAID = serviceEticketDetailBean.getCARD_AID();
		String CityCode = SharePersistent.getPerference(activity,
				"choose_city_code");
		String userID = SharePreferenceManager.instance().getUserId(activity);
		String account = SharePreferenceManager.instance().getAccount(activity);
		String token = SharePreferenceManager.instance().getToken(activity);
		String rqstType = "1";
		String serviceId = service_id + "";

		// All three login values must be present, checked with isEmpty. If any is missing, the
		// user is sent to login under request code 1 and nothing is opened.
		if (StringUtils.isEmpty(userID) || StringUtils.isEmpty(account)
				|| StringUtils.isEmpty(token)) {
			Intent intent = getIntent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
			return;
		}

		// ServiceProcessing does the download and opening work with the values gathered above, and
		// reports back only through the callback below.
		ServiceProcessing.instance(this).openService(activity,
				downCAPPlugUrl, auxiliarySecurityDomainAID, serviceAID,
				CityCode, userID, account, token, rqstType, serviceId,
				new ServiceProcessing.ServiceCallBack() { // 开通服务结果
					@Override
					public void result(String code, String msg) {
						// The message is shown whatever the result. Only code "0000" marks the
						// service open; every other code marks it closed and hides the buy button.
						ToastUtils.showToast(activity, msg, Toast.LENGTH_SHORT);

						if (code.equals("0000")) {
							isCloseService = false;
							
							titleBuilder.setRightText(getString(R.string.text_close_service));
							btn_toBuy.setVisibility(View.VISIBLE);
						} else {
							isCloseService = true;
							titleBuilder.setRightText(getString(R.string.text_open_service));
							btn_toBuy.setVisibility(View.GONE);
						}
					}
				});
	}

	/**
	 * Entry point shared by the title bar, the device dialog and onResume. The demo build opens
	 * through a server request, while other builds need an NFC adapter and then call openService.
	 */
	private void openETicketService() {
		
		if (ApplicationController.isDemoVersion) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("serviceId", service_id + "");
			params.put("userId", SharePreferenceManager.instance().getUserId(ServiceETicketActivity.this));
			params.put("token", SharePreferenceManager.instance().getToken(ServiceETicketActivity.this));

			VolleyNetworkHelper.doPostResultString(ServiceETicketActivity.this,
					ServiceUrlConstant.SERVICE_OPEN, params, "正在开通服务...",
					new VolleyNetworkHelper.PostResponseCallBack() {
						@Override
						public void SuccResponse(String res) {
							ToastUtils.showToast(ServiceETicketActivity.this,
									"服务开通成功", Toast.LENGTH_SHORT);
							isCloseService = false;

							titleBuilder.setRightText(getString(R.string.text_close_service));

							btn_toBuy.setVisibility(View.VISIBLE);
						}

						// A server error leaves the service marked closed, with no message.
						@Override
						public void ErrorResponse(String code, String msg) {
						}

						@Override
						public void NetErrorResponse() {
							ToastUtils.showToast(activity,
									activity.getString(R.string.net_err),
									Toast.LENGTH_LONG);
						}
					});

		}

		// 加载页面打开服务
		else {
			boolean hasNFC = checkNFCAdapter();
			if (hasNFC) {
				openService();
			}

		}
	}

	@Override
	protected void onResume() {
		// This runs on every resume, including the first one after onCreate. When the telecom
		// plugin download flag is set and that package is installed, the open flow runs again.
		super.onResume();
		// 检查是否安装电信插件
		if (TelecomCAPTool.instance(activity).isDownTelecomPlug) {
			boolean isInstall = CommonUtils.isApkInstalled(activity,
					"chinatelecom.mwallet.open");

			if (isInstall) {
				openETicketService();
			}
		}
	}

	// 获取帐户余额
	private void getETicketMoney(final String AID) {
		// The card read runs on a background thread, and its result is handled on the UI thread in
		// onPostExecute.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				String s = "";
				try {
					s = SIMCardUtil.getInstance().sendApduCommand(
							AID, "805c000204");
				} catch (IOException e) {
					// An IOException turns into null, which onPostExecute treats the same as an
					// empty reply.
					s = null;
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// The channel is closed here on the UI thread after the background read, including
				// when the read failed and returned null or "".
				SIMCardUtil.getInstance().closeChannel();
				if (StringUtils.isEmpty(result)) {
					ToastUtils.showToast(ServiceETicketActivity.this,
							"读取卡片余额失败", Toast.LENGTH_SHORT);
					return;
				}
				int money = -1;
				try {
					// The balance reply is parsed as hex, in cents. For example, "3E8" is 1000
					// and "63" is 99, and both refuse closing. Only 0 lets closing go ahead. An
					// unparsable reply leaves -1, which also blocks closing.
					money = Integer.parseInt(result, 16);
				} catch (Exception e) {

				}

				if (money != 0) {
					// Both flags passed to showMsgDialog are false here, unlike the close
					// confirmation, and neither button callback does anything, so the dialog is
					// only a notice.
					MyDialog.showMsgDialog(ServiceETicketActivity.this.activity, "温馨提示",
							"余额不为0\n不允许关闭服务", false, false,
							new MyDialog.DialogBtnCallBack() {
								@Override
								public void confirmCallBack() {
								}

								@Override
								public void cancelCallBack() {
								}
							});

				} else {
					cancelServices();
				}
			}
		};

		task.execute();
	}

	@SuppressLint("NewApi")
	private boolean checkNFCAdapter() {

		boolean hasNfc = false;

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null) {
			MyDialog.showHintDialog(activity, "本软件需要手机支持NFC功能!", null, "确定",
					false, new MyDialog.DialogBtnCallBack() {
						@Override
						public void confirmCallBack() {
						}

						@Override
						public void cancelCallBack() {
						}
					});

		} else {
			hasNfc = true;
		}

		return hasNfc;
	}

}
