/*
 * A list-item view that shows one service's icon and drives that service's install cycle: download
 * its package, install it, open it, or uninstall it. loadData parses the bean, picks a starting
 * state from the package manager and the cached file, and creates a Downloader. Clicks and long
 * clicks then branch on currentState. The Downloader reports progress through mHandler, which
 * updates the bar and starts the install when the download completes. setCurrentState is the
 * single place that maps each state to what the bar, the uninstall badge and the progress label
 * show.
 */
package com.pelberex.onekiss.service.download;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.appupdate.ApkProvider;
import com.pelberex.onekiss.bean.ServiceBean;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.CheckInstallCallBack;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.CustomNetworkImageView;

import java.io.File;

public class CustomServiceView extends LinearLayout implements CheckInstallCallBack, OnClickListener, OnLongClickListener {
	
	/** ImageView 图片加载显示 **/
	private CustomNetworkImageView nivServicePic;
	/** ProgressBar 进度显示 **/
	private ProgressBar pbDownloading;
	/** ImageView 卸载按钮 **/
	private ImageView ivUninstallIcon;
	/** TextView 进度百分比 **/
	private TextView tvProgress;
	/** 进度最大值 **/
	private int progressMax;
	/** 当前进度 **/
	private int mProgress;
	
	//================================服务器数据===========================================
	/** packageName 包名 **/
	private String packageName;
	/** launchClassName  启动类名**/
	private String launcherClassName;
	/** apkUrl apk 下载URL**/
	private String apkUrl;
	/** saveApkPath 服务本地缓存路径 **/
	private String saveApkPath;
	
	/**
	 * Passed to the image loader to choose whether a cached icon may be shown.
	 */
	private boolean isShowCache;
	
	/**
	 * The seven UI states; setCurrentState gives Nomal the same visibility as the final else
	 * branch.
	 */
	public static enum CurrentState {
		Nomal, UnInstalled, Downloading, DownloadedAndUnInstalled, Pause, Installing, Installed
	}
	/** currentState 当前页面状态 **/
	public CurrentState currentState = CurrentState.Nomal;
	
	//============================================
	
	private Context mContext;
	/**
	 * Created lazily by initDownloader and set to null by unInstall and downloadover, so code that
	 * uses it checks for null or recreates it first.
	 */
	private Downloader downloader;
	/**
	 * Number of download threads handed to the Downloader.
	 */
	private int threadcount = 4;
	/**
	 * The last record read from the downloader; isExitAPKFile and continueDownload overwrite it as
	 * a side effect.
	 */
	private LoadInfo loadInfo;
	
	/**
	 * Source of the download URL, package data, icon, enable flag and service type; it must be set
	 * by loadData before any click is handled.
	 */
	private ServiceBean userOpenServiceBean;
	
	/**
	 * 下载进度通讯Handler 
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what 1 carries a byte increment in arg1 that is added to the running total, not an
			// absolute position.
			if (msg.what == 1) {
				int progress = msg.arg1;
				if (pbDownloading != null) {
					
					mProgress += progress;
					setProgress(mProgress);
					// The bar shows the remaining amount (progressMax - mProgress), so it reads 0
					// exactly when the total reaches progressMax; for example, with a size of 1000
					// and a total of 1000, this branch starts the install.
					if (pbDownloading.getProgress() == 0) {
						install();
					}
				}
			}
		};
	};
	
	/**
	 * Private, so layout inflation must use the constructors that take an AttributeSet.
	 */
	private CustomServiceView(Context context) {
		super(context);
		initView(context);
	}
	
	public CustomServiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public CustomServiceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	/**
	 * 页面外部调用，加载服务数据
	 *
	 * @param userOpenServiceBean  服务信息实体 
	 * @param isShowCache 是否使用图片缓存
	 */
	public void loadData(ServiceBean userOpenServiceBean, boolean isShowCache) {
		this.userOpenServiceBean = userOpenServiceBean;
		this.isShowCache = isShowCache;
		initData();
	}
	
	/**
	 * Inflates the item layout and adds it as a full-width child; both the click and the
	 * long-click handlers hang off the icon.
	 */
	private void initView(final Context context) {
		mContext = context;
		View rootView = View.inflate(context, R.layout.item_custom_service, null);
		
		nivServicePic = (CustomNetworkImageView) rootView.findViewById(R.id.ivServicePic);
		pbDownloading = (ProgressBar) rootView.findViewById(R.id.pbDownloading);
		ivUninstallIcon = (ImageView) rootView.findViewById(R.id.ivUninstallIcon);
		tvProgress = (TextView) rootView.findViewById(R.id.tvProgress);
		
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(rootView, params);
		
		// 注册监听
		nivServicePic.setOnClickListener(this);
		nivServicePic.setOnLongClickListener(this);
	}
	
	/**
	 * Derives packageName and launcherClassName, the icon, and the cache path; then it creates the
	 * downloader before choosing the state, because isDownloaded reads the download record from
	 * it.
	 */
	private void initData() {
		
		apkUrl = userOpenServiceBean.getAPK_URL();
		String[] temp = null;
		if (!StringUtils.isEmptyNull(userOpenServiceBean.getPACKAGE_NAME())) {
			// Server format is "package#launcherClass", for example "a.b#a.b.Main" gives package
			// a.b and class a.b.Main; any other part count leaves both fields at their previous
			// values.
			temp = userOpenServiceBean.getPACKAGE_NAME().split("#");
		}
		if (temp != null && temp.length == 2) {
			packageName = temp[0];
			launcherClassName = temp[1];
		}
		
		loadServiceImage(userOpenServiceBean == null ? null : userOpenServiceBean.getSERVICE_PIC());
		
		// The file name is the text after the last '/', so "files/app.apk" is saved as app.apk in
		// the app cache dir; with no URL, saveApkPath stays unset.
		String apkName = getFileName(apkUrl);
		if (apkName != null) {
			// 安装包在本地缓存目录中的保存路径
			saveApkPath = mContext.getCacheDir().getAbsolutePath() + "/" + apkName;
		}
		
		// 初始化下载模块
		initDownloader();
		
		// An installed app wins over a cached package, and a cached package wins over nothing.
		if (isAppInstalled())// 判断是否已经安装 （刚进页面）
		{
			setCurrentState(CurrentState.Installed);
		} else if (isDownloaded()) {
			setCurrentState(CurrentState.DownloadedAndUnInstalled);
		} else {
			setCurrentState(CurrentState.UnInstalled);
		}
	}
	
	private void loadServiceImage(String service_pic) {
		VolleyNetworkHelper.showImageByNetworkImageView(mContext, service_pic, nivServicePic,
				R.drawable.service_logo, R.drawable.service_logo, isShowCache); //加载服务图片
	}
	
	/**
	 * The bar counts down while the label counts up: with progressMax 1000 and progress 250, the
	 * bar is set to 750 and the label to "25%".
	 */
	private void setProgress(int progress) {
		int p = progressMax - progress;
		pbDownloading.setProgress(p);
		
		int currentProgress = (int) ((float) progress / (float) progressMax * 100);
		setProgressText(currentProgress + "%");
		
		// While paused, the label is swapped back to the resume icon because each update would
		// otherwise overwrite it with a percentage.
		if (currentState == CurrentState.Pause) { //暂停状态，暂停按钮图标变更
			tvProgress.setBackgroundResource(R.drawable.jixu);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		}
	}
	
	private void setProgressText(String info) {
		
		tvProgress.setText(info);
	}
	
	/**
	 * Only Downloading and Pause show the progress bar; only Installed hides the uninstall badge.
	 */
	@SuppressWarnings("deprecation")
	private void setCurrentState(CurrentState currentState) {
		this.currentState = currentState;
		
		if (currentState == CurrentState.Downloading) {
			pbDownloading.setVisibility(View.VISIBLE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.jindu);
			tvProgress.setVisibility(View.VISIBLE);
		} else if (currentState == CurrentState.Installed) {
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.GONE);
			tvProgress.setVisibility(View.GONE);
		} else if (currentState == CurrentState.UnInstalled) {
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.zanting);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		} else if (currentState == CurrentState.Pause) {
			pbDownloading.setVisibility(View.VISIBLE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.jixu);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		} else if (currentState == CurrentState.Installing) {
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		} else if (currentState == CurrentState.DownloadedAndUnInstalled) {
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		} else {
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// In UnInstalled, a missing URL only shows a toast; otherwise the flow is the same as the
		// final branch: open if installed, install if fully cached, else download.
		if (currentState == CurrentState.UnInstalled) {
			if (StringUtils.isEmptyNull(apkUrl)) {
				ToastUtils.showToast(mContext, "安装包下载地址不存在", Toast.LENGTH_SHORT);
			} else {
				// 判断是否已经安装 （点击阶段）
				if (isAppInstalled()) {
					openApp();
				} else {
					if (isDownloaded()) {
						install();
					} else {
						download();
					}
				}
			}
		} else if (currentState == CurrentState.Downloading) {
			// A click toggles between Downloading and Pause.
			pause();
		} else if (currentState == CurrentState.Pause) {
			continueDownload();
		} else {
			// 判断是否已经安装 （点击阶段）
			if (isAppInstalled()) {
				openApp();
			} else {
				if (isDownloaded()) {
					install();
				} else {
					download();
				}
			}
		}
	}
	
	/**
	 * 判断当前应用是否正在下载
	 * @return true  正在下载
	 */
	public boolean isDownloading() {
		if (currentState == CurrentState.Downloading) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断当前是否已经下载
	 * @return 已经下载：<b>true</b> ,否则<b>false</b>
	 */
	private boolean isDownloaded() {
		boolean ret = false;
		
		// Counts as downloaded only when the file exists and the downloader's record says it is
		// complete.
		if (isExitAPKFile(saveApkPath)) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * 判断当前服务应用是否已经存在
	 * @return  存在：<b>true</b>  ,否则<b> false </b>
	 */
	@SuppressLint("InlinedApi") public boolean isAppInstalled() {
		boolean result = false;
		// Without a parsed package name this always reports not installed; presence is tested by
		// asking the package manager for the app's info, which throws if it is absent.
		if (!StringUtils.isEmptyNull(packageName)) {
			try {
				PackageManager pm = mContext.getPackageManager();
				pm.getApplicationInfo(packageName, 0);
				result = true;
				
			} catch (PackageManager.NameNotFoundException e) {
				result = false;
			}
		}
		
		return result;
	}
	
	/**
	 * 长按图片：已安装则卸载应用，否则删除当前应用的下载缓存文件
	 */
	@Override
	public boolean onLongClick(final View v) {
		
		// An installed app gets the system uninstall prompt; otherwise a confirmation dialog
		// offers to clear the download record and cached file.
		if (isAppInstalled()) {
			unInstalling();
		} else {
			
			MyDialog.showCustomDialog(mContext, "OneKiss提示", "删除此服务的本地缓存文件？", "取消", "删除", true, true,
					new MyDialog.DialogBtnCallBack() {
						
						@Override
						public void confirmCallBack() {
							unInstall();
							ToastUtils.showToast(mContext, "删除成功", Toast.LENGTH_SHORT);
						}
						
						@Override
						public void cancelCallBack() {}
					});
		}
		
		// Returning true consumes the long press so no click follows it.
		return true;
	}
	
	/** ******************************下载操作分割线************************************ **/
	
	/**
	 * 正在下载状态：更新页面组件情况 <br/>
	 * @param loadInfo
	 */
	private void downloading(LoadInfo loadInfo) {
		// Seeds the running total from the stored record so a resumed download continues from its
		// saved position instead of zero.
		setCurrentState(CurrentState.Downloading);
		
		progressMax = loadInfo.getFileSize();
		mProgress = loadInfo.getComplete();
		
		pbDownloading.setMax(progressMax);
		setProgress(mProgress);
		// A record that is already complete goes straight to install without waiting for a handler
		// message.
		if (loadInfo.getComplete() == loadInfo.getFileSize()) {
			install();
		}
	}
	
	/** ******************************安装/卸载操作分割线************************************ **/
	/**
	 * 开始下载
	 */
	private void download() {
		continueDownload();
	}
	/**
	 * 继续下载
	 */
	private void continueDownload() {
		// A null downloader is recreated and the method retried once; a null record means no
		// usable download info, so the state and cache are reset.
		if (downloader != null) {
			loadInfo = downloader.getDownloaderInfors();
			if (loadInfo != null) {
				setCurrentState(CurrentState.Downloading);
				downloading(loadInfo);
				// Started after the UI is set up, so handler messages add to the seeded total.
				downloader.download();
			} else {
				ToastUtils.showToast(mContext, "服务器返回参数值错误", Toast.LENGTH_SHORT);
				unInstall();
			}
		} else {
			initDownloader();
			continueDownload();
		}
	}
	
	/**
	 * 初始化下载器
	 */
	private void initDownloader() {
		// Keeps an existing downloader, so the URL and path it holds are those from when it was
		// created.
		if (downloader == null) {
			downloader = new Downloader(apkUrl, saveApkPath, threadcount, mContext, mHandler);
		}
	}
	
	private String getFileName(String url) {
		if (StringUtils.isEmptyNull(url)) {
			return null;
		} else {
			// With no '/', lastIndexOf gives -1 and the whole URL becomes the name.
			return url.substring(url.lastIndexOf("/") + 1, url.length());
		}
	}
	
	private void delFileIfExists(String savePath) {
		// 没有下载地址时不存在缓存路径
		if (savePath == null) {
			return;
		}
		File file = new File(savePath);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Clears only this service's download: the record, the downloader and the cached file; the
	 * installed app is untouched, and a fresh downloader is created so a later click can start
	 * again.
	 */
	private void unInstall() {
		setCurrentState(CurrentState.UnInstalled);
		
		// 删除下载记录并重置下载器
		if (downloader != null) {
			downloader.delete(apkUrl);
			downloader.reset();
			downloader = null;
		}
		// 删除本地缓存的安装包文件
		delFileIfExists(saveApkPath);
		
		initDownloader();
	}
	
	/**
	 * 下载完成后，结束当前的下载连接操作，<br/>
	 * 
	 * 但并不删除本地缓存文件
	 */
	private void downloadover() {
		// Like unInstall but keeps the file and leaves the downloader null; continueDownload
		// recreates it on demand.
		if (downloader != null) {
			downloader.delete(apkUrl);
			downloader.reset();
			downloader = null;
		}
	}
	
	/**
	 * 安装已下载的安装包
	 */
	private void install() {
		installing();
	}
	
	/**
	 * The file is made world-readable and the package installer gets a read grant on the provider
	 * URI; NEW_TASK is needed because mContext need not be an Activity.
	 */
	private void installing() {
		setCurrentState(CurrentState.Installing);
		CommonUtils.chmod("644", saveApkPath);
		Intent intent = new Intent();
		// 执行动作
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		File file = new File(saveApkPath);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(ApkProvider.installUri(mContext, file), "application/vnd.android.package-archive");
		
		mContext.startActivity(intent);
	}
	
	/**
	 * The app is marked Installed and its cached package is deleted even when the service is
	 * disabled and not opened.
	 */
	private void openApp() {
		// 结束下载操作状态
		downloadover();
		
		if (isChecked()) {
			open();
		}
		// 标记为已安装并删除安装包
		installed();
	}
	
	/**
	 * 是否启用服务
	 * 
	 * @return 启用返回true,否则false
	 */
	private boolean isChecked() {
		boolean flag = true;
		// Only SERVICE_STATE 1 counts as enabled; otherwise the server's prompt, or a default one,
		// is shown as a toast.
		if (userOpenServiceBean.getSERVICE_STATE() != 1) {
			
			flag = false;
			if (!StringUtils.isEmptyNull(userOpenServiceBean.getABNORMAL_PROMPT())) {
				ToastUtils.showToast(mContext, userOpenServiceBean.getABNORMAL_PROMPT(), Toast.LENGTH_LONG);
			} else {
				ToastUtils.showToast(mContext, "此服务已被禁用，请联系客服", Toast.LENGTH_LONG);
			}
		}
		return flag;
	}
	
	/**
	 * 启动服务应用，未登录时进入登录界面
	 */
	private void open() {
		
		String token = SharePreferenceManager.instance().getToken(mContext);
		String userId = SharePreferenceManager.instance().getUserId(mContext);
		String account = SharePreferenceManager.instance().getAccount(mContext);
		String simNo = SharePreferenceManager.instance().getSIMNo(mContext);
		
		// 没有登录则直接进入登录界面
		if (StringUtils.isEmptyNull(token)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(mContext, "com.pelberex.onekiss.activity.LoginActivity");
			intent.putExtra("is_skip", true);
			mContext.startActivity(intent);
		} else {
			
			// The service app is started by explicit component and receives the session values
			// (token, user id, account, SIM number) plus its type and entry source as extras.
			if (!StringUtils.isEmptyNull(launcherClassName)) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				ComponentName cn = new ComponentName(packageName, launcherClassName);
				intent.setComponent(cn);
				
				// 服务分类
				intent.putExtra("SERVICCE_TYPE", userOpenServiceBean.getSERVICE_TYPE() + "");
				
				//=============入口来源=======================
				String source = SharePreferenceManager.instance().getPlatformStartRource(mContext);
				
				intent.putExtra("SOURCE", source);
				intent.putExtra("TOKEN", token);
				intent.putExtra("isPlat", true);
				intent.putExtra("USERID", userId);
				intent.putExtra("ACCOUNT", account);
				intent.putExtra("SIMNO", simNo);
				
				mContext.startActivity(intent);
			} else {
				ToastUtils.showToast(mContext, "启动类名不存在，请在后台进行配置。", Toast.LENGTH_SHORT);
			}
		}
	}
	
	private void pause() {
		// With no downloader there is nothing to pause, and the state stays Downloading.
		if (downloader != null) {
			setCurrentState(CurrentState.Pause);
			downloader.pause();
			
		}
	}
	
	/**
	 * 执行卸载操作
	 */
	private void unInstalling() {
		// Opens the system uninstall prompt; the result arrives later through checkIsInstalled.
		if (isAppInstalled()) {
			Uri uri = Uri.parse("package:" + packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			mContext.startActivity(intent);
		}
	}
	/** 
	 * 安装完成回调操作
	* 删除安装包操作
	 */
	private void installed() {
		setCurrentState(CurrentState.Installed);
		//删除安装包操作
		delFileIfExists(saveApkPath);
	}
	
	/**
	 * 检测安装或卸载后的回调，需要刷新当前安装的应用
	 */
	@Override
	public void checkIsInstalled() {
		// 判断是否已经安装 （安装回调）
		if (isAppInstalled()) {
			System.out.println("安装回调：" + packageName);
			setCurrentState(CurrentState.Installed);
		} else {
			System.out.println("卸载回调：" + packageName);
			setCurrentState(CurrentState.UnInstalled);
		}
	}
	
	/**
	 * 判断当前是否存在安装文件
	 * @param savePath
	 * @return 存在返回true,否则false
	 */
	public boolean isExitAPKFile(String savePath) {
		
		boolean result = false;
		
		// Also refreshes loadInfo from the downloader when one exists; with no downloader it
		// checks the last stored record.
		if (!StringUtils.isEmptyNull(savePath)) {
			
			File file = new File(savePath);
			if (downloader != null) {
				loadInfo = downloader.getDownloaderInfors();
			}
			// 判断安装包存在 且下载信息不为null且已下载完成
			if (file.exists() && loadInfo != null && loadInfo.getComplete() == loadInfo.getFileSize()) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 安装软件
	 * @param context			上下文环境
	 * @param fileName    安装包文件地址，包含完整路径URL
	 */
	public static void installApk(Context context, String fileName) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	/**
	 * 卸载软件
	 * 调用此方法卸载应用程序
	 * 此方法执行之后会有系统提示框是否确定卸载
	 * @param context
	 * @param packageName 程序包名
	 */
	public static void uninstallApk(Context context, String packageName) {
		Uri uri = Uri.parse("package:" + packageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		context.startActivity(intent);
	}
	
}
