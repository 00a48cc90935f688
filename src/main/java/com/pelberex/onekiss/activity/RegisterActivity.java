/*
 * Drives phone-number registration: the user fills a form, asks the server to text a verification
 * code, and submits the account. An SMS receiver registered in onCreate fills in the code
 * automatically, and onDestroy unregisters it. After a code is sent, a chain of one-second
 * AsyncTasks counts the shared static time field down on the resend button. submitRegister sends
 * the fields gathered by getRegisterParams, but only after checkForm passes. On success, it hands
 * the phone and plain password back to the calling activity through the result intent.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.Register;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.pay.wxpay.MD5;
import com.pelberex.onekiss.receiver.SMSBroadcastReceiver;
import com.pelberex.onekiss.util.ChooseIDTypeDialog;
import com.pelberex.onekiss.util.GsonTools;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户注册
 * 
 * 
 */
public class RegisterActivity extends OneKissBaseActivity implements
		View.OnClickListener {

	/**
	 * Public keys: PHONE and PWD are used as the extra names on the result intent set after a
	 * successful registration.
	 */
	public final static String CERIFICATION_CODE = "cerificationCodeEt";
	protected Activity activity;
	public final static String PHONE = "phone";
	public final static String PWD = "pwd";
	/**
	 * System broadcast action for incoming SMS, which the receiver filter listens on so the code
	 * can be read from the message.
	 */
	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private static final int MSGWAHT = 0x100;// 验证码
	private Button btnGetCode;// 发送验证码
	private TextView tvUserProtocol; // 点击阅读用户协议
	private EditText etPhone;
	private EditText etPwd;
	private EditText etUserName;
	private EditText etIdcard;
	private EditText et_referee_phone;// 推荐人电话
	private TextView tv_IdType;
	private LinearLayout layoutIdType;

	/**
	 * Id-type code picked in the ChooseIDTypeDialog; it starts as "0" to match the default "居民身份证"
	 * label set in initView.
	 */
	private String chooseIdCode = "0";
	private EditText etCerificationCode;// 验证码
	private SMSBroadcastReceiver mSMSBroadcastReceiver;// 短信广播监听器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		activity = this;
		initTitleBar();
		initView();
		initEvent();

		// 通过广播监听手机接收短信
		mSMSBroadcastReceiver = new SMSBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter(ACTION);
		// Maximum priority so this receiver is ordered ahead of other receivers of the same
		// broadcast.
		intentFilter.setPriority(Integer.MAX_VALUE);
		registerReceiver(mSMSBroadcastReceiver, intentFilter);
		mSMSBroadcastReceiver
				.setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
					@Override
					public void onReceived(String message) {
						if (!StringUtils.isEmptyNull(message)) {
							// Takes the 5 characters that follow the keyword "验证码是". For example,
							// "…验证码是12345，…" gives start = index + 4 and fills "12345". The bounds
							// check skips messages that lack the keyword or end too soon.
							int index = message.indexOf("验证码是");
							int start = index + "验证码是".length();
							// 验证码为关键字后的5位字符
							if (index >= 0 && start + 5 <= message.length()) {
								String validateCode = message.substring(
										start, start + 5);
								etCerificationCode.setText(validateCode);
							}
						}
					}
				});
	}

	private void initTitleBar() {
		TitleBuilder titleBuilder = new TitleBuilder(this);
		titleBuilder.setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.Register))
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RegisterActivity.this.finish();
					}
				});
	}

	@Override
	public void initView() {
		btnGetCode = (Button) findViewById(R.id.getCodeBtn);
		tvUserProtocol = (TextView) findViewById(R.id.tv_userProtocol);
		// The whole userProtocol2 string becomes one clickable, underlined span appended after the
		// plain userProtocol1 text.
		String userProtocolText = getResources().getString(R.string.userProtocol2);
		 tvUserProtocol.setText(getResources().getString(R.string.userProtocol1));
		 SpannableString spStr= new SpannableString(userProtocolText);
		 spStr.setSpan(new ClickableSpan(){   
		        @Override  
		        public void updateDrawState(TextPaint ds) {  
		            super.updateDrawState(ds);  
		           //设置下划线文本  
		            ds.setUnderlineText(true);    
		            } 
		        @Override
				public void onClick(View widget) {
		        	Intent intent = new Intent(RegisterActivity.this,
							AboutUsActivity.class);
					// Extra value 1 tells AboutUsActivity which text to show.
					intent.putExtra("text_activity", 1);
					startActivity(intent);
		        }  
		    },0,userProtocolText.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		 // A transparent highlight stops the span from being tinted while pressed;
		 // LinkMovementMethod is required for the span's onClick to fire at all.
		 tvUserProtocol.setHighlightColor(Color.TRANSPARENT);
		 tvUserProtocol.append(spStr);
		 tvUserProtocol.setMovementMethod(LinkMovementMethod.getInstance());
		 
		layoutIdType = (LinearLayout) findViewById(R.id.layoutIdType);
		layoutIdType.setOnClickListener(this);
		etPhone = (EditText) findViewById(R.id.et_Phone);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etUserName = (EditText) findViewById(R.id.et_userName);
		etIdcard = (EditText) findViewById(R.id.et_Idcard);
		tv_IdType = (TextView) findViewById(R.id.tv_IdType);
		tv_IdType.setText("居民身份证");

		etCerificationCode = (EditText) findViewById(R.id.cerificationCodeEt);
		et_referee_phone = (EditText) findViewById(R.id.et_referee_phone);
		btnGetCode = (Button) findViewById(R.id.getCodeBtn);

		// Device number, if the phone reports one, with a "+86" prefix stripped, prefills the
		// phone field. checkForm later requires the typed number to match this value.
		phoneNumber = PhoneHelper.instance(this).getPhoneNumber();
		if(phoneNumber != null){
			phoneNumber = phoneNumber.replace("+86", "");
			System.out.println("手机号码："+phoneNumber);
			etPhone.setText(phoneNumber);
		}
	}

	private void initEvent() {
		btnGetCode.setOnClickListener(this);
		tvUserProtocol.setOnClickListener(this);
		findViewById(R.id.registerBtn).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutIdType:
			ChooseIDTypeDialog chooseIDTypeDialog = new ChooseIDTypeDialog(this);
			chooseIDTypeDialog.show();
			chooseIDTypeDialog
					.setOnIdCardClickListener(new ChooseIDTypeDialog.OnIdCardClickCListener() {

						@Override
						public void onClick(String selIdCardType,
								String selIdCardCode) {
							tv_IdType.setText(selIdCardType);
							// Keeps the code chosen in the dialog; the label shows the matching
							// type name.
							chooseIdCode = selIdCardCode;
						}
					});
			break;
		case R.id.getCodeBtn:
			// Checks only trimmed length, not digits. For example, "1380013800" (10 characters)
			// gets the "correct number" toast and no request is sent.
			if (!etPhone.getText().toString().trim().equals("")) {
				if (etPhone.getText().toString().trim().length() != 11) {
					ApplicationController.getInstance().showToast(activity,
							"请输入正确的手机号");
				} else {
					getVerificationCode();
				}
			} else {
				ApplicationController.getInstance().showToast(activity, "请输入手机号");
			}
			break;
		case R.id.registerBtn:
			if (checkForm()) {
				// getRegisterParams reads the fields again after checkForm has passed, so the
				// values sent are the trimmed ones that were just validated.
				submitRegister(getRegisterParams());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 校验注册表单
	 * 
	 * @return
	 */
	private boolean checkForm() {
		// Checks run in order and stop at the first failure, which shows one toast: phone present,
		// phone equal to the device number when that is known, password present and at least 6
		// characters, code present. For example, the password "abc12" (5 characters) fails, and
		// the code is never checked.
		boolean validateFlag = false;
		
			String phone = etPhone.getText().toString().trim();
			if (StringUtils.isEmptyNull(phone) ) {
				ToastUtils.showToast(this, "手机号不能为空", Toast.LENGTH_SHORT);
			}else if(!StringUtils.isEmptyNull(phoneNumber)&&!phoneNumber.equals(phone)){
				ToastUtils.showToast(this, "输入手机号与本机号码不一致", Toast.LENGTH_SHORT);
			} else {
				String pwd = etPwd.getText().toString().trim();
				if (StringUtils.isEmptyNull(pwd)) {
					ToastUtils.showToast(this, "密码不能为空", Toast.LENGTH_SHORT);
				} else if(pwd != null && pwd.length() < 6) {
					ToastUtils.showToast(activity, "密码不能少于6位数值长度", Toast.LENGTH_SHORT);
				}else {
					String code = etCerificationCode.getText().toString().trim();
					if (StringUtils.isEmptyNull(code)) {
						ToastUtils.showToast(this, "验证码不能为空", Toast.LENGTH_SHORT);
					} else {
						validateFlag = true;
					}
				}
			}

		return validateFlag;
	}
	
	/** 手机号码*/
	private String phoneNumber;

	/**
	 * 获取验证码
	 */
	private void getVerificationCode() {

		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", etPhone.getText().toString().trim());
		// "type" and "useType" are both sent as "1" for a registration code request.
		params.put("type", "1");
		params.put("useType", "1");

		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.SEND_CODE_URL, params, "正在发送短信验证码，请稍候...",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {

						ApplicationController.getInstance().showToast(activity,
								"短信验证码已发送，请注意查收");
						// The button stays unclickable until testTask counts time down to 0.
						btnGetCode.setClickable(false);
						testTask();
					}

					@Override
					public void ErrorResponse(String o, String msg) {

					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.network_error),
								Toast.LENGTH_LONG);
					}

					@Override
					public void LogoutResponse() {

					}
				}, true);
	}

	/** 倒计时时间 */
	public static int time = 60;
	/** 倒计时间的ms */
	private static final int TIME = 1000;
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSGWAHT) {
				time--;
				if (time == 0) {
					time = 60;
					btnGetCode.setClickable(true);
					btnGetCode.setText(getString(R.string.verify2));
					btnGetCode
							.setBackgroundResource(R.drawable.btn_orange_drawable);
				} else {
					btnGetCode.setClickable(false);
					btnGetCode.setText(time + "");
					btnGetCode
							.setBackgroundResource(R.drawable.btn_orange_press_drawable);
				}
			}
			return false;
		}
	});
	Thread thread = new Thread(new Runnable() {

		@Override
		public void run() {
			if (time > 0) {
				handler.postDelayed(this, TIME);
			}
		}
	});

	/**
	 * Each task sleeps TIME (1000 ms) in the background, then on the UI thread decrements time and
	 * starts the next task. Starting from 60, the button reads "59秒后重发", then "58…", and after 60
	 * ticks it resets to 60 and becomes clickable again. The isDestroyed check ends the chain once
	 * the activity is gone.
	 */
	private void testTask() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					Thread.sleep(TIME);
				} catch (InterruptedException e) {
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (isDestroyed()) {
					return;
				}
				time--;
				if (time == 0) {
					time = 60;
					btnGetCode.setClickable(true);
					btnGetCode.setText(getString(R.string.verify2));
					btnGetCode
							.setBackgroundResource(R.drawable.btn_orange_drawable);
				} else {
					btnGetCode.setClickable(false);
					btnGetCode
							.setText(time + "秒后重发");
					btnGetCode
							.setBackgroundResource(R.drawable.btn_orange_press_drawable);
					testTask();
				}
			}
		};
		task.execute();
	}

	// 注册
	private Map<String, String> getRegisterParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("accId", etPhone.getText().toString().trim());
		// The password is sent as its MD5 digest string in upper case, never as plain text.
		String password = MD5
				.getMessageDigest(etPwd.getText().toString().trim().getBytes())
				.toUpperCase();
		paramsMap.put("password", password);
		// SIM ICCID identifies the card; the same value is saved locally on success.
		paramsMap.put("simCardSeq",
				PhoneHelper.instance(activity).getICCID());
		paramsMap.put("userGender", "");
		paramsMap.put("code",etCerificationCode.getText().toString().trim());
		paramsMap.put("reAccId",et_referee_phone.getText().toString().trim());
		
		String channelId = SharePreferenceManager.instance().getChannelId(this);
		// channelId is added only when it is stored and not empty; otherwise the key is left out.
		if (!StringUtils.isEmptyNull(channelId)) {
			paramsMap.put("channelId", channelId);
		}
		return paramsMap;

	}

	private void submitRegister(Map<String, String> params) {

		VolleyNetworkHelper.doPostResultString(this,
				ServiceUrlConstant.REGIST_URL, params, "正在提交注册信息，请稍候...",
				new VolleyNetworkHelper.PostResponseCallBack() {
					@Override
					public void SuccResponse(String res) {
						Register data = null;
						if (!StringUtils.isEmpty(res)) {
							data = GsonTools.getData(res, Register.class);
						}
						// The registered SIM's ICCID is stored in preferences for later comparison
						// elsewhere in the app.
						SharePreferenceManager.instance().saveSIMNo(
								RegisterActivity.this,
								PhoneHelper.instance(activity).getICCID());
						
						//注册
						StatService.onEvent(getApplicationContext(), "register", "注册", 1);
						
						ToastUtils.showToast(RegisterActivity.this, "注册成功",
								Toast.LENGTH_LONG);
						// Reuses the launching intent as the result, so the caller receives PHONE
						// and the untrimmed-free plain password under PWD with RESULT_OK.
						Intent i = getIntent();
						i.putExtra(PHONE, etPhone.getText().toString().trim());
						i.putExtra(PWD, etPwd.getText().toString().trim());
						setResult(RESULT_OK, i);
						finish();
						
					}

					@Override
					public void ErrorResponse(String o, String msg) {

					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity,
								activity.getString(R.string.network_error),
								Toast.LENGTH_LONG);
					}

					@Override
					public void LogoutResponse() {

					}

				}, true);
	}

	@Override
	public Activity getCurrentActivity() {
		return activity;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mSMSBroadcastReceiver);
		// Resets the shared static countdown so a new instance starts at 60 even if the previous
		// countdown was cut short.
		time = 60;
	}

}
