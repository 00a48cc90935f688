package com.pelberex.onekiss.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.common.uitl.StringUtils;
import com.common.uitl.Tool;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.OneKissBaseActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.adapter.UserSettingAdapter;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.appupdate.UpdateUtils.InstallationCallBack;
import com.pelberex.onekiss.bean.APPVersion;
import com.pelberex.onekiss.constants.ServiceUrlConstant;
import com.pelberex.onekiss.constants.ServiceUrlConstant.Release;
import com.pelberex.onekiss.net.CacheDataHelper;
import com.pelberex.onekiss.net.CacheDataHelper.ConfigCacheModel;
import com.pelberex.onekiss.net.CacheDataResultListener;
import com.pelberex.onekiss.net.FileUtils;
import com.pelberex.onekiss.net.VolleyNetworkHelper;
import com.pelberex.onekiss.net.VolleyNetworkHelper.PostResponseCallBack;
import com.pelberex.onekiss.util.CommonUtils;
import com.pelberex.onekiss.util.DensityUtil;
import com.pelberex.onekiss.util.MyDialog;
import com.pelberex.onekiss.util.MyDialog.DialogBtnCallBack;
import com.pelberex.onekiss.util.SharePreferenceManager;
import com.pelberex.onekiss.util.TitleBuilder;
import com.pelberex.onekiss.util.ToastUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserSettingActivity extends OneKissBaseActivity implements OnClickListener {

    private UserSettingAdapter adapter;
    private ListView mListView;

    private Activity activity;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personcenter);
        initTitleBar();
        initView();
        initEvent();
        // activity must be set before checkVersion, because it is passed to the network helper and
        // used by every callback and toast that follows.
        activity = this;
        checkVersion(false);

        ApplicationController.getInstance().addCurrentActivity(this);
    }

    @Override
    public void initView() {
        adapter = new UserSettingAdapter(this);
        mListView = (ListView) findViewById(R.id.mListView);
        mListView.setAdapter(adapter);

        TextView tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);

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
        // Tapping the footer shows the screen size as width*height, for example 1080*1920.
        tvCopyRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.showToast(UserSettingActivity.this, "手机屏幕分辨率:" + DensityUtil.getScreenWidth(UserSettingActivity.this)
                        + "*" + DensityUtil.getScreenHeight(UserSettingActivity.this), Toast.LENGTH_LONG);
            }
        });

        loadCacheSize();
    }

    private void initTitleBar() {
        new TitleBuilder(this).setLeftImage(R.drawable.iv_back).setTitleText(getString(R.string.setting))
                .setLeftOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private void initEvent() {
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These positions match the row indices the adapter is updated with (setShowNew(1,
                // …) and setShowCache(2, …)), so reordering the rows means changing all of them
                // together.
                switch (position) {
                case 0:
                    startActivity(new Intent(UserSettingActivity.this, ModifyPwdActivity.class));
                    break;
                case 1:
                    checkVersion(true);
                    break;
                case 2:
                    // The size is worked out again at tap time; a null or empty result (no root
                    // path, or the directory is missing) shows the "nothing to clear" toast
                    // instead of the dialog.
                    String value = getCacheSize(activity);
                    if (!StringUtils.isEmptyNull(value)) {
                        clearCacheDialog();
                    } else {
                        ToastUtils.showToast(activity, "暂无可清除的缓存", Toast.LENGTH_SHORT);
                    }
                    break;
                default:
                    break;
                }
            }
        });
    }

    private void clearCacheDialog() {
        MyDialog.showMsgDialog(activity, null, "确定要清除缓存吗？", false, true, new DialogBtnCallBack() {

            @Override
            public void confirmCallBack() {
                // Clearing, blanking row 2 with an empty string and the success toast all happen
                // only when the adapter exists.
                if (adapter != null) {
                    clearCache(activity);
                    adapter.setShowCache(2, "");
                    ToastUtils.showToast(activity, "缓存清除成功", Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void cancelCallBack() {
            }
        });
    }

    /**
     * When the size comes back null or empty, row 2 keeps whatever text it already had.
     */
    private void loadCacheSize() {
        if (adapter != null) {
            String value = getCacheSize(activity);
            if (!StringUtils.isEmptyNull(value)) {
                adapter.setShowCache(2, value);
            }
        }
    }

    /**
     * Returns null when CacheDataHelper has no root path or the directory does not exist;
     * otherwise FileUtils measures the whole root and formats the byte count for display.
     */
    private String getCacheSize(Context c) {
        String size = null;
        String path = CacheDataHelper.getInstance(c).RootPath;
        if (!StringUtils.isEmptyNull(path)) {
            File file = new File(path);
            if (file.exists()) {
                long value = FileUtils.getFileSize(file);
                size = FileUtils.formatFileSize(value);
            }
        }
        return size;
    }

    /**
     * Deletes the whole cache root given by CacheDataHelper; an empty path does nothing.
     */
    private void clearCache(Context c) {
        String path = CacheDataHelper.getInstance(c).RootPath;
        if (!StringUtils.isEmptyNull(path)) {
            File file = new File(path);
            FileUtils.deleteFile(file);
        }
    }

    /**
     * isShowDialog false (on creation) only sets the new marker on row 1; true (a tap on row 1)
     * shows the update dialog or the up-to-date toast. A server error or logout reply leaves the
     * screen as it is.
     */
    private void checkVersion(final boolean isShowDialog) {
        final String url = ServiceUrlConstant.CHECK_VERSION_URL;
        Map<String, String> params = new HashMap<String, String>();
        params.put("appChannel", ApplicationController.appChannel);
        VolleyNetworkHelper.doPostResultString(activity, url, params, null, new PostResponseCallBack() {
            @Override
            public void SuccResponse(String res) {
                loadVersion(url, res, false, isShowDialog);
            }

            @Override
            public void ErrorResponse(String errorCode, String errorMessage) {
            }

            @Override
            public void NetErrorResponse() {
                // With no network, the last saved reply is read from the long-lived cache and
                // passed on with isCache true, so it is not saved again.
                CacheDataHelper.getInstance(activity).getJSONCache(url, ConfigCacheModel.CONFIG_CACHE_MODEL_LONG,
                        new CacheDataResultListener() {
                            @Override
                            public void backCacheDataResult(String value) {
                                loadVersion(url, value, true, isShowDialog);
                            }
                        });
            }

            @Override
            public void LogoutResponse() {
            }
        }, true);
    }

    /**
     * An empty reply shows the data error toast even during the silent check on creation. A parsed
     * fresh reply is cached, and its download URL is saved to preferences whatever the outcome.
     */
    private void loadVersion(String url, String res, boolean isCache, boolean isShowDialog) {
        if (!StringUtils.isEmptyNull(res)) {
            APPVersion successResult = JSON.parseObject(res, APPVersion.class);
            if (successResult != null) {
                if (!isCache) {
                    CacheDataHelper.getInstance(activity).saveJSONCache(res, url);
                }

                String appVersionText = CommonUtils.getVersion(activity);
                // Both version strings have "beta" removed before comparing, so a local 1.2beta
                // and a server 1.3beta are compared as 1.2 and 1.3. An update is offered only when
                // the comparison returns true, the raw strings differ and the download URL is not
                // empty.
                boolean isCompareVersion = Tool.compareAppVersionName(appVersionText.replace("beta", ""),
                        successResult.APP_VERSION.replace("beta", ""));
                SharePreferenceManager.instance().saveAppDownloadUrl(this, successResult.APP_DOWNLOAD_URL);
                if (isCompareVersion && !successResult.APP_VERSION.equals(appVersionText)
                        && !successResult.APP_DOWNLOAD_URL.equals("")) {
                    if (isShowDialog) {
                        String notifiName = getString(R.string.app_name);
                        UpdateUtils.updateAppVersion(activity, successResult.APP_DOWNLOAD_URL, notifiName,
                                R.drawable.ic_launcher, successResult.APP_NEED_FLAG + "", successResult.APP_VERSION,
                                successResult.UPDATE_INFO, new InstallationCallBack() {
                                    @Override
                                    public void installation() {
                                        // Choosing to install exits the whole application through
                                        // the controller.
                                        ApplicationController.getInstance().exit();
                                    }

                                    @Override
                                    public void downloadUpdate() {
                                    }

                                    @Override
                                    public void cancel() {
                                    }
                                });
                    } else {
                        if (adapter != null) {
                            adapter.setShowNew(1, true);
                        }
                    }
                } else {
                    if (isShowDialog) {
                        Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // This toast appears even during the silent check, when the reply does not parse
                // into an APPVersion.
                Toast.makeText(activity, "返回数据为空", Toast.LENGTH_SHORT).show();
            }
        } else {
            ToastUtils.showToast(activity, activity.getString(R.string.data_error), Toast.LENGTH_LONG);
        }
    }

    @Override
    public Activity getCurrentActivity() {
        return null;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK keeps this screen open; any other result finishes it.
        if (requestCode == 1 && resultCode == RESULT_OK) {

        } else {
            finish();
        }
    }

}
