/*
 * Shows three message fragments behind a radio group, swapping them into one frame. With no stored
 * token it first opens LoginActivity with request code 1. An OK result then shows the messages;
 * any other result closes this screen. The checked-change listener is attached only in
 * showMessages, together with setResult(RESULT_OK). So tab clicks do nothing before login, and
 * leaving before login returns without RESULT_OK.
 */
package com.pelberex.onekiss.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.message.fragment.FragmentMessageCard;
import com.pelberex.onekiss.message.fragment.FragmentMessageMSG;
import com.pelberex.onekiss.message.fragment.FragmentMessageTicket;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;

/**
 * 消息中心：消息、卡、电子票三个标签页。返回时 RESULT_OK，首页据此清除未读标记
 */
public class MessageActivity extends FragmentActivity implements
		RadioGroup.OnCheckedChangeListener {
	/**
	 * Each fragment is created once and reused on every tab switch.
	 */
	private FragmentMessageMSG fragmentMessageMSG = new FragmentMessageMSG();
	private FragmentMessageCard fragmentMessageCard = new FragmentMessageCard();
	private FragmentMessageTicket fragmentMessageTicket = new FragmentMessageTicket();
	private RadioGroup radioGroup;
	private RadioButton rbMessageLog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText("消息中心")
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		radioGroup = (RadioGroup) findViewById(R.id.mRadioGroup);
		rbMessageLog = (RadioButton) findViewById(R.id.rb_messageLog);
		ApplicationController.getInstance().addCurrentActivity(this);

		String token = SharePreferenceManager.instance().getToken(this);
		// A null token, a blank one or the text "null" all count as logged out.
		if (StringUtils.isEmptyNull(token)) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("is_skip", true);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(intent, 1);
		} else {
			showMessages();
		}
	}

	/**
	 * 消息已查看，返回键和标题栏返回都带 RESULT_OK
	 */
	private void showMessages() {
		setResult(RESULT_OK);
		radioGroup.setOnCheckedChangeListener(this);
		// Checking the first button after the listener is attached fires onCheckedChanged, which
		// loads the message fragment.
		rbMessageLog.setChecked(true);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rb_messageLog:
			changeFragment(fragmentMessageMSG);
			break;
		case R.id.rb_card:
			changeFragment(fragmentMessageCard);
			break;
		case R.id.rb_ticket:
			changeFragment(fragmentMessageTicket);
			break;
		default:
			break;
		}
	}

	private void changeFragment(Fragment fragment) {
		// replace removes whatever fragment is in mFramLayout. commit throws IllegalStateException
		// if it is called after the Activity state has been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.mFramLayout, fragment).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, including back from login, finishes this screen without
		// RESULT_OK.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				showMessages();
			} else {
				finish();
			}
		}
	}
}
