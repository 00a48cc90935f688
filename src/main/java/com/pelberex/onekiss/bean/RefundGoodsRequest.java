/*
 * A refund request of account, service and card strings, plus a list of goods lines.
 */
package com.pelberex.onekiss.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 退票申请
 */
public class RefundGoodsRequest {
	public String UserID;
	public String Account;
	public String Token;
	public String ServiceId;
	public String CardId;
	/**
	 * Starts as an empty list, so lines can be added at once.
	 */
	public List<GoodsInfo> GoodsInfo = new ArrayList<GoodsInfo>();
}
