/*
 * Binds CouponsBean items to rows with the amount in yuan, the coupon name, the service name and
 * the end time, and puts a tick on the coupon matching the selected one. refreshList replaces the
 * list and the selection together and redraws. With a null selection no row is ticked. Amounts
 * arrive in fen and go through getYuan before display.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.CouponsBean;
import com.pelberex.onekiss.util.MathExtend;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 优惠券列表，选中的优惠券显示勾选标记
 */
public class CouponsItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<CouponsBean> list;
	/**
	 * Null until refreshList is called, so at first no coupon shows as selected.
	 */
	private CouponsBean selectedCoupon;

	public CouponsItemAdapter(Context context, List<CouponsBean> list) {
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	/**
	 * 刷新列表和选中的优惠券。选中项按 COUPON_ID 比较，因为它可能是从 Intent 中取出的副本
	 */
	public void refreshList(List<CouponsBean> list, CouponsBean selected) {
		this.list = list;
		this.selectedCoupon = selected;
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
			convertView = mInflater.inflate(R.layout.item_coupon, null);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.iv_selectCoupon);
			holder.tvMoney = (TextView) convertView.findViewById(R.id.tv_couponsMoney);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_couponsName);
			holder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_serviceName);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_couponsTime);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CouponsBean coupon = (CouponsBean) getItem(position);
		holder.tvMoney.setText(getYuan(coupon.getCOUPON_MONEY()));
		holder.tvName.setText(coupon.getCOUPON_NAME());
		holder.tvServiceName.setText(coupon.getSERVICE_NAME());
		holder.tvTime.setText(coupon.getEND_TIME());
		// The null check makes a missing selection hide every tick instead of throwing; otherwise
		// a row is ticked when its COUPON_ID equals the selection's.
		if (selectedCoupon != null && selectedCoupon.getCOUPON_ID() == coupon.getCOUPON_ID()) {
			holder.ivSelect.setVisibility(View.VISIBLE);
		} else {
			holder.ivSelect.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * 分转元
	 */
	private String getYuan(int fen) {
		// For 1234 fen this divides by 100.0 to 12.34 and formats it as 12.34; the #0.00 pattern
		// keeps a zero before the point and two decimals, so 5 fen shows as 0.05 and 0 fen as
		// 0.00.
		double yuan = MathExtend.divide(fen, 100.0, 2);
		return new DecimalFormat("#0.00").format(yuan);
	}

	class ViewHolder {
		ImageView ivSelect;
		TextView tvMoney;
		TextView tvName;
		TextView tvServiceName;
		TextView tvTime;
	}
}
