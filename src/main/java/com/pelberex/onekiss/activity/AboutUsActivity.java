/*
 * Shows a web page in a ProgressWebView whose address and title come from the launching intent:
 * TEXT_ACTIVITY picks one of three built-in pages or, by default, the LINK_URL and LINK_NAME
 * extras. initView loads the page and sets titleName, which initTitleBar then reads, so onCreate
 * must call them in that order. Links inside the page are routed by the WebViewClient. Both the
 * hardware back key and the title-bar back button walk the web history before closing the screen,
 * and StatService tracks the page on resume and pause.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.mobstat.StatService;
import com.common.uitl.StringUtils;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.view.custom.ProgressWebView;

public class AboutUsActivity extends OneKissBaseActivity {
	/**
	 * Fixed pages loaded for TYPE_PRIVACY, TYPE_ABOUT and TYPE_GUIDE respectively.
	 */
	private static String URL_PRIVACY = "http://onekiss.example/html/user.html";
	private static String URL_ABOUT = "http://onekiss.example/html/about.html";
	private static String URL_GUIDE = "http://onekiss.example/html/help.html";
	
	/**
	 * Values of the TEXT_ACTIVITY extra; a missing extra reads as TYPE_LINK, which falls to the
	 * default branch and loads LINK_URL.
	 */
	public static final int TYPE_LINK = 0;
	public static final int TYPE_PRIVACY = 1;
	public static final int TYPE_ABOUT = 2;
	public static final int TYPE_GUIDE = 3;
	public static final String LINK_URL = "link_url";
	public static final String LINK_NAME = "link_name";
	public static final String TEXT_ACTIVITY = "text_activity";

	private Activity activity;
	private String titleName;
	ProgressWebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_text);

		activity = this;
		initView();

		initTitleBar();

		initEvent();
		// Registered so ApplicationController.logout and exit finish this screen together with the
		// others.
		ApplicationController.getInstance().addCurrentActivity(this);

	}
	private void callTel( final String url){
		// The tel: prefix is stripped only from the text shown; the call uses the full URI, so
		// "tel:123" displays 123 and dials tel:123.
		MyDialog.showCustomDialog(this, null, "拨打客服热线：" + url.replace("tel:", ""), "取消", "呼叫", false, true, new MyDialog.DialogBtnCallBack() {

			@Override
			public void confirmCallBack() {//呼叫
				startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
			}

			@Override
			public void cancelCallBack() {
			}
		});
	}
	@Override
	public void initView() {
		webView = (ProgressWebView) this.findViewById(R.id.webView);
		webView.requestFocusFromTouch();
		
		webView.setWebViewClient(new WebViewClient(){  

            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Phone links open a confirm dialog, mailto and geo links go to another app, and
				// anything else loads in this same view; returning true keeps the WebView from
				// also handling the navigation itself.
				if (url.startsWith("tel:")) {
						callTel(url);
				} else if (url.startsWith("mailto:") || url.startsWith("geo:")) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} else {
					view.loadUrl(url);
				}
                return true;  
            }  

        });  
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setNeedInitialFocus(true);
		webSettings.setLoadsImagesAutomatically(true);
		// Pages are always fetched from the network instead of the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		String link_url = getIntent().getStringExtra(LINK_URL);
		String link_title = getIntent().getStringExtra(LINK_NAME);
		int type = getIntent().getIntExtra(TEXT_ACTIVITY, TYPE_LINK);
		
		switch (type) {
		case TYPE_PRIVACY:
			titleName = this.getString(R.string.protocolActivity);
			webView.loadUrl(URL_PRIVACY);
			break;
		case TYPE_ABOUT:
			titleName = this.getString(R.string.aboutActivity);
			webView.loadUrl(URL_ABOUT);
			break;
		case TYPE_GUIDE:
			titleName = this.getString(R.string.use_guide);
			webView.loadUrl(URL_GUIDE);
			break;

		default:
			// Falls back to the app name when LINK_NAME is null or empty; link_url is loaded
			// exactly as passed.
			if(!StringUtils.isEmptyNull(link_title))
			{
				titleName = link_title;
			}
			else
			{
				titleName = this.getString(R.string.app_name);
			}
			webView.loadUrl(link_url);
			break;
		}
		
		// Lets StatService receive events from the page's JavaScript.
		StatService.bindJSInterface(this, webView);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the page history; only when there is none does the activity
		// handle the key normally and close.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void initEvent() {

	}

	private void initTitleBar() {
		new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(titleName).setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Matches onKeyDown, so the on-screen back button also walks page history before
				// finishing.
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					finish();
				}
			}
		});

	}

	@Override
	public Activity getCurrentActivity() {
		// Returns the instance stored in onCreate, so it is null if called earlier.
		return activity;
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
