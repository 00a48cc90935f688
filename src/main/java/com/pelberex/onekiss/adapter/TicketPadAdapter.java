/*
 * Shows TicketItem entries as rows, each with a background chosen by price, its ticket number and
 * a selected mark. checkedList replaces the list and the selected item together and triggers a
 * redraw. isChecked compares by reference, so the selected ticket must be the very object held in
 * the list, not an equal copy. A selected row is painted light grey with the selected image shown.
 * Every other row is white with the image gone. Rows reuse a ViewHolder kept in the view tag.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.TicketItem;
import com.pelberex.onekiss.util.MathExtend;

import java.text.DecimalFormat;
import java.util.List;

public class TicketPadAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private TicketItem selectedTicket;
	private List<TicketItem> list;
	private Context context;

	public TicketPadAdapter(Context context, List<TicketItem> list) {
		super();
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	/**
	 * Passing null as selectedTicket clears the selection, so every row then renders unselected.
	 */
	public void checkedList(List<TicketItem> list, TicketItem selectedTicket) {
		this.list = list;
		this.selectedTicket = selectedTicket;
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
			convertView = mInflater.inflate(R.layout.view_ticket, null);
			holder.iv_selected_bg = (ImageView) convertView.findViewById(R.id.iv_ticket_selected);
			holder.layout_ticket = (LinearLayout) convertView.findViewById(R.id.layout_ticket);
			holder.tv_number = (TextView) convertView.findViewById(R.id.tv_number);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TicketItem ticketInfo = (TicketItem) getItem(position);

		// The background and number are set only when ETICKET_NUM is zero or more.
		if (ticketInfo.getETICKET_NUM() >= 0) {
			// intValue drops any fraction of the price. For example, a price of 200 picks
			// image_ticket_2, while 100 or any other value picks image_ticket_1.
			if (ticketInfo.getPRICE().intValue() == 200) {
				holder.layout_ticket.setBackgroundResource(R.drawable.image_ticket_2);
			} else if (ticketInfo.getPRICE().intValue() == 100) {
				holder.layout_ticket.setBackgroundResource(R.drawable.image_ticket_1);
			} else {
				holder.layout_ticket.setBackgroundResource(R.drawable.image_ticket_1);
			}
			// Appending an empty string turns the int into text, so setText receives a String
			// instead of treating the number as a resource id.
			holder.tv_number.setText(ticketInfo.getETICKET_NUM() + "");
		}
		// Both branches reset visibility and background colour because a recycled row may still
		// carry the selection state of the ticket it showed before.
		if (isChecked(ticketInfo)) {
			holder.iv_selected_bg.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.LTGRAY);
		} else {
			holder.iv_selected_bg.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

	/**
	 * Returns false when nothing is selected. Otherwise it is true only for the identical object,
	 * not for one that is merely equal.
	 */
	private boolean isChecked(TicketItem ticketItem) {
		if (selectedTicket == null)
			return false;
		else if (selectedTicket == ticketItem)
			return true;
		else
			return false;
	}

	private String getYuan(int num) {
		double price = 0;
		price = MathExtend.divide(num, 100.0, 2);
		DecimalFormat df = new DecimalFormat("#0.00");
		return df.format(price);
	}

	private String getTicketTitle(int ticketType, LinearLayout layout_bg) {
		String title = "";
		switch (ticketType) {
		case 1:
			layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_green);
			title = "公交票";
			break;
		case 2:
			layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_blue);
			title = "地铁票";
			break;
		case 3:
			layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_red);
			title = "门票";
			break;
		case 4:
			layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_red);
			title = "电影票";
			break;
		default:
			layout_bg.setBackgroundResource(R.drawable.bg_ticketpad_green);
			title = "公交票";
			break;
		}
		return title;
	}

	class ViewHolder {
		private ImageView iv_selected_bg;

		private LinearLayout layout_ticket;
		private TextView tv_number;
	}
}
