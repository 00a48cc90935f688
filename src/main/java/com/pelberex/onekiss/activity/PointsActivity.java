/*
 * Lists points entries in a divider-less ListView, fed by a PointsAdapter over three fixed rows
 * that getData builds in code, under a title bar whose back image closes the screen.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.PointsAdapter;
import com.pelberex.onekiss.util.TitleBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PointsActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;
	private PointsAdapter adapter;
	private ListView mListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_points);
		activity = this;

		initView();
		
		initTitleBar();
	}

	@Override
	public void initView() {
		// getData runs here, so the adapter holds the fixed rows before the list view is looked up
		// and attached.
		adapter = new PointsAdapter(this, getData());
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setDividerHeight(0);
		mListView.setAdapter(adapter);
	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.points)).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * Each row is a new map holding a title and a time string under the adapter's POINTS_TITLE and
	 * POINTS_TIME keys. No network or stored data is read, so the list is the same on every
	 * launch.
	 */
	private List<HashMap<String, Object>> getData() {
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(PointsAdapter.POINTS_TITLE, "成都公交电子票");
		map.put(PointsAdapter.POINTS_TIME, "2015.07.12 09.00");
		data.add(map);
		map = new HashMap<String, Object>();
		map.put(PointsAdapter.POINTS_TITLE, "绵州通充值");
		map.put(PointsAdapter.POINTS_TIME, "2015.07.13 09.00");
		data.add(map);
		map = new HashMap<String, Object>();
		map.put(PointsAdapter.POINTS_TITLE, "兑换手机充值卡");
		map.put(PointsAdapter.POINTS_TIME, "2015.07.14 09.00");
		data.add(map);
		return data;
	}
	
	@Override
	public Activity getCurrentActivity() {
		return activity;
	}
}
