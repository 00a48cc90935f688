package com.pelberex.onekiss.net;

/**
 * 首页警告条的显示类型
 */
public enum ErrorWarmingShowType {
	Nomal, // 无异常
	Network, // 网络异常
	Service // 服务器异常,显示缓存
}
