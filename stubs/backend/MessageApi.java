/*
 * Stands for the backend's message-centre endpoints (unread count, system messages, unclaimed
 * ticket and voucher messages, claiming a voucher, bill detail), computed from the params and
 * BackendState.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.error;
import static backend.BackendServer.loggedOut;
import static backend.BackendServer.ok;

public class MessageApi {

	public static void register(BackendServer s) {
		s.on("unread_newno", MessageApi::unreadCount);
		s.on("unread_news", MessageApi::unreadNews);
		s.on("usread_eticket", MessageApi::ticketMsgs);
		s.on("usread_drawvolume", MessageApi::drawVolume);
		s.on("bill_detail", MessageApi::billDetail);
	}

	/** {userId, token} -> MsgNum {NO}: unread system messages plus unclaimed ticket messages not yet listed */
	static Reply unreadCount(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int n = u.unreadMsgs.size();
		for (JSONObject m : u.ticketMsgs) {
			n += m.containsKey("READ") ? 0 : 1;
		}
		return ok(BackendState.json("NO", String.valueOf(n)));
	}

	/** {userId, token, pageNo, pageCount} -> [SystemMsg], newest first; the messages sent become read */
	static Reply unreadNews(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		int count = r.param("pageCount") == null ? 10 : Integer.parseInt(r.param("pageCount"));
		int from = r.param("pageNo") == null ? 0 : (Integer.parseInt(r.param("pageNo")) - 1) * count;
		List<JSONObject> newestFirst = new ArrayList<JSONObject>();
		for (int i = u.unreadMsgs.size() - 1; i >= 0; i--) {
			newestFirst.add(u.unreadMsgs.get(i));
		}
		JSONArray page = new JSONArray();
		page.addAll(newestFirst.subList(Math.min(from, newestFirst.size()), Math.min(from + count, newestFirst.size())));
		for (Object m : page) {
			u.unreadMsgs.remove(m);
			u.readMsgs.add((JSONObject) m);
		}
		return ok(page);
	}

	/** {userId, token} -> [NoReciveTicketMsg] not yet claimed; once listed they are read */
	static Reply ticketMsgs(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		JSONArray list = new JSONArray();
		list.addAll(u.ticketMsgs);
		for (JSONObject m : u.ticketMsgs) {
			m.put("READ", 1);
		}
		return ok(list);
	}

	/** {userId, token, giveVolumeId}: claims a voucher message (TYPE 2) into the user's coupons -> "" */
	static Reply drawVolume(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		for (JSONObject m : u.ticketMsgs) {
			if (m.getIntValue("TYPE") == 2 && m.getString("ID").equals(r.param("giveVolumeId"))) {
				u.ticketMsgs.remove(m);
				BackendState.addCoupon(u, m.getString("COUPON_NAME"), m.getLongValue("COUPON_MONEY"), m.getIntValue("SERVICE_ID"));
				return ok();
			}
		}
		return error("1040", "礼券不存在或已领取");
	}

	/** {userId, token, paymentOrderId} -> BillingDetail */
	static Reply billDetail(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		for (JSONObject b : u.bills) {
			if (b.getString("PAYMENT_ORDER_ID").equals(r.param("paymentOrderId"))) {
				return ok(b);
			}
		}
		return error("1050", "账单不存在");
	}
}
