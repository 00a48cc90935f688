/*
 * Shows ETicket items with a name, a face value and a discount price. Both prices are stored in
 * fen and are shown in yuan with labels. reloadETicketList swaps in a new list and redraws.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.ETicket;
import com.pelberex.onekiss.util.MathExtend;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 服务的电子票列表：票名、面值和优惠价
 */
public class ETicketAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ETicket> list;

	public ETicketAdapter(Context context, List<ETicket> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * The list passed in is kept as the same reference, not copied, so later changes to it appear
	 * on the next redraw.
	 */
	public void reloadETicketList(List<ETicket> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_eticket, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvETicketName);
			holder.tvPrice = (TextView) convertView.findViewById(R.id.tv_price);
			holder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.tv_discount_price);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ETicket eTicket = (ETicket) getItem(position);
		holder.tvName.setText(eTicket.getETICKET_NAME());
		// For example, a PRICE of 2000 and a DISCOUNT_PRICE of 1850 show as 面值：20.00元 and
		// 优惠价：18.50元.
		holder.tvPrice.setText("面值：" + getYuan(eTicket.getPRICE()) + "元");
		holder.tvDiscountPrice.setText("优惠价：" + getYuan(eTicket.getDISCOUNT_PRICE()) + "元");
		return convertView;
	}

	/**
	 * 分转元
	 */
	private String getYuan(long fen) {
		// Takes a long, so large fen amounts pass in without narrowing; the #0.00 pattern always
		// gives two decimals and a leading zero, so 5 fen becomes 0.05.
		double yuan = MathExtend.divide(fen, 100.0, 2);
		return new DecimalFormat("#0.00").format(yuan);
	}

	class ViewHolder {
		TextView tvName;
		TextView tvPrice;
		TextView tvDiscountPrice;
	}
}
