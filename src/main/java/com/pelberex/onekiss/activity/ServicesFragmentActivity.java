/*
 * Hosts the services screen: a radio group switches one frame between city card, park card and
 * travel card fragments. All three fragments are created once in onCreate and reused, and each
 * switch goes through changeFragment, which replaces the frame's contents. A result from request
 * code 1 with RESULT_OK returns to the city card tab; any other result closes the screen. Baidu
 * StatService is told about resume and pause for page tracking.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.mobstat.StatService;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.services.fragment.CityCardFragment;
import com.pelberex.onekiss.services.fragment.ParkCardFragment;
import com.pelberex.onekiss.services.fragment.TravelCardFragment;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;

/**
 * 服务
 * 
 */
public class ServicesFragmentActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Public request code; this class itself only checks request code 1 in onActivityResult.
	 */
	public final static int REQUEST_MESSAGE_CODE = 0x100;
	private Activity activity;
	private CityCardFragment cityCardFragment;
	private ParkCardFragment parkCardFragment;
	private TravelCardFragment travelCardFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private RadioGroup radioGroup;
	private RadioButton rbCityCard;
	private RadioButton rbTravelCard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_services);
		activity = this;
		initTitleBar();
		initView();
		intEvent();
		
		SharePreferenceManager.instance().getToken(this);
		// Checks the city tab and then shows its fragment explicitly, so the screen opens on the
		// city card.
		rbCityCard.setChecked(true);
		if (cityCardFragment == null) {
			cityCardFragment = new CityCardFragment();
		}
		if (parkCardFragment == null) {
			parkCardFragment = new ParkCardFragment();
		}
		if (travelCardFragment == null) {
			travelCardFragment = new TravelCardFragment();
		}
		changeFragment(cityCardFragment);
		
		// Registers this activity with the application controller's list of current activities.
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	private void initView() {
		fragmentManager = getSupportFragmentManager();
		rbCityCard = (RadioButton) findViewById(R.id.rbCityCard);
		rbTravelCard = (RadioButton) findViewById(R.id.rbTravelCard);
		radioGroup = (RadioGroup) findViewById(R.id.mRadioGroup);
	}

	private void initTitleBar() {
		TitleBuilder titleBuilder = new TitleBuilder(this);
		titleBuilder.setLeftImage(R.drawable.iv_back).setTitleText("服务")
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Back reports RESULT_OK to the caller before closing.
						setResult(RESULT_OK);
						ServicesFragmentActivity.this.finish();
					}
				});
	}

	private void intEvent() {
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbCityCard:
			changeFragment(cityCardFragment);
			break;
		case R.id.rbParkCard:
			changeFragment(parkCardFragment);
			break;
		case R.id.rbTravelCard:
			changeFragment(travelCardFragment);
			break;

		default:
			break;
		}
	}

	/**
	 * Uses replace, so the previous fragment is removed rather than hidden; a fragment rebuilds
	 * its view each time its tab is chosen again. The fragment instances themselves are kept in
	 * fields and reused.
	 */
	public void changeFragment(Fragment fragment) {
		fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.mFramLayout, fragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 1 with RESULT_OK keeps the screen open and resets it to the city tab; a
		// cancelled result or any other request code finishes this activity.
		if (requestCode == 1 && resultCode == RESULT_OK){
			rbCityCard.setChecked(true);
			if (cityCardFragment == null) {
				cityCardFragment = new CityCardFragment();
			}
			if (parkCardFragment == null) {
				parkCardFragment = new ParkCardFragment();
			}
			if (travelCardFragment == null) {
				travelCardFragment = new TravelCardFragment();
			}
			changeFragment(cityCardFragment);
		}
		else
			finish();
	}
	
	@Override
	protected void onResume() {
		StatService.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
}
