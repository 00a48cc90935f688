/*
 * Builds a fixed six-row menu from two parallel static arrays, icon drawables and string resource
 * ids, where index i of one pairs with index i of the other. getCount uses the icon array's
 * length, so both arrays must keep the same length and order. getView reads the arrays directly,
 * while getItem rebuilds a list of maps through getDate on each call and returns one entry. Rows
 * reuse a ViewHolder stored in the view tag.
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

import java.util.ArrayList;
import java.util.HashMap;

public class PersonCerterAdapter extends BaseAdapter {
	private Context context;

	private LayoutInflater mInflater;

	/**
	 * The order of entries sets the row order and must match personCerterName position by
	 * position.
	 */
	public static final int[] personCerterImg = { R.drawable.iv_personinfo, R.drawable.iv_coupons,
			R.drawable.iv_userprotocol, 
			R.drawable.use_guide,
			R.drawable.iv_about, 
			R.drawable.setting };

	public static final int[] personCerterName = { R.string.personInfoActivity, R.string.couponsActivity,
			R.string.protocolActivity,
			R.string.use_guide,
			R.string.aboutActivity, R.string.setting };

	/**
	 * Each call allocates a new list of six maps. Each map holds a boxed drawable id under
	 * "resImg" and a string id under "resName". For example, entry 0 maps to iv_personinfo and
	 * personInfoActivity.
	 */
	public ArrayList<HashMap<String, Object>> getDate() {

		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		// The loop is bounded by the icon array, so personCerterName must be at least as long or
		// indexing throws.
		for (int i = 0; i < personCerterImg.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("resImg", personCerterImg[i]);
			item.put("resName", personCerterName[i]);
			list.add(item);
		}
		return list;
	}

	public PersonCerterAdapter(Context context) {
		super();
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return personCerterImg.length;
	}

	@Override
	public Object getItem(int position) {
		// Position 2, for example, returns the map holding iv_userprotocol and protocolActivity.
		return getDate().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_personcenter_list, null);
			holder = new ViewHolder();
			holder.headImage = (ImageView) convertView.findViewById(R.id.iv_headImg);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.rightImage = (ImageView) convertView.findViewById(R.id.iv_rightImg);
			holder.ivNew = (ImageView) convertView.findViewById(R.id.ivHasNew);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Both values are resource ids, so setText here takes the string-resource overload.
		holder.headImage.setImageResource(personCerterImg[position]);
		holder.name.setText(personCerterName[position]);
		// Every row gets the same arrow icon, set on each bind.
		holder.rightImage.setImageResource(R.drawable.iv_list2page);
		
		return convertView;
	}

	private class ViewHolder {
		ImageView headImage;
		TextView name;
		ImageView rightImage;
		ImageView ivNew;
	}

}
