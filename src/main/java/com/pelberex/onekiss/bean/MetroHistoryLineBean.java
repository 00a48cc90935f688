/*
 * Records a past metro trip as a pair of start and end station names. Each name is read and
 * written through its own accessor, with no checks or defaults.
 */
package com.pelberex.onekiss.bean;

/**
 * 地铁历史线路
 */
public class MetroHistoryLineBean {
	private String START_STATION_NAME;
	private String END_STATION_NAME;

	public String getSTART_STATION_NAME() {
		return START_STATION_NAME;
	}

	public void setSTART_STATION_NAME(String sTART_STATION_NAME) {
		this.START_STATION_NAME = sTART_STATION_NAME;
	}

	public String getEND_STATION_NAME() {
		return END_STATION_NAME;
	}

	public void setEND_STATION_NAME(String eND_STATION_NAME) {
		this.END_STATION_NAME = eND_STATION_NAME;
	}
}
