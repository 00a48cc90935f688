/*
 * Binds a list of CardPadItem objects to rows that show a card picture loaded over the network,
 * the service name, the card number, a selected mark and a recharge button. The caller replaces
 * the list and the selected card together through checkedList, which redraws the list. The
 * selected mark shows only on the row whose item is the very same object as the selected one. A
 * click on a row's recharge button hands that row's item to the listener set by
 * setRechargeButtonClickListener, and does nothing if no listener is set.
 */
package com.pelberex.onekiss.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.CardPadItem;
import com.pelberex.onekiss.net.VolleyNetworkHelper;

import java.util.List;

/**
 * 卡包列表：卡面、卡名、卡号和充值按钮，长按选中的卡显示选中标记
 */
public class CardPadItemAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater mInflater;
	private List<CardPadItem> list;
	/**
	 * Compared by reference in getView, so an equal but separate copy of a card is never marked.
	 */
	private CardPadItem selectedCardPad;
	private OnRechargeButtonClickListener rechargeButtonClickListener;

	public CardPadItemAdapter(Activity activity, List<CardPadItem> list) {
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.list = list;
	}

	public void setRechargeButtonClickListener(OnRechargeButtonClickListener listener) {
		this.rechargeButtonClickListener = listener;
	}

	/**
	 * 刷新列表和选中的卡(按引用比较，null 表示没有选中)
	 */
	public void checkedList(List<CardPadItem> list, CardPadItem selected) {
		this.list = list;
		this.selectedCardPad = selected;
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
			convertView = mInflater.inflate(R.layout.activity_cardpag_list, null);
			holder.cardPagIv = (ImageView) convertView.findViewById(R.id.cardPagIv);
			holder.cardPagSelectedIv = (ImageView) convertView.findViewById(R.id.cardPagSelectedIv);
			holder.tvCardType = (TextView) convertView.findViewById(R.id.tv_cardType);
			holder.tvCardCode = (TextView) convertView.findViewById(R.id.tv_cardCode);
			holder.btnRecharge = (Button) convertView.findViewById(R.id.btn_Recharge);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final CardPadItem cardPadItem = (CardPadItem) getItem(position);
		// The reused image is reset to the default logo first, so a recycled row does not keep
		// showing the previous card's picture while the new one loads.
		holder.cardPagIv.setImageResource(R.drawable.service_logo);
		VolleyNetworkHelper.loadImageByVolley(activity, cardPadItem.getSERVICE_PIC(), holder.cardPagIv,
				R.drawable.service_logo, R.drawable.service_logo);
		holder.tvCardType.setText(cardPadItem.getSERVICE_NAME());
		holder.tvCardCode.setText(cardPadItem.getVCARD_NO());
		holder.cardPagSelectedIv.setVisibility(cardPadItem == selectedCardPad ? View.VISIBLE : View.GONE);
		// A new listener is set on every bind, so the button reports the item now in this row and
		// not the one the row showed before it was recycled.
		holder.btnRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rechargeButtonClickListener != null) {
					rechargeButtonClickListener.onRechargeButtonClick(cardPadItem);
				}
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView cardPagIv;
		ImageView cardPagSelectedIv;
		TextView tvCardType;
		TextView tvCardCode;
		Button btnRecharge;
	}

	public interface OnRechargeButtonClickListener {
		void onRechargeButtonClick(CardPadItem cardPad);
	}
}
