/*
 * Shows points records given as maps, reading the title and the time stored under the two key
 * constants. The list is set once in the constructor.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;

import java.util.HashMap;
import java.util.List;

/**
 * 积分记录：每行一个 map，POINTS_TITLE 为标题，POINTS_TIME 为时间
 */
public class PointsAdapter extends BaseAdapter {
	/**
	 * Callers must put each row's values under these exact keys, because getView reads nothing
	 * else from the map.
	 */
	public static final String POINTS_TITLE = "points_title";
	public static final String POINTS_TIME = "points_time";

	private LayoutInflater mInflater;
	private List<HashMap<String, Object>> list;

	public PointsAdapter(Context context, List<HashMap<String, Object>> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_points_list, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Reads the map straight from the list; it is the same object that getItem returns.
		HashMap<String, Object> map = list.get(position);
		// String.valueOf turns any stored object into text; a missing key gives null, which shows
		// as the word null instead of throwing.
		holder.tvTitle.setText(String.valueOf(map.get(POINTS_TITLE)));
		holder.tvTime.setText(String.valueOf(map.get(POINTS_TIME)));
		return convertView;
	}

	class ViewHolder {
		TextView tvTitle;
		TextView tvTime;
	}
}
