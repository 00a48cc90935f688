/*
 * Sends form-encoded HTTP requests through Apache Commons HttpClient and returns each response
 * body decoded as UTF-8, or null when the request throws. One client is kept in a static field
 * created by the private constructor, and every post or get first sets 15-second connect and read
 * timeouts on that client's connection manager. cdBandPay joins payment fields into a single
 * "~~"-separated Plain parameter and posts it.
 */
package com.pelberex.onekiss.net;

import com.pelberex.onekiss.ApplicationController;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;

public class HttpNet {

	/**
	 * Shared by all calls; created in the constructor and recreated in get if null.
	 */
	private static HttpClient httpclient;

	private static HttpNet instance;

	private static HttpConnectionManagerParams connectionManagerParams;

	public static synchronized HttpNet instance() {
		if (instance == null)
			instance = new HttpNet();
		return instance;
	}

	private HttpNet() {
		httpclient = new HttpClient();
	}

	/**
	 * Changing the connection manager's params affects every later request on the client; both
	 * timeouts are 15000 ms, and nothing is set while the client is null.
	 */
	private static void outTimeParm() {
		if (httpclient != null) {
			connectionManagerParams = httpclient.getHttpConnectionManager().getParams();
			connectionManagerParams.setConnectionTimeout(15000);
			connectionManagerParams.setSoTimeout(15000);
		}
	}

	public String post(String url, NameValuePair[] data) {
		outTimeParm();
		PostMethod httpPost = null;
		String result = null;
		try {
			// Any exception while building, sending or reading is printed and leaves result null,
			// which callers receive; the status from executeMethod is not checked, so a body from
			// any status is returned.
			httpPost = new PostMethod(url);
			Header header = new Header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			httpPost.setRequestHeader(header);
			httpPost.setRequestBody(data);
			httpclient.executeMethod(httpPost);
			byte[] responseBody = httpPost.getResponseBody();
			result = new String(responseBody, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Releasing in finally returns the connection to the manager even on failure; the body
			// was already copied into result.
			if (httpPost != null)
				httpPost.releaseConnection();
		}
		System.out.println("result---->" + result);
		return result;
	}

	public String get(String uri) {

		if (httpclient == null)
			httpclient = new HttpClient();

		GetMethod get = null;
		String result = null;
		outTimeParm();
		try {
			get = new GetMethod(uri);
			// Redirects are not followed, so a redirect response's own body is returned.
			get.setFollowRedirects(false);
			Header header = new Header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			get.setRequestHeader(header);
			httpclient.executeMethod(get);
			byte[] responseBody = get.getResponseBody();
			result = new String(responseBody, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (get != null)
				get.releaseConnection();
		}
		System.out.println("result--->" + result);
		return result;

	}

	public String cdBandPay(String transactionCode, String merchantNumber, String orderNum, String tradingDate,
			String transactionAmount, String nameOfTheOrder, String merchantUrl, String commodityInformation,
			String phoneNum, String documentType, String documentNumber, String customerUniqueIdentificationCode) {

		// Fields are joined as Name=value pairs separated by "~~", e.g.
		// "Trans_Id=01~~Merchant_Id=M1~~…"; values go in unescaped, and a null argument appears as
		// the text "null".
		String Plain = "Trans_Id=" + transactionCode + "~~" + "Merchant_Id=" + merchantNumber + "~~" + "Order_Id="
				+ orderNum + "~~" + "Trans_Time=" + tradingDate + "~~" + "Trans_Amt=" + transactionAmount + "~~"
				+ "Customer_Name=" + nameOfTheOrder + "~~" + "Merchant_Url=" + merchantUrl + "~~" + "Product_Info="
				+ commodityInformation + "~~" + "Phone_No=" + phoneNum + "~~" + "Cert_Type=" + documentType + "~~"
				+ "Cert_Id=" + documentNumber + "~~" + "Cust_Unique_Id=" + customerUniqueIdentificationCode;

		NameValuePair[] nameValuePair = new NameValuePair[] { new NameValuePair("Plain", Plain) };
		String result = null;
		if (ApplicationController.isUnionPayPE) {
			result = post("https://192.168.7.93:8080/gpay/cdbankPay", nameValuePair);
		}else{
			result = post("https://192.168.7.93:8080/gpay/cdbankPay", nameValuePair);
		}
		return result;

	}
	
}
