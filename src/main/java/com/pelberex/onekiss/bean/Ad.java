/*
 * Plain holder of one ad's picture URL, type, explanation text, link URL and picture name, with
 * getters and setters that store values as given.
 */
package com.pelberex.onekiss.bean;

/**
 * 首页广告。PIC_TYPE 1 提示说明，2 打开链接
 */
public class Ad {
	private String PIC_URL;
	/**
	 * An int, so any code other than 1 or 2 is stored without checks.
	 */
	private int PIC_TYPE;
	private String PIC_EXPLAIN;
	private String LINK_URL;
	private String PIC_NAME;

	public String getPIC_URL() {
		return PIC_URL;
	}

	public void setPIC_URL(String pIC_URL) {
		this.PIC_URL = pIC_URL;
	}

	public int getPIC_TYPE() {
		return PIC_TYPE;
	}

	public void setPIC_TYPE(int pIC_TYPE) {
		this.PIC_TYPE = pIC_TYPE;
	}

	public String getPIC_EXPLAIN() {
		return PIC_EXPLAIN;
	}

	public void setPIC_EXPLAIN(String pIC_EXPLAIN) {
		this.PIC_EXPLAIN = pIC_EXPLAIN;
	}

	public String getLINK_URL() {
		return LINK_URL;
	}

	public void setLINK_URL(String lINK_URL) {
		this.LINK_URL = lINK_URL;
	}

	public String getPIC_NAME() {
		return PIC_NAME;
	}

	public void setPIC_NAME(String pIC_NAME) {
		this.PIC_NAME = pIC_NAME;
	}
}
