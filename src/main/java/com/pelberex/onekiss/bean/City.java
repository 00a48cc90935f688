/*
 * Pairs an opened city's display name with its code as two public, mutable strings.
 */
package com.pelberex.onekiss.bean;

/**
 * 已开通城市
 */
public class City {
	public String CITY_NAME;
	public String CITY_CODE;
}
