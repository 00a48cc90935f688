/*
 * Shows a virtual card service's details and lets the user either open the card or, once it is
 * open, go on to recharge it. The launching Intent carries a VCard (name, logo, explanation,
 * device types) and a VCardDetailBean (holder details, open flag, extra MakeUp fields). onCreate
 * builds the title bar first, then initView reads both extras and finds views, and fillData fills
 * the screen. The flags isOpenVCard and isCloseService decide what the recharge button does. Open
 * requests post the holder details plus every MakeUp field, and a device-choice dialog sends the
 * user to login when no token is stored.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MakeUp;
import com.pelberex.onekiss.bean.VCard;
import com.pelberex.onekiss.bean.VCardDetailBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceVCardOpenCardDetailActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;

	private Button btn_recharge;
	private TextView tvServiceName;
	private TextView tvServiceExplain;
	private ImageView ivServiceLogo;
	ImageView iv_bracelet;
	ImageView iv_mobile;
	private RelativeLayout layout_openCard;

	private String title;
	private Intent intent;
	private int service_id;

	/**
	 * Set true by the success callback in cancelServices and reset by the dialog's confirm button.
	 * While it is true, the recharge button only shows a hint.
	 */
	private boolean isCloseService = false;
	/**
	 * Mirrors the server's IF_OPEN flag (1 means open) and becomes true after a successful open
	 * request. It chooses recharge over open on the button.
	 */
	private boolean isOpenVCard = false;

	/**
	 * Both of these must be present in the launching Intent, because fillData and fillVcardDetail
	 * read them directly.
	 */
	private VCardDetailBean vCardDetailBean;
	private VCard vcard;
	

	/**
	 * 开卡
	 */
	private List<MakeUp> makeUps;
	/**
	 * Holds the fixed holder rows, plus one row appended by makeupView for each MakeUp entry.
	 */
	private LinearLayout ll_cardDetail;
	private TextView tvName;
	private TextView tvIC;
	private TextView tvPhone;
	private TextView tvAddress;

	/**
	 * Kept after the bar is built so that fillData and the callbacks can change its title and
	 * right-hand text later.
	 */
	TitleBuilder titleBuilder;

	/**
	 * This key holds the VCardDetailBean extra, while KEY_VCARD_Detail_STRING holds the VCard
	 * extra.
	 */
	public static final String KEY_VCARD_INFO_STRING = "vcard_info";
	public static final String KEY_VCARD_Detail_STRING = "vcard_detail";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_vcardrecharge_detail);
		activity = this;

		// The bar is built while title is still null, and fillData later sets the real title
		// through titleBuilder.
		initTitleBar();
		initView();
		initEvent();
		ApplicationController.getInstance().addCurrentActivity(this);
		// Runs last because it needs the views from initView and titleBuilder from initTitleBar.
		fillData(vcard);
	}

	@Override
	public void initView() {
		intent = getIntent();
		title = intent.getStringExtra("service_name");
		// The value is -1 when absent. sendVCardOpenCard sends this id, while cancelServices and
		// the hand-off to recharge use the VCard's own SERVICE_ID.
		service_id = intent.getIntExtra("service_id", -1);
		vCardDetailBean = (VCardDetailBean) intent
				.getSerializableExtra(KEY_VCARD_INFO_STRING);
		vcard = (VCard) intent
				.getSerializableExtra(KEY_VCARD_Detail_STRING);

		ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);
		tvServiceExplain = (TextView) findViewById(R.id.tv_service_explain);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);
		iv_bracelet = (ImageView) findViewById(R.id.iv_bracelet);
		iv_mobile = (ImageView) findViewById(R.id.iv_mobile);
		layout_openCard = (RelativeLayout) findViewById(R.id.layout_openCard);
		ll_cardDetail = (LinearLayout) findViewById(R.id.ll_cardDetail);

		btn_recharge = (Button) findViewById(R.id.btn_recharge);
		// Clicks on this button are handled by this activity's onClick.
		btn_recharge.setOnClickListener(this);

		/**
		 * 开充值卡
		 */
		tvName = (TextView) findViewById(R.id.tvName);
		tvIC = (TextView) findViewById(R.id.tvIC);
		tvPhone = (TextView) findViewById(R.id.tvPhone);
		tvAddress = (TextView) findViewById(R.id.tvAdress);

	}

	/**
	 * Copies the VCard's name, logo, explanation and device types onto the screen, then calls
	 * fillVcardDetail for the holder part.
	 */
	private void fillData(VCard vcard) {
		title = vcard.getSERVICE_NAME();
		titleBuilder.setTitleText(title);
		VolleyNetworkHelper.loadImageByVolley(this,
				vcard.getSERVICE_LOGO(), ivServiceLogo,
				R.drawable.square, R.drawable.square);
		tvServiceName.setText(vcard.getSERVICE_NAME());
		tvServiceExplain.setText(vcard.getSERVICE_EXPLAIN());
		String service_eqm_type = vcard.getSERVICE_EQM_TYPE();

		// SERVICE_EQM_TYPE is a list of integers split by '#'; a non-numeric part makes parseInt
		// throw. Both icons start hidden and each listed value shows its own: "1#4" shows both
		// mobile and bracelet.
		if (!StringUtils.isEmptyNull(service_eqm_type)) {
			String[] eqmTypes = service_eqm_type.split("#");
			// The icons are hidden only when a type list exists. With a null or empty list, both
			// icons keep the visibility set in the layout.
			iv_mobile.setVisibility(View.GONE);
			iv_bracelet.setVisibility(View.GONE);
			for (String eqmType : eqmTypes) {
				int type = Integer.parseInt(eqmType);
				showEqmType(type);
			}
		} 
		
		fillVcardDetail();

	}

	/**
	 * Types 1 to 3 show the mobile icon, 4 shows the bracelet icon, and any other value shows
	 * nothing.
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
	 * Fills the holder block from vCardDetailBean, showing empty text for a null or empty address.
	 */
	private void fillVcardDetail() {
		layout_openCard.setVisibility(View.VISIBLE);
		ll_cardDetail.setVisibility(View.VISIBLE);
		tvName.setText(vCardDetailBean.getNAME());
		tvPhone.setText(vCardDetailBean.getPHONE_NO());
		tvIC.setText(vCardDetailBean.getPAPER_NO());
		if(StringUtils.isEmptyNull(vCardDetailBean.getADDRESS())){
			tvAddress.setText("");
		}else{
			tvAddress.setText(vCardDetailBean.getADDRESS());
		}
		
		// When IF_OPEN is 1, the button text becomes recharge. Any other value leaves the layout's
		// text, and a click then sends an open request.
		if (vCardDetailBean.getIF_OPEN() == 1) {
			isOpenVCard = true;
			btn_recharge.setText(getString(R.string.text_recharge));
		} else {
			isOpenVCard = false;
		}
		makeUps = vCardDetailBean.getMAKEUP();
		// A null or empty list adds no extra rows. Rows are appended rather than replaced, so this
		// must run once per screen.
		if (makeUps != null && makeUps.size() > 0) {
			int i = 0;
			for (MakeUp makeUp : makeUps) {
				makeupView(i, makeUp);
				i++;
			}
		} 

	}

	/**
	 * Inflates one label/value row. The value is filled only when TYPE is "string", so other types
	 * show just the label. TYPE must be non-null, because equals is called on it.
	 */
	private void makeupView(int index, MakeUp makeUp) {
		View view = View.inflate(this, R.layout.item_vcard_makeup, null);
		TextView tvName = (TextView) view.findViewById(R.id.tvName);

		tvName.setText(makeUp.getFIELD_NAME());

		if (makeUp.getTYPE().equals("string")) {
			TextView etValue = (TextView) view.findViewById(R.id.tvValue);
			etValue.setText(makeUp.getINFO());
		}

		ll_cardDetail.addView(view);
	}

	private void initTitleBar() {
		titleBuilder = new TitleBuilder(this).setLeftImage(
				R.drawable.iv_back).setTitleText(title)
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ServiceVCardOpenCardDetailActivity.this.finish();
					}
				});
	}

	private void initEvent() {

	}

	/**
	 * Posts userId, token and the VCard's SERVICE_ID to the delete URL. On success it marks the
	 * service closed and sets the title bar's right text to the open-service label, after which
	 * the recharge button only shows a hint.
	 */
	private void cancelServices() {

		Map<String, String> params = new HashMap<String, String>();

		params.put("userId",
				SharePreferenceManager.instance().getUserId(this));

		params.put("token",
				SharePreferenceManager.instance().getToken(this));

		params.put("serviceIds",
				new StringBuilder(String.valueOf(vcard
						.getSERVICE_ID())).toString());

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.DELETE_USERVCARD_URL, params, "关闭此服虚拟卡中",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {

						isCloseService = true;
						titleBuilder
								.setRightText(getString(R.string.text_open_service));
						ToastUtils.showToast(
								ServiceVCardOpenCardDetailActivity.this,
								"删除开通的虚拟卡成功", Toast.LENGTH_SHORT);

					}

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

	/**
	 * Builds the open-card form from the stored holder details, then adds each MakeUp entry keyed
	 * by its FIELD. On success it sets isOpenVCard and relabels the button, so the next click goes
	 * to recharge.
	 */
	private void sendVCardOpenCard() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceId",
				new StringBuilder(String.valueOf(service_id)).toString());

		params.put("userId",
				SharePreferenceManager.instance().getUserId(this));

		params.put("token",
				SharePreferenceManager.instance().getToken(this));

		// String.valueOf writes a null field as the text "null" instead of leaving it out.
		params.put("paperType",
				new StringBuilder(String.valueOf(vCardDetailBean.getPAPER_TYPE()))
						.toString());
		params.put("paperNo",
				new StringBuilder(String.valueOf(vCardDetailBean.getPAPER_NO()))
						.toString());
		params.put("phoneNo",
				new StringBuilder(String.valueOf(vCardDetailBean.getPHONE_NO()))
						.toString());
		params.put("name",
				new StringBuilder(String.valueOf(vCardDetailBean.getNAME()))
						.toString());
		params.put("address",
				new StringBuilder(String.valueOf(vCardDetailBean.getADDRESS()))
						.toString());
		if (makeUps != null && makeUps.size() > 0) {
			// A MakeUp whose FIELD equals an earlier key, such as "name", replaces that value in
			// the map.
			for (MakeUp makeUp : makeUps) {
				params.put(makeUp.getFIELD(),
						new StringBuilder(String.valueOf(makeUp.getINFO()))
								.toString());
			}
		}

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.SERVICE_VCARD_OPEN,
				params, "正在开卡中", new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						isOpenVCard = true;
						btn_recharge.setText(getString(R.string.text_recharge));
						ToastUtils.showToast(
								ServiceVCardOpenCardDetailActivity.this, "开卡成功",
								Toast.LENGTH_SHORT);
					}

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
		// Only a RESULT_OK for request code 1, the login started from the dialog, keeps this
		// screen open. Any other result finishes it.
		if (requestCode != 1 || resultCode != RESULT_OK) {
			finish();
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recharge:

			// There are three outcomes here: a closed service shows a hint, an open card goes to
			// recharge, and otherwise an open request is sent.
			if (!isCloseService) {
				if (isOpenVCard) {
					// Reuses the launching Intent, so its card extras reach the recharge screen
					// along with the id and name added here.
					Intent intent = getIntent();
					intent.setClass(this,
							ServiceVCardRechargeActivity.class);
					intent.putExtra("service_id", vcard.getSERVICE_ID());
					intent.putExtra("service_name",
							vcard.getSERVICE_NAME());
					startActivity(intent);

				} else {
					sendVCardOpenCard();
				}
			} else {

				ToastUtils.showToast(this, "您未开通此服务，点击右上角开通服务。", Toast.LENGTH_SHORT);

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
	 * Reset each time the dialog opens, and set once the user picks an allowed device row.
	 */
	private boolean isChecked;
	/**
	 * Shows a device-choice dialog with card and bracelet rows. A service_eqm_type of 2 refuses
	 * the card row and 1 refuses the bracelet row, each with a toast. Confirm reopens the service
	 * only when a token exists and a row was picked.
	 */
	private void alertDialog(final int service_eqm_type) {

		int width = DensityUtil.getScreenWidth(this);
		int height = DensityUtil.getScreenHeight(this);
		isChecked = false;
		final AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.show();
		// Size and content are applied after show(). A screen 1080 wide and 1920 high gives a
		// dialog 980 wide and 960 high.
		alert.getWindow().setLayout(width - 100, height / 2);
		alert.getWindow().setContentView(R.layout.dialog_securitymode);

		alert.findViewById(R.id.layout_securityCard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (service_eqm_type == 2) {
							ToastUtils.showToast(
									ServiceVCardOpenCardDetailActivity.this,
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
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (service_eqm_type == 1) {
							ToastUtils.showToast(
									ServiceVCardOpenCardDetailActivity.this,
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

		Button btnDialogCancel = (Button) alert
				.findViewById(R.id.btn_cancel);
		Button btnSure = (Button) alert.findViewById(R.id.btn_sure);

		btnDialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});

		btnSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String token = SharePreferenceManager.instance()
						.getToken(ServiceVCardOpenCardDetailActivity.this);
				if (!StringUtils.isEmptyNull(token)) {

					if (isChecked) {
						isCloseService = false;
						titleBuilder
								.setRightText(getString(R.string.text_close_service));
					} else {
						ToastUtils
								.showToast(
										ServiceVCardOpenCardDetailActivity.this,
										"请选择设备类型", Toast.LENGTH_SHORT);
					}

				} else {

					// Reuses the launching Intent with is_skip added. Request code 1 links the
					// login result back to onActivityResult.
					Intent intent = getIntent();
					intent.setClass(
							ServiceVCardOpenCardDetailActivity.this,
							LoginActivity.class);
					intent.putExtra("is_skip", true);
					startActivityForResult(intent, 1);
				}
				// Dismissal happens in every branch, so a missing device choice shows its toast
				// and still closes the dialog.
				alert.dismiss();
			}

		});
	}

}
