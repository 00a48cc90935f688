/*
 * Stands for the backend's transit-card endpoints: the virtual card on the SIM (service detail, recharge
 * offers, opening the card with its make-up fields), the physical card's recharge offers, and the city
 * card back ends of Zigong (personalisation and load scripts) and Mianyang (load key and MAC2), computed
 * from the params, the orders of PaymentService and the in-memory cards below.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static backend.BackendServer.error;
import static backend.BackendServer.loggedOut;
import static backend.BackendServer.ok;
import static backend.BackendState.json;

public class CardApi {

	/** serviceId -> recharge offer of a card service: RCARD_PRICE (yuan, "#"), DISCOUNT_RATE (折), AUTH_USER_USE, SERVICE_EQM_TYPE. */
	public static final Map<Integer, JSONObject> offers = new HashMap<Integer, JSONObject>();
	/** Physical and city cards by card number: BALANCE (fen), LAST_TAC. */
	public static final Map<String, JSONObject> cards = new HashMap<String, JSONObject>();
	/** Zigong / Mianyang sessions by CenterSeq: the step reached, the amount, the card. */
	private static final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	/** Make-up fields a virtual-card service asks for when the card is opened. */
	private static final String[][] MAKEUP = { { "email", "电子邮箱" }, { "workUnit", "工作单位" } };
	private static int cardSeq;

	public static void register(BackendServer s) {
		offers.clear();
		cards.clear();
		sessions.clear();
		cardSeq = 0;
		offers.put(2, json("RCARD_PRICE", "10#20#50#100#200", "DISCOUNT_RATE", "9.5", "AUTH_USER_USE", 1, "SERVICE_EQM_TYPE", "1#2"));
		offers.put(3, json("RCARD_PRICE", "20#50#100", "DISCOUNT_RATE", "10", "AUTH_USER_USE", 0, "SERVICE_EQM_TYPE", "2"));
		s.on("service_vcard_detail", CardApi::vcardDetail);
		s.on("service_vcard_recharge_info", r -> rechargeInfo(r, 2));
		s.on("service_rcard_recharge_info", r -> rechargeInfo(r, 3));
		s.on("service_vcard_open_detail", CardApi::vcardOpenDetail);
		s.on("service_vcard_open", CardApi::vcardOpen);
		s.on("zi_gong_one_and_tow", CardApi::ziGongPersonal);
		s.on("zi_gong_recharge", CardApi::ziGongRecharge);
		s.on("get_init_recharge_apdu", CardApi::initRechargeApdu);
		s.on("mian_yang_recharge", CardApi::mianYangRecharge);
	}

	/** The service with its offer, the user's auth state and whether it is open for the user (IF_OPEN). */
	private static JSONObject service(int serviceId, User u) {
		JSONObject s = BackendState.service(serviceId);
		JSONObject offer = offers.get(serviceId);
		if (s == null || offer == null) {
			return null;
		}
		JSONObject o = json();
		o.putAll(s);
		o.putAll(offer);
		o.put("SERVICE_LOGO", s.get("SERVICE_PIC"));
		o.put("MOBILE_SE_DOMAIN", "A000000151000000");
		o.put("MOBILE_CAP_URL", BackendState.base + "cap/card_" + serviceId + "_mobile.cap");
		o.put("TELECOM_SE_DOMAIN", "A000000003000000");
		o.put("TELECOM_CAP_URL", BackendState.base + "cap/card_" + serviceId + "_telecom.cap");
		o.put("UNICOM_SE_DOMAIN", "F0000000000191452F02290000000081");
		o.put("UNICOM_CAP_URL", BackendState.base + "cap/card_" + serviceId + "_unicom.cap");
		o.put("IF_OPEN", u != null && u.services.contains(serviceId) ? 1 : 0);
		o.put("AUTH_TYPE", u == null ? 1 : u.authType);
		JSONObject vcard = u == null ? null : vcard(u, serviceId);
		o.put("VCARD_NO", vcard == null ? "" : vcard.getString("CARD_NO"));
		return o;
	}

	private static JSONObject vcard(User u, int serviceId) {
		for (JSONObject c : u.vcards) {
			if (c.getIntValue("SERVICE_ID") == serviceId) {
				return c;
			}
		}
		return null;
	}

	private static int serviceId(Request r) {
		try {
			return Integer.parseInt(r.param("serviceId", "ServiceId"));
		} catch (Exception e) {
			return -1;
		}
	}

	/** {serviceId, [userId, token]} -> VCard; the user is known by userId (the detail screen sends no token). */
	static Reply vcardDetail(Request r) {
		User u = null;
		for (User x : BackendState.users.values()) {
			if (x.userId.equals(r.param("userId"))) {
				u = x;
			}
		}
		JSONObject o = service(serviceId(r), u);
		return o == null ? error("2002", "服务不存在") : ok(o);
	}

	/** {userId, token, serviceId} -> CardInfo with the recharge offer */
	static Reply rechargeInfo(Request r, int serviceType) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		JSONObject o = service(serviceId(r), u);
		if (o == null || o.getIntValue("SERVICE_TYPE") != serviceType) {
			return error("2002", "服务不存在");
		}
		return ok(o);
	}

	/** {serviceId, userId, token} -> VCardDetailBean: the holder, IF_OPEN (card opened) and the make-up fields */
	static Reply vcardOpenDetail(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int serviceId = serviceId(r);
		if (!u.services.contains(serviceId)) {
			return error("1030", "服务未开通");
		}
		JSONObject card = vcard(u, serviceId);
		JSONArray makeUp = new JSONArray();
		for (String[] f : MAKEUP) {
			makeUp.add(json("FIELD", f[0], "FIELD_NAME", f[1], "TYPE", "string", "INFO", card == null ? "" : card.getString(f[0])));
		}
		return ok(json("NAME", u.userName, "PHONE_NO", u.accId, "PAPER_TYPE", u.paperType, "PAPER_NO", u.paperNo,
				"ADDRESS", card == null ? "" : card.getString("ADDRESS"), "IF_OPEN", card == null ? 0 : 1, "MAKEUP", makeUp));
	}

	/** {serviceId, userId, token, paperType, paperNo, phoneNo, name, address, + each make-up FIELD} -> "": a new virtual card */
	static Reply vcardOpen(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int serviceId = serviceId(r);
		JSONObject s = BackendState.service(serviceId);
		if (!u.services.contains(serviceId) || s.getIntValue("SERVICE_TYPE") != 2) {
			return error("1030", "服务未开通");
		}
		if (vcard(u, serviceId) != null) {
			return error("1031", "您已开通此虚拟卡");
		}
		if (u.authType != 3 || !u.paperNo.equals(r.param("paperNo")) || !u.userName.equals(r.param("name"))) {
			return error("1032", "开卡信息与实名认证信息不符");
		}
		JSONObject card = json("SERVICE_ID", serviceId, "SERVICE_NAME", s.get("SERVICE_NAME"), "SERVICE_PIC", s.get("SERVICE_PIC"),
				"CARD_AID", s.get("CARD_AID"), "CARD_NO", String.format(Locale.US, "5101%012d", Long.parseLong(u.userId) * 100 + (++cardSeq)),
				"BALANCE", 0, "CARD_STATE", 1, "ADDRESS", r.param("address"));
		for (String[] f : MAKEUP) {
			card.put(f[0], r.param(f[0]) == null ? "" : r.param(f[0]));
		}
		u.vcards.add(card);
		return ok();
	}

	/** A recharge's price in fen: the face value at the service's DISCOUNT_RATE (折), as TicketApi's submit_order charges it. */
	static long discounted(int serviceId, long faceFen) {
		JSONObject offer = offers.get(serviceId);
		if (offer == null) {
			return faceFen;
		}
		return new BigDecimal(faceFen).multiply(new BigDecimal(offer.getString("DISCOUNT_RATE"))).divide(BigDecimal.TEN, 0, RoundingMode.HALF_EVEN).longValue();
	}

	/** A completed load (TicketApi's pay_completion): the physical card (service type 3) of that number, else the user's virtual card of the service, gains it. */
	static void loaded(User u, int serviceId, String cardId, long fen) {
		JSONObject c = BackendState.service(serviceId).getIntValue("SERVICE_TYPE") == 3 ? card(cardId) : vcard(u, serviceId);
		if (c != null) {
			c.put("BALANCE", c.getLongValue("BALANCE") + fen);
		}
	}

	// ---- city card back ends ----

	private static User account(Request r) {
		String userId = r.param("UserID");
		for (User u : BackendState.users.values()) {
			if (u.userId.equals(userId) && u.accId.equals(r.param("Account"))) {
				return u;
			}
		}
		return null;
	}

	/** A paid order (TicketApi's submit_order) of the user; the amount to load must be the order's. */
	private static Reply checkOrder(Request r, User u, long reloadFen) {
		TicketApi.Order o = TicketApi.orders.get(r.param("OrderId"));
		if (u == null || o == null || !o.userId.equals(u.userId)) {
			return error("3001", "订单不存在");
		}
		if (!PaymentService.isPaid(o.orderId)) {
			return error("3002", "订单未支付");
		}
		return o.reloadAmt == reloadFen ? null : error("3003", "充值金额与订单不符");
	}

	private static JSONObject card(String cardNo) {
		JSONObject c = cards.get(cardNo);
		if (c == null) {
			c = json("BALANCE", 0L, "LAST_TAC", "");
			cards.put(cardNo, c);
		}
		return c;
	}

	/** An 8-hex-digit MAC over the given data (the stand-in's key is its MD5). */
	static String mac(String... data) {
		return BackendState.md5(String.join("|", data)).substring(0, 8);
	}

	private static String hex8(long v) {
		return String.format(Locale.US, "%08X", v);
	}

	private static long parse(String v, int radix) {
		try {
			return Long.parseLong(v.trim(), radix);
		} catch (Exception e) {
			return -1;
		}
	}

	/** Zigong personalisation: step 1 (card cryptogram) -> first APDU; step 2 -> the key APDUs one by one (EndFlag "0" on the last); step 3 -> done. */
	static Reply ziGongPersonal(Request r) {
		User u = account(r);
		if (u == null) {
			return error("0001", "登录已失效，请重新登录");
		}
		String seq = r.param("CenterSeq");
		String step = r.param("RqstType");
		JSONObject ses = sessions.get("P" + seq);
		if ("1".equals(step)) {
			String cardRandom = r.param("CardRandom");
			if (cardRandom == null || cardRandom.length() != 12 || r.param("CardCipher").length() != 16) {
				return error("4001", "卡片认证数据错误");
			}
			ses = json("KEY", 0, "SESSION", "ZG" + seq, "AID", r.param("AppAid"));
			sessions.put("P" + seq, ses);
			return ok(json("APDU", "8482000010" + r.param("CardCipher") + mac(seq, cardRandom, r.param("CenterRondom")) + "00000000",
					"SessionID", ses.get("SESSION"), "Command", "1"));
		}
		if (ses == null || !ses.getString("SESSION").equals(r.param("SessionID"))) {
			return error("4002", "会话不存在");
		}
		if ("2".equals(step)) {
			// 3 keys; the second is checked against the card's random number (SortId 44)
			int key = ses.getIntValue("KEY") + 1;
			ses.put("KEY", key);
			return ok(json("APDU", "84D401" + String.format(Locale.US, "%02X", key) + "14" + mac(seq, "key" + key, r.param("RandomStr")) + "000000000000000000000000",
					"AppSerial", "ZG" + seq.substring(Math.max(0, seq.length() - 8)), "SessionID", ses.get("SESSION"),
					"SortId", key == 2 ? "44" : String.valueOf(key), "Command", "2", "SpecialApdu", "", "EndFlag", key == 3 ? "0" : "1"));
		}
		if (!"9000".equals(r.param("LastApduSW")) || ses.getIntValue("KEY") < 3) {
			return error("4003", "个人化未完成");
		}
		sessions.remove("P" + seq);
		return ok(json("RespCode", "0000"));
	}

	/** Zigong load: step 1 -> SELECT + INITIALIZE FOR LOAD; step 2 (init reply) -> CREDIT FOR LOAD; step 3 (the card's reply) -> the card's balance rises. */
	static Reply ziGongRecharge(Request r) {
		User u = account(r);
		long amount = parse(r.param("ReloadAmt"), 10);
		Reply bad = checkOrder(r, u, amount);
		if (bad != null) {
			return bad;
		}
		String seq = r.param("CenterSeq");
		String cardNo = r.param("CardId");
		String step = r.param("RqstType");
		JSONObject ses = sessions.get("Z" + seq);
		if ("1".equals(step)) {
			sessions.put("Z" + seq, json("SESSION", "ZR" + seq, "CARD", cardNo));
			JSONArray list = new JSONArray();
			list.add(json("APDU", "00A4040009" + r.param("AppAid")));
			list.add(json("APDU", "805000020B01" + hex8(amount) + r.param("TerminalNo")));
			return ok(json("APDUList", list, "SessionID", "ZR" + seq, "LastFlag", "0"));
		}
		if (ses == null || !ses.getString("SESSION").equals(r.param("SessionID")) || !cardNo.equals(ses.getString("CARD"))) {
			return error("4002", "会话不存在");
		}
		String data = r.param("LastData");
		if ("2".equals(step)) {
			// init reply: balance(8) seq(4) keyVer(2) alg(2) random(8) MAC1(8)
			if (data == null || data.length() < 32 || !"9000".equals(r.param("LastApduSW"))) {
				return error("4004", "圈存初始化失败");
			}
			String time = BackendState.now("yyyyMMddHHmmss");
			ses.put("STEP", 2);
			return ok(json("APDU", "805200000B" + time + mac(cardNo, data.substring(16, 24), data.substring(8, 12), hex8(amount)),
					"AppSerial", cardNo, "Serial", data.substring(8, 12), "LastFlag", "1"));
		}
		if (ses.getIntValue("STEP") != 2 || !"9000".equals(r.param("LastApduSW"))) {
			return error("4005", "写卡失败");
		}
		sessions.remove("Z" + seq);
		JSONObject c = card(cardNo);
		c.put("BALANCE", c.getLongValue("BALANCE") + amount);
		c.put("LAST_TAC", data);
		return ok(json("RespCode", "0000"));
	}

	/** Mianyang: {UserID, Account, OrderId, CardId, ReloadAmt, ServiceId} -> APDU1 (INITIALIZE FOR LOAD), APDU2 (read the card account) */
	static Reply initRechargeApdu(Request r) {
		long amount = parse(r.param("ReloadAmt"), 10);
		Reply bad = checkOrder(r, account(r), amount);
		if (bad != null) {
			return bad;
		}
		return ok(json("APDU1", "805000020B01" + hex8(amount) + "000100000001", "APDU2", "00B0960008"));
	}

	/** Mianyang: TransType 1 (init data) -> MAC2, Posseq; 2 (TAC) -> the card's balance rises; 3 -> the load is revoked. */
	static Reply mianYangRecharge(Request r) {
		User u = account(r);
		long amount = parse(r.param("ReloadAmt"), 10);
		Reply bad = checkOrder(r, u, amount);
		if (bad != null) {
			return bad;
		}
		String seq = r.param("CenterSeq");
		String type = r.param("TransType");
		String cardNo = r.param("CPUSerial");
		if ("1".equals(type)) {
			String random = r.param("CardRandom");
			if (random == null || random.length() != 8 || r.param("MAC1").length() != 8 || parse(r.param("CardBalance"), 10) < 0) {
				return error("4004", "圈存初始化数据错误");
			}
			String posseq = String.format(Locale.US, "%08d", Math.abs(seq.hashCode()) % 100000000);
			sessions.put("M" + seq, json("CARD", cardNo, "POSSEQ", posseq));
			return ok(json("RespCode", "00", "MAC2", "805200000B" + BackendState.now("yyyyMMddHHmmss")
					+ mac(cardNo, random, r.param("TradeSeqnum"), hex8(amount)), "Posseq", posseq));
		}
		JSONObject ses = sessions.remove("M" + seq);
		if (ses == null || !ses.getString("CARD").equals(cardNo) || !ses.getString("POSSEQ").equals(r.param("Posseq"))) {
			return error("4002", "交易不存在");
		}
		if ("2".equals(type)) {
			JSONObject c = card(cardNo);
			c.put("BALANCE", c.getLongValue("BALANCE") + amount);
			c.put("LAST_TAC", r.param("TAC"));
		}
		return ok(json("RespCode", "00"));
	}
}
