/*
 * Stands for the backend's e-ticket endpoints: service detail and opening (with the key data for
 * personalising the SIM applet), ticket detail, orders, pay request/result/confirm/completion,
 * gifts and their claims, and refunds. Orders, gifts and refunds are kept in memory here (payments
 * in PaymentService); every reply is computed from the request and that state. The load and debit
 * MAC2 stand for the issuer's key: a digest over the card data sent, the amount and the time.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import static backend.BackendServer.error;
import static backend.BackendServer.loggedOut;
import static backend.BackendServer.ok;
import static backend.BackendState.json;

public class TicketApi {

	public static final String MOBILE_SE_DOMAIN = "A000000151000000";
	public static final String TELECOM_SE_DOMAIN = "A000000003000000";
	public static final String UNICOM_SE_DOMAIN = "F0000000000191452F02290000000081";

	/** An order (purchase or recharge), a gift made of one, or a claim of a gift. Amounts in fen. */
	public static class Order {
		public String orderId;
		public String centerSeq;
		public String userId;
		public int serviceId;
		public String cardId;
		/** SERVICE_ETICKET_ID -> count. */
		public final Map<Integer, Integer> goods = new LinkedHashMap<Integer, Integer>();
		/** Face value loaded onto the card. */
		public long reloadAmt;
		/** The price before a coupon, in fen; the coupon that the pay request took, used up once paid. */
		public long price;
		public JSONObject coupon;
		/** "1" load, "2" gift, once confirmed. */
		public String useType;
		public String recvAcc;
		/** "" open, "0" completed, "1" failed and refunded. */
		public String orderState = "";
		/** For a gift: the receiver's claim (its CenterSeq once asked, its state once completed). */
		public String claimSeq;
		public String claimState = "";
	}

	public static class Refund {
		public String refundOrderId;
		public String centerSeq;
		public String userId;
		public int serviceId;
		public String cardId;
		public final Map<Integer, Integer> goods = new LinkedHashMap<Integer, Integer>();
		public long amount;
		public long fee;
		/** 0 applied, 1 card debit asked, 2 confirmed. */
		public int state;
	}

	/** One opening of a service (OPEN_SERVICE_REQUEST type 1) until its confirmation. */
	public static class Opening {
		public String userId;
		public int serviceId;
		public String random;
		public String cardNo = "";
		public boolean confirmed;
	}

	public static final Map<String, Order> orders = new LinkedHashMap<String, Order>();
	public static final Map<String, Refund> refunds = new LinkedHashMap<String, Refund>();
	public static final Map<String, Opening> openings = new LinkedHashMap<String, Opening>();
	private static int seq;

	public static void register(BackendServer s) {
		orders.clear();
		refunds.clear();
		openings.clear();
		seq = 0;
		s.on("service_eticket_detail", TicketApi::serviceEticketDetail);
		s.on("service_open", TicketApi::serviceOpen);
		s.on("open_service_request", TicketApi::openServiceRequest);
		s.on("get_key", TicketApi::getKey);
		s.on("eticket_detail", TicketApi::eticketDetail);
		s.on("submit_order", TicketApi::submitOrder);
		s.on("pay_request", TicketApi::payRequest);
		s.on("pay_result", TicketApi::payResult);
		s.on("pay_confirm", TicketApi::payConfirm);
		s.on("pay_completion", TicketApi::payCompletion);
		s.on("receive_complimentary_ticket", TicketApi::receiveComplimentaryTicket);
		s.on("refund_apply", TicketApi::refundApply);
		s.on("refund_request", TicketApi::refundRequest);
		s.on("refund_confonfirm", TicketApi::refundConfirm);
	}

	/** The ticket kinds a service sells, in catalogue order; DISCOUNT_PRICE is PRICE unless set. */
	static JSONArray tickets(int serviceId) {
		JSONArray list = new JSONArray();
		for (JSONObject t : BackendState.eticketTypes) {
			if (t.getIntValue("SERVICE_ID") == serviceId) {
				JSONObject o = json();
				o.putAll(t);
				if (!o.containsKey("DISCOUNT_PRICE")) {
					o.put("DISCOUNT_PRICE", o.get("PRICE"));
				}
				o.put("ETICKET_PIC", BackendState.base + "pic/eticket_" + o.get("SERVICE_ETICKET_ID") + ".png");
				list.add(o);
			}
		}
		return list;
	}

	/** {serviceId, [userId, token]} -> ServiceEticketDetailBean */
	static Reply serviceEticketDetail(Request r) {
		JSONObject s = BackendState.service(parseInt(r.param("serviceId")));
		if (s == null) {
			return error("2002", "服务不存在");
		}
		User u = BackendState.loggedIn(r);
		if (u == null && r.param("userId") != null) {
			return loggedOut();
		}
		JSONObject d = json("SERVICE_ID", s.get("SERVICE_ID"), "SERVICE_NAME", s.get("SERVICE_NAME"), "SERVICE_TYPE",
				s.get("SERVICE_TYPE"), "SERVICE_LOGO", s.get("SERVICE_PIC"), "SERVICE_EXPLAIN", s.get("SERVICE_EXPLAIN"),
				"CARD_AID", s.get("CARD_AID"), "SERVICE_EQM_TYPE", "1#2", "SERVICE_STATE", s.get("SERVICE_STATE"),
				"ABNORMAL_PROMPT", s.get("ABNORMAL_PROMPT"), "AUTH_USER_USE", s.getIntValue("AUTH_USER_USE"),
				"AUTH_TYPE", u == null ? 1 : u.authType, "IF_OPEN", u != null && u.services.contains(s.getInteger("SERVICE_ID")) ? 1 : 0,
				"MOBILE_SE_DOMAIN", MOBILE_SE_DOMAIN, "TELECOM_SE_DOMAIN", TELECOM_SE_DOMAIN, "UNICOM_SE_DOMAIN", UNICOM_SE_DOMAIN);
		for (String op : new String[] { "MOBILE", "TELECOM", "UNICOM" }) {
			d.put(op + "_CAP_URL", BackendState.base + "cap/service_" + s.get("SERVICE_ID") + "_" + op.toLowerCase() + ".cap");
		}
		d.put("eTickets", tickets(s.getIntValue("SERVICE_ID")));
		return ok(d);
	}

	/** {serviceId, userId, token} (demo build): opens the service -> "" */
	static Reply serviceOpen(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int id = parseInt(r.param("serviceId"));
		if (BackendState.service(id) == null) {
			return error("2002", "服务不存在");
		}
		if (!u.services.contains(id)) {
			u.services.add(id);
		}
		return ok();
	}

	/**
	 * RqstType 1 {UserID, Token, ServiceId, Imei} -> {CenterSeq, Random};
	 * RqstType 2 {UserID, CardNO, CenterSeq, OperationReult}: "0" opens the service -> "".
	 */
	static Reply openServiceRequest(Request r) {
		if ("2".equals(r.param("RqstType"))) {
			Opening o = openings.get(r.param("CenterSeq"));
			if (o == null || !o.userId.equals(r.param("UserID"))) {
				return error("2003", "开通流水不存在");
			}
			if ("0".equals(r.param("OperationReult"))) {
				if (isEmpty(r.param("CardNO")) || !o.cardNo.isEmpty() && !o.cardNo.equals(r.param("CardNO"))) {
					return error("2004", "卡号与个人化卡号不符");
				}
				o.cardNo = r.param("CardNO");
				o.confirmed = true;
				for (User u : BackendState.users.values()) {
					if (u.userId.equals(o.userId) && !u.services.contains(o.serviceId)) {
						u.services.add(o.serviceId);
					}
				}
			}
			return ok();
		}
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int id = parseInt(r.param("ServiceId"));
		if (BackendState.service(id) == null) {
			return error("2002", "服务不存在");
		}
		Opening o = new Opening();
		o.userId = u.userId;
		o.serviceId = id;
		o.random = digest("RANDOM", u.userId, String.valueOf(id), String.valueOf(System.nanoTime())).substring(0, 16);
		String centerSeq = newSeq();
		openings.put(centerSeq, o);
		return ok(json("CenterSeq", centerSeq, "Random", o.random));
	}

	/**
	 * RqstType 1 {UserID, CenterSeq, SeId, CounterSeq, CardRandom, CardCipher, CenterRondom, ...}
	 * -> master-key commands APDU1..APDU5 and the CardNO given to the applet;
	 * RqstType 2..9 {UserID, CenterSeq, CardNO, CardRandom} -> the APDU for that key or file.
	 */
	public static Reply getKey(Request r) {
		Opening o = openings.get(r.param("CenterSeq"));
		if (o == null || !o.userId.equals(r.param("UserID"))) {
			return error("2003", "开通流水不存在");
		}
		String type = r.param("RqstType");
		if ("1".equals(type)) {
			if (isEmpty(r.param("CardRandom")) || isEmpty(r.param("CardCipher")) || isEmpty(r.param("SeId"))
					|| !o.random.equals(r.param("CenterRondom"))) {
				return error("2005", "卡片认证数据有误");
			}
			o.cardNo = String.format("%04d%012d", o.serviceId, Long.parseLong(o.userId) * 1000 + openings.size());
			JSONObject k = json("CardNO", o.cardNo);
			String base = digest("MASTER", r.param("SeId"), r.param("CounterSeq"), r.param("CardRandom"), r.param("CardCipher"));
			k.put("APDU1", "8482000010" + base.substring(0, 32));
			for (int i = 2; i <= 5; i++) {
				k.put("APDU" + i, "80D8000" + (i - 1) + "10" + digest("KEY" + i, base).substring(0, 32));
			}
			return ok(k);
		}
		if (!o.cardNo.equals(r.param("CardNO")) || isEmpty(r.param("CardRandom"))) {
			return error("2005", "卡片认证数据有误");
		}
		int t = parseInt(type);
		if (t < 2 || t > 9) {
			return error("2006", "请求类型有误");
		}
		String mac = digest("KEY" + t, o.cardNo, r.param("CardRandom"));
		mac += digest(mac);
		String apdu = t >= 8 ? "04D6" + (t == 8 ? "95" : "96") + "0014" + mac.substring(0, 40) : "84D401" + String.format("%02X", t) + "14" + mac.substring(0, 40);
		return ok(json("APDU", apdu));
	}

	/** {userId, token, serviceId} -> ETicketDetail */
	static Reply eticketDetail(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		JSONObject s = BackendState.service(parseInt(r.param("serviceId")));
		if (s == null) {
			return error("2002", "服务不存在");
		}
		String cardNo = "";
		for (Opening o : openings.values()) {
			if (o.confirmed && o.userId.equals(u.userId) && o.serviceId == s.getIntValue("SERVICE_ID")) {
				cardNo = o.cardNo;
			}
		}
		return ok(json("SERVICE_ID", s.get("SERVICE_ID"), "SERVICE_LOGO", s.get("SERVICE_PIC"), "CARD_AID", s.get("CARD_AID"),
				"VCARD_NO", cardNo, "etickets", tickets(s.getIntValue("SERVICE_ID"))));
	}

	/**
	 * {UserID, Token, ServiceId, CardId, GoodsInfo [{GoodsId, GoodsNumber, GoodsValues}]}: GoodsId is a
	 * SERVICE_ETICKET_ID of the service; goods of a service without ticket kinds (a recharge) are worth
	 * GoodsValues -> {OrderId, OrderTime, CenterSeq}
	 */
	static Reply submitOrder(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int serviceId = parseInt(r.param("ServiceId"));
		if (BackendState.service(serviceId) == null) {
			return error("2002", "服务不存在");
		}
		if (isEmpty(r.param("CardId"))) {
			return error("2007", "卡号为空");
		}
		JSONArray kinds = tickets(serviceId);
		JSONArray goods = JSON.parseArray(r.param("GoodsInfo") == null ? "[]" : r.param("GoodsInfo"));
		Order o = new Order();
		long pay = 0;
		for (int i = 0; i < goods.size(); i++) {
			JSONObject g = goods.getJSONObject(i);
			int num = g.getIntValue("GoodsNumber");
			if (num <= 0) {
				continue;
			}
			JSONObject kind = null;
			for (int k = 0; k < kinds.size(); k++) {
				if (kinds.getJSONObject(k).getIntValue("SERVICE_ETICKET_ID") == g.getIntValue("GoodsId")) {
					kind = kinds.getJSONObject(k);
				}
			}
			if (kind != null) {
				o.goods.put(kind.getInteger("SERVICE_ETICKET_ID"), num);
				o.reloadAmt += kind.getLongValue("PRICE") * num;
				pay += kind.getLongValue("DISCOUNT_PRICE") * num;
			} else if (kinds.isEmpty()) {
				o.reloadAmt += g.getLongValue("GoodsValues");
				pay += CardApi.discounted(serviceId, g.getLongValue("GoodsValues"));
			} else {
				return error("2008", "商品不存在");
			}
		}
		if (o.reloadAmt <= 0) {
			return error("2009", "请选择购买数量");
		}
		PaymentService.Order p = PaymentService.newOrder(u.userId, serviceId, pay);
		o.orderId = p.orderId;
		o.price = pay;
		o.centerSeq = newSeq();
		o.userId = u.userId;
		o.serviceId = serviceId;
		o.cardId = r.param("CardId");
		orders.put(o.orderId, o);
		return ok(json("OrderId", o.orderId, "OrderTime", p.createTime, "CenterSeq", o.centerSeq, "Tradeno", "", "Ifblack", "0"));
	}

	/**
	 * {UserID, Token, ServiceId, CenterSeq, OrderId, [CouponId], PayAmount, Payment} -> the pay order. A CouponId
	 * must be an unused coupon of the user for the order's service (or for any service); the order is then
	 * charged its price less the coupon's COUPON_MONEY.
	 */
	static Reply payRequest(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Order o = order(r, u);
		if (o == null) {
			return error("2010", "订单不存在");
		}
		long due = o.price;
		JSONObject coupon = null;
		if (r.param("CouponId") != null) {
			for (JSONObject c : u.coupons) {
				if (c.getString("COUPON_ID").equals(r.param("CouponId")) && BackendState.usable(c, String.valueOf(o.serviceId))) {
					coupon = c;
				}
			}
			if (coupon == null) {
				return error("2015", "优惠券不可用");
			}
			due = Math.max(0, due - coupon.getLongValue("COUPON_MONEY"));
		}
		if (parseLong(r.param("PayAmount")) != due) {
			return error("2011", "支付金额有误");
		}
		o.coupon = coupon;
		PaymentService.order(o.orderId).amount = due;
		return ok(json("OrderId", o.orderId, "PayAmount", due, "Payment", r.param("Payment"),
				"Tn", digest("TN", o.orderId, r.param("Payment")).substring(0, 20)));
	}

	/** {UserID, Token, CenterSeq, OrderId, Payment} -> {RespCode "0000" paid, else unpaid, RespMsg} */
	public static Reply payResult(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Order o = order(r, u);
		if (o == null) {
			return error("2010", "订单不存在");
		}
		if (!PaymentService.isPaid(o.orderId)) {
			return ok(json("RespCode", "2012", "RespMsg", "订单未支付"));
		}
		if (o.coupon != null) {
			o.coupon.put("COUPON_STATE", 1);
		}
		return ok(json("RespCode", "0000", "RespMsg", "支付成功"));
	}

	/**
	 * {UserID, Token, CenterSeq, OrderId, Payment, UseType, ReloadAmt}; UseType "1" adds the card's
	 * initialise-for-load data {CardId, CardBalance, TransSerialNumber, KeyVer, AlgIdentify, CardRandom,
	 * MAC1} -> {MAC2, TransTime} (again for a load whose write failed when MsInfo.WriteAgain is "1");
	 * UseType "2" adds {RecvAcc}: the tickets go to that account to claim -> {RTNMSG, TransTime}
	 */
	static Reply payConfirm(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Order o = order(r, u);
		if (o == null) {
			return error("2010", "订单不存在");
		}
		if (!PaymentService.isPaid(o.orderId)) {
			return error("2012", "订单未支付");
		}
		JSONObject msInfo = JSON.parseObject(r.param("MsInfo"));
		boolean writeAgain = "1".equals(o.useType) && msInfo != null && "1".equals(msInfo.getString("WriteAgain"));
		if (o.useType != null && !writeAgain || !o.orderState.isEmpty()) {
			return error("2013", "订单已处理");
		}
		if (parseLong(r.param("ReloadAmt")) != o.reloadAmt) {
			return error("2014", "充值金额有误");
		}
		String time = BackendState.now("yyyyMMddHHmmss");
		if ("2".equals(r.param("UseType"))) {
			User to = BackendState.user(r.param("RecvAcc"));
			if (to == null || to == u) {
				return error("2015", "受赠账户不存在");
			}
			o.useType = "2";
			o.recvAcc = to.accId;
			int num = 0;
			for (int n : o.goods.values()) {
				num += n;
			}
			JSONObject s = BackendState.service(o.serviceId);
			JSONObject msg = json("ID", 1000 + orders.size(), "TYPE", 1, "INFO", "好友" + u.accId + "赠送您" + num + "张" + s.get("SERVICE_NAME") + "，点击领取",
					"CREATE_TIME", BackendState.now("yyyy-MM-dd HH:mm:ss"), "SERVICE_ID", o.serviceId, "ORDER_ID", o.orderId,
					"RELOAD_AMT", o.reloadAmt, "PACKAGE_NAME", s.get("PACKAGE_NAME"), "MOBILE_SE_DOMAIN", MOBILE_SE_DOMAIN,
					"TELECOM_SE_DOMAIN", TELECOM_SE_DOMAIN, "UNICOM_SE_DOMAIN", UNICOM_SE_DOMAIN);
			to.ticketMsgs.add(msg);
			return ok(json("RTNMSG", "您已成功赠送" + num + "张电子票给" + to.accId, "TransTime", time));
		}
		if (!o.cardId.equals(r.param("CardId"))) {
			return error("2016", "卡号与订单不符");
		}
		o.useType = "1";
		return ok(json("MAC2", mac("LOAD", r.param("CardId"), o.reloadAmt, r.param("CardRandom"), r.param("TransSerialNumber"), time),
				"TransTime", time));
	}

	/**
	 * {UserID, Token, OrderId, CardId, ReloadAmt, CardBalance, TransSerialNumber, KeyVer, AlgIdentify,
	 * CardRandom, MAC1}: the receiver claims a gift -> {MAC2, CenterSeq, TransTime, RTNMSG}
	 */
	static Reply receiveComplimentaryTicket(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Order o = orders.get(r.param("OrderId"));
		if (o == null || !"2".equals(o.useType) || !u.accId.equals(o.recvAcc)) {
			return error("2017", "赠票不存在");
		}
		if ("0".equals(o.claimState)) {
			return error("2018", "赠票已领取");
		}
		if (parseLong(r.param("ReloadAmt")) != o.reloadAmt) {
			return error("2014", "充值金额有误");
		}
		o.claimSeq = newSeq();
		String time = BackendState.now("yyyyMMddHHmmss");
		return ok(json("MAC2", mac("LOAD", r.param("CardId"), o.reloadAmt, r.param("CardRandom"), r.param("TransSerialNumber"), time),
				"CenterSeq", o.claimSeq, "TransTime", time, "RTNMSG", "领取赠票成功"));
	}

	/**
	 * {UserID, Token, RqstType "2", CenterSeq, OrderId, OrderState}: "0" the load is done (the tickets
	 * join the ticket pack), "1" it failed: a purchase is refunded, a claim stays open -> {RTNMSG}
	 */
	public static Reply payCompletion(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Order o = orders.get(r.param("OrderId"));
		String state = r.param("OrderState");
		if (o != null && o.claimSeq != null && o.claimSeq.equals(r.param("CenterSeq")) && u.accId.equals(o.recvAcc)) {
			if ("0".equals(o.claimState)) {
				return error("2018", "赠票已领取");
			}
			o.claimState = state;
			if ("0".equals(state)) {
				addTickets(u, o.goods, 1);
				for (int i = u.ticketMsgs.size() - 1; i >= 0; i--) {
					if (o.orderId.equals(u.ticketMsgs.get(i).getString("ORDER_ID"))) {
						u.ticketMsgs.remove(i);
					}
				}
				return ok(json("RTNMSG", "领取赠票成功"));
			}
			return ok(json("RTNMSG", "领取赠票失败，可稍后再领"));
		}
		if (o == null || !o.userId.equals(u.userId) || !o.centerSeq.equals(r.param("CenterSeq"))) {
			return error("2010", "订单不存在");
		}
		if (!o.orderState.isEmpty()) {
			return error("2019", "订单已完结");
		}
		if ("0".equals(state)) {
			if (!"1".equals(o.useType)) {
				return error("2020", "订单未写卡");
			}
			o.orderState = "0";
			addTickets(u, o.goods, 1);
			CardApi.loaded(u, o.serviceId, o.cardId, o.reloadAmt);
			return ok(json("RTNMSG", "购票成功"));
		}
		o.orderState = "1";
		long paid = PaymentService.isPaid(o.orderId) ? PaymentService.order(o.orderId).amount : 0;
		return ok(json("RTNMSG", paid > 0 ? "退款申请已受理，" + yuan(paid) + "元将退回原支付账户" : "订单已关闭"));
	}

	/**
	 * {UserID, Token, ServiceId, CardId, GoodsInfo [{GoodsId = SERVICE_ETICKET_ID, GoodsNumber}]}
	 * -> {RefundAmount, RealRefundAmount, Fee, CenterSeq, RefundOrderID}
	 */
	static Reply refundApply(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Refund f = new Refund();
		f.serviceId = parseInt(r.param("ServiceId"));
		JSONArray goods = JSON.parseArray(r.param("GoodsInfo") == null ? "[]" : r.param("GoodsInfo"));
		for (int i = 0; i < goods.size(); i++) {
			JSONObject g = goods.getJSONObject(i);
			JSONObject kind = BackendState.eticketType(g.getIntValue("GoodsId"));
			int num = g.getIntValue("GoodsNumber");
			if (kind == null || kind.getIntValue("SERVICE_ID") != f.serviceId) {
				return error("2008", "商品不存在");
			}
			if (num > 0) {
				f.goods.put(kind.getInteger("SERVICE_ETICKET_ID"), num);
				f.amount += kind.getLongValue("PRICE") * num;
			}
		}
		if (f.amount <= 0) {
			return error("2021", "请选择退票数量");
		}
		f.refundOrderId = "R" + BackendState.now("yyyyMMddHHmmss") + String.format("%04d", refunds.size() + 1);
		f.centerSeq = newSeq();
		f.userId = u.userId;
		f.cardId = r.param("CardId");
		refunds.put(f.refundOrderId, f);
		return ok(json("RefundAmount", String.valueOf(f.amount), "RealRefundAmount", String.valueOf(f.amount - f.fee),
				"Fee", String.valueOf(f.fee), "CenterSeq", f.centerSeq, "RefundOrderID", f.refundOrderId));
	}

	/**
	 * {UserID, Token, CenterSeq, CardId, RefundAmount, RefundOrderID, CardBalance, TransSerialNumber,
	 * OverdraftLimit, KeyVer, AlgIdentify, CardRandom}: the debit of the refund -> {MAC2, TransTime}
	 */
	static Reply refundRequest(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Refund f = refund(r, u);
		if (f == null || f.state != 0) {
			return error("2022", "退票单不存在");
		}
		if (!f.cardId.equals(r.param("CardId")) || parseLong(r.param("RefundAmount")) != f.amount) {
			return error("2023", "退票数据与申请不符");
		}
		if (Long.parseLong(r.param("CardBalance"), 16) < f.amount) {
			return error("2024", "卡内余额不足");
		}
		f.state = 1;
		String time = BackendState.now("yyyyMMddHHmmss");
		return ok(json("MAC2", mac("DEBIT", f.cardId, f.amount, r.param("CardRandom"), r.param("TransSerialNumber"), time),
				"TransTime", time));
	}

	/** {UserID, Token, CenterSeq, RefundOrderID, ServiceId, RefundAmount}: the card was debited -> {RTNMSG "msg,refund no"} */
	static Reply refundConfirm(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		Refund f = refund(r, u);
		if (f == null || f.state != 1 || parseLong(r.param("RefundAmount")) != f.amount) {
			return error("2022", "退票单不存在");
		}
		f.state = 2;
		addTickets(u, f.goods, -1);
		return ok(json("RTNMSG", "退票成功，" + yuan(f.amount - f.fee) + "元将退回原支付账户," + f.refundOrderId));
	}

	private static Order order(Request r, User u) {
		Order o = orders.get(r.param("OrderId"));
		return o != null && o.userId.equals(u.userId) && o.centerSeq.equals(r.param("CenterSeq")) ? o : null;
	}

	private static Refund refund(Request r, User u) {
		Refund f = refunds.get(r.param("RefundOrderID"));
		return f != null && f.userId.equals(u.userId) && f.centerSeq.equals(r.param("CenterSeq")) ? f : null;
	}

	/** Adds (sign 1) or takes (sign -1) the goods to or from the user's ticket pack. */
	private static void addTickets(User u, Map<Integer, Integer> goods, int sign) {
		for (Map.Entry<Integer, Integer> g : goods.entrySet()) {
			JSONObject row = null;
			for (JSONObject t : u.tickets) {
				if (t.getIntValue("SERVICE_ETICKET_ID") == g.getKey()) {
					row = t;
				}
			}
			if (row == null) {
				row = BackendState.ticket(g.getKey(), 0);
				u.tickets.add(row);
			}
			row.put("ETICKET_NUM", Math.max(0, row.getIntValue("ETICKET_NUM") + sign * g.getValue()));
		}
	}

	/** The issuer's MAC2 over the card data, the amount (4 bytes) and the transaction time. */
	public static String mac(String kind, String cardId, long amount, String cardRandom, String serial, String time) {
		return digest(kind, cardId, String.format("%08X", amount), String.valueOf(cardRandom).toUpperCase(),
				String.valueOf(serial).toUpperCase(), time).substring(0, 8);
	}

	private static String digest(String... parts) {
		return BackendState.md5(String.join("|", parts));
	}

	private static String newSeq() {
		return "C" + BackendState.now("yyyyMMddHHmmss") + String.format("%04d", ++seq);
	}

	private static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
