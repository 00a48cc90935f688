/*
 * Carries the user id and token returned after logging in.
 */
package com.pelberex.onekiss.bean;

/**
 * 登录结果
 */
public class Login {
	public String USER_ID;
	public String TOKEN;
}
