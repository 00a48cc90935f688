/*
 * Holds the version, download URL, update flag and update text as public fields with no behaviour.
 */
package com.pelberex.onekiss.bean;

/**
 * 版本检查结果。APP_NEED_FLAG 为 0 时强制更新(见 appupdate.Utils)
 */
public class APPVersion {
	public String APP_VERSION;
	public String APP_DOWNLOAD_URL;
	public int APP_NEED_FLAG;
	public String UPDATE_INFO;
}
