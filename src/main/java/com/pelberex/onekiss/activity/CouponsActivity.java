/*
 * Shows the user's coupons and, when the caller passes a positive "service_id" extra, lets the
 * user pick one coupon and hands it back as the "coupon" extra. onCreate builds the title bar, the
 * views and the list. It then either opens the login screen first (request code 1) or fetches
 * coupons at once. getCoupons posts to one of two URLs depending on service_id, and loadCoupons
 * parses the JSON array, refreshes the adapter and caches the raw response; on a network error the
 * cached copy is loaded instead. The back icon, the back key, an item click and the cancel action
 * all set RESULT_OK with the current selection, which may be null.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.CouponsItemAdapter;
import com.pelberex.onekiss.bean.CouponsBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.PopupWindowUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 我的优惠券<br>
 */
public class CouponsActivity extends OneKissBaseActivity implements
		View.OnClickListener {

	private Activity activity;
	private ListView mListView;
	private CouponsItemAdapter adapter;
	/**
	 * Starts empty so the adapter has a list before any data arrives; loadCoupons replaces it with
	 * the parsed array, and item clicks index into whichever list is current.
	 */
	private List<CouponsBean> list = new ArrayList<CouponsBean>();
	private String url = null;
	/**
	 * -1 when the extra is absent; a value above 0 switches on selection mode, and 0 leaves the
	 * right title text blank but still shows the instructions on tap.
	 */
	private int service_id;
	private PopupWindow popupWindow;

	private RelativeLayout rl_titlebar;
	//优惠券
	private CouponsBean selectedCouponsBean;
	private TitleBuilder titleBuilder;
	private TextView myText;
	public static final String Coupon = "coupon";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_coupon);
		activity = this;
		ApplicationController.activityList.add(activity);
		// Must run before initView, because initView calls titleBuilder.setRightText and would hit
		// a null builder otherwise.
		initTitleBar();
		initView();
		initListView();
		String token = SharePreferenceManager.instance().getToken(this);
		if (StringUtils.isEmptyNull(token)) {
			Intent intent = getIntent();
			intent.setClass(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		} else
			getCoupons();
	}

	private void initListView() {
		adapter = new CouponsItemAdapter(activity, list);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Outside selection mode a tap does nothing, so the screen is view-only.
				if (service_id > 0) {
					//有可用的优惠券，点击选中优惠券
					selectedCouponsBean = list.get(position);
					adapter.refreshList(list, selectedCouponsBean);
					
					Intent intent = getIntent();
					intent.putExtra(Coupon, selectedCouponsBean);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void initTitleBar() {
		titleBuilder = new TitleBuilder(this)
				.setLeftImage(R.drawable.iv_back)
				.setTitleText(getString(R.string.couponsActivity))
				.setRightText("")
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = getIntent();
						intent.putExtra(Coupon, selectedCouponsBean);
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				})
				.setRightOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// In selection mode this text acts as cancel: it clears the selection and
						// returns a null coupon, so the caller drops any coupon it had applied.
						if (service_id > 0) {
							selectedCouponsBean = null;
							if (adapter != null)
								adapter.refreshList(list, selectedCouponsBean);
							Intent intent = getIntent();
							intent.putExtra(Coupon, selectedCouponsBean);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							showInstruction(getInstructionContent());
						}
					}
				});
	}
	
	private String getInstructionContent() {
		StringBuffer sb = new StringBuffer();
		sb.append("1、优惠券大于订单应付金额时，差额不予以退回。");
		sb.append("\n\n");
		sb.append("2、优惠券不能叠加使用，一张优惠券只能使用一次。");
		sb.append("\n\n");
		sb.append("3、优惠券参与购买的电子票，退票时优惠券金额不");
		sb.append("\n\n");
		sb.append("     予以退回。");
		return sb.toString();
	}
	private void showInstruction(String content) {
		View view = LayoutInflater.from(activity).inflate(
				R.layout.layout_instrctions, null);
		popupWindow = PopupWindowUtils.popupWindowWithAnimation(activity, view,
				R.drawable.choose_city_popup_bg, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		TextView tvContent = (TextView) view
				.findViewById(R.id.tv_popupwindow_contentText);
		tvContent.setText(content);
		// Places the popup just under the title bar; for example, a bar at window y 50 with height
		// 96 puts the popup's top at y 146.
		int[] location = new int[2];
		rl_titlebar.getLocationInWindow(location);
		int x = location[0];
		int y = location[1] + rl_titlebar.getHeight();
		popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, x, y);
	}

	private void getCoupons() {
		Map<String, String> params = new HashMap<String, String>();
		String userId = SharePreferenceManager.instance().getUserId(activity);
		String token = SharePreferenceManager.instance().getToken(activity);
		params.put("userId", userId);
		params.put("token", token);
		url = ServiceUrlConstant.COUPONS_URL;
		if (service_id > 0) {
			params.put("serviceId", String.valueOf(service_id));
			url = ServiceUrlConstant.COUPONS_USE_URL;
		}
		
		// Cache key is url, service_id and userId joined by underscores, so each mode and user
		// gets its own entry; for example, browsing mode for user 42 gives the plain coupons URL
		// followed by "_-1_42".
		final String cacheUrl = new StringBuilder(String.valueOf(url)).append("_").append(service_id).append("_").append(userId).toString();

		VolleyNetworkHelper.doPostResultString(activity, url, params,
				"正在加载数据，请稍候...", new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						// isCache false marks this as fresh data, so loadCoupons stores it in the
						// cache.
						loadCoupons(cacheUrl, res, false);
					}

					@Override
					public void LogoutResponse() {

					}

					@Override
					public void ErrorResponse(String code, String msg) {
						myText.setText("加载优惠券失败");
					}

					@Override
					public void NetErrorResponse() {
						CacheDataHelper.getInstance(activity)
						.getJSONCache(
								cacheUrl,
								CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
								new CacheDataResultListener() {
									@Override
									public void backCacheDataResult(String res) {
										// isCache true keeps cached data from being written back
										// over itself.
										loadCoupons(cacheUrl, res, true);
									}
								});
					}
				}, true);
	}

	/**
	 * A null or empty response shows a toast and the failure text. A parsed but empty array shows
	 * the no-coupons text through the list's empty view. Otherwise the adapter is refreshed,
	 * highlighting selectedCouponsBean if one exists.
	 */
	private void loadCoupons(String cacheUrl, String res, boolean isCache) {
		if (!StringUtils.isEmptyNull(res)) {
			list = JSON.parseArray(res, CouponsBean.class);
			if (list != null && list.size() > 0) {
				if (selectedCouponsBean != null) {
					adapter.refreshList(list, selectedCouponsBean); 
					if (service_id > 0)
						titleBuilder.setRightText(getString(R.string.text_cancel));
				} else
					adapter.refreshList(list, null);
				
				// Only network responses are cached, under the key built in getCoupons.
				if (!isCache)
					CacheDataHelper.getInstance(activity).saveJSONCache(res, cacheUrl);
			} else {
				myText.setText("暂无优惠券");
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_error_msg), Toast.LENGTH_LONG);
			myText.setText("加载优惠券失败");
		}
	}

	@Override
	public void initView() {
		rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
		mListView = (ListView) findViewById(R.id.couponsLv);
		myText = (TextView) findViewById(R.id.myText);
		// myText is visible only while the list has no items, so the status messages set on it
		// show only then.
		mListView.setEmptyView(myText);
		service_id = getIntent().getIntExtra("service_id", -1);
		if (service_id < 0) {
			titleBuilder.setRightText(getString(R.string.text_instructions));
		}
		// A coupon preselected by the caller becomes the current selection, so leaving without a
		// tap returns it unchanged.
		selectedCouponsBean = (CouponsBean) getIntent().getSerializableExtra("coupon");
	}

	@Override
	public Activity getCurrentActivity() {
		return activity;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * 功能说明：页面返回参数
	 * 
	 * @param requestCode
	 *            请求值
	 * @param resultCode
	 *            请求的状态码
	 * @param data
	 *            返回的数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the login screen: success fetches coupons, while any other result
		// closes this screen because there is still no token.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1:
				getCoupons();
				break;
			default:
				break;
			}
		} else {
			switch (requestCode) {
			case 1:
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key returns the current selection the same way the back icon does.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = getIntent();
			intent.putExtra(Coupon, selectedCouponsBean);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
