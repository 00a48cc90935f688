/*
 * Stands for the backend's endpoints of the background upload (TransactionRecordsPostBackManager): the
 * card-operation states with the phone's details (upload_user_phone_info) and the card transaction
 * records (user_operation), both sent as a JSON array in one form field. What is accepted is kept
 * here, oldest first, for tests to read; a batch naming a user the backend does not know is refused
 * as a whole and nothing of it is kept.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;
import backend.BackendState.User;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static backend.BackendServer.error;
import static backend.BackendServer.ok;

public class UploadApi {

	/** Entries of phoneUseInfos accepted so far. */
	public static final List<JSONObject> phoneUseInfos = new ArrayList<JSONObject>();
	/** Entries of userOperationS accepted so far. */
	public static final List<JSONObject> userOperations = new ArrayList<JSONObject>();

	public static void register(BackendServer s) {
		phoneUseInfos.clear();
		userOperations.clear();
		s.on("upload_user_phone_info", r -> keep(r, "phoneUseInfos", phoneUseInfos));
		s.on("user_operation", r -> keep(r, "userOperationS", userOperations));
	}

	/** {field: [{userId, ...}]} -> "" once every entry names a known user. */
	static Reply keep(Request r, String field, List<JSONObject> into) {
		JSONArray list = JSON.parseArray(r.param(field));
		if (list == null || list.isEmpty()) {
			return error("1001", "上传数据为空");
		}
		for (int i = 0; i < list.size(); i++) {
			if (!known(list.getJSONObject(i).getString("userId"))) {
				return error("2002", "记录的用户不存在");
			}
		}
		for (int i = 0; i < list.size(); i++) {
			into.add(list.getJSONObject(i));
		}
		return ok();
	}

	private static boolean known(String userId) {
		for (User u : BackendState.users.values()) {
			if (u.userId.equals(userId)) {
				return true;
			}
		}
		return false;
	}
}
