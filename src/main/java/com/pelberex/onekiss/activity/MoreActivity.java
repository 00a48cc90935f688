/*
 * Activity listing every available service together with the user's opened services, and routing a
 * tapped service to the screen that handles its type. onCreate builds the title bar and list, then
 * requests the full service list without parameters. Only after that request returns a non-empty
 * list, and only if a token is stored, does it request the user's opened services, so that request
 * always follows a filled adapter. Taps look up the row in list and pass it to gotoActivity, which
 * picks the target activity from SERVICE_TYPE.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.MoreAdapter;
import com.pelberex.onekiss.bean.ServiceBean;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 开通第一咔更多服务
 *
 */
public class MoreActivity extends OneKissBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private Activity activity;
	private MoreAdapter adapter;
	private ListView mListView;
	/**
	 * All services from the last successful load; onItemClick reads rows from it by position.
	 */
	private List<ServiceBean> list = new ArrayList<ServiceBean>();
	/**
	 * Services the signed-in user has opened; only handed to the adapter.
	 */
	private List<UserOpenServiceBean> userList = new ArrayList<UserOpenServiceBean>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		activity = this;

		initTitleBar();
		initView();
		
		// No login is required on this screen; a missing token just skips the second request.
		getAllServiceList();
		
		ApplicationController.getInstance().addCurrentActivity(this);
	}
	
	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.more))
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
	
	@Override
	public void initView() {
		adapter = new MoreAdapter(this, list);
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setEmptyView(findViewById(R.id.myText));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}
	
	
	/**
	 * 获取全部服务的列表，已登录时再获取已开通服务卡的列表
	 */
	private void getAllServiceList() {
		Map<String, String> params = new HashMap<String, String>();
		// params is empty, so the full list is fetched without userId or token.
		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.ALL_SERVICE_URL, params, "正在加载，请稍等",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						list = JSON.parseArray(res, ServiceBean.class);
						if (list != null && list.size() > 0) {
							adapter.reloadAllService(list);
							// The user list is chained inside this callback so it is requested
							// only after the full list reached the adapter; an empty full list or
							// a failed request skips it.
							String token = SharePreferenceManager.instance().getToken(MoreActivity.this);
							if (!StringUtils.isEmptyNull(token)) {
								getUserServiceList();
							}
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
	
	/**
	 * 登录成功后获取已开通服务卡的列表
	 */
	private void getUserServiceList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",
				SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		// Passed null as the progress message; both failure callbacks do nothing, leaving the
		// adapter with the full list alone.
		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.USER_SERVICE_URL, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						userList = JSON.parseArray(res, UserOpenServiceBean.class);
						if (userList != null && userList.size() > 0) {
							adapter.reloadUserService(userList);
						}
					}

					@Override
					public void ErrorResponse(String code, String msg) {
					}

					@Override
					public void NetErrorResponse() {
					}
				});
	}
	

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public Activity getCurrentActivity() {
		return this;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only forwards to the base class; this activity starts nothing for a result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		ServiceBean serviceItem = list.get(position);
		gotoActivity(serviceItem);
	}
	
	/**
	 * 跳转到服务办理页面
	 * 
	 * @param serviceItem
	 */
	private void gotoActivity(ServiceBean serviceItem) {
		Intent intent;
		// Type 1 opens ServiceETicketActivity, 2 ServiceVCardRechargeActivity, 3
		// ServiceRCardRechargeActivity and 4 ServicePaymentActivity; any other value, such as 7,
		// also opens ServiceRCardRechargeActivity.
		switch (serviceItem.getSERVICE_TYPE()) {
		case 1:
			intent = new Intent(this, ServiceETicketActivity.class);
			break;
		case 2:
			intent = new Intent(this, ServiceVCardRechargeActivity.class);
			break;
		case 3:
			intent = new Intent(this, ServiceRCardRechargeActivity.class);
			break;
		case 4:
			intent = new Intent(this, ServicePaymentActivity.class);
			break;
		default:
			intent = new Intent(this, ServiceRCardRechargeActivity.class);
			break;
		}
		// Every target gets the same two extras, service_id and service_name, read from the tapped
		// item.
		intent.putExtra("service_id", serviceItem.getSERVICE_ID());
		intent.putExtra("service_name", serviceItem.getSERVICE_NAME());
		startActivity(intent);
	}
}
