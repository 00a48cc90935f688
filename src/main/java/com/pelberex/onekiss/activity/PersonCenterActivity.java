package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.PersonCerterAdapter;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.bean.APPVersion;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心
 */
public class PersonCenterActivity extends OneKissBaseActivity implements View.OnClickListener {

	private ListView mListView;
	private Activity activity;
	private PersonCerterAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personcenter);

		initTitleBar();
		initView();
		initEvent();
		// Assigned after the init calls; the listeners set up there use PersonCenterActivity.this
		// rather than this field.
		activity = this;

		// 注册Activity
		ApplicationController.getInstance().addCurrentActivity(this);
	}

	@Override
	public void initView() {
		adapter = new PersonCerterAdapter(this);
		mListView = (ListView) findViewById(R.id.mListView);
		mListView.setAdapter(adapter);
		TextView tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);

		String verName = "";

		// Any release value not listed falls back to the same label as KISS_V2.
		switch (ApplicationController.release) {
		case KISS:
			verName = getString(R.string.version_beta);
			break;
		case KISS_V2:
			verName = getString(R.string.version_beta_v2);
			break;
		case DEV:
			verName = getString(R.string.version_dev);
			break;
		case TEST:
			verName = getString(R.string.version_test);
			break;
		default:
			verName = getString(R.string.version_beta_v2);
			break;
		}

		String version = CommonUtils.getVersion(this);
		tvCopyRight.setText(getText(R.string.copyright) + version + verName);
		tvCopyRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ToastUtils.showToast(PersonCenterActivity.this, "手机屏幕分辨率:" + DensityUtil.getScreenWidth(PersonCenterActivity.this) + "*" + DensityUtil.getScreenHeight(PersonCenterActivity.this), Toast.LENGTH_LONG);
			}
		});
	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.personCenter)).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initEvent() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = null;
				// Positions 2, 3 and 4 all open AboutUsActivity, with text_activity 1, 3 and 2 in
				// that order, so the extra does not follow the position. A position above 5 does
				// nothing.
				switch (position) {
				case 0: // 个人信息
					intent = new Intent(PersonCenterActivity.this, PersonInfoActivity.class);
					startActivity(intent);
					break;
				case 1: // 我的优惠券
					intent = new Intent(PersonCenterActivity.this, CouponsActivity.class);
					startActivity(intent);
					break;
				case 2:
					intent = new Intent(PersonCenterActivity.this, AboutUsActivity.class);
					intent.putExtra("text_activity", 1);
					startActivity(intent);
					break;
				case 3:
					intent = new Intent(PersonCenterActivity.this, AboutUsActivity.class);
					intent.putExtra("text_activity", 3);
					startActivity(intent);
					break;
				case 4:
					intent = new Intent(PersonCenterActivity.this, AboutUsActivity.class);
					intent.putExtra("text_activity", 2);
					startActivity(intent);
					break;
				case 5: // 设置
					intent = new Intent(PersonCenterActivity.this, UserSettingActivity.class);
					startActivity(intent);
					break;
				}
			}
		});
	}

	private void checkVersion(final boolean isShowDialog) {
		final String url = ServiceUrlConstant.CHECK_VERSION_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("appChannel", ApplicationController.appChannel);
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(String res) {
				loadVersion(url, res, false, isShowDialog);
			}

			public void ErrorResponse(String code, String res) {

			}

			@Override
			public void NetErrorResponse() {
				// 网络失败时读取缓存
				CacheDataHelper.getInstance(activity).getJSONCache(url, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {

					@Override
					public void backCacheDataResult(String res) {
						loadVersion(url, res, true, isShowDialog);
					}
				});
			}

			public void LogoutResponse() {
			};
		}, true);
	}

	private void loadVersion(String url, String res, boolean isCache, boolean isShowDialog) {
		// An empty or null reply, including an empty cache read after a network failure, ends in
		// the network-error toast.
		if (!StringUtils.isEmptyNull(res)) {
			APPVersion appVersion = JSON.parseObject(res, APPVersion.class);
			if (appVersion != null) {
				if (!isCache) {
					// Only fresh network replies are written to the cache, keyed by the URL.
					CacheDataHelper.getInstance(activity).saveJSONCache(res, url);
				}
				String version = CommonUtils.getVersion(activity);
				// "beta" is removed from both the local and server version names before comparing,
				// so "1.0beta" is compared as "1.0". The download URL is saved before the decision
				// whether to offer an update.
				boolean flag = Tool.compareAppVersionName(version.replace("beta", ""), appVersion.APP_VERSION.replace("beta", ""));
				SharePreferenceManager.instance().saveAppDownloadUrl(this, appVersion.APP_DOWNLOAD_URL);
				// An update is offered only when the comparison flag is true, the raw version
				// strings differ and the download URL is not empty. Otherwise the "already latest"
				// toast appears, but only when isShowDialog is set.
				if (flag && !appVersion.APP_VERSION.equals(version) && !appVersion.APP_DOWNLOAD_URL.equals("")) {
					if (isShowDialog) {
						String notifiName = getString(R.string.app_name);
						// The APP_NEED_FLAG value is passed as a string. Choosing to install exits
						// the whole app through ApplicationController.
						UpdateUtils.updateAppVersion(activity, appVersion.APP_DOWNLOAD_URL, notifiName, R.drawable.ic_launcher, String.valueOf(appVersion.APP_NEED_FLAG), appVersion.APP_VERSION, appVersion.UPDATE_INFO, new UpdateUtils.InstallationCallBack() {

							@Override
							public void installation() {
								ApplicationController.getInstance().exit();
							}

							@Override
							public void downloadUpdate() {
							}

							@Override
							public void cancel() {
							}
						});
					}
				} else if (isShowDialog) {
					Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
				}
			} else {
				// Reached when parsing gives null for a non-empty reply.
				Toast.makeText(activity, "返回数据为空", Toast.LENGTH_SHORT).show();
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_connect_error), Toast.LENGTH_LONG);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishes this screen on any result except an OK result for request code 1.
		if (requestCode != 1 || resultCode != RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			activity.finish();
			break;

		default:
			break;
		}
	}

	@Override
	public Activity getCurrentActivity() {
		return null;
	}
}
