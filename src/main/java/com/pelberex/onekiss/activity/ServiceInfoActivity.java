/*
 * Shows a service info screen whose setup builds a title bar with a back arrow that finishes the
 * screen. The title text is an empty string set in initView, before the bar is built.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.util.TitleBuilder;

public class ServiceInfoActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;
	
	
	private String title;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_info);
		activity = this;
	
		// initView has to run before initTitleBar, because the title bar reads title when it is
		// built.
		initView();
		initEvent();
		initTitleBar();
		// The screen is handed to the shared ApplicationController only after its views and title
		// bar are ready.
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	@Override
	public void initView() {
		title="";

		
	}



	private void initEvent() {
		
	}
	private void initTitleBar() {
		new TitleBuilder(this)
				.setLeftImage(R.drawable.iv_back)
				.setTitleText(title)
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ServiceInfoActivity.this.finish();
					}
				});
	}


	@Override
	public void onClick(View v) {
		
	}

	@Override
	public Activity getCurrentActivity() {
		return activity;
	}
	
	
}
