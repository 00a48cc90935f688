/*
 * Renders City entries as list rows that show each city's name, the selected city in an orange
 * colour and a GPS icon beside the GPS city. Both names come from setSelectedCity and are matched
 * against CITY_NAME by exact string equality. Rows are recycled through an ItemLayout holder kept
 * in the view tag, so every branch of getView must reset colour and icon visibility.
 */
package com.pelberex.onekiss.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.City;

import java.util.List;

public class CityItemAdapter extends BaseAdapter {

	@SuppressWarnings("unused")
	private int pos = -1;
	private List<City> list;
	private Context context;
	private String selCityName;
	private String gpsCityName;
	private LayoutInflater inflater = null;

	public CityItemAdapter(Context context, List<City> list) {
		super();
		inflater = LayoutInflater.from(context);
		this.list = list;
		this.context = context;
	}

	/**
	 * Only stores the two names and does not call notifyDataSetChanged, so rows already on screen
	 * keep their old look until the list redraws them.
	 */
	public void setSelectedCity(String cityName, String gpsCityName) {
		this.selCityName = cityName;
		this.gpsCityName = gpsCityName;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemLayout layout;
		City city = (City) getItem(position);
		// A new row is inflated and its child views are looked up once. A recycled row gets them
		// back from its tag.
		if (convertView == null) {
			layout = new ItemLayout();
			convertView = inflater.inflate(R.layout.choose_city_popup_item_layout, parent, false);
			layout.cityNameTv = (TextView) convertView.findViewById(R.id.cityNameTv);
			layout.ivGps = (ImageView) convertView.findViewById(R.id.ivGps);
			convertView.setTag(layout);
		} else {
			layout = (ItemLayout) convertView.getTag();
		}
		layout.cityNameTv.setText(city.CITY_NAME);

		// Calling equals on CITY_NAME lets selCityName be null, in which case every row is black,
		// but CITY_NAME itself must be non-null.
		if (city.CITY_NAME.equals(selCityName)) {
			// Both branches set a colour because a recycled row may still carry the highlight from
			// the city it showed before.
			layout.cityNameTv.setTextColor(context.getResources().getColor(R.color.btn_orange_pressed));
		} else {
			layout.cityNameTv.setTextColor(context.getResources()
					.getColor(com.zalletia.electronicTicket.R.color.black));
		}

		// The emptiness check stops a city whose name is empty from getting the icon when the GPS
		// name is empty too.
		if (!StringUtils.isEmptyNull(gpsCityName) && city.CITY_NAME.equals(gpsCityName)) {
			layout.ivGps.setVisibility(View.VISIBLE);
		} else {
			layout.ivGps.setVisibility(View.GONE);
		}

		return convertView;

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

	private class ItemLayout {
		TextView cityNameTv;
		ImageView ivGps;
	}

}
