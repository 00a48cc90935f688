/*
 * An immutable pair of an id and an image URL, both fixed at construction and exposed through
 * getters only.
 */
package com.pelberex.onekiss.bean;

/**
 * 已加载过的图片地址记录
 */
public class ImgUrl {

	private int id;
	private String url;

	public ImgUrl(int id, String url) {
		this.id = id;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}
}
