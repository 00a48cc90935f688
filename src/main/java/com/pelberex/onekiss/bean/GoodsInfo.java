/*
 * One order line: the goods id, quantity and amount, all carried as strings in a Serializable
 * holder.
 */
package com.pelberex.onekiss.bean;

import java.io.Serializable;

/**
 * 订单商品：商品id、数量、金额(分)
 */
public class GoodsInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String GoodsId;
	public String GoodsNumber;
	public String GoodsValues;
}
