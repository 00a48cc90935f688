/*
 * Fills a grid of ServiceBean items, handing each one to a CustomServiceView together with the
 * cache flag and showing its name beneath. checkedList replaces the list, the selected position
 * and the cache flag together, then redraws. The selected cell's layout turns light grey and the
 * rest are white.
 */
package com.pelberex.onekiss.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.ServiceBean;
import com.pelberex.onekiss.service.download.CustomServiceView;

import java.util.List;

/**
 * 服务宫格：每格是一个可下载、安装、打开服务应用的 CustomServiceView 和服务名，选中的格子高亮
 */
public class ServiceAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<ServiceBean> list;
	/**
	 * -1 matches no position, so no cell is grey at first.
	 */
	private int selectedIndex = -1;
	private boolean isCache = false;

	public ServiceAdapter(Activity activity, List<ServiceBean> list) {
		this.mInflater = LayoutInflater.from(activity);
		this.list = list;
	}

	/**
	 * @param selected 选中的位置，-1 表示没有选中
	 * @param isCache 列表来自缓存时，图片也先从缓存读取
	 */
	public void checkedList(List<ServiceBean> list, int selected, boolean isCache) {
		this.list = list;
		this.selectedIndex = selected;
		this.isCache = isCache;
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
			convertView = mInflater.inflate(R.layout.item_service, null);
			holder.layoutService = convertView.findViewById(R.id.layoutService);
			holder.myServiceView = (CustomServiceView) convertView.findViewById(R.id.myServiceView);
			holder.tvServiceName = (TextView) convertView.findViewById(R.id.tv_serviceName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ServiceBean service = (ServiceBean) getItem(position);
		// Called on every bind, recycled rows included, so a reused CustomServiceView is given the
		// new bean and flag each time.
		holder.myServiceView.loadData(service, isCache);
		holder.tvServiceName.setText(service.getSERVICE_NAME());
		// Setting white on unselected rows clears any grey that a recycled cell carries from its
		// last position.
		holder.layoutService.setBackgroundColor(selectedIndex == position ? Color.LTGRAY : Color.WHITE);
		return convertView;
	}

	class ViewHolder {
		View layoutService;
		CustomServiceView myServiceView;
		TextView tvServiceName;
	}
}
