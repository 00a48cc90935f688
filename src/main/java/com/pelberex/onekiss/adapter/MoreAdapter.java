/*
 * Lists every ServiceBean with its picture and name, and shows the opened label on each row whose
 * SERVICE_ID appears in the user's service list. The two lists arrive separately through
 * reloadAllService and reloadUserService, each of which redraws, so they may come in either order.
 * Until the user list is set it is empty, and no row is labelled.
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
import com.pelberex.onekiss.bean.ServiceBean;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.net.VolleyNetworkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 全部服务列表，用户已开通的服务(按 SERVICE_ID 匹配)标记“已开通”
 */
public class MoreAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<ServiceBean> list;
	/**
	 * Starts as an empty list rather than null, so isOpened can loop safely before
	 * reloadUserService is called.
	 */
	private List<UserOpenServiceBean> userList = new ArrayList<UserOpenServiceBean>();

	public MoreAdapter(Context context, List<ServiceBean> list) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void reloadAllService(List<ServiceBean> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	public void reloadUserService(List<UserOpenServiceBean> userList) {
		this.userList = userList;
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
			convertView = mInflater.inflate(R.layout.item_more, null);
			holder.ivService = (ImageView) convertView.findViewById(R.id.iv_service);
			holder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_serviceName);
			holder.tvUseState = (TextView) convertView.findViewById(R.id.tv_useState);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ServiceBean service = (ServiceBean) getItem(position);
		// The reused image is reset to the default logo before the network load, so a recycled row
		// does not show the previous service's picture.
		holder.ivService.setImageResource(R.drawable.service_logo);
		VolleyNetworkHelper.loadImageByVolley(context, service.getSERVICE_PIC(), holder.ivService,
				R.drawable.service_logo, R.drawable.service_logo);
		holder.tvServiceName.setText(service.getSERVICE_NAME());
		holder.tvUseState.setVisibility(isOpened(service) ? View.VISIBLE : View.GONE);
		return convertView;
	}

	/**
	 * Scans the whole user list for each row and returns on the first id match; with 20 services
	 * and 5 opened ones, a full redraw makes at most 100 comparisons.
	 */
	private boolean isOpened(ServiceBean service) {
		for (UserOpenServiceBean userService : userList) {
			if (userService.getSERVICE_ID() == service.getSERVICE_ID()) {
				return true;
			}
		}
		return false;
	}

	class ViewHolder {
		ImageView ivService;
		TextView tvServiceName;
		TextView tvUseState;
	}
}
