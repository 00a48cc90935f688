/*
 * Lists the transactions of one opened service. onCreate builds a UserOpenServiceBean from the
 * service_id and card_aid extras; service_id is -1 when missing. readRecords then fetches the
 * records through TransactionRecordsPostBackManager on an AsyncTask worker while a progress dialog
 * shows. When the task finishes, the SIM channel is closed and each record becomes a row of type
 * label, time and amount in yuan. A failure or an empty result shows text in the list's empty view
 * instead.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.bean.OperationBean;
import com.pelberex.onekiss.bean.UserOpenServiceBean;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.transaction.post.TransactionRecordsPostBackManager;
import com.pelberex.onekiss.util.DateUtil;
import com.pelberex.onekiss.util.MathExtend;
import com.pelberex.onekiss.util.ProgressDialogUtils;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.view.custom.SFProgrssDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已开通卡/电子票的交易明细：从SIM卡上该服务的应用(card_aid)读出的交易记录
 */
public class MessageDetailActivity extends OneKissBaseActivity {
	/**
	 * FROM keys and TO view ids pair up by position: type goes to tvType, time to tvTime and money
	 * to tvMoney.
	 */
	private static final String[] FROM = new String[] { "type", "time", "money" };
	private static final int[] TO = new int[] { R.id.tvType, R.id.tvTime, R.id.tvMoney };

	private ListView listView;
	private TextView myText;
	private SFProgrssDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		ApplicationController.getInstance().addCurrentActivity(this);
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back)
				.setTitleText(getIntent().getStringExtra("service_name"))
				.setLeftOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		initView();

		UserOpenServiceBean service = new UserOpenServiceBean();
		service.setSERVICE_ID(getIntent().getIntExtra("service_id", -1));
		service.setCARD_AID(getIntent().getStringExtra("card_aid"));
		readRecords(service);
	}

	@Override
	public void initView() {
		listView = (ListView) findViewById(R.id.mListView);
		myText = (TextView) findViewById(R.id.myText);
		// myText shows while the list has no adapter or no rows, so the failure and empty texts
		// set later appear there.
		listView.setEmptyView(myText);
	}

	private void readRecords(final UserOpenServiceBean service) {
		// 单例的Handler绑定创建它的线程，所以在主线程取得实例
		final TransactionRecordsPostBackManager manager = TransactionRecordsPostBackManager.getInstance(getApplicationContext());
		new AsyncTask<Void, Void, List<OperationBean>>() {
			// Written in doInBackground and read in onPostExecute; AsyncTask makes the write
			// visible to the later step.
			private boolean readFailed;

			@Override
			protected void onPreExecute() {
				progressDialog = ProgressDialogUtils.showCustomProgrssDialog(MessageDetailActivity.this, "正在读取交易记录...");
			}

			@Override
			protected List<OperationBean> doInBackground(Void... params) {
				try {
					return manager.getData(service);
				} catch (Exception e) {
					// Marks a thrown exception, so it gets a different message from a null or
					// empty result.
					readFailed = true;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<OperationBean> records) {
				// Runs before any branch, so the channel is closed after success, failure and
				// empty results alike.
				SIMCardUtil.getInstance().closeChannel();
				ProgressDialogUtils.hideCustomProgressDialog(progressDialog);
				if (readFailed) {
					myText.setText("读取交易记录失败");
					return;
				}
				if (records == null || records.size() <= 0) {
					myText.setText("暂无交易记录");
					return;
				}
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				for (OperationBean record : records) {
					Map<String, String> map = new HashMap<String, String>();
					// Type 1 is shown as recharge, 0 as other, and every other value as spending.
					map.put(FROM[0], record.getOpertionType() == 1 ? "充值" : (record.getOpertionType() == 0 ? "其他" : "消费"));
					map.put(FROM[1], DateUtil.dateTransformation(record.getCreateTime()));
					// Money is in fen; 350 is shown as 3.50 yuan.
					map.put(FROM[2], new DecimalFormat("#0.00").format(MathExtend.divide(record.getMoney(), 100.0, 2)) + "元");
					data.add(map);
				}
				listView.setAdapter(new SimpleAdapter(MessageDetailActivity.this, data, R.layout.item_eticket_record, FROM, TO));
			}
		}.execute();
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}
}
