/*
 * Shows amounts in yuan as cells. The cell at selectedIndex gets an orange background with white
 * text, and every other cell gets a white background with black text. setSelected and
 * reloadRechargeList each redraw. Each cell's TextView is kept directly in the view tag, with no
 * holder class.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;

import java.util.List;

/**
 * 充值金额宫格(单位元)，选中的金额橙底白字
 */
public class RechargeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<Integer> list;
	/**
	 * -1 matches no position, so nothing is highlighted until setSelected is called; because it
	 * stores a position, after reloadRechargeList it points at whatever amount now sits there.
	 */
	private int selectedIndex = -1;

	public RechargeAdapter(Context context, List<Integer> list) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void setSelected(int position) {
		selectedIndex = position;
		notifyDataSetChanged();
	}

	public void reloadRechargeList(List<Integer> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tvMoney;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_recharge, null);
			tvMoney = (TextView) convertView.findViewById(R.id.tv_money);
			convertView.setTag(tvMoney);
		} else {
			tvMoney = (TextView) convertView.getTag();
		}

		tvMoney.setText(list.get(position) + "元");
		// Both branches set both colours, so a recycled cell never keeps the highlight from its
		// last position.
		if (selectedIndex == position) {
			tvMoney.setBackgroundColor(context.getResources().getColor(R.color.btn_orange));
			tvMoney.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			tvMoney.setBackgroundColor(context.getResources().getColor(R.color.white));
			tvMoney.setTextColor(context.getResources().getColor(R.color.black));
		}
		return convertView;
	}
}
