/*
 * Inflates a plus-and-minus ticket counter and keeps the count between 0 and maxNum. After each
 * change it reports the count and both subtotals, with the row tag, to the callback. Prices are
 * fixed at construction; only the count changes.
 */
package com.pelberex.onekiss.view.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberex.onekiss.R;

/**
 * 电子票数量加减(布局 view_edit_eticket)。金额单位为分
 */
public class CustomEditTicketNumView extends LinearLayout implements View.OnClickListener {

	public interface ETicketPriceCallBack {
		/**
		 * @param tag              行号
		 * @param num              张数
		 * @param allPrice         原价小计
		 * @param allDiscountPrice 优惠价小计
		 */
		void resultData(int tag, int num, int allPrice, int allDiscountPrice);
	}

	private int price;
	private long discountPrice;
	private int tag;
	private int maxNum;
	private int num = 0;
	private TextView tvNum;
	private ETicketPriceCallBack callBack;

	/**
	 * @param maxNum 最多张数,-1 为不限
	 */
	public CustomEditTicketNumView(Context context, int price, long discountPrice, int tag, int maxNum) {
		super(context);
		this.price = price;
		this.discountPrice = discountPrice;
		this.tag = tag;
		this.maxNum = maxNum;
		LayoutInflater.from(context).inflate(R.layout.view_edit_eticket, this, true);
		tvNum = (TextView) findViewById(R.id.etBuyTickeyNumeber);
		tvNum.setText(String.valueOf(num));
		findViewById(R.id.btnAdd).setOnClickListener(this);
		findViewById(R.id.btnSubtract).setOnClickListener(this);
	}

	public void setETicketPriceCallBack(ETicketPriceCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnAdd) {
			if (maxNum != -1 && num >= maxNum) {
				// Returning here skips the text update and the callback, so the callback fires
				// only when the count actually changes.
				return;
			}
			num++;
		} else if (id == R.id.btnSubtract) {
			// Minus stops at 0, so the count never goes negative.
			if (num <= 0) {
				return;
			}
			num--;
		}
		tvNum.setText(String.valueOf(num));
		if (callBack != null) {
			// With price 1500, discountPrice 1200 and num 3, this reports 4500 and 3600.
			callBack.resultData(tag, num, num * price, (int) (num * discountPrice));
		}
	}
}
