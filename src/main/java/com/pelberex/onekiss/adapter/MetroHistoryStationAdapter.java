/*
 * Lists past metro trips as rows of begin and end station names, read from MetroHistoryLineBean
 * getters. The adapter holds the caller's list by reference. reloadAllService swaps in a new list
 * and calls notifyDataSetChanged, so the ListView asks getCount and getView again. Rows reuse a
 * ViewHolder kept in the view tag.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.MetroHistoryLineBean;

import java.util.List;

/**
 * 购买历史站点
 * 
 */
public class MetroHistoryStationAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater mInflater;
	private List<MetroHistoryLineBean> historyLineBeans;

	public MetroHistoryStationAdapter(Context context, List<MetroHistoryLineBean> historyLineBeans) {
		super();
		this.historyLineBeans = historyLineBeans;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * The list must be non-null, since getCount calls size on it. Later changes the caller makes
	 * to the same list object appear on the next redraw.
	 */
	public void reloadAllService(List<MetroHistoryLineBean> historyLineBeans) {
		this.historyLineBeans = historyLineBeans;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyLineBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return historyLineBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow an item if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child view lookups run once per inflated row. A recycled row reuses them through its
		// tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_history_metrolines, null);
			holder = new ViewHolder();
			holder.tvBeginStation = (TextView) convertView.findViewById(R.id.tvBeginStation);
			holder.tvEndStation = (TextView) convertView.findViewById(R.id.tvEndStation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Text is set on every call, so a recycled row always shows the trip at its current
		// position.
		MetroHistoryLineBean msp = historyLineBeans.get(position);
		holder.tvBeginStation.setText(msp.getSTART_STATION_NAME());
		holder.tvEndStation.setText(msp.getEND_STATION_NAME());

		return convertView;
	}

	private class ViewHolder {
		TextView tvBeginStation;
		TextView tvEndStation;
	}
}
