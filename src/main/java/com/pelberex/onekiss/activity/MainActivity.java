/*
 * Runs the home screen: it shows the ad banners and recommended-service cards for the chosen city,
 * and keeps them in step with login, network and location changes. initCity reads the stored city
 * name and resolves it to a code by name, then requests ads and recommendations by that code. Each
 * request saves its JSON as cache on success and falls back to that cache, with a warning banner,
 * on a network error. Two timers post to main-thread handlers: one advances the banner every 3
 * seconds and one polls unread messages every 2 minutes. Broadcast receivers handle logout, push
 * messages and connectivity, while a one-shot location fix can offer to switch to the detected
 * city.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.baidu.android.pushservice.PushManager;
import com.common.uitl.SharePersistent;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.BaiBuLocation.LocationCallBack;
import com.pelberex.onekiss.BaiBuLocation.MyBaiBuLocation;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.CityItemAdapter;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.bean.APPVersion;
import com.pelberex.onekiss.bean.Ad;
import com.pelberex.onekiss.bean.City;
import com.pelberex.onekiss.bean.MsgNum;
import com.pelberex.onekiss.bean.ServiceRecomm;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.ErrorWarmingShowType;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.nfc.card.CardManager;
import com.pelberex.onekiss.order.callback.CheckInstallCallBack;
import com.pelberex.onekiss.service.download.CustomRecommendServiceView;
import com.pelberex.onekiss.simCardtools.HexCodec;
import com.pelberex.onekiss.transaction.post.TransactionRecordsPostBackService;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.PopupWindowUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.util.Utils;
import com.pelberex.onekiss.view.custom.CustomNetworkImageView;
import com.pelberex.onekiss.view.custom.CustomTypefaceTextView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends OneKissBaseActivity implements View.OnClickListener, GestureDetector.OnGestureListener, View.OnTouchListener {

	/**
	 * Logout broadcast action: the receiver clears the session and, if no token is left, opens the
	 * login screen with "is_skip" set.
	 */
	public static final String ACTION_BROADCAST_LOGOUT = "com.pelberex.onekiss.logout";
	/**
	 * Push broadcast action: a "type" extra of "2" starts a version check, and any other type
	 * shows the title and description in a dialog.
	 */
	public static final String BROADCAST_ACTION_PUSH = "com.pelberex.onekiss.push";
	/** A signature permission, so only apps signed as this one can send the two actions above. */
	public static final String BROADCAST_PERMISSION = "com.pelberex.onekiss.permission.BROADCAST";
	/**
	 * Same object as this, assigned first in onCreate; helpers and anonymous callbacks use it as
	 * their Context.
	 */
	private Activity activity;
	private ImageView ivPersonal;
	private ViewFlipper mViewFliper;
	private CustomTypefaceTextView tv_city;
	private LinearLayout adRatioLy;
	private PopupWindow popupWindow;
	private CityItemAdapter cityItemAdapter;
	private ImageView loadView;
	private CheckInstallCallBack installedCallBack;
	private AnimationDrawable animationDrawable;
	private LinearLayout ll_recommendCard;
	private LinearLayout ll_has;
	private LinearLayout ll_no;
	private LinearLayout ll_fail;
	private Button btnReload;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Set only by the location callback, and only when it returns a non-empty address; it puts
	 * that city first in the picker and marks it in the adapter.
	 */
	private String gpsCityName;
	/**
	 * Current city name, mirrored to the "choose_city_name" preference; the location callback
	 * compares it with gpsCityName.
	 */
	String selCityName;

	private LinearLayout layoutNetwork;
	private CustomTypefaceTextView tvNetwork;
	private ImageView ivArrow;
	private ImageView ivHasNews;
	// 第一点击时间 判断双击退出完成
	private long exitTime = 0;

	/**
	 * Pixel threshold: a swipe needs more than 50 px of horizontal travel and less than 50 px of
	 * vertical drift. The velocity limit of 0 accepts any non-zero horizontal speed.
	 */
	private static final int FLING_MIN_DISTANCE = 50;
	private static final int FLING_MIN_VELOCITY = 0;
	/**
	 * Index of the banner page on screen, kept in 0..adSize-1; it picks the highlighted dot.
	 */
	private int currentPage = 0;
	/**
	 * Dot indicator views, one per ad, in the same order as the flipper's ad pages.
	 */
	private ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
	/**
	 * Number of real ad pages; it is 0 while the placeholder shows, so auto-advance (which needs
	 * more than 1) stays idle until loadAd finishes.
	 */
	private int adSize = 0;
	private LayoutInflater inflater = null;

	/**
	 * True right after a swipe changed the page; the next auto-advance tick and ad clicks skip
	 * their action, and both dispatchTouchEvent and the ad handler reset it.
	 */
	private boolean isFling = false;
	private GestureDetector detector;

	private PendingIntent pendingIntent;
	private NfcAdapter nfcAdapter;
	/**
	 * Static, so the last tag read by processIntent is shared by every instance of this activity.
	 */
	private static Tag tagFromIntent;
	/**
	 * Request code for screens whose return must not rebuild the recommendation cards;
	 * onActivityResult clears isRefresh for it.
	 */
	private static final int CODE_REQUEST = 0x1010;
	private List<Ad> ads;
	/**
	 * Checked before offering a location-based city switch; while true, the "not open yet" toast
	 * is shown instead of the dialog.
	 */
	private boolean isCheckingAbnormalTransaction = false;
	/**
	 * Last banner state passed to setLayoutNetworkShow; the connectivity receiver reads it to
	 * decide whether a reconnect should reload.
	 */
	private ErrorWarmingShowType showType = ErrorWarmingShowType.Nomal;

	// 监测网络状态
	private BroadcastReceiver netChangereceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				// A reload happens only if an error banner is currently up, so reconnecting in the
				// Nomal state does not repeat onCreate's load. In every case the banner is then
				// hidden.
				if (activeNetInfo != null && activeNetInfo.isAvailable()) {
					if (showType != ErrorWarmingShowType.Nomal) { // 判断此时是Nomal状态，不是表示第一次加载
						initCity();
					}
					setLayoutNetworkShow(ErrorWarmingShowType.Nomal);
				} else {
					setLayoutNetworkShow(ErrorWarmingShowType.Network);
				}
			}
		}
	};

	/**
	 * Only prints a line for package install and removal broadcasts;
	 * registerInstalledOrUnstalledBroadcastReceiver registers it.
	 */
	private BroadcastReceiver monitorSysReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED))
				System.out.println("安装：");
			if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED))
				System.out.println("卸载：");
		}
	};

	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 * SHOW_NEW polls unread messages only when a token exists and the home screen is visible.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_NEW:
				String token = SharePreferenceManager.instance().getToken(activity);
				if (!StringUtils.isEmptyNull(token) && ApplicationController.isMainActivityShow) {
					// 请求新消息服务
					getUnReadMsgCount();
				}
				break;
			default:
				break;
			}
		}
	};

	private static final int SHOW_NEW = 10;

	/**
	 * java.util.Timer runs tasks on its own thread, so the task only posts a message and leaves
	 * view work to mHandler.
	 */
	private final Timer timer = new Timer();

	private TimerTask task = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = SHOW_NEW;
			mHandler.sendMessage(message);
		}
	};

	private PullToRefreshScrollView mPullRefreshScrollView;

	// 下拉刷新：重新加载当前城市数据
	private PullToRefreshBase.OnRefreshListener<ScrollView> myRefreshListener = new PullToRefreshBase.OnRefreshListener<ScrollView>() {

		// initCity only starts asynchronous requests, so the refresh header is closed at once,
		// before any data arrives.
		@Override
		public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
			initCity();
			mPullRefreshScrollView.onRefreshComplete();
		}
	};

	/**
	 * initView must run before initEvent and initCity because both use the found views. The
	 * PendingIntent carries SINGLE_TOP so that NFC foreground dispatch delivers tags to this
	 * instance through onNewIntent instead of starting a new one.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		ApplicationController.isMainActivityShow = true;
		initView();
		initEvent();
		initCity();
		baiDuLocation();
		startSystemMessageAndAdSwitchTimer();
		initSystomMessageBroadcastReceiver();
		initNetChangeBroadcastReceiver();
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// 开启一个服务来上传流水未同步不的数据
		Intent intent = new Intent(this, TransactionRecordsPostBackService.class);
		startService(intent);
	}

	private void startSystemMessageAndAdSwitchTimer() {
		// Message poll: first run after 30 s, then every 120 s. Banner: first run after 3 s, then
		// every 3 s.
		timer.schedule(task, 30 * 1000, 120 * 1000);
		adTimer.schedule(adTimerTask, 3 * 1000, 3 * 1000);
	}

	private void registerInstalledOrUnstalledBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		registerReceiver(monitorSysReceiver, intentFilter);
	}

	@SuppressWarnings("unused")
	private void unregisterInstalledOrUnstalledBroadcastReceiver() {
		unregisterReceiver(monitorSysReceiver);
	}

	/**
	 * Inner, non-static receiver, so it can call this activity's methods such as checkVersion and
	 * startActivityForResult.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals(ACTION_BROADCAST_LOGOUT)) {
				intent.getStringExtra("data");
				ApplicationController.getInstance().logout();
				String token = SharePreferenceManager.instance().getToken(MainActivity.this);
				if (StringUtils.isEmptyNull(token)) {
					intent.setClass(MainActivity.this, LoginActivity.class);
					intent.putExtra("is_skip", true);
					// Request code 1 marks the login screen; onActivityResult passes its RESULT_OK
					// on through setResult.
					MainActivity.this.startActivityForResult(intent, 1);
				}
			} else if (intent != null && intent.getAction().equals(BROADCAST_ACTION_PUSH)) {
				String title = intent.getStringExtra("title");
				String descritpion = intent.getStringExtra("description");
				String type = intent.getStringExtra("type");
				if (!StringUtils.isEmptyNull(type) && type.equals("2")) {
					checkVersion();
				} else {
					notificationDialog(context, title, descritpion);
				}
			}
		}
	}

	/**
	 * Passing BROADCAST_PERMISSION means the system delivers these actions only from senders that
	 * hold it. The push service is started with the value Utils.getMetaValue returns for
	 * "api_key".
	 */
	private void initSystomMessageBroadcastReceiver() {
		// 通过百度云推送平台做系统消息推送和版本更新
		mBroadcastReceiver = new MyBroadcastReceiver();
		// 注册接收消息广播和通知广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_BROADCAST_LOGOUT);
		intentFilter.addAction(BROADCAST_ACTION_PUSH);
		registerReceiver(mBroadcastReceiver, intentFilter, BROADCAST_PERMISSION, null);
		PushManager.startWork(getApplicationContext(), 0, Utils.getMetaValue(this, "api_key"));
	}

	/**
	 * Starts the message screen from the application context, which requires
	 * FLAG_ACTIVITY_NEW_TASK; this lets the call work with whatever context the receiver passed
	 * in.
	 */
	private void lookMessageActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), MessageActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(intent);
	}

	private void initNetChangeBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(netChangereceiver, intentFilter);
	}

	private void unregisterNetChangeBroadcastReceiver() {
		unregisterReceiver(netChangereceiver);
	}

	/**
	 * Confirm opens the message list; cancel only closes the dialog.
	 */
	private void notificationDialog(final Context context, String title, String content) {

		MyDialog.showMsgDialog(context, title, content, true, true, new MyDialog.DialogBtnCallBack() {
			public void confirmCallBack() {
				lookMessageActivity(context);
			}

			@Override
			public void cancelCallBack() {

			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling both timers ends their threads, so no further messages are posted to handlers
		// of a destroyed activity.
		timer.cancel();
		adTimer.cancel();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so failures are swallowed and teardown continues.
		try {
			unregisterReceiver(mBroadcastReceiver);
			unregisterNetChangeBroadcastReceiver();
		} catch (Exception e) {
		}
		MyBaiBuLocation.instance().destroy();
	}

	/**
	 * Posts userId and token. The response's NO field is parsed as an integer: a positive count
	 * shows the new-message dot and zero or less hides it. Error and network-error replies leave
	 * the dot as it is.
	 */
	private void getUnReadMsgCount() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", SharePreferenceManager.instance().getUserId(activity));
		params.put("token", SharePreferenceManager.instance().getToken(activity));
		VolleyNetworkHelper.doPostResultString(activity, ServiceUrlConstant.UNREAD_NEWNO, params, null,
				new VolleyNetworkHelper.PostResponseCallBack() {

					@Override
					public void SuccResponse(String response) {
						MsgNum msgNum = JSON.parseObject(response, MsgNum.class);
						if (msgNum != null) {
							int num = Integer.parseInt(msgNum.getNO());
							if (num > 0) {
								ivHasNews.setVisibility(View.VISIBLE);
							} else {
								ivHasNews.setVisibility(View.GONE);
							}
						}
					}

					@Override
					public void ErrorResponse(String code, String errorinfo) {

					}

					@Override
					public void NetErrorResponse() {

					}

					@Override
					public void LogoutResponse() {
						logout();
					}
				}, true);
	}

	@Override
	public void initView() {
		inflater = LayoutInflater.from(activity);
		layoutNetwork = (LinearLayout) findViewById(R.id.layoutNetwork);
		layoutNetwork.setOnClickListener(this);
		tvNetwork = (CustomTypefaceTextView) findViewById(R.id.tvNetwork);
		ivArrow = (ImageView) findViewById(R.id.ivArrow);
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		ivPersonal = (ImageView) findViewById(R.id.iv_personal);
		mViewFliper = (ViewFlipper) findViewById(R.id.mViewFliper);
		adRatioLy = (LinearLayout) findViewById(R.id.adRatioLy);
		tv_city = (CustomTypefaceTextView) findViewById(R.id.tv_city);
		ll_recommendCard = (LinearLayout) findViewById(R.id.ll_recommendCard);
		ll_has = (LinearLayout) findViewById(R.id.ll_has);
		ll_no = (LinearLayout) findViewById(R.id.ll_no);
		ll_fail = (LinearLayout) findViewById(R.id.ll_fail);
		btnReload = (Button) findViewById(R.id.btnReload);
		loadView = (ImageView) findViewById(R.id.loadView);
		ivHasNews = (ImageView) findViewById(R.id.ivHasNews);
		// Pull is allowed only from the top edge; myRefreshListener reloads the current city.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(myRefreshListener);
	}

	/**
	 * Clears the screen to its loading state, then reads the stored city name, falling back to the
	 * fixed default when it is empty, and writes it back. It then resolves that name to a city
	 * code, which triggers the ad and recommendation loads.
	 */
	private void initCity() {
		removeAllData();
		selCityName = SharePersistent.getPerference(this, "choose_city_name");
		if (StringUtils.isEmptyNull(selCityName)) {
			selCityName = "成都市";
		}
		SharePersistent.savePerference(this, "choose_city_name", selCityName);
		tv_city.setText(selCityName);
		getCityInfoByName(selCityName);
	}

	private void initEvent() {
		ivPersonal.setOnClickListener(this);
		btnReload.setOnClickListener(this);
		findViewById(R.id.tv_logo).setOnClickListener(this);
		findViewById(R.id.tv_city).setOnClickListener(this);
		findViewById(R.id.iv_spinner).setOnClickListener(this);
		findViewById(R.id.buttonTicketAndCard).setOnClickListener(this);
		findViewById(R.id.buttonCoupon).setOnClickListener(this);
		findViewById(R.id.lay_messageLog).setOnClickListener(this);
		mViewFliper.setOnTouchListener(this);
		// The activity itself is the gesture listener; touches on the flipper go to it through
		// onTouch.
		detector = new GestureDetector(this);
	}

	/**
	 * Each new card becomes installedCallBack, so after a rebuild the field holds the last card
	 * added.
	 */
	private void initService(ServiceRecomm serviceRecomm, boolean isShowCache) {
		CustomRecommendServiceView recommendServiceView = new CustomRecommendServiceView(activity, serviceRecomm, isShowCache);
		ll_recommendCard.addView(recommendServiceView);
		setInstalledCallBack(recommendServiceView);
	}

	/**
	 * True as soon as any recommendation card reports an active download; onKeyDown uses it to ask
	 * before exiting.
	 */
	private boolean isHasDownloading() {
		int count = ll_recommendCard.getChildCount();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				View view = ll_recommendCard.getChildAt(i);
				if (view instanceof CustomRecommendServiceView) {
					CustomRecommendServiceView recommendView = (CustomRecommendServiceView) view;
					if (recommendView.isDownloading()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * true shows the loading panel and starts its frame animation. false shows the cards and stops
	 * that same animation, so an earlier call with true must have set animationDrawable. Both
	 * paths hide the failure panel.
	 */
	private void isShowServiceLoading(boolean isShow) {
		ll_has.setVisibility(isShow ? View.GONE : View.VISIBLE);
		ll_no.setVisibility(isShow ? View.VISIBLE : View.GONE);
		ll_fail.setVisibility(View.GONE);
		if (isShow) {
			loadView.setImageResource(R.drawable.dialog_loading);
			animationDrawable = (AnimationDrawable) loadView.getDrawable();
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
	}

	/**
	 * ErrorWarmingShowType.Network： 网络异常就显示警告框，并且可点击跳转至网络设置界面
	 * ErrorWarmingShowType.Service： 服务器异常显示警告框，并且显示缓存数据
	 * ErrorWarmingShowType.Nomal： 无异常
	 */
	private void setLayoutNetworkShow(ErrorWarmingShowType showType) {
		// The state is stored before the views change, so the connectivity receiver always sees
		// the latest banner type.
		this.showType = showType;
		switch (showType) {
		case Network:
			layoutNetwork.setVisibility(View.VISIBLE);
			tvNetwork.setText("网络连接异常，请检查网络设置~");
			ivArrow.setVisibility(View.VISIBLE);
			break;
		case Service:
			layoutNetwork.setVisibility(View.VISIBLE);
			tvNetwork.setText("服务器连接异常，自动切换至缓存模式~");
			ivArrow.setVisibility(View.GONE);
			break;
		case Nomal:
			layoutNetwork.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Placeholder banner shown while adSize is 0; loadAd removes it along with every other page.
	 */
	private void showAdLoading() {
		ImageView view = (ImageView) inflater.inflate(R.layout.ad_item_layout, mViewFliper, false);
		view.setBackgroundResource(R.drawable.ad_banner);
		mViewFliper.addView(view);
	}

	/**
	 * Replaces all cards with one per item. After that it refreshes the unread count if a token
	 * exists and the screen is visible.
	 */
	private void initRecommendList(List<ServiceRecomm> serviceRecommResponses, boolean isShowCache) {
		ll_recommendCard.removeAllViews();
		for (int i = 0; i < serviceRecommResponses.size(); i++) {
			initService(serviceRecommResponses.get(i), isShowCache);
		}
		String token = SharePreferenceManager.instance().getToken(this);
		if (!StringUtils.isEmptyNull(token) && ApplicationController.isMainActivityShow) {
			// 请求新消息服务
			getUnReadMsgCount();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layoutNetwork:
			// Tapping the warning banner opens the system Wi-Fi settings.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), CODE_REQUEST);
			break;
		case R.id.buttonTicketAndCard:
			startActivityForResult(new Intent(this, ServicesFragmentActivity.class), CODE_REQUEST);
			break;
		case R.id.buttonCoupon:
			startActivityForResult(new Intent(this, CouponsActivity.class), CODE_REQUEST);
			break;
		case R.id.lay_messageLog:
			Intent msgIt = new Intent(this, MessageActivity.class);
			// 0x100 marks the message screen; returning from it with RESULT_OK hides the
			// new-message dot in onActivityResult.
			startActivityForResult(msgIt, 0x100);
			break;
		case R.id.btnReload:
			initCity();
			break;
		case R.id.tv_logo:
		case R.id.tv_city:
		case R.id.iv_spinner:
			// The logo, city label and spinner arrow all open the same picker, always anchored
			// under the city label.
			View v1 = findViewById(R.id.tv_city);
			chooseCityPopup(v1);
			break;
		case R.id.iv_personal:
			startActivityForResult(new Intent(this, PersonCenterActivity.class), CODE_REQUEST);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so a SIM swap is caught even after the app was
		// in the background.
		checkSimCardChange();
		ApplicationController.isMainActivityShow = true;
		if (nfcAdapter != null) {
			// Foreground dispatch makes NFC tags that match CardManager's filters come to this
			// activity while it is in front; onPause turns it off.
			nfcAdapter.enableForegroundDispatch(this, pendingIntent, CardManager.FILTERS, CardManager.TECHLISTS);
		}

		// Cards are rebuilt only after at least one card exists (installedCallBack was set), when
		// isRefresh allows it, and only from the last non-empty list.
		if (installedCallBack != null) {
			if (isRefresh) {
				if (serviceRecommResponses != null && serviceRecommResponses.size() > 0) {
					initRecommendList(serviceRecommResponses, isCache);

				}
			}
		}
	}

	public CheckInstallCallBack getInstalledCallBack() {
		return installedCallBack;
	}

	public void setInstalledCallBack(CheckInstallCallBack installedCallBack) {
		this.installedCallBack = installedCallBack;

	}

	/**
	 * Reached by the SINGLE_TOP PendingIntent when a tag is dispatched; it clears the reading flag
	 * and dismisses any dialog from MyDialog.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		isReadingRcard = false;
		System.out.println("main------>onNewIntent");
		super.onNewIntent(intent);
		if (MyDialog.dialog != null && MyDialog.dialog.isShowing()) {
			MyDialog.dialog.dismiss();
		}

	}

	private boolean isReadingRcard = false;

	/**
	 * Stores the tag from EXTRA_TAG in the static field and marks a read in progress; without a
	 * tag extra nothing changes.
	 */
	public void processIntent(Intent intent) {
		tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tagFromIntent != null) {
			isReadingRcard = true;
			byte[] bytesId = tagFromIntent.getId();
			HexCodec.hexEncode(bytesId);
		}
	}

	private void checkSimCardChange() {
		if (!isSameICCID()) {
			// Confirm exits the whole app; the dialog argument false is passed where the
			// notification dialog passes true.
			MyDialog.showMsgDialog(activity, "温馨提示", "检测到您的SIM卡已更换，请退出重新登录或重启手机！", true, false,
					new MyDialog.DialogBtnCallBack() {

						@Override
						public void confirmCallBack() {
							ApplicationController.getInstance().exit();
						}

						@Override
						public void cancelCallBack() {

						}
					});
		}
	}

	/**
	 * True when no SIM number is stored or the stored one equals the current ICCID. Example:
	 * stored empty gives true; stored "A" with current "B" gives false.
	 */
	private boolean isSameICCID() {
		String ICCID = PhoneHelper.instance(activity).getICCID();
		String simNo = SharePreferenceManager.instance().getSIMNo(this);
		return StringUtils.isEmptyNull(simNo) || simNo.equals(ICCID);
	}

	@Override
	protected void onPause() {
		// Clearing the flag stops timer ticks from animating the banner or polling messages while
		// the screen is hidden.
		ApplicationController.isMainActivityShow = false;
		isReadingRcard = false;
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(this);
		}
		super.onPause();
	}

	/**
	 * Back must be pressed twice within 2000 ms to exit. Example: a press at t=10000 shows the
	 * toast and sets exitTime; a press at 11500 (gap 1500) exits, but one at 13000 (gap 3000)
	 * shows the toast again. Returning true consumes Back, so the activity is not finished by
	 * default; while a download runs, a dialog asks first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(getApplicationContext(), "再按一次退出OneKiss应用", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				if (isHasDownloading()) {
					MyDialog.showCustomDialog(activity, "OneKiss提示", "正在下载安装包，确定要退出应用吗？", "取消", "确定", true, true,
							new MyDialog.DialogBtnCallBack() {

								@Override
								public void confirmCallBack() {
									ApplicationController.getInstance().exit();
								}

								@Override
								public void cancelCallBack() {

								}
							});
				} else {
					ApplicationController.getInstance().exit();
				}
			}
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	/**
	 * Resets the carousel state (page, count, dots, pages) and the cards, then shows the
	 * placeholder ad and the loading panel. Setting adSize to 0 halts auto-advance until new ads
	 * load.
	 */
	private void removeAllData() {
		currentPage = 0;
		adSize = 0;
		imageViewList.clear();
		mViewFliper.removeAllViews();
		adRatioLy.removeAllViews();
		ll_recommendCard.removeAllViews();
		showAdLoading();
		isShowServiceLoading(true);
	}

	// 加载广告
	private void loadAd(List<Ad> ads, boolean isShowCache) {
		currentPage = 0;
		adSize = 0;
		imageViewList.clear();
		mViewFliper.removeAllViews();
		adRatioLy.removeAllViews();
		if (ads == null || ads.size() == 0) {
			return;
		}
		int size = ads.size();
		for (int i = 0; i < size; i++) {
			View ratiView = inflater.inflate(R.layout.home_ad_ratio_img, mViewFliper, false);
			ImageView ratioImg = (ImageView) ratiView.findViewById(R.id.home_ratio_img_01);
			if (i == 0) {
				ratioImg.setBackgroundResource(R.drawable.showing_dot);
			} else {
				ratioImg.setBackgroundResource(R.drawable.unshow_dot);
			}
			adRatioLy.addView(ratiView);
			imageViewList.add(ratioImg);
		}
		for (int i = 0; i < size; i++) {
			CustomNetworkImageView imageView = (CustomNetworkImageView) inflater.inflate(R.layout.ad_item_layout, mViewFliper, false);
			// A null entry passes a null URL, so the helper is left to show the default banner
			// drawable.
			VolleyNetworkHelper.showImageByNetworkImageView(this, ads.get(i) == null ? null : ads.get(i).getPIC_URL(), imageView, R.drawable.ad_banner, R.drawable.ad_banner, isShowCache);
			mViewFliper.addView(imageView);
			imageView.setOnClickListener(adPicOnClickListener);
			imageView.setTag(i);
		}
		adSize = size;
	}

	/**
	 * The tag is the page index from loadAd, used to index the ads field, which holds the same
	 * list. PIC_TYPE 1 and unknown types show PIC_EXPLAIN as a toast, 3 does nothing, and 2 opens
	 * LINK_URL in AboutUsActivity. Clicks are ignored right after a swipe.
	 */
	private View.OnClickListener adPicOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!isFling) {
				int tagPosition = Integer.parseInt(String.valueOf(v.getTag()));
				if (ads != null && ads.size() > 0) {
					Ad ad = ads.get(tagPosition);
					int pic_type = ad.getPIC_TYPE();
					switch (pic_type) {
					case 1:
						ToastUtils.showToast(MainActivity.this, ad.getPIC_EXPLAIN(), Toast.LENGTH_SHORT);
						break;
					case 2:
						if (ad.getLINK_URL() != null) {
							String url = ad.getLINK_URL();
							if (!url.startsWith("http://") && !url.startsWith("https://")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(MainActivity.this, AboutUsActivity.class);
							intent.putExtra("text_activity", AboutUsActivity.TYPE_LINK);
							intent.putExtra("link_url", url);
							intent.putExtra("link_name", ad.getPIC_NAME());
							startActivity(intent);
						}
						break;
					case 3:

						break;
					default:
						ToastUtils.showToast(MainActivity.this, ad.getPIC_EXPLAIN(), Toast.LENGTH_SHORT);
						break;
					}
				}
			}
		}
	};
	private final Timer adTimer = new Timer();

	private TimerTask adTimerTask = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = SHOW_NEXT;
			adHandler.sendMessage(message);
		}
	};
	private static final int SHOW_NEXT = 9;

	Handler adHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Advances only with more than one ad, no swipe just before, and the screen visible.
			// isFling is cleared on every tick, so one swipe holds off at most one auto-advance.
			if (!isFling && adSize > 1) {
				if (ApplicationController.isMainActivityShow) {
					showNextView();
				}
			}
			isFling = false; // 将标示设置为false
			super.handleMessage(msg);
		}
	};

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		isFling = false;
		int screenHeight = DensityUtil.getScreenHeight(activity);
		boolean flag = false;
		// Only swipes that start in the top half of the screen count. Start x minus end x greater
		// than 50 (x=300 to x=200 gives 100) calls showPreviousView; the mirror case below calls
		// showNextView. Returning true marks the fling as consumed.
		if (e1.getY() < screenHeight / 2 && e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(e2.getY() - e1.getY()) < FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
				&& mViewFliper.getChildCount() > 1) {
			isFling = true;
			showPreviousView();
			flag = true;
		} else if (e1.getY() < screenHeight / 2 && e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(e2.getY() - e1.getY()) < FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY
				&& mViewFliper.getChildCount() > 1) {
			isFling = true;
			showNextView();
			flag = true;
		}
		return flag;
	}

	@Override
	public void onLongPress(MotionEvent event) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Feeds flipper touches to the gesture detector; its result tells the flipper whether the
		// event was consumed.
		return detector.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch in the window first clears isFling and goes to the detector, so swipes over
		// child views are caught too. Normal dispatch still runs, but false is returned whatever
		// the children did.
		isFling = false;
		detector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		return false;
	}

	/**
	 * Moves forward with a matching animation and wraps the index: with adSize 3 on page 2,
	 * currentPage becomes 3, equals adSize, and resets to 0.
	 */
	private void showNextView() {
		mViewFliper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_in));
		mViewFliper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_out));

		mViewFliper.showNext();
		currentPage++;

		if (currentPage == adSize) {
			currentPage = 0;
			displayRatio_selelct(currentPage);
		} else {
			displayRatio_selelct(currentPage);
		}

		Log.e("currentPage", currentPage + "");
	}

	/**
	 * Steps back and wraps to the flipper's last child: with 3 children on page 0, currentPage
	 * goes to -1 and then to 2.
	 */
	private void showPreviousView() {
		displayRatio_selelct(currentPage);

		mViewFliper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_right_in));
		mViewFliper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.animation_left_out));
		mViewFliper.showPrevious();
		currentPage--;

		if (currentPage == -1) {
			currentPage = mViewFliper.getChildCount() - 1;
			displayRatio_selelct(currentPage);
		} else
			displayRatio_selelct(currentPage);

		Log.e("currentPage", currentPage + "");
	}

	/**
	 * Highlights the dot at index id and clears all the others; an id outside the list leaves
	 * every dot cleared.
	 */
	private void displayRatio_selelct(int id) {
		int size = imageViewList.size();
		for (int i = 0; i < size; i++) {
			if (id == i) {
				imageViewList.get(i).findViewById(R.id.home_ratio_img_01).setBackgroundResource(R.drawable.showing_dot);
			} else {
				imageViewList.get(i).findViewById(R.id.home_ratio_img_01).setBackgroundResource(R.drawable.unshow_dot);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * City list from the last successful or cached fetch; chooseCityPopup reuses it instead of
	 * fetching again.
	 */
	private List<City> cityList;

	/**
	 * With no cities loaded it fetches them and returns; loadCitys then calls back here with the
	 * list ready. Picking a city resets the screen, saves its name and code, and requests ads and
	 * recommendations by code directly, skipping the lookup by name.
	 */
	private void chooseCityPopup(View outSide) {
		if (cityList == null || cityList.size() <= 0) {
			getCitys(outSide, false, null);
			return;
		}
		// Reorders cityList in place so the located city sits first; positions in the click
		// handler index this reordered list.
		cityList = getCityList(); // 定位城市优先显示
		cityItemAdapter = new CityItemAdapter(activity, cityList);
		String currentCity = tv_city.getText().toString();
		int size = cityList.size();
		for (int i = 0; i < size; i++) {
			City c = cityList.get(i);
			if (currentCity.equals(c.CITY_NAME)) {
				cityItemAdapter.setSelectedCity(currentCity, gpsCityName);
			}
		}
		View view = LayoutInflater.from(activity).inflate(R.layout.choose_city_popup_layout, null);
		popupWindow = PopupWindowUtils.popupWindow(activity, view, R.drawable.choose_city_popup_bg, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		ListView cityLv = (ListView) view.findViewById(R.id.cityLv);
		cityLv.setAdapter(cityItemAdapter);
		cityLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				removeAllData();
				City city = cityList.get(pos);
				selCityName = city.CITY_NAME;
				tv_city.setText(selCityName);
				SharePersistent.savePerference(MainActivity.this, "choose_city_name", selCityName);
				SharePersistent.savePerference(MainActivity.this, "choose_city_code", city.CITY_CODE);
				popupWindow.dismiss();
				getAdByCode(city.CITY_CODE);
				getServiceRecommByCode(city.CITY_CODE);
			}
		});
		int[] location = new int[2];
		outSide.getLocationInWindow(location);
		int x = location[0];
		// Shows the popup 10 px below the bottom edge of the anchor, in window coordinates.
		int y = location[1] + outSide.getHeight() + 10;
		popupWindow.showAtLocation(view, Gravity.LEFT | Gravity.TOP, x, y);
	}

	/**
	 * Moves the first city whose name equals gpsCityName to the front. Example: [A, B, C] with C
	 * located gives [C, A, B]; with no located name the list is unchanged.
	 */
	private List<City> getCityList() {
		int size = cityList.size();
		for (int i = 0; i < size; i++) {
			City c = cityList.get(i);
			if (!StringUtils.isEmptyNull(gpsCityName) && gpsCityName.equals(c.CITY_NAME)) {
				cityList.remove(i);
				cityList.add(0, c);
				break;
			}
		}
		return cityList;
	}

	/**
	 * Serves two callers: the picker passes its anchor view, and the location callback passes true
	 * with the detected name. A network error loads the long-lived cache through the same
	 * loadCitys path; a server error reply does nothing.
	 */
	private void getCitys(final View outSide, final boolean isChangeCityFromLocation, final String changeCityName) {
		final String url = ServiceUrlConstant.CITYS_URL;
		Map<String, String> params = new HashMap<String, String>();
		final String cacheUrl = url;
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(final String response) {
				setLayoutNetworkShow(ErrorWarmingShowType.Nomal);
				System.out.println("----根据城市名称获取城市信息---response---->" + response);
				loadCitys(cacheUrl, response, false, outSide, isChangeCityFromLocation, changeCityName);
			}

			@Override
			public void ErrorResponse(String code, String errorinfo) {
			}

			@Override
			public void NetErrorResponse() {
				setLayoutNetworkShow(ErrorWarmingShowType.Service);
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {

					@Override
					public void backCacheDataResult(String cacheData) {
						loadCitys(cacheUrl, cacheData, true, outSide, isChangeCityFromLocation, changeCityName);
					}
				});
			}

			@Override
			public void LogoutResponse() {
				logout();
			}
		}, true);
	}

	/**
	 * Saves the JSON as cache only when it came fresh from the network. In location mode it offers
	 * the switch when the city is in the list (and no abnormal-transaction check is running),
	 * otherwise a "not open" toast. In picker mode it reopens the popup.
	 */
	private void loadCitys(String cacheUrl, String response, boolean isShowCache, View outSide, boolean isChangeCityFromLocation, String changeCityName) {
		if (!StringUtils.isEmptyNull(response)) {
			cityList = JSON.parseArray(response, City.class);
			if (cityList != null && cityList.size() > 0) {
				if (!isShowCache) {
					CacheDataHelper.getInstance(activity).saveJSONCache(response, cacheUrl);
				}
				if (isChangeCityFromLocation) {
					if (isOpenCity(changeCityName) && !isCheckingAbnormalTransaction) {
						showChangeCityDialog(changeCityName);
					} else {
						ToastUtils.showToast(this, changeCityName + "暂未开放，敬请期待~", Toast.LENGTH_SHORT);
					}
				} else {
					chooseCityPopup(outSide);
				}
			} else {
				ToastUtils.showToast(this, "城市列表数据为空", Toast.LENGTH_SHORT);
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_error2), Toast.LENGTH_LONG);
		}
	}

	/**
	 * Exact, case-sensitive name match against the loaded list; cityList must already be set.
	 */
	private boolean isOpenCity(String changeCityName) {
		for (City city : cityList) {
			if (!StringUtils.isEmptyNull(city.CITY_NAME) && city.CITY_NAME.equals(changeCityName)) {
				return true;
			}
		}
		return false;
	}

	private void getCityInfoByName(final String cityName) {
		final String url = ServiceUrlConstant.CITY_BY_NAME_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityName", cityName);
		// The cache key adds the city name, so each city's lookup is cached apart from the others.
		final String cacheUrl = url + "_" + cityName;
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(final String response) {
				setLayoutNetworkShow(ErrorWarmingShowType.Nomal);
				loadCityInfoByName(cacheUrl, response, false);
			}

			@Override
			public void ErrorResponse(String code, String errorinfo) {
				// A server error reply replaces both the cards and the loading panel with the
				// failure panel and its reload button.
				ll_has.setVisibility(View.GONE);
				ll_no.setVisibility(View.GONE);
				ll_fail.setVisibility(View.VISIBLE);
			}

			@Override
			public void NetErrorResponse() {
				setLayoutNetworkShow(ErrorWarmingShowType.Service);
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {

					@Override
					public void backCacheDataResult(String cacheData) {
						loadCityInfoByName(cacheUrl, cacheData, true);
					}
				});
			}

			@Override
			public void LogoutResponse() {
				logout();
			}
		}, false);
	}

	/**
	 * Clears the stored token and user id, then opens login with request code 1. The intent reused
	 * is this activity's own launch intent with its class changed.
	 */
	private void logout() {
		SharePreferenceManager.instance().saveToken(activity, "");
		SharePreferenceManager.instance().saveUserId(activity, "");
		Intent it = getIntent();
		it.setClass(activity, LoginActivity.class);
		it.putExtra("is_skip", true);
		startActivityForResult(it, 1);
	}

	/**
	 * On a valid city, saves its code and starts two independent requests for ads and
	 * recommendations, which may finish in either order.
	 */
	private void loadCityInfoByName(String cacheUrl, String response, boolean isShowCache) {
		if (!StringUtils.isEmptyNull(response)) {
			City city = JSON.parseObject(response, City.class);
			if (city != null) {
				if (!isShowCache) {
					CacheDataHelper.getInstance(activity).saveJSONCache(response, cacheUrl);
				}
				SharePersistent.savePerference(this, "choose_city_code", city.CITY_CODE);
				getAdByCode(city.CITY_CODE);
				getServiceRecommByCode(city.CITY_CODE);
			} else {
				ToastUtils.showToast(this, "城市信息为空", Toast.LENGTH_SHORT);
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_error2), Toast.LENGTH_LONG);
		}
	}

	private void getAdByCode(String city_code) {
		final String url = ServiceUrlConstant.Ad_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityCode", city_code);
		// Both the request and the cache key depend only on the city code; "useType" is always
		// "1".
		params.put("useType", "1");
		final String cacheUrl = url + "_" + city_code;
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(final String response) {
				setLayoutNetworkShow(ErrorWarmingShowType.Nomal);
				loadAdByCode(cacheUrl, response, false);
			}

			@Override
			public void ErrorResponse(String code, String errorinfo) {
				ll_has.setVisibility(View.GONE);
				ll_no.setVisibility(View.GONE);
				ll_fail.setVisibility(View.VISIBLE);
			}

			@Override
			public void NetErrorResponse() {
				setLayoutNetworkShow(ErrorWarmingShowType.Service);
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {

					@Override
					public void backCacheDataResult(String cacheData) {
						loadAdByCode(cacheUrl, cacheData, true);
					}
				});
			}

			@Override
			public void LogoutResponse() {
				logout();
			}
		}, false);
	}

	private void loadAdByCode(String cacheUrl, String response, boolean isShowCache) {
		if (!StringUtils.isEmptyNull(response)) {
			// The ads field is replaced before loadAd runs, so the indices on the new pages match
			// the list the click listener reads.
			ads = JSON.parseArray(response, Ad.class);
			if (ads != null && ads.size() > 0) {
				loadAd(ads, isShowCache);
				if (!isShowCache) {
					CacheDataHelper.getInstance(activity).saveJSONCache(response, cacheUrl);
				}
			} else {
				ToastUtils.showToast(this, "广告数据为空", Toast.LENGTH_SHORT);
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_error2), Toast.LENGTH_LONG);
		}
	}

	private void getServiceRecommByCode(String city_code) {
		final String url = ServiceUrlConstant.RECOMM_BY_SERVICE_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("cityCode", city_code);
		String userID = SharePreferenceManager.instance().getUserId(activity);
		String token = SharePreferenceManager.instance().getToken(activity);
		// userId and token are sent only when both exist; the cache key is still by city only, so
		// cached data ignores who is logged in.
		if (!StringUtils.isEmptyNull(userID) && !StringUtils.isEmptyNull(token)) {
			params.put("userId", userID);
			params.put("token", token);
		}
		final String cacheUrl = url + "_" + city_code;
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(final String response) {
				setLayoutNetworkShow(ErrorWarmingShowType.Nomal);
				loadServiceRecommByCode(cacheUrl, response, false);
			}

			@Override
			public void ErrorResponse(String code, String errorinfo) {
				ll_has.setVisibility(View.GONE);
				ll_no.setVisibility(View.GONE);
				ll_fail.setVisibility(View.VISIBLE);

			}

			@Override
			public void NetErrorResponse() {
				setLayoutNetworkShow(ErrorWarmingShowType.Service);
				CacheDataHelper.getInstance(activity).getJSONCache(cacheUrl, CacheDataHelper.ConfigCacheModel.CONFIG_CACHE_MODEL_LONG, new CacheDataResultListener() {

					@Override
					public void backCacheDataResult(String cacheData) {
						loadServiceRecommByCode(cacheUrl, cacheData, true);
					}
				});
			}

			@Override
			public void LogoutResponse() {
				logout();
			}
		}, false);
	}

	private List<ServiceRecomm> serviceRecommResponses;
	private boolean isCache = false;
	/**
	 * isRefresh gates onResume's card rebuild; onActivityResult sets it true and clears it after
	 * CODE_REQUEST screens. isCache records whether the kept list came from cache.
	 */
	private boolean isRefresh = true;

	/**
	 * The loading panel is hidden only when the list is non-empty; for an empty list the toast
	 * shows and the loading animation keeps running.
	 */
	private void loadServiceRecommByCode(String cacheUrl, String response, boolean isShowCache) {
		if (!StringUtils.isEmptyNull(response)) {
			serviceRecommResponses = JSON.parseArray(response, ServiceRecomm.class);
			if (serviceRecommResponses != null && serviceRecommResponses.size() > 0) {
				isCache = isShowCache;
				isShowServiceLoading(false);
				initRecommendList(serviceRecommResponses, isShowCache);
				if (!isShowCache) {
					CacheDataHelper.getInstance(activity).saveJSONCache(response, cacheUrl);
				}
			} else {
				ToastUtils.showToast(this, "推荐服务数据为空", Toast.LENGTH_SHORT);
			}
		} else {
			ToastUtils.showToast(activity, activity.getString(R.string.net_error2), Toast.LENGTH_LONG);
		}
	}

	@Override
	public Activity getCurrentActivity() {
		return this;
	}

	/**
	 * Takes one fix: the first callback destroys the location client. An empty address shows a
	 * toast; a city that differs from the selected one fetches the city list in location mode.
	 */
	private void baiDuLocation() {
		MyBaiBuLocation.instance().location(activity, new LocationCallBack() {

			@Override
			public void location(double latitudeValue, double longitudeValue, String addressName) {
				MyBaiBuLocation.instance().destroy();
				if (StringUtils.isEmptyNull(addressName)) {
					ToastUtils.showToast(MainActivity.this, "定位失败，请重启GPS设置", Toast.LENGTH_SHORT);
					return;
				}
				gpsCityName = addressName;
				// selCityName is normally set by initCity before this asynchronous callback runs;
				// while it is null no switch is offered.
				if (selCityName != null) {
					if (!selCityName.equals(gpsCityName)) {
						getCitys(null, true, gpsCityName);
					}
				}
			}
		});
	}

	/**
	 * Confirm stores the detected city as the choice and reloads everything through initCity;
	 * cancel keeps the current city.
	 */
	private void showChangeCityDialog(final String changeCityName) {
		String message = getString(R.string.dialog_location_titile, changeCityName);
		MyDialog.showMsgDialog(this, null, message, false, true, new MyDialog.DialogBtnCallBack() {
			@Override
			public void confirmCallBack() {
				selCityName = changeCityName;
				SharePersistent.savePerference(MainActivity.this, "choose_city_name", selCityName);
				initCity();
			}

			@Override
			public void cancelCallBack() {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Rebuilding cards on the next onResume is the default for every return; only CODE_REQUEST
		// screens clear it at the end.
		isRefresh = true;
		if (resultCode == RESULT_OK && requestCode != 1) {
			switch (requestCode) {
			case 0x100:
				// Back from the message screen with RESULT_OK: the dot is hidden at once, then the
				// unread count is requested again.
				ivHasNews.setVisibility(View.GONE);
				String token = SharePreferenceManager.instance().getToken(this);
				if (!StringUtils.isEmptyNull(token) && ApplicationController.isMainActivityShow) {
					// 请求新消息服务
					getUnReadMsgCount();
				}
				break;
			}
		} else if (requestCode == 1 && resultCode == RESULT_OK) {
			// 登录成功后返回，传递结果码
			setResult(RESULT_OK);
		}

		if (requestCode == CODE_REQUEST) {
			isRefresh = false;
		}
	}

	/**
	 * "beta" is removed from both version names before comparing. The download URL is saved on
	 * every valid reply. An update is offered only when the comparison flag is true, the names
	 * differ and the URL is non-empty; choosing to install exits the app.
	 */
	private void loadVersion(String url, String response, boolean isShowCache) {
		APPVersion appVersion = JSON.parseObject(response, APPVersion.class);
		if (appVersion != null) {
			if (!isShowCache) {
				CacheDataHelper.getInstance(activity).saveJSONCache(response, url);
			}
			String versionName = CommonUtils.getVersion(activity);
			boolean flag = Tool.compareAppVersionName(versionName.replace("beta", ""), appVersion.APP_VERSION.replace("beta", ""));
			SharePreferenceManager.instance().saveAppDownloadUrl(activity, appVersion.APP_DOWNLOAD_URL);
			if (flag && !appVersion.APP_VERSION.equals(versionName)) {
				if (!appVersion.APP_DOWNLOAD_URL.equals("")) {
					String notifiName = getString(R.string.app_name);
					UpdateUtils.updateAppVersion(activity, appVersion.APP_DOWNLOAD_URL, notifiName, R.drawable.ic_launcher, String.valueOf(appVersion.APP_NEED_FLAG),
							appVersion.APP_VERSION, appVersion.UPDATE_INFO, new UpdateUtils.InstallationCallBack() {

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
			}
		}
	}

	/**
	 * Sends the app channel and hands the reply to loadVersion with caching on; error replies are
	 * ignored. The only caller is a push broadcast of type "2".
	 */
	private void checkVersion() {
		final String url = ServiceUrlConstant.CHECK_VERSION_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("appChannel", ApplicationController.appChannel);
		VolleyNetworkHelper.doPostResultString(activity, url, params, null, new VolleyNetworkHelper.PostResponseCallBack() {

			@Override
			public void SuccResponse(final String response) {
				loadVersion(url, response, false);
			}

			@Override
			public void ErrorResponse(String code, String errorinfo) {
			}

			@Override
			public void NetErrorResponse() {
			}

			@Override
			public void LogoutResponse() {
				logout();
			}
		}, false);
	}

}
