/*
 * Receives latitude, longitude and a place name from MyBaiBuLocation.
 */
package com.pelberex.onekiss.BaiBuLocation;

/**
 * 定位结果
 */
public interface LocationCallBack {
	void location(double latitudeValue, double longitudeValue, String addressName);
}
