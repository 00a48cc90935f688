/*
 * Stands for the payment provider (UnionPay, WeChat Pay, Alipay, Bestpay, Bank of Chengdu...) as the
 * backend stand-in sees it. An order stays unpaid until a test's own call markPaid(orderId); nothing
 * else marks an order paid.
 */
package backend;

import java.util.LinkedHashMap;
import java.util.Map;

public class PaymentService {

	public static class Order {
		public String orderId;
		public String userId;
		public int serviceId;
		/** In fen. */
		public long amount;
		public String createTime;
		public boolean paid;
	}

	private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	private static int seq;

	public static synchronized void reset() {
		orders.clear();
		seq = 0;
	}

	/** A new unpaid order; returns it with its id. */
	public static synchronized Order newOrder(String userId, int serviceId, long amountFen) {
		Order o = new Order();
		o.createTime = BackendState.now("yyyyMMddHHmmss");
		o.orderId = o.createTime + String.format("%06d", ++seq);
		o.userId = userId;
		o.serviceId = serviceId;
		o.amount = amountFen;
		orders.put(o.orderId, o);
		return o;
	}

	public static synchronized Order order(String orderId) {
		return orders.get(orderId);
	}

	public static synchronized boolean isPaid(String orderId) {
		Order o = orders.get(orderId);
		return o != null && o.paid;
	}

	/** Only a test calls this: the provider reports the order paid. */
	public static synchronized void markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null) {
			throw new IllegalArgumentException("no order " + orderId);
		}
		o.paid = true;
	}
}
