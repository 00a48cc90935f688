/*
 * Stands for the backend's home and service-list endpoints (cities, ads, recommended services, the
 * service catalogue, the user's opened services, ticket and card packs, closing services), computed
 * from the params and BackendState.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static backend.BackendServer.error;
import static backend.BackendServer.loggedOut;
import static backend.BackendServer.ok;

public class HomeApi {

	public static void register(BackendServer s) {
		s.on("citys", HomeApi::citys);
		s.on("city_by_name", HomeApi::cityByName);
		s.on("ad", HomeApi::ads);
		s.on("recomm_by_service", HomeApi::recommByService);
		s.on("service_list", HomeApi::serviceList);
		s.on("all_service", HomeApi::allService);
		s.on("user_service", HomeApi::userService);
		s.on("eticket_pack", HomeApi::eticketPack);
		s.on("vcard_pack", HomeApi::vcardPack);
		s.on("delete_uservcard", r -> closeServices(r, "未找到要注销的卡"));
		s.on("delete_userservice", r -> closeServices(r, "服务未开通"));
	}

	/** {} -> [City] */
	static Reply citys(Request r) {
		return ok(copy(BackendState.cities));
	}

	/** {cityName} -> City */
	static Reply cityByName(Request r) {
		String name = r.param("cityName");
		for (JSONObject c : BackendState.cities) {
			if (c.getString("CITY_NAME").equals(name)) {
				return ok(c);
			}
		}
		return error("2001", name + "暂未开放，敬请期待");
	}

	/** {cityCode, useType} -> [Ad] */
	static Reply ads(Request r) {
		JSONArray list = new JSONArray();
		for (JSONObject a : BackendState.ads) {
			if (a.getString("CITY_CODE").equals(r.param("cityCode")) && a.getString("USE_TYPE").equals(r.param("useType"))) {
				list.add(a);
			}
		}
		return ok(list);
	}

	/** {cityCode, [userId, token]} -> [ServiceRecomm] of the city */
	static Reply recommByService(Request r) {
		JSONArray list = new JSONArray();
		for (JSONObject s : BackendState.services) {
			if (s.getString("CITY_CODE").equals(r.param("cityCode")) && s.getIntValue("RECOMM") == 1) {
				list.add(s);
			}
		}
		return ok(list);
	}

	/** {serviceRange} -> [ServiceBean] */
	static Reply serviceList(Request r) {
		JSONArray list = new JSONArray();
		for (JSONObject s : BackendState.services) {
			if (s.getString("SERVICE_RANGE").equals(r.param("serviceRange"))) {
				list.add(s);
			}
		}
		return ok(list);
	}

	/** {} -> [ServiceBean] */
	static Reply allService(Request r) {
		return ok(copy(BackendState.services));
	}

	/** {userId, token, [serviceType]} -> [UserOpenServiceBean] */
	static Reply userService(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		String type = r.param("serviceType");
		JSONArray list = new JSONArray();
		for (int id : u.services) {
			JSONObject s = BackendState.service(id);
			if (type == null || type.isEmpty() || s.getString("SERVICE_TYPE").equals(type)) {
				JSONObject o = BackendState.json();
				o.putAll(s);
				o.put("OPEN_TYPE", 1);
				list.add(o);
			}
		}
		return ok(list);
	}

	/** {userId, token} -> [TicketItem] of the opened services */
	static Reply eticketPack(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		JSONArray list = new JSONArray();
		for (JSONObject t : u.tickets) {
			if (u.services.contains(t.getInteger("SERVICE_ID"))) {
				list.add(t);
			}
		}
		return ok(list);
	}

	/** {userId, token} -> [CardPadItem] */
	static Reply vcardPack(Request r) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		JSONArray list = new JSONArray();
		for (JSONObject c : u.vcards) {
			JSONObject o = BackendState.json("VCARD_NO", c.get("CARD_NO"));
			o.putAll(c);
			list.add(o);
		}
		return ok(list);
	}

	/** {userId, token, serviceIds "1,2"}: closes the services and drops their virtual cards -> "" */
	static Reply closeServices(Request r, String notFound) {
		User u = BackendState.loggedIn(r);
		if (u == null) {
			return loggedOut();
		}
		List<String> ids = Arrays.asList(String.valueOf(r.param("serviceIds")).split(","));
		boolean found = false;
		for (Iterator<Integer> it = u.services.iterator(); it.hasNext(); ) {
			if (ids.contains(String.valueOf(it.next()))) {
				it.remove();
				found = true;
			}
		}
		for (Iterator<JSONObject> it = u.vcards.iterator(); it.hasNext(); ) {
			if (ids.contains(it.next().getString("SERVICE_ID"))) {
				it.remove();
				found = true;
			}
		}
		return found ? ok() : error("1030", notFound);
	}

	private static JSONArray copy(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		a.addAll(list);
		return a;
	}
}
