/*
 * Fragment that shows the signed-in user's card packs, lets a long press pick one for
 * cancellation, and opens recharge for a single item. onCreateView builds the list, then either
 * sends a user with no stored token to LoginActivity with request code 1 or fetches the packs at
 * once; onActivityResult fetches them once a token exists. The field selectedCardPad is shared by
 * the long-click toggle, the bottom bar's dialog and cancelCards. The bar is visible only while an
 * item is selected, and confirming its dialog posts that item's service id for deletion before the
 * item is dropped locally.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.CardPadItemAdapter;
import com.pelberex.onekiss.bean.CardPadItem;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 卡包
 * 
 */
public class CardPadActivity extends BaseFragment implements View.OnClickListener,CardPadItemAdapter.OnRechargeButtonClickListener{

	private LinearLayout bottomLayout;
	private ListView mListView;
	/**
	 * Backing list given to the adapter at construction; each successful load replaces this field
	 * with a freshly parsed list, which then reaches the adapter through checkedList.
	 */
	private List<CardPadItem> list = new ArrayList<CardPadItem>();
	private CardPadItemAdapter cardPadItemAdapter;
	private Activity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so no container layout parameters are applied; the inflated
		// view is returned as the fragment's content.
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.activity_cardpag, null);
        activity = getActivity();
        initView(v);
        String token = SharePreferenceManager.instance()
				.getToken(activity);
        if (StringUtils.isEmptyNull(token)) {
			// Reuses the host activity's own intent retargeted to the login screen, so its
			// existing extras travel along with is_skip; request code 1 is the value checked in
			// onActivityResult.
			Intent intent = activity.getIntent();
			intent.setClass(activity, LoginActivity.class);
			intent.putExtra("is_skip", true);
			startActivityForResult(intent, 1);
		} else {
			getCardList();
		}
		 return v;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// resultCode is not checked; the list loads only if a token is now stored, so a login that
		// leaves the token empty leaves the list unloaded.
		if (requestCode == 1 && !StringUtils.isEmptyNull(SharePreferenceManager.instance()
				.getToken(activity))) {
			getCardList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bottomLayout:
			MyDialog.showBottomDialog(activity, getString(R.string.msg_cancel),
					new MyDialog.DialogBtnCallBack() {

						@Override
						public void confirmCallBack() {
							cancelCards();
						}

						@Override
						public void cancelCallBack() {
							// Dismissing the dialog clears the selection and hides the bar,
							// returning to the state before the long press.
							selectedCardPad = null;
							cardPadItemAdapter.checkedList(list, selectedCardPad);
							bottomLayout.setVisibility(View.GONE);
						}
					});
			break;

		default:
			break;
		}

	}

	public void initView(View v  ) {
		bottomLayout = (LinearLayout) v
				.findViewById(R.id.bottomLayout);
		bottomLayout.setOnClickListener(this);
		bottomLayout.setVisibility(View.GONE);
		mListView = (ListView) v.findViewById(R.id.mListView);
		mListView.setEmptyView(v.findViewById(R.id.myText));
		cardPadItemAdapter = new CardPadItemAdapter(activity, list);
		cardPadItemAdapter.setRechargeButtonClickListener(this);
		mListView.setAdapter(cardPadItemAdapter);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				CardPadItem cardPadItem = list.get(position);
				// Compares by reference: a long press on the already selected item deselects it,
				// while a long press on another item moves the selection there.
				if (selectedCardPad != null && selectedCardPad == cardPadItem) {
					selectedCardPad = null;
				} else {
					selectedCardPad = cardPadItem;
				}
				cardPadItemAdapter.checkedList(list, selectedCardPad);
				if (selectedCardPad != null) {
					bottomLayout.setVisibility(View.VISIBLE);
				} else {
					bottomLayout.setVisibility(View.GONE);
				}
				// Returning true consumes the long press, so it is not also delivered as an
				// ordinary click.
				return true;
			}

		});
	}

	/**
	 * 获取已注册卡包列表
	 */
	private void getCardList() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("userId",
					SharePreferenceManager.instance().getUserId(activity));
			params.put("token", SharePreferenceManager.instance().getToken(activity));
			VolleyNetworkHelper.doPostResultString(activity,
					ServiceUrlConstant.VCARD_PACK_URL, params,
					"获取卡包数据中",
					new VolleyNetworkHelper.PostResponseCallBack() {

						@Override
						public void SuccResponse(String res) {
							// Replaces the field with the parsed result; a null or empty result
							// leaves the adapter untouched, and both error callbacks do nothing,
							// so the earlier rows stay.
							list = JSON.parseArray(res, CardPadItem.class);
							if (list != null && list.size() > 0) {
								cardPadItemAdapter.checkedList(list, selectedCardPad);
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
	
	/**
	 * Item chosen by long press, or null; passed to the adapter through checkedList and read by
	 * cancelCards for the service id.
	 */
	private CardPadItem selectedCardPad;
	
	private void cancelCards() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(activity));
		params.put("token", SharePreferenceManager.instance().getToken(activity));
		// selectedCardPad must be non-null here; that holds because the bar whose dialog leads
		// here is only visible while an item is selected. The id becomes a string by
		// concatenation.
		params.put("serviceIds",  selectedCardPad.getSERVICE_ID()+"");
		VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.DELETE_USERVCARD_URL, params, "正在注销选中的卡包...",
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String res) {
						// The item is removed locally only after the server answers with success,
						// so a failed request keeps both the list and the selection.
						list.remove(selectedCardPad);
						selectedCardPad = null;
						cardPadItemAdapter.checkedList(list, selectedCardPad);
						bottomLayout.setVisibility(View.GONE);
						ToastUtils.showToast(activity, "注销成功", Toast.LENGTH_SHORT);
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
	public void onRechargeButtonClick(CardPadItem cardPad) {
		Intent intent = new Intent(activity, ServiceVCardRechargeActivity.class);
		intent.putExtra("service_id", cardPad.getSERVICE_ID());
		// Recharge opens with this item's service id and an empty service name.
		intent.putExtra("service_name", "");
		startActivity(intent);
	}
}
