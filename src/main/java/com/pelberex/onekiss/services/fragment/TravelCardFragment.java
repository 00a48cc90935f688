/*
 * Shows a pull-to-refresh grid with nothing to load. Its empty view carries a fixed message, and
 * because no adapter is ever attached, that message is all the screen shows.
 */
package com.pelberex.onekiss.services.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelberex.onekiss.BaseFragment;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.ServiceAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

/**
 * <p>
 * Description: 自助出行
 * </p>
 * 
 */
public class TravelCardFragment extends BaseFragment {
		
	private Activity activity;

	private PullToRefreshGridView mGridView;
	private ServiceAdapter adapter;
	
	private TextView myText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity=getActivity();
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_travelcard, null);
		initView(view);
		// The body of initListView is empty, so no adapter is attached and no click handling is
		// set up.
		initListView();
		return view;
	}

	public void initView(View view) {
		mGridView = (PullToRefreshGridView) view.findViewById(R.id.mGridView);
		mGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mGridView.setOnRefreshListener(myRefreshListener);
		myText = (TextView) view.findViewById(R.id.myText);
		mGridView.setEmptyView(myText);
		// Set once while the view is built, and the class never changes it.
		myText.setText("暂无服务，稍后奉上");
	}

	private PullToRefreshBase.OnRefreshListener<GridView> myRefreshListener = new PullToRefreshBase.OnRefreshListener<GridView>() {
		@Override
		public void onRefresh(PullToRefreshBase<GridView> refreshView) {
			// Closes the refresh indicator right away, since a pull fetches nothing.
			mGridView.onRefreshComplete();
		}
	};

	private void initListView() {
	}
	
}
