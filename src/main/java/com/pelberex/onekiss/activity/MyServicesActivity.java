/*
 * Shows the services the signed-in user has opened in a grid and sends a tapped service to the
 * screen for its type. onCreate builds the title bar, grid and adapter first. It then either sends
 * the user to LoginActivity for a result when no token is stored, or posts userId and token to the
 * service-list URL at once. The parsed reply replaces the list field that the click handler reads,
 * so a tap resolves against the latest load. Types 2, 3 and 4 open fixed screens directly; type 1
 * and any other type first ask ServiceProcessing about the card service.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.MyServicesAdapter;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.serviceProcessing.CheckServicePersonalCallBack;
import com.pelberex.onekiss.serviceProcessing.ServiceProcessing;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyServicesActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;
	private GridView mGridView;
	private TextView myText;
	TitleBuilder titleBuilder;
	public static final int REQUEST_CODE_REFUND = 1;

	private MyServicesAdapter adapter;
	/**
	 * Starts empty so the adapter and the click handler have a list before the network reply
	 * arrives; getServicesList later replaces it with the parsed reply.
	 */
	private List<UserOpenServiceBean> list = new ArrayList<UserOpenServiceBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myservices);
		activity = this;
		initTitleBar();
		initView();
		initListView();
		//登录
		String token = SharePreferenceManager.instance().getToken(MyServicesActivity.this);
		// With no stored token, the incoming intent is reused and redirected to LoginActivity, so
		// its extras travel along. onActivityResult loads the list only when login comes back with
		// RESULT_OK.
		if (StringUtils.isEmptyNull(token)) {
			Intent intent = getIntent();
			intent.setClass(MyServicesActivity.this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, REQUEST_CODE_REFUND);
		} else{
			getServicesList();
		}
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	private void initTitleBar() {
		titleBuilder = new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.string_myservices)).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void initView() {
		mGridView = (GridView) findViewById(R.id.mGridView);
		myText = (TextView) findViewById(R.id.myText);
		// The text view doubles as the grid's empty view, which is why the load callbacks write
		// their no-data and failure messages into it.
		mGridView.setEmptyView(myText);
	}

	private void initListView() {
		adapter = new MyServicesAdapter(activity, list);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long id) {
				final UserOpenServiceBean ticketItem = list.get(position);
				// The tapped position is passed to the adapter before navigating; onPause passes
				// -1 instead, the same value used after a fresh load.
				adapter.checkedList(list, position);
				
				gotoActivity(ticketItem);
			}
		});
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	protected void onPause() {
		super.onPause();
		if (list != null && list.size() > 0) {
			adapter.checkedList(list, -1);
		}
	};

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void getServicesList() {
		Map<String, String> params = new HashMap<String, String>();
		// onCreate only reaches this call with a stored token, or after the login request returns
		// RESULT_OK.
		params.put("userId", SharePreferenceManager.instance().getUserId(activity));
		params.put("token", SharePreferenceManager.instance().getToken(activity));

		VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.USER_SERVICE_URL, params, "正在加载，请稍等", new VolleyNetworkHelper.PostResponseCallBack() {
			@Override
			public void SuccResponse(String res) {
				// The field is reassigned rather than filled, so the new list reaches the adapter
				// through checkedList. A null or empty result leaves the adapter untouched and
				// shows the no-data text instead.
				list = JSON.parseArray(res, UserOpenServiceBean.class);
				if (list != null && list.size() > 0) {
					adapter.checkedList(list, -1);
				} else {
					myText.setText("暂无数据");
				}
			}

			@Override
			public void ErrorResponse(String code, String msg) {
				myText.setText("加载服务失败");
			}

			@Override
			public void NetErrorResponse() {
				ToastUtils.showToast(activity, activity.getString(R.string.net_err), Toast.LENGTH_LONG);
				myText.setText("加载服务失败");

			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful return from the login request loads the list; a cancelled login or any
		// other result finishes this activity.
		if (requestCode == REQUEST_CODE_REFUND && resultCode == Activity.RESULT_OK) {
			getServicesList();
		} else if (requestCode == REQUEST_CODE_REFUND && resultCode == RESULT_OK) {
			getServicesList();
		} else {
			finish();
		}
	}
	
	@Override
	public Activity getCurrentActivity() {
		return activity;
	}
	
	private void gotoActivity(UserOpenServiceBean serviceItem) {
		Intent intent;
		// Types 2, 3 and 4 map straight to their screens and share the extras added after the
		// switch. Type 1 and unknown types return early, because their target depends on an
		// asynchronous check.
		switch (serviceItem.getSERVICE_TYPE()) {
		case 1:

			checkHasCapPageTask(serviceItem);
			
			return;

		case 2:
			intent = new Intent(activity, ServiceVCardRechargeActivity.class);
			break;

		case 3:
			intent = new Intent(activity, ServiceRCardRechargeActivity.class);
			break;

		case 4:
			intent = new Intent(activity, ServicePaymentActivity.class);
			break;

		default:
			checkHasCapPageTask(serviceItem);
			return;
		}
		intent.putExtra("service_id", serviceItem.getSERVICE_ID());
		intent.putExtra("service_name", serviceItem.getSERVICE_NAME());
		startActivity(intent);

	}

	private void checkHasCapPageTask(final UserOpenServiceBean serviceItem) {
		// The card AID is turned into a string before the check. If the callback reports complete,
		// BuyTicketActivity gets type, AID, id and name; otherwise ServiceETicketActivity opens
		// with only id and name.
		ServiceProcessing.instance(this).checkServiceInit(serviceItem.getCARD_AID() + "", new CheckServicePersonalCallBack() {
			
			@Override
			public void exist(boolean complete) {
				if (complete) {
					Intent intent = new Intent(activity, BuyTicketActivity.class);
					intent.putExtra("service_type", serviceItem.getSERVICE_TYPE());
					intent.putExtra("card_aid", serviceItem.getCARD_AID());
					intent.putExtra("service_id", serviceItem.getSERVICE_ID());
					intent.putExtra("service_name", serviceItem.getSERVICE_NAME());
					startActivity(intent);
				} else {
					Intent intent = new Intent(activity, ServiceETicketActivity.class);
					intent.putExtra("service_id", serviceItem.getSERVICE_ID());
					intent.putExtra("service_name", serviceItem.getSERVICE_NAME());
					startActivity(intent);
				}
			}
		});
	}
}
