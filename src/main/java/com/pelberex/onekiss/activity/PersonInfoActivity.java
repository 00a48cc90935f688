/*
 * Shows the signed-in user's profile: name, account, ID type, masked ID number and real-name auth
 * state, and lets the user open the auth screen or sign out. onCreate builds the views, then
 * either sends a user with no stored token to login (request code 1) or fetches the profile. A
 * server reply, a cached copy or an auth-screen result each sets personInfoItem and then calls
 * updateViewContent, which also saves the auth state so the next launch shows it before any data
 * arrives. The stored token and user id feed every request.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.PersonInfoItem;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 我的资料
 */
public class PersonInfoActivity extends OneKissBaseActivity implements View.OnClickListener{
	private  Activity activity;
	private TextView tvName,tvPhoneString,tvIDCardType,tvIDCard;
	private Button btnSignOut;
	/**实名信息*/
	private ImageView iv_auth,iv_rightImg;
	
	private LinearLayout layout_auth;
	/**
	 * Equals 256, so results from the auth screen never collide with the login request code 1.
	 */
	private static final int REQUEST_AUTH_CODE = 0x00000100;
	/**
	 * Extra key used both to send personInfoItem to the auth screen and to read the updated item
	 * back in onActivityResult.
	 */
	public static String REQUEST_AUTH = "auth";
	/** 认证状态*/
	private int auth_state;
	PersonInfoItem personInfoItem;
	TitleBuilder titleBuilder;
	
	/**
	 * The auth row is only clickable in the unaudited state (see fillAuthViewState), so this
	 * normally runs only before auth is submitted.
	 */
	private View.OnClickListener authClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(personInfoItem == null){
				ToastUtils.showToast(getApplicationContext(), "个人信息为空", Toast.LENGTH_SHORT);
			}else{
				// Reuses the intent that started this screen, so its existing extras travel along
				// with the added item.
				Intent intent = getIntent();
				intent.putExtra(REQUEST_AUTH, personInfoItem);
				intent.setClass(PersonInfoActivity.this, AuthCenterActivity.class);
				startActivityForResult(intent, REQUEST_AUTH_CODE);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personinfo);
		activity = this;
		initView();
		initTitleBar();
		initEvent();
		String token = SharePreferenceManager.instance().getToken(this);
		// A missing token goes to login for result; onActivityResult fetches on RESULT_OK and
		// finishes otherwise.
		if(StringUtils.isEmptyNull(token)){
			Intent intent = getIntent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		}else{
			getInfo();
		}
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	/**
	 * 获取信息
	 */
	private void getInfo(){
		String url = ServiceUrlConstant.USER_INFO;
		Map<String, String> params = new HashMap<String, String>();
		
		String userId = SharePreferenceManager.instance().getUserId(activity);
		String token = SharePreferenceManager.instance().getToken(activity);
		params.put("userId", userId);
		params.put("token", token);
		// Cache key is per user, so switching accounts never shows another user's cached profile.
		final String cacheUrl = url + "_" + userId;
		VolleyNetworkHelper.doPostResultString(activity, url, params, "正在获取数据，请稍候...", new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void ErrorResponse(String errCode, String errMsg) {
				// A server-reported error closes the screen instead of showing stale data.
				finish();
			}

			@Override
			public void NetErrorResponse() {
				// On network failure the long-lived cached reply for this user is parsed instead;
				// isCache=true keeps it from being written back.
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl,
						CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {
							@Override
							public void backCacheDataResult(String resultStr) {
								loadPersonInfo(cacheUrl, resultStr, true);
							}
						});
			}

			@Override
			public void SuccResponse(String result) {
				loadPersonInfo(cacheUrl, result, false);
			}

			@Override
			public void LogoutResponse() {
				// Clearing both values means the next onCreate also routes to login; the result
				// returns through request code 1.
				SharePreferenceManager.instance().saveToken(activity, "");
				SharePreferenceManager.instance().saveUserId(activity, "");
				Intent intent = getIntent();
				intent.setClass(PersonInfoActivity.this, LoginActivity.class);
				intent.putExtra("is_skip", true);
				startActivityForResult(intent, 1);
			}
		},true);
	}
	
	/**
	 * Parses result into personInfoItem and refreshes the views; only fresh server replies are
	 * cached. An empty or null string is treated as a network error and closes the screen.
	 */
	private void loadPersonInfo(String cacheUrl,String result,boolean isCache){
		if(!StringUtils.isEmptyNull(result)){
			personInfoItem = JSON.parseObject(result, PersonInfoItem.class);
			if(personInfoItem != null){
				updateViewContent();
				if(!isCache){
					CacheDataHelper.getInstance(activity).saveJSONCache(result, cacheUrl);
				}
			}else{
				ToastUtils.showToast(getApplicationContext(), "服务器返回数据为空", Toast.LENGTH_SHORT);
			}
		}else{
			// Also reached when the cache lookup returns nothing, so an offline first visit ends
			// here.
			ToastUtils.showToast(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG);
			finish();
		}
	}
	
	/**
	 * 注销账号
	 */
	private void signOut() {
		Map<String, String> params = new HashMap<String, String>();

		
		String userId = SharePreferenceManager.instance().getUserId(this);
		String token = SharePreferenceManager.instance().getToken(this);
		params.put("userId", userId);
		params.put("token", token);
		String url = ServiceUrlConstant.LOG_OUT;
		VolleyNetworkHelper.doPostResultString(activity, url, params, "正在退出，请稍等...", new VolleyNetworkHelper.PostResponseCallBack() {

			// Error and forced-logout replies are ignored, leaving the user on this screen still
			// signed in.
			@Override
			public void ErrorResponse(String errCode, String errMsg) {

			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG);
			}

			@Override
			public void SuccResponse(String result) {
				// Login is started without a result code, so this screen gets no callback from it.
				ApplicationController.getInstance().logout();
				Intent intent = getIntent();
				intent.putExtra("is_skip", true);
				intent.setClass(PersonInfoActivity.this, LoginActivity.class);
				startActivity(intent);
				ToastUtils.showToast(getApplicationContext(), "退出成功", Toast.LENGTH_SHORT);
			}

			@Override
			public void LogoutResponse() {

			}
		},true);
	}

	private void initTitleBar(){
		titleBuilder = new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.personInfoActivity)).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	public void initView() {
		tvName = (TextView) findViewById(R.id.tv_name1);
		tvPhoneString = (TextView) findViewById(R.id.tv_phoneString);
		tvIDCardType = (TextView) findViewById(R.id.tv_idCardType);
		tvIDCard = (TextView) findViewById(R.id.tv_idCard);
		
		btnSignOut = (Button) findViewById(R.id.btn_SignOut);
		
		layout_auth = (LinearLayout) findViewById(R.id.layout_auth);
		iv_auth = (ImageView) findViewById(R.id.iv_auth);
		layout_auth.setOnClickListener(authClickListener);
		iv_rightImg = (ImageView) findViewById(R.id.iv_rightImg);
		
		// Shows the last saved auth state right away; updateViewContent overwrites it once profile
		// data loads.
		auth_state = SharePersistent.getInt(this, "auth_state");
		fillAuthViewState(auth_state);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == Activity.RESULT_OK){
			// RESULT_OK from login (code 1) triggers the fetch; from the auth screen it carries
			// the updated item.
			switch(requestCode){
			case 1:
				getInfo();
				break;
			case REQUEST_AUTH_CODE:
				personInfoItem = (PersonInfoItem) data.getSerializableExtra(REQUEST_AUTH);
				if(personInfoItem!= null){
					updateViewContent();
				}
				break;
			default:break;
			}
		}else{
			switch(requestCode){
			// Backing out of login without signing in closes this screen too.
			case 1:
				finish();
				break;
			default:break;
			}
		}
	}
	
	/**
	 * 2 (auditing) and 3 (audited) disable the row and hide its arrow; 1 and any other value,
	 * including the unset default, leave it open for submitting auth.
	 */
	private void fillAuthViewState(int type){
		switch(type){
		case 1:
			iv_auth.setImageResource(R.drawable.auth_unaudit);
			layout_auth.setEnabled(true);
			iv_rightImg.setVisibility(View.VISIBLE);
			break;
		case 2:
			iv_auth.setImageResource(R.drawable.auth_auditing);
			layout_auth.setEnabled(false);
			iv_rightImg.setVisibility(View.GONE);
			break;
		case 3:
			iv_auth.setImageResource(R.drawable.auth_audited);
			layout_auth.setEnabled(false);
			iv_rightImg.setVisibility(View.GONE);
			break;
		default:
			iv_auth.setImageResource(R.drawable.auth_unaudit);
			layout_auth.setEnabled(true);
			iv_rightImg.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void initEvent() {
		btnSignOut.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_SignOut:
			signOut();
			break;
		}
	}

	/**
	 * 读取数据并填充值
	 */
	private void updateViewContent() {
		tvName.setText(personInfoItem.getUSER_NAME());
		String idCardType = "";
		// Zero or negative types show the first label; a positive type outside 1 to 7 leaves
		// idCardType empty, so the field is blanked.
		if (personInfoItem.getPAPER_TYPE() > 0) {
			int type = personInfoItem.getPAPER_TYPE();
			switch (type) {
			case 0:
				idCardType = "身份证";
				break;
			case 1:
				idCardType = "护照";
				break;
			case 2:
				idCardType = "军官证";
				break;
			case 3:
				idCardType = "士兵证";
				break;
			case 4:
				idCardType = "武警身份证";
				break;
			case 5:
				idCardType = "港澳台通行证";
				break;
			case 6:
				idCardType = "台胞证";
				break;
			case 7:
				idCardType = "驾驶证";
				break;
			}
			tvIDCardType.setText(idCardType);
		} else {
			tvIDCardType.setText("身份证");
		}
		tvPhoneString.setText(personInfoItem.getACC_ID());
		// 证件号短于14位时无法按位遮挡，整体显示为星号
		if (!StringUtils.isEmptyNull(personInfoItem.getPAPER_NO()) && personInfoItem.getPAPER_NO().length() >= 14) {
			// Keeps the first six characters, replaces characters 6 to 13 with ten stars, then
			// keeps the rest; for an 18-character number that gives 6 + 10 + 4 = 20 characters.
			String no = personInfoItem.getPAPER_NO().substring(0, 6) + "**********" + personInfoItem.getPAPER_NO().substring(14);
			tvIDCard.setText(no);
		} else {
			tvIDCard.setText("********************");
		}
		//更新实名认证状态
		auth_state = personInfoItem.getAUTH_TYPE();
		// Persisting here is what lets initView show the right state on the next launch.
		SharePersistent.savePerference(this, "auth_state", auth_state);
		fillAuthViewState(auth_state);
	}
	
	@Override
	public Activity getCurrentActivity() {
		// Returns the instance saved in onCreate, so it is null if called before onCreate runs.
		return activity;
	}
	
}
