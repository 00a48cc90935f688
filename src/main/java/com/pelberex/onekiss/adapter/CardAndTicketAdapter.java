/*
 * Binds a list of UserOpenServiceBean to rows showing a logo and a name. Row views are reused
 * through a ViewHolder kept in the view tag. The logo is first reset to the placeholder, then
 * loaded from SERVICE_PIC through VolleyNetworkHelper with the current isFromCache flag.
 * reloadUserService swaps in a new list and flag and redraws every row.
 */
package com.pelberex.onekiss.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.net.VolleyNetworkHelper;

import java.util.List;

/**
 * 消息中心里已开通的卡和电子票列表：服务图标和服务名
 */
public class CardAndTicketAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater mInflater;
	/**
	 * Must be non-null, because getCount reads its size directly.
	 */
	private List<UserOpenServiceBean> list;
	/**
	 * Applies to every row until the next reloadUserService call changes it.
	 */
	private boolean isFromCache = false;

	public CardAndTicketAdapter(Activity activity, List<UserOpenServiceBean> list) {
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		this.list = list;
	}

	/**
	 * @param isFromCache 列表来自缓存时，图片也先从缓存读取
	 */
	public void reloadUserService(List<UserOpenServiceBean> list, boolean isFromCache) {
		this.list = list;
		this.isFromCache = isFromCache;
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
			convertView = mInflater.inflate(R.layout.fragment_messagelog_cardlist, null);
			holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_service_logo);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_service_name);
			convertView.setTag(holder);
		} else {
			// A recycled row carries its holder in the tag, so its views are not looked up again.
			holder = (ViewHolder) convertView.getTag();
		}

		UserOpenServiceBean service = (UserOpenServiceBean) getItem(position);
		// Resetting to the placeholder first keeps a recycled row from showing the previous
		// service's logo while the new image loads.
		holder.ivLogo.setImageResource(R.drawable.service_logo);
		VolleyNetworkHelper.loadImageByVolley(activity, service.getSERVICE_PIC(), holder.ivLogo,
				R.drawable.service_logo, R.drawable.service_logo, isFromCache);
		holder.tvName.setText(service.getSERVICE_NAME());
		return convertView;
	}

	class ViewHolder {
		ImageView ivLogo;
		TextView tvName;
	}
}
