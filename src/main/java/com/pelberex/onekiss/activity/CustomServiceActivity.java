/*
 * Activity listing the services a signed-in user has opened, and opening a refund screen for a
 * tapped row. onCreate sets up the title bar and list, then either launches LoginActivity with
 * request code 1 when no token is stored or loads the list straight away. onActivityResult loads
 * the list after a successful login and closes the screen on any other outcome. The loaded
 * userList feeds both the adapter refresh and the position lookup on item clicks.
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
import com.pelberex.onekiss.adapter.CustomServiceAdapter;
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
 * 用户定制服务卡列表
 *
 */
public class CustomServiceActivity extends OneKissBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private Activity activity;
	private CustomServiceAdapter adapter;
	private ListView mListView;
	/**
	 * Replaced by each successful load; onItemClick indexes into it by position, so it has to
	 * match what the adapter was last given.
	 */
	private List<UserOpenServiceBean> userList = new ArrayList<UserOpenServiceBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more);
		activity = this;

		initTitleBar();
		initView();
		String token = SharePreferenceManager.instance().getToken(this);
		if (StringUtils.isEmptyNull(token)) {
			// Retargets this activity's own intent to the login screen, so its extras go along
			// with is_skip; request code 1 is checked in onActivityResult.
			Intent intent = getIntent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		} else {
			getUserServiceList();
		}
		// Reached in both branches, including when the login screen has just been launched.
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.custom_service))
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	public void initView() {
		adapter = new CustomServiceAdapter(this, userList);
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setEmptyView(findViewById(R.id.myText));
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * 登录成功后获取已开通服务卡的列表
	 */
	private void getUserServiceList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId",
				SharePreferenceManager.instance().getUserId(this));
		params.put("token", SharePreferenceManager.instance().getToken(this));
		// No progress message is passed; a network failure shows the net_err toast, while a server
		// error is ignored.
		VolleyNetworkHelper.doPostResultString(activity,
				ServiceUrlConstant.USER_SERVICE_URL, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						userList = JSON.parseArray(res, UserOpenServiceBean.class);
						// A null or empty result does not reload the adapter, so earlier rows
						// stay.
						if (userList != null && userList.size() > 0) {
							adapter.reloadUserService(userList);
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

	@Override
	public void onClick(View v) {

	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than request 1 with RESULT_OK closes the screen; for example, backing
		// out of login returns RESULT_CANCELED and the activity finishes instead of staying with
		// an empty list.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			getUserServiceList();
		} else {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		UserOpenServiceBean serviceItem = userList.get(position);
		// Retargets this activity's intent to the refund screen, so extras from the incoming
		// intent go along with service_id.
		Intent intent = activity.getIntent();
		intent.setClass(activity, RefundTicketActivity.class);
		intent.putExtra("service_id", serviceItem.getSERVICE_ID());
		startActivity(intent);
	}
}
