/*
 * Signs a user in with phone number and password, optionally backed by an SMS verification code,
 * and stores the returned session data. initView fills the phone field from the device and shows a
 * version line; initEvent routes taps and the keyboard Go action to onClick and loginAction.
 * loginAction validates through checkForm, records the phone in a comma-joined preference list and
 * calls login, which posts the hashed password, SIM ICCID, channel and optional code. A server
 * error code 1011 reveals the code area; getVerificationCode requests an SMS, a receiver fills the
 * code field, and testTask runs a per-second resend countdown on the static time field.
 */
package com.pelberex.onekiss.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.Login;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.pay.wxpay.MD5;
import com.pelberex.onekiss.receiver.SMSBroadcastReceiver;
import com.pelberex.onekiss.util.ClearEditText;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Suppresses the lint warning about the non-static Handler field declared near the end of the
 * class.
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends OneKissBaseActivity implements View.OnClickListener {

    /**
     * 快速注册请求码
     */
    public static final int REQUEST_CODE_REGISTER = 1;

    /**
     * Preference key for the comma-separated list of phone numbers used to log in here;
     * loginAction and onActivityResult both append to it.
     */
    public static final String mStringIdKey = "idKey";

    /**
     * 手机输入框
     */
    private ClearEditText etPhone;
    /**
     * 密码输入框
     */
    private ClearEditText etVerify;
    /**
     * 登录按钮
     */
    private Button btnLogin;
    /**
     * 快速注册按钮
     */
    private TextView tv_register;
    /**
     * 忘记密码按钮
     */
    private TextView tv_forgetPwd;
    private Activity activity;

    private LinearLayout layoutCerificationCode;
    private RelativeLayout layoutLogin;
    private ClearEditText etCerificationCode;
    private Button btnGetCode;

    /**
     * System broadcast action for an incoming SMS; SMSMessageListener registers the receiver for
     * it.
     */
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private SMSBroadcastReceiver mSMSBroadcastReceiver;

    private TextView tvCopyRight;

    /**
     * Seconds left before another code may be requested; it is static, so it outlives this
     * activity, and onDestroy resets it to 60 so a new login screen does not start from a half-run
     * countdown.
     */
    public static int time = 60;
    private String phoneNumber;
    /**
     * Phone number the last code was successfully sent to; checkForm and login only require or
     * send the code while the current input still matches it.
     */
    private String lastInputPhone;
    /**
     * When true, a successful login only returns RESULT_OK and finishes instead of also opening
     * MainActivity; it is set from the is_skip extra or after a returned registration result.
     */
    private boolean isSkip = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        activity = this;
        initView();
        initEvent();
        isSkip = getIntent().getBooleanExtra("is_skip", false);

        SMSMessageListener();
    }

    @Override
    protected void onDestroy() {
        unRegisterSMSBroadcastReceiver();
        time = 60;
        super.onDestroy();
    }

    // 短信验证码监听
    private void SMSMessageListener() {
        mSMSBroadcastReceiver = new SMSBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION);
        // Requests the highest priority so this receiver sits early in the ordered SMS broadcast.
        intentFilter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSMSBroadcastReceiver, intentFilter);
        mSMSBroadcastReceiver
                .setOnReceivedMessageListener(new SMSBroadcastReceiver.MessageListener() {
                    @Override
                    public void onReceived(String message) {
                        if (!StringUtils.isEmptyNull(message)) {
                            int index = message.indexOf("验证码是");

                            // 取关键字后面的5位验证码
                            if (index >= 0) {
                                int start = index + "验证码是".length();
                                // Only a full five characters is taken; for example the keyword at
                                // index 10 gives start 14, since the keyword has four characters,
                                // so the message must be at least 19 characters long or the field
                                // is left unchanged.
                                if (start + 5 <= message.length()) {
                                    String smsCode = message.substring(start, start + 5);
                                    etCerificationCode.setText(smsCode);
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void initView() {
        etPhone = (ClearEditText) findViewById(R.id.et_phone);
        etVerify = (ClearEditText) findViewById(R.id.et_verify);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tv_register = (TextView) findViewById(R.id.tv_register);
        tv_forgetPwd = (TextView) findViewById(R.id.tv_forgetPSW);
        tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);

        layoutCerificationCode = (LinearLayout) findViewById(R.id.layoutCerificationCode);
        layoutLogin = (RelativeLayout) findViewById(R.id.layoutLogin);
        etCerificationCode = (ClearEditText) findViewById(R.id.cerificationCodeEt);
        btnGetCode = (Button) findViewById(R.id.getCodeBtn);

        // 显示版权
        String verName = "";
        // Picks the version suffix from the build's release target; any value not listed falls
        // back to the same suffix as KISS_V2.
        ServiceUrlConstant.Release release = ApplicationController.release;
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

        phoneNumber = PhoneHelper.instance(this).getPhoneNumber();
        if (phoneNumber != null) {
            // Strips the +86 country prefix so the device number can be compared with the 11-digit
            // number the user types.
            phoneNumber = phoneNumber.replace("+86", "");
            System.out.println("手机号码：" + phoneNumber);
            etPhone.setText(phoneNumber);
        }
    }

    private void initEvent() {
        btnLogin.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_forgetPwd.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);

        etVerify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Go on the password keyboard acts like the login button; other actions return
                // false and keep their default handling.
                boolean consumed = false;
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginAction();
                    consumed = true;
                }
                return consumed;
            }
        });
    }

    /**
     * 判断登录手机信息是否有效
     */
    private boolean checkForm() {
        // 判断SIM卡是否存在
        String simCardSeq = PhoneHelper.instance(activity).getICCID();
        // Login is refused without a readable SIM card because login sends the ICCID and saves it
        // as the SIM number that GuideActivity later compares against.
        if (StringUtils.isEmptyNull(simCardSeq)) {
            ToastUtils.showToast(this, "未检测到SIM卡", Toast.LENGTH_LONG);
            return false;
        }

        String phone = etPhone.getText().toString().trim();
        if (StringUtils.isEmptyNull(phone)) {
            ToastUtils.showToast(this, "请输入手机号", Toast.LENGTH_SHORT);
            return false;
        }

        // The typed number must match the device number only when the device reported one; an
        // unknown device number skips this check.
        if (StringUtils.isEmptyNull(phoneNumber) == false && phoneNumber.equals(phone) == false) {
            ToastUtils.showToast(this, "输入手机号码与本机号码不一致", Toast.LENGTH_SHORT);
            return false;
        }

        String pwd = etVerify.getText().toString().trim();
        if (StringUtils.isEmptyNull(pwd)) {
            ToastUtils.showToast(this, "请输入密码", Toast.LENGTH_SHORT);
            return false;
        }

        // 验证码区域已显示且验证码已发送到当前号码时，必须输入短信验证码
        if (layoutCerificationCode.getVisibility() == View.VISIBLE
                && StringUtils.isEmptyNull(lastInputPhone) == false
                && lastInputPhone.equals(phone)) {
            String cerificationCode = etCerificationCode.getText().toString().trim();
            if (StringUtils.isEmptyNull(cerificationCode)) {
                ToastUtils.showToast(this, "请输入短信验证码", Toast.LENGTH_SHORT);
                return false;
            }
        }

        return true;
    }

    private void loginAction() {
        if (checkForm()) {
            String phone = etPhone.getText().toString().trim();
            String pwd = etVerify.getText().toString().trim();

            // Appends the phone to the stored list only if the string does not already contain it,
            // so stored A plus new B becomes A,B, and an empty list simply stores the phone.
            String ids = SharePersistent.getPerference(this, mStringIdKey);
            if (!StringUtils.isEmpty(ids)) {
                if (ids.indexOf(phone) == -1) {
                    SharePersistent.savePerference(this, mStringIdKey, ids + "," + phone);
                }
            } else {
                SharePersistent.savePerference(this, mStringIdKey, phone);
            }

            login(phone, pwd);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.getCodeBtn:
            if (!etPhone.getText().toString().trim().equals("")) {
                // A code is requested only for a non-empty input of exactly 11 characters; any
                // other length shows a toast instead.
                if (etPhone.getText().toString().trim().length() != 11) {
                    ApplicationController.getInstance().showToast(activity, "请输入正确的手机号");
                } else {
                    getVerificationCode();
                }
            } else {
                ApplicationController.getInstance().showToast(activity, "请输入手机号");
            }
            break;
        case R.id.tv_register:
            // 点击快速注册按钮
            startActivityForResult(new Intent(LoginActivity.this, RegisterActivity.class),
                    REQUEST_CODE_REGISTER);
            break;
        case R.id.tv_forgetPSW:
            // 点击忘记密码按钮

            Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
            // Forgot-password reuses REQUEST_CODE_REGISTER, so a phone and password returned from
            // either screen log in through onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_REGISTER);
            break;
        case R.id.btn_login:
            // 用户点击登陆按钮
            loginAction();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_REGISTER:

                // 返回结果，获取账号和密码
                if (data != null) {
                    // These extras come back from the register or forgot-password screen; they get
                    // the same list update as loginAction but do not pass through checkForm.
                    String phone = data.getStringExtra("phone");
                    String pwd = data.getStringExtra("pwd");

                    // Marks this as a return path, so on success this activity only sets RESULT_OK
                    // and finishes without starting MainActivity.
                    isSkip = true;
                    String ids = SharePersistent.getPerference(this, mStringIdKey);
                    if (!StringUtils.isEmpty(ids)) {
                        if (ids.indexOf(phone) == -1) {
                            SharePersistent.savePerference(this, mStringIdKey, ids + "," + phone);
                        }
                    } else {
                        SharePersistent.savePerference(this, mStringIdKey, phone);
                    }

                    // 直接登录
                    login(phone, pwd);

                }

                break;
            default:
                break;
            }
        }
    }

    private void login(final String phone, String pwd) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("accId", phone);
        // The password is not sent as typed; its MD5 digest string is uppercased first.
        String password = MD5.getMessageDigest(pwd.getBytes()).toUpperCase();
        params.put("password", password);

        final String simCardSeq = PhoneHelper.instance(activity).getICCID();
        // The ICCID is kept final because the success callback saves the same value as the SIM
        // number.
        params.put("simCardSeq", simCardSeq);

        String channelId = SharePreferenceManager.instance().getChannelId(this);
        if (!StringUtils.isEmptyNull(channelId)) {
            params.put("channelId", channelId);
        }

        // The code is attached only when this phone is the one a code was last sent to, matching
        // the condition in checkForm.
        if (StringUtils.isEmptyNull(phone) == false && phone.equals(lastInputPhone)) {
            params.put("code", etCerificationCode.getText().toString().trim());
        }

        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.LOGIN_URL, params,
                "正在登录，请稍候...", new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {
                        // A null parse result is treated as a data error rather than a login.
                        Login login = JSON.parseObject(res, Login.class);
                        if (login != null) {
                            // The receiver is no longer needed after login; onDestroy calls
                            // unRegisterSMSBroadcastReceiver again, and that method tolerates the
                            // repeat.
                            unRegisterSMSBroadcastReceiver();
                            // 登陆成功，返回首页
                            StatService.onEvent(getApplicationContext(), "login", "登录", 1);
                            ToastUtils.showToast(activity, "登录成功", Toast.LENGTH_SHORT);

                            // 在手机文件里保存账号
                            SharePreferenceManager.instance().saveAccount(activity, phone);
                            // 保存当前用户对应的信息
                            SharePreferenceManager.instance().saveUserId(activity, login.USER_ID);
                            SharePreferenceManager.instance().saveToken(activity, login.TOKEN);
                            SharePreferenceManager.instance().saveSIMNo(activity, simCardSeq);

                            if (!isSkip) {
                                startActivity(new Intent(activity, MainActivity.class));
                            }
                            // setResult lets a caller that started this screen for a result learn
                            // that login succeeded before it finishes.
                            setResult(RESULT_OK);
                            activity.finish();
                        } else {
                            ToastUtils.showToast(activity, activity.getString(R.string.data_exception),
                                    Toast.LENGTH_LONG);
                        }
                    }

                    @Override
                    public void ErrorResponse(String code, String message) {
                        // Code 1011 means the server wants an SMS code: the code area is shown,
                        // and once a code is sent to this number the next attempt must pass the
                        // code check in checkForm; other codes are not handled here.
                        if (!StringUtils.isEmptyNull(code) && code.equals("1011")) {
                            // 返回需要验证码
                            layoutCerificationCode.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err),
                                Toast.LENGTH_LONG);
                    }

                    @Override
                    public void LogoutResponse() {
                    }
                }, true);

    }

    @Override
    public Activity getCurrentActivity() {
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Back on key down unregisters the SMS receiver and finishes; returning true keeps the
        // default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

            unRegisterSMSBroadcastReceiver();
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void getVerificationCode() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", etPhone.getText().toString().trim());// 手机
        params.put("type", "2");
        params.put("useType", "1");

        VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.SEND_CODE_URL, params,
                "正在发送短信验证码，请稍候...", new VolleyNetworkHelper.PostResponseCallBack() {

                    @Override
                    public void SuccResponse(String res) {
                        // The phone is recorded only after the server accepts the send, so a
                        // failed request leaves code checks tied to the previous number.
                        lastInputPhone = etPhone.getText().toString().trim();
                        ApplicationController.getInstance().showToast(activity, "短信验证码已发送，请注意查收");
                        // The button stays disabled until testTask has counted time down to zero.
                        btnGetCode.setClickable(false);
                        testTask();
                    }

                    @Override
                    public void ErrorResponse(String code, String message) {

                    }

                    @Override
                    public void NetErrorResponse() {
                        ToastUtils.showToast(activity, activity.getString(R.string.net_err),
                                Toast.LENGTH_LONG);
                    }

                    @Override
                    public void LogoutResponse() {
                    }

                }, true);

    }

    // 每秒刷新一次重发倒计时
    private void testTask() {

        // Each run sleeps one second off the main thread, then on the main thread decrements time
        // and either schedules the next run or resets; starting from 60 this shows 59 down to 1
        // seconds, and the 60th tick resets time to 60 and re-enables the button.
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected String doInBackground(Void... params) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                return "";

            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Stops the chain once the activity is destroyed, so no views of a finished screen
                // are touched and no further tasks start.
                if (isDestroyed()) {
                    return;
                }
                LoginActivity.time--;
                if (LoginActivity.time == 0) {
                    LoginActivity.time = 60;
                    btnGetCode.setClickable(true);
                    btnGetCode.setText(getString(R.string.verify2));
                } else {
                    btnGetCode.setClickable(false);
                    btnGetCode.setText(LoginActivity.time + "秒后重发");
                    testTask();
                }
            }

        };
        task.execute();
    }

    private void unRegisterSMSBroadcastReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which happens when both the login success path and onDestroy call this;
            // the exception is swallowed here.
            if (mSMSBroadcastReceiver != null) {
                unregisterReceiver(mSMSBroadcastReceiver);
            }
        } catch (Exception ex) {
        }
    }

    private static final int MSGWAHT = 0x100;
    private static final int TIME = 1000;

    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSGWAHT:
                time--;
                if (time == 0) {
                    time = 60;
                    btnGetCode.setClickable(true);
                    btnGetCode.setText(getString(R.string.verify2));
                } else {
                    btnGetCode.setClickable(false);
                    btnGetCode.setText(time + "");
                }
                break;

            default:
                break;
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
}
