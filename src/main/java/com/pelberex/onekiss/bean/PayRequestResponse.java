package com.pelberex.onekiss.bean;

/**
 * 支付申请返回(无字段被读取)
 */
public class PayRequestResponse {
}
