/*
 * Splash screen. It fades in the main layout, records the launch source and stores the carrier
 * name, then checks connectivity. With a network it shows a loading animation and posts a version
 * check; the reply, or the cached reply on a network failure, may open the update dialog, and
 * otherwise the flow moves on to startPage. Without a network, a dialog offers the Wi-Fi settings,
 * and isSettingNetWork makes onResume run the check again on return. startPage opens the guide on
 * first launch, the main screen when the SIM matches (or none is stored), and the login screen
 * otherwise.
 */
package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.common.adapter.AnimationListenerAdapter;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.appupdate.UpdateUtils.InstallationCallBack;
import com.pelberex.onekiss.bean.APPVersion;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.constants.ServiceUrlConstant.Release;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataHelper.ConfigCacheModel;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.net.VolleyNetworkHelper.PostResponseCallBack;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyDialog.DialogBtnCallBack;
import com.pelberex.onekiss.util.NetworkDetectorUtils;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动页面：检查网络是否可用并验证版本信息后，跳转到主页面或登录页面
 */
public class WelcomeActivity extends OneKissBaseActivity {
    private static final int MSG_WHAT = 1000;
    /**
     * 是否首次进入的偏好键
     */
    public static String IS_FIRST_IN = "isFirstIn";
    /***
     * 动画效果
     **/
    public static final int ANIMATION_TIME = 1000;

    /**
     * These are dialog flags for showNoticeDialog, which compares against NFC and NET.
     */
    private static final int DEFAULT = 0;
    private static final int NFC = 1;
    private static final int NET = 2;
    private ImageView ivLoading;
    private LinearLayout loading;
    private ImageView logoImageView;
    private LinearLayout layoutMain;
    private TextView tvCopyRight;

    private Activity activity;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate and true when the key is missing, so a fresh install goes to
     * GuideActivity; this class only reads it.
     */
    private boolean isFirstIn;
    /**
     * Set just before the Wi-Fi settings are opened and cleared in onResume, so the network check
     * runs again exactly once on return.
     */
    private boolean isSettingNetWork;

    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        getIntentData();
        logoImageView = (ImageView) findViewById(R.id.iv_logo);
        ivLoading = (ImageView) findViewById(R.id.ivLoading);
        loading = (LinearLayout) findViewById(R.id.loading);
        layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);
        // The fade starts only when no animation is attached; the listener detaches it at the end
        // so the layout holds no finished animation.
        Animation animation = layoutMain.getAnimation();
        if (animation == null) {
            AnimationListener fadeInListener = new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    layoutMain.setAnimation(null);
                }
            };
            animation = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in);
            animation.setAnimationListener(fadeInListener);
            layoutMain.startAnimation(animation);
        }
        // Set after getIntentData, which uses WelcomeActivity.this, and before
        // getOperatorInformation and checkDevice, which pass activity on.
        activity = this;
        // The preferences file and the key inside it share the same name.
        preferences = getSharedPreferences(IS_FIRST_IN, MODE_PRIVATE);
        isFirstIn = preferences.getBoolean(IS_FIRST_IN, true);
        String verName = "";
        Release release = ApplicationController.release;
        switch (release) {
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
        tvCopyRight.setText(getText(R.string.copyright) + CommonUtils.getVersion(this) + verName);
        StatService.setLogSenderDelayed(10);
        getOperatorInformation();
        checkDevice();
    }

    /**
     * A SOURCE extra equal to "0001" is stored as it is; a missing or different value, or any
     * exception while reading the intent, stores "0000".
     */
    private void getIntentData() {
        try {
            String str = getIntent().getStringExtra("SOURCE");
            if (str != null && str.equals("0001")) {
                SharePreferenceManager.instance().savePlatformStartRource(WelcomeActivity.this, "0001");
            } else {
                SharePreferenceManager.instance().savePlatformStartRource(WelcomeActivity.this, "0000");
            }
        } catch (Exception e) {
            SharePreferenceManager.instance().savePlatformStartRource(WelcomeActivity.this, "0000");
        }
    }

    /**
     * Keeps the carrier information in a static field on ApplicationController for other code to
     * read.
     */
    private void getOperatorInformation() {
        String operator = PhoneHelper.instance(activity).getOperatorInformation();
        ApplicationController.operator = operator;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before the check, so a return with still no network shows the dialog
        // again and sets the flag anew.
        if (isSettingNetWork) {
            isSettingNetWork = false;
            checkNetWork();
        }
    }

    private void checkDevice() {
        checkNetWork();
    }

    private void checkNetWork() {
        boolean isWork = NetworkDetectorUtils.checkNetWork(activity);
        if (isWork) {
            checkVersion();
        } else {
            // 网络不可用时提示设置网络
            showNoticeDialog("当前网络不可用,是否设置网络?", true, NET);
        }
    }

    /**
     * The splash finishes after starting the next screen, so Back from that screen does not come
     * back here.
     */
    private void startPage() {
        Intent intent;
        if (isFirstIn) {
            intent = new Intent(this, GuideActivity.class);
        } else if (isSameICCID()) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        activity.finish();
    }

    /**
     * A stored SIM number that is empty, or equal to the current ICCID, counts as the same card;
     * for example, stored A and current B returns false and startPage opens LoginActivity.
     */
    private boolean isSameICCID() {
        boolean flag;
        String iccid = PhoneHelper.instance(activity).getICCID();
        String simno = SharePreferenceManager.instance().getSIMNo(this);
        if (StringUtils.isEmptyNull(simno) || simno.equals(iccid)) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    /**
     * The loading drawable is set again on each call and its AnimationDrawable is kept so
     * hideLoading can stop it.
     */
    private void loadingStart() {
        loading.setVisibility(View.VISIBLE);
        ivLoading.setImageResource(R.drawable.loadding_animation);
        animationDrawable = (AnimationDrawable) ivLoading.getDrawable();
        animationDrawable.start();
    }

    /**
     * INVISIBLE keeps the layout space. The null check lets this run more than once, for example
     * from both loadVersion and an error reply.
     */
    private void hideLoading() {
        loading.setVisibility(View.INVISIBLE);
        if (animationDrawable != null) {
            animationDrawable.stop();
            animationDrawable = null;
        }
    }

    /**
     * Follows the same version rule as the settings screen, but every path except a confirmed
     * install goes on to startPage: an empty reply, a null parse, no newer version, or the user
     * choosing download or cancel in the update dialog.
     */
    private void loadVersion(String url, String res, boolean isCache) {
        hideLoading();
        if (!StringUtils.isEmptyNull(res)) {
            APPVersion successResult = JSON.parseObject(res, APPVersion.class);
            if (successResult != null) {
                if (!isCache) {
                    CacheDataHelper.getInstance(activity).saveJSONCache(res, url);
                }

                String appVersionText = CommonUtils.getVersion(WelcomeActivity.this);
                boolean isCompareVersion = Tool.compareAppVersionName(appVersionText.replace("beta", ""),
                        successResult.APP_VERSION.replace("beta", ""));
                SharePreferenceManager.instance().saveAppDownloadUrl(this, successResult.APP_DOWNLOAD_URL);
                if (isCompareVersion && !successResult.APP_VERSION.equals(appVersionText)
                        && !successResult.APP_DOWNLOAD_URL.equals("")) {
                    String notifiName = getString(R.string.app_name);
                    // Unlike the settings screen, downloadUpdate here also moves on, so the app
                    // opens while the download runs.
                    UpdateUtils.updateAppVersion(WelcomeActivity.this, successResult.APP_DOWNLOAD_URL, notifiName,
                            R.drawable.ic_launcher, successResult.APP_NEED_FLAG + "", successResult.APP_VERSION,
                            successResult.UPDATE_INFO, new InstallationCallBack() {
                                @Override
                                public void installation() {
                                    ApplicationController.getInstance().exit();
                                }

                                @Override
                                public void downloadUpdate() {
                                    startPage();
                                }

                                @Override
                                public void cancel() {
                                    startPage();
                                }
                            });
                } else {
                    startPage();
                }
            } else {
                startPage();
            }
        } else {
            startPage();
        }
    }

    private void checkVersion() {
        final String url = ServiceUrlConstant.CHECK_VERSION_URL;
        Map<String, String> params = new HashMap<String, String>();
        params.put("appChannel", ApplicationController.appChannel);
        loadingStart();
        VolleyNetworkHelper.doPostResultString(activity, url, params, null, new PostResponseCallBack() {
            @Override
            public void SuccResponse(String res) {
                loadVersion(url, res, false);
            }

            @Override
            public void ErrorResponse(String errorCode, String errorMessage) {
                // The version reply is not read; startPage makes the guide, main or login choice.
                hideLoading();
                // 发生错误 直接跳转
                startPage();
            }

            @Override
            public void NetErrorResponse() {
                // If the cache has nothing stored, loadVersion receives an empty value and goes
                // straight to startPage.
                CacheDataHelper.getInstance(activity).getJSONCache(url, ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
                        new CacheDataResultListener() {
                            @Override
                            public void backCacheDataResult(String value) {
                                loadVersion(url, value, true);
                            }

                        });
            }

            @Override
            public void LogoutResponse() {
            }
        }, false);
    }

    @Override
    public Activity getCurrentActivity() {
        return null;
    }

    // 异常交易上传
    private void uploadAbnormalTransaction() {
    }

    /**
     * When the exit button is shown, flag NFC opens the NFC settings and flag NET opens the Wi-Fi
     * settings. Without the exit button, or with any other flag, confirm exits the app. Cancel
     * always continues to startPage.
     */
    private void showNoticeDialog(String msg, final boolean isShowExitBtn, final int flag) {
        MyDialog.showMsgDialog(activity, null, msg, false, isShowExitBtn, new DialogBtnCallBack() {
            @Override
            public void confirmCallBack() {
                if (flag == NFC) {
                    if (isShowExitBtn) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        startActivity(intent);
                    } else {
                        ApplicationController.getInstance().exit();
                    }
                } else if (flag == NET) {
                    if (isShowExitBtn) {
                        // Setting this before the settings screen opens is what makes onResume run
                        // checkNetWork again; choosing cancel goes to startPage without any
                        // version check.
                        isSettingNetWork = true;
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                    } else {
                        ApplicationController.getInstance().exit();
                    }
                } else {
                    ApplicationController.getInstance().exit();
                }
            }

            @Override
            public void cancelCallBack() {
                startPage();
            }
        });
    }

    /**
     * 初始化openmobil
     */
    private void initOpenMobil() {
        ApplicationController.initOpenMobile();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on the splash exits the whole application through the controller, and returning
        // true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ApplicationController.getInstance().exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
