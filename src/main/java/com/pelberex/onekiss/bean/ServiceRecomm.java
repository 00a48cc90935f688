/*
 * Public fields for one recommended service: download URL, package, picture, state, prompt and
 * type.
 */
package com.pelberex.onekiss.bean;

/**
 * 首页推荐服务。SERVICE_STATE 1 为正常，否则提示 ABNORMAL_PROMPT
 */
public class ServiceRecomm {
	public String APK_URL;
	public String PACKAGE_NAME;
	public String SERVICE_PIC;
	public int SERVICE_STATE;
	public String ABNORMAL_PROMPT;
	public int SERVICE_TYPE;
}
