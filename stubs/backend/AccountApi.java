/*
 * Stands for the backend's account endpoints (version check, login, SMS codes, register, passwords,
 * real-name authentication, profile, logout, coupons), computed from the params and BackendState.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import static backend.BackendServer.error;
import static backend.BackendServer.loggedOut;
import static backend.BackendServer.ok;
import static backend.BackendState.json;

public class AccountApi {

	public static void register(BackendServer s) {
		s.on("check_version", AccountApi::checkVersion);
		s.on("login", AccountApi::login);
		s.on("send_code", AccountApi::sendCode);
		s.on("regist", AccountApi::regist);
		s.on("retrieve_password", AccountApi::retrievePassword);
		s.on("update_password", AccountApi::updatePassword);
		s.on("auth", AccountApi::auth);
		s.on("user_info", AccountApi::userInfo);
		s.on("log_out", AccountApi::logOut);
		s.on("coupons", AccountApi::coupons);
		s.on("coupons_use", AccountApi::coupons);
	}

	/** {appChannel} -> APPVersion */
	static Reply checkVersion(Request r) {
		JSONObject v = BackendState.versions.get(r.param("appChannel"));
		return v == null ? error("1020", "未知的渠道") : ok(v);
	}

	/** {accId, password, simCardSeq, [channelId], [code]} -> Login {USER_ID, TOKEN}; 1011 asks for an SMS code. */
	static Reply login(Request r) {
		User u = BackendState.users.get(r.param("accId"));
		if (u == null) {
			return error("1010", "用户不存在，请先注册");
		}
		if (!u.password.equals(r.param("password"))) {
			return error("1001", "账号或密码错误");
		}
		String sim = r.param("simCardSeq");
		if (sim == null || sim.isEmpty()) {
			return error("1004", "未检测到SIM卡");
		}
		if (!u.simCardSeq.isEmpty() && !u.simCardSeq.equals(sim)) {
			String code = r.param("code");
			if (code == null || code.isEmpty()) {
				return error("1011", "检测到您更换了SIM卡，请输入短信验证码");
			}
			if (!BackendState.useSmsCode(u.accId, code)) {
				return error("1002", "验证码错误");
			}
		}
		u.simCardSeq = sim;
		if (r.param("channelId") != null) {
			u.channelId = r.param("channelId");
		}
		u.token = BackendState.newToken();
		return ok(json("USER_ID", u.userId, "TOKEN", u.token));
	}

	/** {phone, type: 1 register / 2 login or reset, useType} -> "" ; the code is readable by lastSmsCode. */
	static Reply sendCode(Request r) {
		String phone = r.param("phone");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return error("1004", "手机号码格式不正确");
		}
		boolean registered = BackendState.users.containsKey(phone);
		if ("1".equals(r.param("type")) && registered) {
			return error("1003", "该手机号已注册");
		}
		if ("2".equals(r.param("type")) && !registered) {
			return error("1010", "用户不存在，请先注册");
		}
		BackendState.sendSmsCode(phone);
		return ok();
	}

	/** {accId, password, simCardSeq, userGender, code, reAccId, [channelId]} -> Register */
	static Reply regist(Request r) {
		String phone = r.param("accId");
		if (phone == null || !phone.matches("1\\d{10}")) {
			return error("1004", "手机号码格式不正确");
		}
		if (BackendState.users.containsKey(phone)) {
			return error("1003", "该手机号已注册");
		}
		String reAccId = r.param("reAccId");
		if (reAccId != null && !reAccId.isEmpty() && !BackendState.users.containsKey(reAccId)) {
			return error("1005", "推荐人不存在");
		}
		if (!BackendState.useSmsCode(phone, r.param("code"))) {
			return error("1002", "验证码错误");
		}
		User u = BackendState.addUser(phone, r.param("password"), r.param("simCardSeq") == null ? "" : r.param("simCardSeq"));
		u.reAccId = reAccId == null ? "" : reAccId;
		if (r.param("channelId") != null) {
			u.channelId = r.param("channelId");
		}
		BackendState.addCoupon(u, "新用户乘车券", 500, 0);
		return ok(json("USER_ID", u.userId, "ACC_ID", u.accId));
	}

	/** {accId, password, code} -> "" */
	static Reply retrievePassword(Request r) {
		User u = BackendState.users.get(r.param("accId"));
		if (u == null) {
			return error("1010", "用户不存在，请先注册");
		}
		if (!BackendState.useSmsCode(u.accId, r.param("code"))) {
			return error("1002", "验证码错误");
		}
		u.password = r.param("password");
		return ok();
	}

	/** {userId, token, oldPassword, newPassword} -> "" */
	static Reply updatePassword(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		if (!u.password.equals(r.param("oldPassword"))) {
			return error("1001", "原密码错误");
		}
		u.password = r.param("newPassword");
		return ok();
	}

	/** multipart {userId, token, paperType, userName, paperNo} + files paperFrontagePic, paperBackPic -> "" */
	static Reply auth(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		if (u.authType == 2 || u.authType == 3) {
			return error("1006", u.authType == 2 ? "认证信息审核中，请勿重复提交" : "您已通过实名认证");
		}
		byte[] front = r.files.get("paperFrontagePic");
		byte[] back = r.files.get("paperBackPic");
		if (front == null || back == null) {
			return error("1004", "请上传证件正反面照片");
		}
		if (r.param("paperType") == null || !r.param("paperType").matches("\\d")) {
			return error("1004", "证件类型错误");
		}
		u.paperType = Integer.parseInt(r.param("paperType"));
		u.userName = r.param("userName");
		u.paperNo = r.param("paperNo");
		BackendState.files.put("pic/" + u.userId + "_front.jpg", front);
		BackendState.files.put("pic/" + u.userId + "_back.jpg", back);
		u.frontPic = BackendState.base + "pic/" + u.userId + "_front.jpg";
		u.backPic = BackendState.base + "pic/" + u.userId + "_back.jpg";
		u.authType = 2;
		return ok();
	}

	/** {userId, token} -> PersonInfoItem */
	static Reply userInfo(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		return ok(json("USER_ID", u.userId, "ACC_ID", u.accId, "USER_NAME", u.userName, "PAPER_TYPE", u.paperType,
				"PAPER_NO", u.paperNo, "AUTH_TYPE", u.authType, "PAPER_FRONTAGE_PIC", u.frontPic, "PAPER_BACK_PIC", u.backPic));
	}

	/** {userId, token} -> "" */
	static Reply logOut(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		u.token = null;
		return ok();
	}

	/** coupons {userId, token}: the unused coupons; coupons_use adds {serviceId}: those usable for it -> [CouponsBean with SERVICE_NAME] */
	static Reply coupons(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		String serviceId = r.param("serviceId");
		JSONArray list = new JSONArray();
		for (JSONObject c : u.coupons) {
			int sid = c.getIntValue("SERVICE_ID");
			if (BackendState.usable(c, serviceId)) {
				JSONObject row = new JSONObject(true);
				row.putAll(c);
				row.put("SERVICE_NAME", sid == 0 ? "全部服务" : BackendState.service(sid).getString("SERVICE_NAME"));
				list.add(row);
			}
		}
		return ok(list);
	}
}
