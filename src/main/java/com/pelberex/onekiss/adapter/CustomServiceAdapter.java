/*
 * Lists UserOpenServiceBean items, each row showing a service picture loaded through
 * VolleyNetworkHelper and the service name. reloadUserService swaps in a new list and redraws. The
 * list must not be null, because getCount reads its size.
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
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.net.VolleyNetworkHelper;

import java.util.List;

/**
 * 客服：用户已开通的服务列表
 */
public class CustomServiceAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<UserOpenServiceBean> list;

	public CustomServiceAdapter(Context context, List<UserOpenServiceBean> list) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	public void reloadUserService(List<UserOpenServiceBean> list) {
		this.list = list;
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
		// A new row is inflated and its views are looked up once, then the holder is stored in the
		// tag; a recycled row gets its holder back from the tag instead.
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_more_list, null);
			holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_headImg);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserOpenServiceBean service = (UserOpenServiceBean) getItem(position);
		// Resetting to the default logo before the network load keeps a recycled row from showing
		// the previous service's picture; the same drawable is passed as both the placeholder and
		// the error image.
		holder.ivHead.setImageResource(R.drawable.service_logo);
		VolleyNetworkHelper.loadImageByVolley(context, service.getSERVICE_PIC(), holder.ivHead,
				R.drawable.service_logo, R.drawable.service_logo);
		holder.tvName.setText(service.getSERVICE_NAME());
		return convertView;
	}

	class ViewHolder {
		ImageView ivHead;
		TextView tvName;
	}
}
