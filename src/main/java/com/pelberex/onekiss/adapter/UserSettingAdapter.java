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

public class UserSettingAdapter extends BaseAdapter {

    /**
     * settingImg and settingName are parallel: index i of each describes the same row. getCount
     * uses settingImg's length, so settingName must be at least as long.
     */
    public static final int[] settingImg = new int[] { R.drawable.iv_modify,
		R.drawable.iv_update, R.drawable.qchc};
    public static final int[] settingName = new int[] { R.string.ModifyPSWActivity,
		R.string.updateActivity ,R.string.clear_cache};

    private LayoutInflater mInflater;
    private int newVersionPosition=-1;
    private boolean isHasVersion=false;//是否有新版本
    private Context context=null;
    private String cacheSize;
    private int cachePosition =-1;
    public UserSettingAdapter(Context context) {
    	this.context=context;
    	this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Builds a new list on every call, so getItem gives a fresh map each time.
     */
    public ArrayList<HashMap<String, Object>> getDate(){
    	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
    	for (int i = 0; i < settingImg.length; i++) {
    	    HashMap<String, Object> map = new HashMap<String, Object>();
    	    map.put("resImg", UserSettingAdapter.settingImg[i]);
    	    map.put("resName", UserSettingAdapter.settingName[i]);
    	    list.add(map);
    	}
		return list;
    }
    
    /**
     * The new-version badge shows only on this row and only while isNewVersion is true. -1 means
     * no row.
     */
    public void setShowNew(int position,boolean isNewVersion){
    	newVersionPosition=position;
    	isHasVersion=isNewVersion;
    	this.notifyDataSetChanged();
    }
    
    /**
     * The cache size text shows only on this row. -1 means no row.
     */
    public void setShowCache(int position,String cacheSize){
    	cachePosition = position;
    	this.cacheSize = cacheSize;
    	this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
	return settingImg.length;
    }

    @Override
    public Object getItem(int position) {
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
	    convertView = mInflater.inflate(
		    R.layout.listview_item_setting, null);
	    holder = new ViewHolder();
	    holder.headImage = (ImageView) convertView.findViewById(R.id.iv_headImg);
	    holder.name = (TextView) convertView.findViewById(R.id.tv_name);
	    holder.rightImage = (ImageView) convertView.findViewById(R.id.iv_rightImg);
	    holder.ivNew=(ImageView) convertView.findViewById(R.id.ivHasNew);
	    holder.tvClearCache = (TextView) convertView.findViewById(R.id.tvClearCache);
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	holder.headImage.setImageResource(settingImg[position]);
	holder.name.setText(settingName[position]);
	holder.rightImage.setImageResource(R.drawable.iv_list2page);
	// Every path sets the badge and cache text visibility so a recycled row never keeps another
	// row's state.
	if(isHasVersion){
		if(newVersionPosition==position){
			holder.ivNew.setVisibility(View.VISIBLE);
		}else{
			holder.ivNew.setVisibility(View.GONE);
		}
	}else{
		holder.ivNew.setVisibility(View.GONE);
	}
	if(cachePosition==position){
		holder.tvClearCache.setVisibility(View.VISIBLE);
		holder.tvClearCache.setText(cacheSize);
	}else{
		holder.tvClearCache.setVisibility(View.GONE);
	}
	return convertView;
    }

    private class ViewHolder {
	ImageView headImage;
	TextView name;
	ImageView rightImage,ivNew;
	TextView tvClearCache;
    }

}
