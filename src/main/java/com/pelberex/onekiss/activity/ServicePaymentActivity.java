/*
 * Shows a payment screen for one service, using the service name and id passed in the launching
 * Intent extras. onCreate calls initView, then initEvent, then initTitleBar. The service name
 * fills both the name label and the title bar, and the bar's back arrow finishes the screen.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.util.TitleBuilder;

public class ServicePaymentActivity extends OneKissBaseActivity implements View.OnClickListener {
	private Activity activity;
	
	private TextView tvServiceName;
	private TextView tvServiceExplain;
	private ImageView ivServiceLogo;
	
	private String title;
	private Intent intent;
	private int service_id;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_payment);
		activity = this;
	
		// initView fills title from the extras, so it must come before initTitleBar. Reversed, the
		// bar would be built while title is still unset.
		initView();
		initEvent();
		initTitleBar();
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	@Override
	public void initView() {
		intent = getIntent();
		title = intent.getStringExtra("service_name");
		// service_id falls back to -1 when the launching Intent carries no service_id extra.
		service_id = intent.getIntExtra("service_id", -1);

		
		ivServiceLogo = (ImageView) findViewById(R.id.iv_service_logo);
		tvServiceExplain = (TextView) findViewById(R.id.tv_service_explain);
		tvServiceName = (TextView) findViewById(R.id.tv_service_name);
		// title is null when no service_name extra was passed.
		tvServiceName.setText(title);
		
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
						ServicePaymentActivity.this.finish();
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
