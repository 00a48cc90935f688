/*
 * Resets a password by phone number. getCodeBtn asks the server to send an SMS code, and
 * resetPwdBtn validates the form before posting the phone, the upper-case MD5 of the password and
 * the code. A successful code request starts a 60-second countdown on getCodeBtn, driven by
 * testTask, which chains one-second AsyncTasks that each decrement the static time field. The
 * counting flag stops a second successful request from starting a parallel chain. After a
 * successful reset, the phone and plain password go back to the caller as "phone" and "pwd" extras
 * with RESULT_OK.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.pay.wxpay.MD5;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Description: 找回密码<br>
 */
public class ForgetPwdActivity extends OneKissBaseActivity implements
		View.OnClickListener {
	private Activity activity;
	private EditText phoneEt, pwdEt, verificationCodeEt;
	private Button getCodeBtn;

	/**
	 * Static, so every instance shares one countdown value; it runs from 60 down to 0, is reset to
	 * 60 at 0 and again in onDestroy.
	 */
	public static int time = 60;
	private static final int TIME = 1000;
	private static final int MSGWAHT = 0x0100;
	private String phoneNumber;
	/**
	 * True while a testTask chain is running; it is set before the chain starts and cleared when
	 * time reaches 0.
	 */
	private boolean counting;

	/**
	 * On each MSGWAHT message it lowers the shared time and updates getCodeBtn with the same
	 * states testTask uses, but shows the bare number.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSGWAHT:
				time--;
				if (time == 0) {
					time = 60;
					getCodeBtn.setClickable(true);
					getCodeBtn.setText(getString(R.string.verify2));
					getCodeBtn.setBackgroundResource(R.drawable.btn_orange_drawable);
				} else {
					getCodeBtn.setClickable(false);
					getCodeBtn.setText(time + "");
					getCodeBtn.setBackgroundResource(R.drawable.btn_orange_press_drawable);
				}
				break;
			}

			return false;
		}
	});

	/**
	 * When run, it reposts itself on handler every TIME milliseconds while time is positive; it
	 * never changes time itself.
	 */
	Thread thread = new Thread(new Runnable() {

		public void run() {

			if (time > 0) {
				handler.postDelayed(this, TIME);
			}
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget);
		initTitleBar();
		initView();
		initEvent();
	}

	@Override
	public void initView() {
		activity = this;
		phoneEt = (EditText) findViewById(R.id.et_Phone);
		pwdEt = (EditText) findViewById(R.id.et_pwd);
		verificationCodeEt = (EditText) findViewById(R.id.cerificationCodeEt);
		getCodeBtn = (Button) findViewById(R.id.getCodeBtn);
		phoneNumber = PhoneHelper.instance(this).getPhoneNumber();
		if (phoneNumber != null) {
			// Drops the +86 prefix so a device number can pass the 11-digit check and the match in
			// checkForm.
			phoneNumber = phoneNumber.replace("+86", "");
			System.out.println("手机号码：" + phoneNumber);
			phoneEt.setText(phoneNumber);
		}
	}

	private void initTitleBar() {
		new TitleBuilder(this)
				.setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.ForgetPSW))
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	private void initEvent() {
		findViewById(R.id.resetPwdBtn).setOnClickListener(this);
		getCodeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.getCodeBtn:
			if (!phoneEt.getText().toString().equals("")) {
				// Uses the untrimmed text, so spaces count toward the required length of exactly
				// 11.
				if(phoneEt.getText().toString().length() != 11) {
					ApplicationController.getInstance().showToast(activity, "请输入正确的手机号");
					break;
				}
				getVerificationCode();
			} else {
				ApplicationController.getInstance().showToast(activity, "请输入手机号");
			}
			break;
		case R.id.resetPwdBtn:
			if (checkForm()) 
				resetPwd();
			break;
		case R.id.iv_back:
			activity.finish();
			break;
		}
	}

	private boolean checkForm() {
		String phone = phoneEt.getText().toString().trim();
		if (StringUtils.isEmptyNull(phone)) {
			ToastUtils.showToast(this, "手机号输入不能为空", Toast.LENGTH_SHORT);
			return false;
		}

		// When the device number is known, the typed phone must equal it.
		if (!StringUtils.isEmptyNull(phoneNumber) && !phoneNumber.equals(phone)) {
			ToastUtils.showToast(this, "输入手机号与本机号码不一致", Toast.LENGTH_SHORT);
			return false;
		}
		String pwd = pwdEt.getText().toString().trim();
		if (StringUtils.isEmptyNull(pwd)) {
			ToastUtils.showToast(this, "密码输入不能为空", Toast.LENGTH_SHORT);
			return false;
		}

		// At least 6 characters after trimming.
		if(pwd != null && pwd.length() < 6) {
			ToastUtils.showToast(activity, "密码长度不能小于6位数", Toast.LENGTH_SHORT);
			return false;
		}
		
		String code = verificationCodeEt.getText().toString().trim();
		if (StringUtils.isEmptyNull(code)) {
			ToastUtils.showToast(this, "验证码输入不能为空", Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}

	/**
	 * 获取短信验证码
	 */
	private void getVerificationCode() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneEt.getText().toString().trim());
		params.put("type", "2");
		params.put("useType", "1");
		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.SEND_CODE_URL, params, "正在获取验证码，请稍候...",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						ApplicationController.getInstance().showToast(activity,
								"短信验证码已发送，请注意查收");
						// Only the first success starts a countdown; later successes during the
						// countdown just show the toast.
						if (!counting) {
							counting = true;
							testTask();
						}
					}

					@Override
					public void LogoutResponse() {

					}

					@Override
					public void ErrorResponse(String code, String msg) {
					}

					@Override
					public void NetErrorResponse() { 
						ToastUtils.showToast(activity, activity.getString(R.string.net_error_msg), Toast.LENGTH_LONG);
					}
				}, true);
	}

	/**
	 * Each task sleeps one second off the UI thread, then lowers time on the UI thread and starts
	 * the next task. From 60, the button shows 59 and so on down to 1; the 60th tick hits 0,
	 * resets time and re-enables the button.
	 */
	private void testTask() {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			protected void onPreExecute() {
				super.onPreExecute();
			};

			@Override
			protected String doInBackground(Void... params) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				return "";
			}

			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Ends the chain once the activity is destroyed, so no views of a finished screen
				// are touched.
				if (isDestroyed()) {
					return;
				}

				time--;
				if (time == 0) {
					time = 60;
					getCodeBtn.setClickable(true);
					getCodeBtn.setText(getString(R.string.verify2));
					getCodeBtn.setBackgroundResource(R.drawable.btn_orange_drawable);
					counting = false;
				} else {
					getCodeBtn.setClickable(false);
					getCodeBtn.setText(time + "秒后重发");
					getCodeBtn.setBackgroundResource(R.drawable.btn_orange_press_drawable);
					testTask();
				}

			}
		};
		task.execute();

	}

	/**
	 * 重置密码
	 */
	private void resetPwd() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("accId", phoneEt.getText().toString().trim());
		// The server receives the upper-case hex MD5 of the trimmed password bytes in the platform
		// default charset.
		String password = MD5.getMessageDigest(pwdEt.getText().toString().trim().getBytes()).toUpperCase();
		params.put("password", password);
		params.put("code", verificationCodeEt.getText().toString().trim());
		
		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.RETRIEVE_PASSWORD_URL, params, "提交重置密码中,请稍候...",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						ApplicationController.getInstance().showToast(activity, "重置密码成功");
						Intent intent = getIntent();
						intent.putExtra("phone", phoneEt.getText().toString().trim());
						// The plain trimmed password is returned to the caller, not the hash.
						intent.putExtra("pwd", pwdEt.getText().toString().trim());
						setResult(RESULT_OK, intent);
						finish();
					}

					@Override
					public void LogoutResponse() {

					}

					@Override
					public void ErrorResponse(String code, String msg) {
					}

					@Override
					public void NetErrorResponse() {
						ToastUtils.showToast(activity, activity.getString(R.string.net_error_msg), Toast.LENGTH_LONG);
					}
				}, true);
	}

	@Override
	protected void onDestroy() {
		// Restores the shared countdown so the next instance starts at 60.
		time = 60;
		super.onDestroy();
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}
}
