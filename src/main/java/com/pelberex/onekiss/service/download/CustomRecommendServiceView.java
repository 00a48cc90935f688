/*
 * Shows one recommended service as an image tile and takes its app through download, install,
 * launch and removal. Construction reads the ServiceRecomm, splits its package field into package
 * and launcher class, builds a Downloader that writes into the cache directory, and picks the
 * starting state from PackageManager and the saved file. Clicks branch on currentState: download
 * or resume, pause, install the saved APK, or launch the app with the stored login data. Long
 * clicks uninstall the app or delete the cached file. Progress arrives as messages on mHandler,
 * which add up the reported amounts and start installation when the reversed bar reaches zero.
 */
package com.pelberex.onekiss.service.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.common.uitl.StringUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.appupdate.ApkProvider;
import com.pelberex.onekiss.bean.ServiceRecomm;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.order.callback.CheckInstallCallBack;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.ToastUtils;
import com.pelberex.onekiss.view.custom.CustomNetworkImageView;

import java.io.File;

/**
 * 自定义推荐应用的界面
 */
public class CustomRecommendServiceView extends LinearLayout implements CheckInstallCallBack, View.OnClickListener, View.OnLongClickListener {

	private Context mContext;
	
	private CustomNetworkImageView nivServicePic;
	private ProgressBar pbDownloading;
	private ImageView  ivUninstallIcon;
	private TextView tvProgress;
	
	
	/**
	 * Source of the URL, package field, image, SERVICE_STATE, SERVICE_TYPE and prompt text used
	 * throughout.
	 */
	private ServiceRecomm serviceRecomm;
	private String apkUrl;
	private String packageName;
	private String launcherClassName;
	private boolean isShowCache;
	/**当前该Item的状态值**/
	public CurrentState currentState = CurrentState.Nomal;
	/**
	 * Cache directory plus the last URL segment. It stays null when apkUrl is empty, and then
	 * isDownloaded() and delFileIfExists() do nothing.
	 */
	private String saveApkPath;
	private Downloader downloader;
	private LoadInfo loadInfo;
	/**
	 * Running total that mHandler grows by each message's arg1. downloading() resets it from
	 * LoadInfo.getComplete().
	 */
	private int mProgress;
	/**
	 * File size from LoadInfo. It must be set before setProgress(), which subtracts from it and
	 * divides by it.
	 */
	private int progressMax;
	/**
	 * Passed unchanged to every Downloader this view creates.
	 */
	private int threadcount = 4;//4条线程同时下载
	
	/**当前应用的状态**/
	public enum CurrentState{
		/**
		 * Initial value only. initData() replaces it with Installed, DownloadedAndUnInstalled or
		 * UnInstalled before the constructor returns.
		 */
		Nomal,//无状态
		UnInstalled,  			//未安装
		Downloading,			//该应用正在下载
		DownloadedAndUnInstalled,  //下载完成-但未安装
		Pause,					//该应用已经暂停界面
		Installing,				//正在安装该应用
		Installed				//该应用已经安装
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that builds the view. The view code can therefore touch widgets here. This handler is given
	 * to each Downloader.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				int readout = msg.arg1;
				//更新GridViewItem中ProgressBar的值
				if(pbDownloading != null){
					// arg1 is added to the total, not used as the total. For example, with a prior
					// total of 400 and arg1 of 100, the total becomes 500.
					mProgress += readout;
					setProgress(mProgress);
					// Because the bar counts down, a bar value of 0 means mProgress reached
					// progressMax.
					if(pbDownloading.getProgress() == 0){
						//安装APK
						install();
					}
				}
			}
		};
	};
	
	/**
	 * initView() must come first, because initData() ends in setCurrentState(), which changes the
	 * inflated widgets.
	 */
	public CustomRecommendServiceView(Context context, ServiceRecomm serviceRecomm,boolean isShowCache) {
		super(context);
		mContext = context;
		this.serviceRecomm = serviceRecomm;
		this.isShowCache = isShowCache;
		initView();
		initData();
	}
	
	private void initView() {
		View view = View.inflate(mContext, R.layout.item_remommendcard, null);
		nivServicePic = (CustomNetworkImageView) view.findViewById(R.id.ivServicePic);
		pbDownloading = (ProgressBar) view.findViewById(R.id.pbDownloading);
		ivUninstallIcon = (ImageView) view.findViewById(R.id.ivUninstallIcon);
		tvProgress = (TextView) view.findViewById(R.id.tvProgress);
		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(view, params);
		nivServicePic.setOnClickListener(this);
		nivServicePic.setOnLongClickListener(this);
	}
	
	private void initData() {
		apkUrl = serviceRecomm.APK_URL;
		String [] temp = null;
		// The package field is expected as "package#launcherClass". For example, "a.b#a.b.Main"
		// gives packageName "a.b" and launcherClassName "a.b.Main". Any other split count, such as
		// "a.b" with no '#', leaves both null. With no packageName, isAppInstalled() is always
		// false.
		if(!StringUtils.isEmptyNull(serviceRecomm.PACKAGE_NAME)){
			temp = serviceRecomm.PACKAGE_NAME.split("#");
		}
		if(temp != null && temp.length == 2){
			//约定服务器返回的"包名#全路径名"
			packageName = temp[0];
			launcherClassName = temp[1];
		}	
		//加载服务直通车的图片
		loadServiceImage(serviceRecomm == null ? null:serviceRecomm.SERVICE_PIC);
		//保存路径名称
		String apkName = getFileName(apkUrl);
		if(apkName != null){
			saveApkPath = mContext.getCacheDir().getAbsolutePath()+"/"+apkName;
		}
		// The Downloader is created here before the state checks, because isDownloaded() reads
		// LoadInfo from it.
		initDownloader();
		if(isAppInstalled()){
			setCurrentState(CurrentState.Installed);
		}else{
			if(isDownloaded()){
				setCurrentState(CurrentState.DownloadedAndUnInstalled);
			}else{
				setCurrentState(CurrentState.UnInstalled);			
			}			
		}
	}

	private void loadServiceImage(String service_pic) {
		VolleyNetworkHelper.showImageByNetworkImageView(mContext, service_pic, nivServicePic, R.drawable.service_logo, R.drawable.service_logo, isShowCache);
	}
	
	/**
	 * 设置ProgressBar的进度
	 * @param progress
	 */
	private void setProgress(int progress) {
		//进度条的逻辑是右侧开始倒着走，所以要对减去实际进度才是真实进度条的值
		int p = progressMax-progress;
		// Worked example: with progressMax 1000 and progress 250, the bar is set to 750 and the
		// label reads "25%".
		pbDownloading.setProgress(p);	
		int currentProgress = (int) ((float)progress/progressMax*100);
		setProgressButtonText(currentProgress+"%");
		// When a progress message arrives after pause(), the percentage text is replaced by the
		// continue icon. The label then matches the Pause state.
		if(currentState == CurrentState.Pause){
			tvProgress.setBackgroundResource(R.drawable.jixu);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 更新正在下载按钮里面的内容
	 * @param info
	 */
	private void setProgressButtonText(String info){
		tvProgress.setText(info);
	}
	
	
	/**
	 * 设置Item的下载状态
	 * @param currentState
	 */
	private void setCurrentState(CurrentState currentState) {
		// The stored state drives onClick(). The branches below only set the visibility and
		// background of the bar, the uninstall icon and the progress label.
		this.currentState = currentState;
		if(currentState == CurrentState.Downloading){
			//下载时设置ProgressBar、卸载图标、ProgressButton都显示出来,ProgressButton的内容是动态的
			pbDownloading.setVisibility(View.VISIBLE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.jindu);
			tvProgress.setVisibility(View.VISIBLE);
		}else if(currentState == CurrentState.Installed){
			//安装成功,设置ProgressBar、卸载图标、ProgressButton都不显示出来
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.GONE);
			tvProgress.setVisibility(View.GONE);
		}else if(currentState == CurrentState.UnInstalled){
			//卸载状态,设置ProgressBar不显示、卸载图标显示、ProgressButton显示暂停
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.zanting);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		}else if(currentState == CurrentState.Pause){
			//设置ProgressBar、卸载图标、ProgressButton都显示出来,ProgressButton显示为继续
			pbDownloading.setVisibility(View.VISIBLE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setBackgroundResource(R.drawable.jixu);
			tvProgress.setText("");
			tvProgress.setVisibility(View.VISIBLE);
		}else if(currentState == CurrentState.Installing){
			//安装状态,设置ProgressBar不显示、卸载图标显示、ProgressButton也不显示
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		}else if(currentState == CurrentState.DownloadedAndUnInstalled){
			//下载完成-但未安装,设置ProgressBar不显示、卸载图标显示、ProgressButton也不显示
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		}else{
			//默认状态,设置ProgressBar不显示、卸载图标显示、ProgressButton也不显示
			pbDownloading.setVisibility(View.GONE);
			ivUninstallIcon.setVisibility(View.VISIBLE);
			tvProgress.setVisibility(View.GONE);
		}
	}
	
	

	/**
	 * 点击事件
	 */
	@Override
	public void onClick(View v) {
		// In UnInstalled, an empty download URL stops the action with a toast. The other
		// non-download states skip that check.
		if(currentState == CurrentState.UnInstalled){
			if(StringUtils.isEmptyNull(apkUrl)){
				ToastUtils.showToast(mContext, "安装包下载地址不存在", Toast.LENGTH_SHORT);
			}else{			
				// Even in UnInstalled, the package may have been installed in the meantime, so
				// PackageManager is asked again before downloading.
				if(isAppInstalled()){
					//打开应用
					openApp();
				}else{
					//先判断下是否有APK文件存在
					if(isDownloaded()){
						//安装APK
						install();
					}else{
						//下载
						download();
					}
				}
			}
		}else if(currentState == CurrentState.Downloading){
			pause();
		}else if(currentState == CurrentState.Pause){
			continueDownload();
		}else{
			// This branch covers Nomal, DownloadedAndUnInstalled, Installing and Installed. In
			// each case the state is decided by a fresh check: launch if installed, install if the
			// file is complete, otherwise download.
			if(isAppInstalled()){
				//打开应用
				openApp();
			}else{
				//先判断下是否有APK文件存在
				if(isDownloaded()){
					//安装APK
					install();
				}else{
					//下载
					download();
				}
			}
		}
	}
	
	
	public boolean isDownloading(){
		boolean isDownloading = false;
		if(currentState == CurrentState.Downloading){
			isDownloading = true;
		}		
		return isDownloading;
	}
	
	/**
	 * 是否已近下载好了你的应用-可以去安装
	 * @return
	 */
	private boolean isDownloaded(){
		boolean isDownloaded = false;
		// isExitAPKFile() also refreshes the loadInfo field as a side effect.
		if(isExitAPKFile(saveApkPath)){
			isDownloaded = true;
		}
		return isDownloaded;
	}
	
	/***
	 * 检查应用是否已经安装
	 * @return
	 */
	public boolean isAppInstalled() {
		boolean appInstalled = false;
		// getApplicationInfo throws NameNotFoundException for an unknown package. That exception
		// is the "not installed" signal.
		if(!StringUtils.isEmptyNull(packageName)){
			try {
				mContext.getPackageManager().getApplicationInfo(
						packageName,
						0);
				appInstalled = true;
			} catch (PackageManager.NameNotFoundException e) {
				appInstalled = false;
			}
		}
		return appInstalled;
	}
	
	/**
	 * 长按删除图标
	 */
	@Override
	public boolean onLongClick(View v) {
		// An installed app opens the system uninstall screen. Otherwise, after confirmation,
		// unInstall() removes the partial or complete download and starts over with a new
		// Downloader.
		if(isAppInstalled()){
			//卸载
			unInstalling();
		}else{
			//删除文件
			//最好提示一下用户
			MyDialog.showCustomDialog(mContext, "OneKiss提示", "删除此服务的本地缓存文件？", "取消", "删除", true, true, new MyDialog.DialogBtnCallBack() {
				@Override
				public void confirmCallBack() {
					//确定删除文件,删除后需要重新下载
					unInstall();
					ToastUtils.showToast(mContext, "删除成功", Toast.LENGTH_SHORT);
				}
				@Override
				public void cancelCallBack() {
					
				}
			});
		}
		// Returning true consumes the long press, so onClick() does not also fire.
		return true;
	}
	
	
	/**
	 * 正在下载
	 */
	private void downloading(LoadInfo loadInfo) {
		//设置item的状态值
		setCurrentState(CurrentState.Downloading);
		// Bar bounds and the running total are reset from the Downloader's saved record. This lets
		// a resumed download continue from its stored position.
		progressMax = loadInfo.getFileSize();
		mProgress = loadInfo.getComplete();
		pbDownloading.setMax(progressMax);
		// If a stored record is already complete, installation starts right away and no further
		// message is awaited.
		setProgress(mProgress);
		//如果完成可能异常退出了应用
		if(loadInfo.getComplete()==loadInfo.getFileSize()){
			//安装APK
			install();
		}
	}
	
	/**
	 * 下载应用
	 */
	private void download() {	
		// A fresh download and a resume share one path. The Downloader's saved LoadInfo decides
		// where transfer starts.
		continueDownload();
	}
	
	/**
	 * 继续下载
	 */
	private void continueDownload() {
		// With no Downloader, one is created and this method recurses once. initDownloader()
		// always builds one when the field is null.
		if(downloader != null){
			loadInfo = downloader.getDownloaderInfors();
			if(loadInfo != null){
				//更改状态值
				setCurrentState(CurrentState.Downloading);
				//修改当前Item的UI界面值
				downloading(loadInfo);
				//开始下载
				downloader.download();
			}else{
				// A null LoadInfo is treated as bad server data. The tile is reset so the next
				// click starts from scratch.
				ToastUtils.showToast(mContext, "服务器返回参数值错误", Toast.LENGTH_SHORT);
				unInstall();
			}
		}else{
			initDownloader();
			continueDownload();
		}
	}

	/**
	 * 初始化下载器
	 */
	private void initDownloader() {
		// Reuses an existing Downloader, so repeated calls do not create parallel downloads for
		// the same tile.
		if(downloader == null){
			downloader = new Downloader(apkUrl, saveApkPath, threadcount, mContext, mHandler);
		}
	}


	/**
	 * 卸载当前的Item,相当于重置
	 */
	private void unInstall() {
		// Full reset: the download record and the file are removed, and a new Downloader is
		// created. Later clicks then still find one.
		setCurrentState(CurrentState.UnInstalled);
		//停止调用DownInfo对象
		if(downloader!=null){
			//暂停后删除当前已经下载的文件
			downloader.delete(apkUrl);
			downloader.reset();
			downloader = null;
		}
		//删除当前的文件，再重新初始化下载器对象
		delFileIfExists(saveApkPath);
		initDownloader();
	}
	
	/**
	 * 清除下载对象-相当于卸载
	 */
	private void downloadover() {
		//停止调用DownInfo对象
		if(downloader!=null){
			//删除当前已经下载的文件
			downloader.delete(apkUrl);
			// Unlike unInstall(), this leaves the state and the saved file alone. openApp() and
			// installed() handle those.
			downloader.reset();
			downloader = null;
		}
	}
	
	/** 安装应用 */
	private void install() {
		//立即安装
		installing();	
	}
	
	
	/**
	 * 安装ing
	 */
	private void installing(){
		//更改状态设置
		setCurrentState(CurrentState.Installing);
		// Sets mode 644 on the saved APK before handing it to the system installer.
		CommonUtils.chmod("644",saveApkPath);
		Intent intent =new Intent(); 
		// FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW); 
        File file=new File(saveApkPath); 
        // Grants the receiving installer read access to the URI built by ApkProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(ApkProvider.installUri(mContext, file), "application/vnd.android.package-archive");
        mContext.startActivity(intent);
	}

	
	
	/**
	 * 打开应用
	 */
	private void openApp() {
		//释放下载器对象
		downloadover();
		///是否启用-启用:可以直接打开,禁用:设置后不能打开
		if(isChecked()){
			// If the service check fails, a toast is shown and nothing is launched. Even so,
			// installed() below still sets Installed and deletes the APK.
			open();			
		}
		//修改状态
		installed();
	}
	
	
	
	
	/**
	 * 校验单个服务当前是否可以用
	 */
	private boolean isChecked() {
		// Only SERVICE_STATE 1 counts as enabled. Any other value shows the server's
		// ABNORMAL_PROMPT, or a fixed message when that prompt is empty.
		boolean isChecked = true;
		//服务状态为1时可用
		if(serviceRecomm.SERVICE_STATE != 1){
			isChecked = false;
			//异常提示
			if(!StringUtils.isEmptyNull(serviceRecomm.ABNORMAL_PROMPT)){
				ToastUtils.showToast(mContext, serviceRecomm.ABNORMAL_PROMPT, Toast.LENGTH_LONG);
			}else{
				ToastUtils.showToast(mContext, "此服务已被禁用，请联系客服", Toast.LENGTH_LONG);
			}
		}
		return isChecked;
	}
	
	private void open() {
		String token = SharePreferenceManager.instance().getToken(mContext);
		String userId = SharePreferenceManager.instance().getUserId(mContext);
		String account = SharePreferenceManager.instance().getAccount(mContext);
		String simNo = SharePreferenceManager.instance().getSIMNo(mContext);	
		// With no stored token, the login screen opens with is_skip true instead of the service
		// app.
		if(StringUtils.isEmptyNull(token)){
			//跳转登录界面
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setClassName(mContext, "com.pelberex.onekiss.activity.LoginActivity");
			intent.putExtra("is_skip", true);
			mContext.startActivity(intent);
		}else if(!StringUtils.isEmptyNull(launcherClassName)){
			
			Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            // Launches the exact component from the package field. This needs both packageName and
            // launcherClassName, and both were set together in initData().
            ComponentName cn = new ComponentName(packageName, launcherClassName);
            intent.setComponent(cn);
            
            //服务类型
            intent.putExtra("SERVICCE_TYPE", serviceRecomm.SERVICE_TYPE +"");
			//渠道来源
			String source = SharePreferenceManager.instance().getPlatformStartRource(mContext);
			// Extra keys such as "SERVICCE_TYPE" are used exactly as written. The launched app
			// reads them by these names.
			intent.putExtra("SOURCE", source);			
			//传递给子平台的入参
			intent.putExtra("TOKEN", token);
			//是否是平台启动的标记
			intent.putExtra("isPlat", true);
			intent.putExtra("USERID", userId);
			intent.putExtra("ACCOUNT", account);
			intent.putExtra("SIMNO", simNo);
            mContext.startActivity(intent); 
		}else{
			//启动类名为空时无法启动
			ToastUtils.showToast(mContext, "启动类名不存在，请在后台进行配置。", Toast.LENGTH_SHORT);
		}
	}
	
	
	/**
	 * 暂停下载
	 */
	private void pause() {
		if(downloader!=null){
			// The state changes before the Downloader is paused. Late progress messages then
			// render the continue icon.
			setCurrentState(CurrentState.Pause);//暂停界面
			downloader.pause();
		}
	}


	/**
	 * 执行卸载
	 */
	private void unInstalling() {
		if(isAppInstalled()){
			// Opens the system uninstall screen. The tile's state changes only when
			// checkIsInstalled() is called afterwards.
			Uri uri = Uri.parse("package:"+packageName);
			Intent intent = new Intent(Intent.ACTION_DELETE, uri);
			mContext.startActivity(intent);
		}
	}
	
	/**
	 * 安装完毕
	 */
	private void installed() {
		// The APK in the cache is no longer needed once the app is installed.
		setCurrentState(CurrentState.Installed);
		//删除APK包
		delFileIfExists(saveApkPath);
	}


	@Override
	public void checkIsInstalled() {
		// Re-queries PackageManager instead of trusting currentState. A missing package always
		// leads to UnInstalled, even if a downloaded APK exists.
		if(isAppInstalled()){
			//安装
			System.out.println("安装回调："+packageName);
			setCurrentState(CurrentState.Installed);
		}else{
			System.out.println("卸载回调："+packageName);
			setCurrentState(CurrentState.UnInstalled);
		}
	}
	
	/**
	 * 检测apk文件是否存在
	 * @param savePath
	 * @return
	 */
	public boolean isExitAPKFile(String savePath){
		boolean isDown = false;
		if(!StringUtils.isEmptyNull(savePath)){
			File apkFile = new File(savePath);
			// The record is reread from the Downloader when one exists. Otherwise the last
			// loadInfo is reused.
			if(downloader!=null){
				loadInfo = downloader.getDownloaderInfors();
			}
			// The file counts as downloaded only when it exists and the record shows complete
			// equal to file size. A partially written file does not qualify.
			if(apkFile.exists()&&(loadInfo!=null)&&
					(loadInfo.getComplete() == loadInfo.getFileSize())){
				isDown = true;
			}
		}
		return isDown;
	}
	
	/**
	 * 从路径中获取文件的名称
	 * @param url
	 * @return
	 */
	private String getFileName(String url){
		// Takes everything after the last '/'. For example, ".../files/app.apk" gives "app.apk". A
		// URL with no '/' returns the whole string, because lastIndexOf gives -1.
		return StringUtils.isEmptyNull(url) ? null:url.substring(url.lastIndexOf("/") + 1,url.length());
	}
	
	/**
	 * 删除文件
	 * @param savePath
	 */
	private void delFileIfExists(String savePath){
		if(StringUtils.isEmptyNull(savePath)){
			return;
		}
		File file = new File(savePath);
		// The return value of delete() is ignored, so a failed delete leaves the file in place
		// without notice.
		if(file.exists()){
			//删除当前文件
			file.delete();
		}
	}
	
	
	 /**
     * 安装apk文件
     */
    public static void installApk(Context context,String fileName) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);//动作，查看
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
    
    /**
     * 卸载应用
     * @param context
     * @param packageName
     */
    public static void uninstallApk(Context context,String packageName){
    	//通过程序的包名创建URI 
		Uri packageURI = Uri.parse("package:"+packageName); //获得管理apk程序的intent 
		// Same system uninstall screen as unInstalling(), but with no installed check first.
		Intent intent = new Intent(Intent.ACTION_DELETE,packageURI); //启动apk管理程序 
		context.startActivity(intent); 
    }

}
