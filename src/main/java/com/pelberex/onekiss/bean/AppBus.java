/*
 * Holds one lazily created Otto bus for the whole app; getInstance is synchronized, so two threads
 * cannot create two buses.
 */
package com.pelberex.onekiss.bean;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * 应用内事件总线(Otto)，事件可在任意线程 post
 */
public class AppBus extends Bus {
	private static AppBus instance;

	private AppBus() {
		super(ThreadEnforcer.ANY);
	}

	public static synchronized AppBus getInstance() {
		if (instance == null) {
			instance = new AppBus();
		}
		return instance;
	}
}
