/*
 * Shows a list of card transaction records. The records come in the intent as a serialized
 * RecordMessage under the key log. onCreate registers the screen with ApplicationController and
 * sets up the title bar and list view. It then loads the records and attaches an adapter only when
 * at least one record exists.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.CardRecordAdapter;
import com.pelberex.onekiss.nfc.card.RecordMessage;
import com.pelberex.onekiss.nfc.card.TransactionRecord;
import com.pelberex.onekiss.util.TitleBuilder;

import java.util.ArrayList;

public class CardRecordActivity extends OneKissBaseActivity {
	private TitleBuilder titleBuilder = null;
	private ListView listView;
	private CardRecordAdapter cardRecordAdapter = null;
	private ArrayList<TransactionRecord> list = new ArrayList<TransactionRecord>();
	private String serviceName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		ApplicationController.getInstance().addCurrentActivity(this);
		initTitleBar();
		serviceName = getIntent().getStringExtra("service_name");
		titleBuilder.setTitleText("交易明细");
		initViewLayout();
		initData();
		// This has to follow initViewLayout and initData, because it needs both the ListView and
		// the loaded records.
		initListView();
	}

	private void initData() {
		Intent intent = getIntent();
		RecordMessage recordMessage = (RecordMessage) intent.getSerializableExtra("log");
		// This replaces the empty list made at the field, so the result of getLog is what
		// initListView checks.
		list = (ArrayList<TransactionRecord>) recordMessage.getLog();
	}

	private void initTitleBar() {
		titleBuilder = new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}

	private void initViewLayout() {
		listView = (ListView) findViewById(R.id.mListView);
		// The view with id myText is shown in place of the list whenever there is no adapter or it
		// has no rows.
		listView.setEmptyView(findViewById(R.id.myText));
	}

	private void initListView() {
		// With no records, no adapter is set and the empty view from initViewLayout is what the
		// user sees.
		if (list != null && list.size() > 0) {
			cardRecordAdapter = new CardRecordAdapter(this, list);
			listView.setAdapter(cardRecordAdapter);
		}
	}
}
