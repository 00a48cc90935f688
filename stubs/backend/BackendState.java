/*
 * Stands for the backend's database: the in-memory data of the backend stand-in (BackendServer),
 * seeded by reset() with a small data set. Keys of the JSON records are the ones the app's beans read.
 * Handlers run under the lock of this class; tests read and change it between requests.
 */
package backend;

import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class BackendState {

	public static final String DEMO_PHONE = "13800138000";
	public static final String DEMO_PASSWORD = "123456";
	public static final String DEMO_ICCID = "89860012345678901234";
	public static final String OTHER_PHONE = "13900139000";
	public static final String OTHER_PASSWORD = "654321";

	public static class User {
		public String accId;
		/** As the app sends it: upper-case MD5 hex of the password. */
		public String password;
		public String userId;
		/** null while logged out. */
		public String token;
		/** ICCID of the last login; a login from another SIM needs an SMS code. */
		public String simCardSeq = "";
		public String channelId = "";
		public String reAccId = "";
		public String userName = "";
		public int paperType;
		public String paperNo = "";
		/** 1 unaudited, 2 auditing, 3 audited. */
		public int authType = 1;
		public String frontPic = "";
		public String backPic = "";
		public final List<Integer> services = new ArrayList<Integer>();
		public final List<JSONObject> coupons = new ArrayList<JSONObject>();
		public final List<JSONObject> tickets = new ArrayList<JSONObject>();
		public final List<JSONObject> vcards = new ArrayList<JSONObject>();
		public final List<JSONObject> unreadMsgs = new ArrayList<JSONObject>();
		public final List<JSONObject> readMsgs = new ArrayList<JSONObject>();
		public final List<JSONObject> ticketMsgs = new ArrayList<JSONObject>();
		public final List<JSONObject> bills = new ArrayList<JSONObject>();
	}

	/** http://127.0.0.1:PORT/trans/app/ of the running server. */
	public static String base = "";
	public static final Map<String, User> users = new LinkedHashMap<String, User>();
	public static final Map<String, String> smsCodes = new HashMap<String, String>();
	/** appChannel -> APP_VERSION, APP_DOWNLOAD_URL, APP_NEED_FLAG, UPDATE_INFO. */
	public static final Map<String, JSONObject> versions = new HashMap<String, JSONObject>();
	public static final List<JSONObject> cities = new ArrayList<JSONObject>();
	public static final List<JSONObject> ads = new ArrayList<JSONObject>();
	/** The service catalogue; RECOMM 1 = on the home page of its city. */
	public static final List<JSONObject> services = new ArrayList<JSONObject>();
	/** Ticket kinds a service sells. */
	public static final List<JSONObject> eticketTypes = new ArrayList<JSONObject>();
	/** Files served by GET under /trans/app/ (uploaded pictures). */
	public static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private static final Random random = new Random();
	private static int nextId;

	public static synchronized void reset(String baseUrl) {
		base = baseUrl;
		users.clear();
		smsCodes.clear();
		versions.clear();
		cities.clear();
		ads.clear();
		services.clear();
		eticketTypes.clear();
		files.clear();
		nextId = 100;

		versions.put("7", json("APP_VERSION", "1.0", "APP_DOWNLOAD_URL", base + "apk/onekiss_v1.0.apk",
				"APP_NEED_FLAG", 0, "UPDATE_INFO", "1.优化购票流程\n2.修复已知问题"));

		cities.add(json("CITY_CODE", "510100", "CITY_NAME", "成都市"));
		cities.add(json("CITY_CODE", "510300", "CITY_NAME", "自贡市"));
		cities.add(json("CITY_CODE", "510700", "CITY_NAME", "绵阳市"));
		cities.add(json("CITY_CODE", "511400", "CITY_NAME", "眉山市"));

		ads.add(json("CITY_CODE", "510100", "USE_TYPE", "1", "PIC_URL", base + "pic/ad_metro.png", "PIC_TYPE", 2,
				"PIC_NAME", "地铁电子票上线", "PIC_EXPLAIN", "手机购票，刷手机进站", "LINK_URL", "onekiss.example/html/metro.html"));
		ads.add(json("CITY_CODE", "510100", "USE_TYPE", "1", "PIC_URL", base + "pic/ad_coupon.png", "PIC_TYPE", 1,
				"PIC_NAME", "新用户礼包", "PIC_EXPLAIN", "注册即送5元乘车优惠券", "LINK_URL", ""));
		ads.add(json("CITY_CODE", "510700", "USE_TYPE", "1", "PIC_URL", base + "pic/ad_bus.png", "PIC_TYPE", 1,
				"PIC_NAME", "公交卡空中充值", "PIC_EXPLAIN", "绵阳公交卡支持手机NFC充值", "LINK_URL", ""));
		ads.add(json("CITY_CODE", "510300", "USE_TYPE", "1", "PIC_URL", base + "pic/ad_zg.png", "PIC_TYPE", 3,
				"PIC_NAME", "自贡公交", "PIC_EXPLAIN", "", "LINK_URL", ""));
		ads.add(json("CITY_CODE", "511400", "USE_TYPE", "1", "PIC_URL", base + "pic/ad_ms.png", "PIC_TYPE", 1,
				"PIC_NAME", "眉山公交", "PIC_EXPLAIN", "眉山公交电子票", "LINK_URL", ""));

		services.add(service(1, "成都地铁电子票", 1, "510100", 1, 1, "A0000003334344474A445A50", "com.pelberex.metro"));
		services.add(service(2, "成都公交虚拟卡", 2, "510100", 1, 1, "A00000033343444756434152", "com.pelberex.vcard"));
		services.add(service(3, "绵阳公交卡充值", 3, "510700", 1, 1, "A000000333434447524D5941", "com.pelberex.mycard"));
		services.add(service(4, "自贡公交电子票", 1, "510300", 1, 1, "A0000003334344474A5A4754", "com.pelberex.zgticket"));
		services.add(service(5, "眉山公交电子票", 1, "511400", 1, 1, "A0000003334344474A4D5354", "com.pelberex.msticket"));
		services.add(service(6, "生活缴费", 4, "510100", 1, 0, "", "com.pelberex.payment"));
		JSONObject park = service(7, "天府停车", 4, "510100", 2, 1, "", "com.pelberex.park");
		park.put("SERVICE_STATE", 2);
		park.put("ABNORMAL_PROMPT", "停车服务系统维护中，暂停使用");
		services.add(park);

		eticketTypes.add(json("SERVICE_ID", 1, "SERVICE_ETICKET_ID", 101, "ETICKET_NAME", "1元电子票", "PRICE", 100, "ETICKET_TYPE", 1));
		eticketTypes.add(json("SERVICE_ID", 1, "SERVICE_ETICKET_ID", 102, "ETICKET_NAME", "2元电子票", "PRICE", 200, "ETICKET_TYPE", 1));
		eticketTypes.add(json("SERVICE_ID", 4, "SERVICE_ETICKET_ID", 401, "ETICKET_NAME", "自贡公交票", "PRICE", 100, "ETICKET_TYPE", 1));
		eticketTypes.add(json("SERVICE_ID", 5, "SERVICE_ETICKET_ID", 501, "ETICKET_NAME", "眉山公交票", "PRICE", 100, "ETICKET_TYPE", 1));

		User demo = addUser(DEMO_PHONE, md5(DEMO_PASSWORD), DEMO_ICCID);
		demo.services.add(1);
		demo.services.add(2);
		addCoupon(demo, "新用户乘车券", 500, 0);
		addCoupon(demo, "地铁购票券", 200, 1);
		demo.tickets.add(ticket(101, 3));
		demo.tickets.add(ticket(102, 1));
		demo.vcards.add(json("SERVICE_ID", 2, "SERVICE_NAME", "成都公交虚拟卡", "SERVICE_PIC", service(2).get("SERVICE_PIC"),
				"CARD_AID", service(2).get("CARD_AID"), "CARD_NO", "5101000000000001", "BALANCE", 2000, "CARD_STATE", 1));
		JSONObject bill = addBill(demo, "成都地铁电子票", 300, 3, 1, 0, "成都轨道交通集团");
		addSystemMsg(demo, 1, "欢迎使用一卡通，新用户礼包已发放到您的账户", "", "");
		addSystemMsg(demo, 2, "地铁电子票使用指南", "onekiss.example/html/guide.html", "使用指南");
		addSystemMsg(demo, 4, "您购买的成都地铁电子票已支付成功", "", "账单").put("PAYMENT_ORDER_ID", bill.get("PAYMENT_ORDER_ID"));
		demo.ticketMsgs.add(json("ID", ++nextId, "TYPE", 2, "INFO", "您获得一张3元乘车礼券，点击领取", "CREATE_TIME", now("yyyy-MM-dd HH:mm:ss"),
				"COUPON_NAME", "乘车礼券", "COUPON_MONEY", 300, "SERVICE_ID", 0));
		demo.ticketMsgs.add(json("ID", ++nextId, "TYPE", 1, "INFO", "好友赠送您2张地铁电子票，点击领取", "CREATE_TIME", now("yyyy-MM-dd HH:mm:ss"),
				"SERVICE_ID", 1, "ORDER_ID", "G" + (++nextId), "PACKAGE_NAME", service(1).get("PACKAGE_NAME"),
				"MOBILE_SE_DOMAIN", "A000000151000000", "MOBILE_CAP_UR", base + "cap/metro_mobile.cap",
				"TELECOM_SE_DOMAIN", "A000000003000000", "TELECOM_CAP_URL", base + "cap/metro_telecom.cap",
				"UNICOM_SE_DOMAIN", "F0000000000191452F02290000000081", "UNICOM_CAP_URL", base + "cap/metro_unicom.cap"));

		User other = addUser(OTHER_PHONE, md5(OTHER_PASSWORD), "");
		other.userName = "王小明";
		other.paperType = 0;
		other.paperNo = "510104199001011234";
		other.authType = 3;
		other.services.add(4);
	}

	public static User addUser(String accId, String passwordMd5, String simCardSeq) {
		User u = new User();
		u.accId = accId;
		u.password = passwordMd5;
		u.userId = String.valueOf(10000 + users.size() + 1);
		u.simCardSeq = simCardSeq;
		users.put(accId, u);
		return u;
	}

	public static synchronized User user(String accId) {
		return users.get(accId);
	}

	/** The user whose USER_ID and TOKEN the request carries (any of the app's spellings), else null. */
	public static User loggedIn(BackendServer.Request r) {
		String userId = r.param("userId", "UserID", "USER_ID", "userID");
		String token = r.param("token", "Token", "TOKEN");
		for (User u : users.values()) {
			if (u.userId.equals(userId)) {
				return u.token != null && u.token.equals(token) ? u : null;
			}
		}
		return null;
	}

	public static String newToken() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase() + Integer.toHexString(++nextId).toUpperCase();
	}

	/** A new 5-digit code "sent" to the phone (the app's SMS reader takes 5 characters). */
	public static String sendSmsCode(String phone) {
		String code = String.format("%05d", random.nextInt(100000));
		smsCodes.put(phone, code);
		return code;
	}

	/** True if the code is the last one sent to the phone; a matching code is used up. */
	public static boolean useSmsCode(String phone, String code) {
		if (code == null || !code.equals(smsCodes.get(phone))) {
			return false;
		}
		smsCodes.remove(phone);
		return true;
	}

	public static synchronized String lastSmsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** The SMS text as the phone would get it (the app reads 5 characters after "验证码是"). */
	public static synchronized String lastSmsText(String phone) {
		String code = smsCodes.get(phone);
		return code == null ? null : "【一卡通】您的验证码是" + code + "，请勿泄露给他人。";
	}

	public static JSONObject service(int serviceId) {
		for (JSONObject s : services) {
			if (s.getIntValue("SERVICE_ID") == serviceId) {
				return s;
			}
		}
		return null;
	}

	public static JSONObject eticketType(int serviceEticketId) {
		for (JSONObject t : eticketTypes) {
			if (t.getIntValue("SERVICE_ETICKET_ID") == serviceEticketId) {
				return t;
			}
		}
		return null;
	}

	/** A ticket-pack row: the ticket kind with its service's name and AID and a count. */
	public static JSONObject ticket(int serviceEticketId, int num) {
		JSONObject t = json();
		t.putAll(eticketType(serviceEticketId));
		JSONObject s = service(t.getIntValue("SERVICE_ID"));
		t.put("SERVICE_NAME", s.get("SERVICE_NAME"));
		t.put("CARD_AID", s.get("CARD_AID"));
		t.put("ETICKET_NUM", num);
		return t;
	}

	/** An unused coupon that serves this service (null: any service); a coupon of SERVICE_ID 0 serves every service. */
	static boolean usable(JSONObject coupon, String serviceId) {
		int sid = coupon.getIntValue("SERVICE_ID");
		return coupon.getIntValue("COUPON_STATE") == 0 && (serviceId == null || sid == 0 || String.valueOf(sid).equals(serviceId));
	}

	public static JSONObject addCoupon(User u, String name, long moneyFen, int serviceId) {
		JSONObject c = json("COUPON_ID", ++nextId, "COUPON_NAME", name, "COUPON_MONEY", moneyFen, "SERVICE_ID", serviceId,
				"START_TIME", now("yyyy-MM-dd"), "END_TIME", later(90), "COUPON_STATE", 0);
		u.coupons.add(c);
		return c;
	}

	/** A bill (BillingDetail keys); TXN_AMT in fen, TXN_TIME yyyyMMddHHmmss. */
	public static JSONObject addBill(User u, String serviceName, long amountFen, int paymentType, int txnType, int txnState,
			String merchantName) {
		JSONObject b = json("PAYMENT_ORDER_ID", "P" + now("yyyyMMddHHmmss") + (++nextId), "SERVICE_NAME", serviceName,
				"TXN_AMT", amountFen, "TXN_TIME", now("yyyyMMddHHmmss"), "PAYMENT_TYPE", paymentType, "TXN_TYPE", txnType,
				"TXN_STATE", txnState, "MERCHANT_NAME", merchantName);
		u.bills.add(b);
		return b;
	}

	/** An unread system message (SystemMsg keys); type 1 text, 2 link, 3 H5, 4 bill. */
	public static JSONObject addSystemMsg(User u, int type, String info, String linkUrl, String name) {
		JSONObject m = json("NEWS_SYS_ID", ++nextId, "NEWS_SYS_TYPE", type, "NEWS_SYS_INFO", info, "CREATE_TIME",
				now("yyyy-MM-dd HH:mm:ss"), "LINK_URL", linkUrl, "NEW_SYS_NAME", name, "PAYMENT_ORDER_ID", "");
		u.unreadMsgs.add(m);
		return m;
	}

	private static JSONObject service(int id, String name, int type, String cityCode, int range, int recomm, String aid,
			String pkg) {
		return json("SERVICE_ID", id, "SERVICE_NAME", name, "SERVICE_TYPE", type, "CITY_CODE", cityCode, "SERVICE_RANGE", range,
				"RECOMM", recomm, "SERVICE_STATE", 1, "ABNORMAL_PROMPT", "", "CARD_AID", aid,
				"PACKAGE_NAME", pkg + "#" + pkg + ".MainActivity", "APK_URL", base + "apk/" + pkg + ".apk",
				"SERVICE_PIC", base + "pic/service_" + id + ".png", "SERVICE_EXPLAIN", name + "，手机NFC刷卡乘车");
	}

	/** A JSON object from key, value pairs. */
	public static JSONObject json(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2) {
			o.put((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	public static String now(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	private static String later(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	/** Upper-case MD5 hex, as the app sends passwords. */
	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
