/*
 * Holds one card operation record: user and service ids, device model, maker and system strings,
 * app version, state code, remark, creation time and a local id, each with a plain getter and
 * setter.
 */
package com.pelberex.onekiss.bean;

/**
 * 卡操作状态记录，待上传(CardOperationStateDao)。state 3 写卡失败，4 写卡成功；id 为本地库行号
 */
public class CardOperationState {
	private String userId;
	private String serviceId;
	private String model;
	private String manufacturer;
	private String sdk;
	private String release;
	private String appVersion;
	/**
	 * Only 3 and 4 are named in the class comment; other values are stored without checks.
	 */
	private int state;
	private String remark;
	/**
	 * Kept as a String, so no date parsing happens here.
	 */
	private String createTime;
	/**
	 * A long to fit a database row id; it stays 0 until setId is called.
	 */
	private long id;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	public String getSdk() {
		return sdk;
	}

	public void setSdk(String sdk) {
		this.sdk = sdk;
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

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
