/*
 * Shows a fixed list of TransactionRecord objects, one row each with type, time and amount
 * followed by 元. The list is given once in the constructor, and there is no reload method. Rows
 * are recycled through a ViewHolder kept in the view tag.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.nfc.card.TransactionRecord;

import java.util.ArrayList;

/**
 * 实体卡交易明细：类型、时间、金额(元)
 */
public class CardRecordAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<TransactionRecord> list;

	public CardRecordAdapter(Context context, ArrayList<TransactionRecord> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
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
		// A new row is inflated and its three views are looked up once, then stored in the tag; a
		// recycled row takes them back from the tag.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_rcard_record, null);
			holder.tvType = (TextView) convertView.findViewById(R.id.tvType);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.tvMoney);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TransactionRecord record = (TransactionRecord) getItem(position);
		holder.tvType.setText(record.getType());
		holder.tvTime.setText(record.getTime());
		// The amount is joined to 元 exactly as getAmount returns it, with no unit conversion here.
		holder.tvMoney.setText(record.getAmount() + "元");
		return convertView;
	}

	class ViewHolder {
		TextView tvType;
		TextView tvTime;
		TextView tvMoney;
	}
}
