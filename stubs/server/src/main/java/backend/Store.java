package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's records, in memory, as the JSON objects the protocol carries. Records that
 * belong to an account carry its name in "u_account" ("user" or "user-node").
 */
public class Store {
	/** Accounts by u_account (the base user name), with u_password, u_status, u_user_level, company fields. */
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Clients, vehicles, drivers. */
	public final List<JSONObject> clients = new ArrayList<JSONObject>();
	public final List<JSONObject> vehicles = new ArrayList<JSONObject>();
	public final List<JSONObject> drivers = new ArrayList<JSONObject>();
	/** Waybills by w_bill_no, each with "w_goods_info" and its state fields. */
	public final Map<String, JSONObject> waybills = new LinkedHashMap<String, JSONObject>();
	/** Load bills (ld_type "1") and peihuo bills (ld_type "2") by ld_bill_no, with "w_bill_no" (its bill numbers). */
	public final Map<String, JSONObject> loadBills = new LinkedHashMap<String, JSONObject>();
	/** Damage/loss claims, non-operating items. */
	public final List<JSONObject> claims = new ArrayList<JSONObject>();
	public final List<JSONObject> items = new ArrayList<JSONObject>();
	/** Releases offered by GXCX (none by default). */
	public final List<JSONObject> releases = new ArrayList<JSONObject>();

	private int mNextId = 1;

	public synchronized String nextId() {
		return String.valueOf(mNextId++);
	}

	public static JSONObject ok(Object params) {
		return reply("1", "成功", params);
	}

	public static JSONObject fail(String message) {
		return reply("0", message, null);
	}

	private static JSONObject reply(String code, String message, Object params) {
		JSONObject o = new JSONObject();
		try {
			o.put("res_code", code);
			o.put("res_msg", message);
			o.put("res_params", params == null ? new JSONObject() : params);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	public static JSONArray array(List<JSONObject> list) {
		JSONArray a = new JSONArray();
		for (JSONObject o : list) {
			a.put(o);
		}
		return a;
	}

	/** The operator's support contact, answered by YHDL and WJMM. */
	public String linkPhone = "400-800-0000";
	public String linkQq = "";

	/** Now as the protocol's 14-digit yyyyMMddHHmmss. */
	public static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** The base user of an account name ("user" or "user-node"). */
	public static String base(String account) {
		int i = account.indexOf('-');
		return i < 0 ? account : account.substring(0, i);
	}

	/** A required, non-blank string parameter, trimmed. */
	public static String need(JSONObject params, String key) {
		String v = params.optString(key).trim();
		if (v.length() == 0) {
			throw new IllegalArgumentException("缺少" + key);
		}
		return v;
	}

	/** The record in list whose key has value and whose u_account is account, or null. */
	public static JSONObject find(List<JSONObject> list, String key, String value, String account) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(value) && o.optString("u_account").equals(account)) {
				return o;
			}
		}
		return null;
	}
}
