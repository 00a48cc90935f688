/*
 * Shows the services for range 1 in a pull-to-refresh grid, loading them when the view is created
 * and again on each pull. A network reply is parsed into the list field, handed to the adapter and
 * saved under a cache key. When the network fails, the same key is read back from the cache and
 * loaded the same way. Tapping a disabled service shows a toast, and tapping an enabled one passes
 * its position to the adapter.
 */
package com.pelberex.onekiss.services.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.ServiceAdapter;
import com.pelberex.onekiss.bean.ServiceBean;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.ToastUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Description: 一卡通服务
 * </p>
 * 
 */
public class CityCardFragment extends BaseFragment {

	/**
	 * Replaced wholesale on each load that returns services. The click handler indexes into this
	 * field, so it must stay the list last handed to the adapter.
	 */
	private List<ServiceBean> list = new ArrayList<ServiceBean>();
	private Activity activity;

	private PullToRefreshGridView mGridView;
	private ServiceAdapter adapter;

	private TextView myText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_citycard, null);
		// Order matters: initListView needs mGridView from initView, and getServicesList needs the
		// adapter because loadServiceList calls adapter.checkedList.
		initView(view);
		initListView();
		getServicesList();
		return view;
	}

	public void initView(View view) {
		mGridView = (PullToRefreshGridView) view.findViewById(R.id.mGridView);
		mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mGridView.setOnRefreshListener(myRefreshListener);
		myText = (TextView) view.findViewById(R.id.myText);
		// The empty view also serves as the status line, and loadServiceList and ErrorResponse
		// rewrite its text to report no data or a failure.
		mGridView.setEmptyView(myText);
	}

	private PullToRefreshBase.OnRefreshListener<GridView> myRefreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			getServicesList();
			// The refresh indicator is closed as soon as the request is started, before any
			// response arrives.
			mGridView.onRefreshComplete();
		}
	};

	private void initListView() {
		adapter = new ServiceAdapter(activity, list);
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ServiceBean ticketItem = list.get(position);
				// Any state other than 1 counts as unavailable, and the prompt sent with the item
				// is shown in preference to the fixed message.
				if(ticketItem.getSERVICE_STATE()!=1){
					if(!StringUtils.isEmptyNull(ticketItem.getABNORMAL_PROMPT())){
						ToastUtils.showToast(activity, ticketItem.getABNORMAL_PROMPT(), Toast.LENGTH_LONG);
					}else{
						ToastUtils.showToast(activity, "此服务已被禁用，请联系客服", Toast.LENGTH_LONG);
					}
				}else{
					// For an enabled service, the current list and the tapped position go to the
					// adapter with isCache false.
					adapter.checkedList(list, position, false);
				}
			}
		});
	}

	/**
	 * 方法描述：获取服务列表，网络不可用时读取缓存
	 **/
	private void getServicesList() {
		String serviceUrl = ServiceUrlConstant.SERVICE_LIST_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("serviceRange", "1");
		// The key is the URL plus "_1", matching the serviceRange value, so saving and reading use
		// the same entry.
		final String cacheUrl = serviceUrl + "_" + 1;
		VolleyNetworkHelper.doPostResultString(activity, serviceUrl, params, "努力加载中...", new VolleyNetworkHelper.PostResponseCallBack() {
			
			@Override
			public void SuccResponse(String result) {
				loadServiceList(cacheUrl, result, false);
			}
			
			@Override
			public void NetErrorResponse() {
				// A network failure falls back to the long-lived cache entry, whose content is
				// loaded with isCache true.
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {
					
					@Override
					public void backCacheDataResult(String result) {
						loadServiceList(cacheUrl, result, true);
					}
				});
			}
			
			@Override
			public void LogoutResponse() {
			}
			
			@Override
			public void ErrorResponse(String code,String errorMsg) {
				myText.setText("加载失败，请重试");
			}
		}, true);
	}
	
	private void loadServiceList(String cacheUrl,String result,boolean isCache){
		// A null or empty result, whether from the network or the cache, gives a data-error toast
		// and the failure text.
		if (!StringUtils.isEmptyNull(result)) {
			List<ServiceBean> parsed = JSON.parseArray(result, ServiceBean.class);
			// A null or empty array leaves the previous list and adapter as they were and only
			// changes the empty-view text.
			if (parsed != null && parsed.size() > 0) {
				list = parsed;
				// Passes -1 where the click handler passes a tapped position, together with
				// whether the data came from the cache.
				adapter.checkedList(list, -1, isCache);
				// Only network replies are saved, so data read from the cache is never written
				// back over itself.
				if(!isCache){
					CacheDataHelper.getInstance(activity).saveJSONCache(result, cacheUrl);
				}
			} else {
				myText.setText("暂无服务");
			}
		}else{
			ToastUtils.showToast(activity, activity.getString(R.string.data_error), Toast.LENGTH_LONG);
			myText.setText("加载失败，请重试");
		}
	}

}
