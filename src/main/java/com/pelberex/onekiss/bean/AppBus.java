package com.pelberex.onekiss.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内事件总线：post 的事件按注册顺序同步交给每个订阅者
 */
public class AppBus {
	private static AppBus instance;
	private final List<Subscriber> subscribers = new ArrayList<Subscriber>();

	public interface Subscriber {
		void onEvent(Object event);
	}

	public static synchronized AppBus getInstance() {
		if (instance == null) {
			instance = new AppBus();
		}
		return instance;
	}

	public synchronized void register(Subscriber subscriber) {
		if (!subscribers.contains(subscriber)) {
			subscribers.add(subscriber);
		}
	}

	public synchronized void unregister(Subscriber subscriber) {
		subscribers.remove(subscriber);
	}

	public void post(Object event) {
		List<Subscriber> list;
		synchronized (this) {
			list = new ArrayList<Subscriber>(subscribers);
		}
		for (Subscriber subscriber : list) {
			subscriber.onEvent(event);
		}
	}
}
