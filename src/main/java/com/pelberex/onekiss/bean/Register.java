package com.pelberex.onekiss.bean;

/**
 * 注册返回(无字段被读取)
 */
public class Register {
}
