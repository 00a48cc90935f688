/*
 * Collects the device's SDK level, maker, model, OS release and app version as strings. Each is
 * set and read through its own accessor; nothing here reads the values from the system itself.
 */
package com.pelberex.onekiss.bean;

/**
 * 手机系统信息
 */
public class OSBuildBean {
	/**
	 * The SDK level is held as text, not as an int.
	 */
	private String sdk;
	private String manufacturer;
	private String model;
	private String release;
	private String appVersion;

	public String getSdk() {
		return sdk;
	}

	public void setSdk(String sdk) {
		this.sdk = sdk;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
}
