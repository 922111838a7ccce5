/*
 * Registers account, profile, update and master-data handlers into the server's method map. Each
 * handler reads its JSON params, works on the shared Store, and answers through Store.ok or
 * Store.fail. Anything a handler throws, such as a missing field from Store.need or a bad cast or
 * number, is turned into a failure reply by StandInServer.handle. Accounts are keyed by their base
 * name, so a "user-node" login resolves through Store.base to the record YHZC created, which YHDL,
 * XGMM and the profile methods then read and change. The nine master-data codes share one Records
 * class. Its kind (i % 3) and operation (i / 3) follow from the code's position in the list, so
 * KHWH is kind 0, op 0 and XZSJXX is kind 2, op 2.
 */
package backend;

import droid.juning.li.transport.util.EncryptUtil;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The stand-in backend's User methods (see StandInServer): accounts, profile, updates, master data. */
class UserMethods {
	/** The keys LoginActivity (YHDL) and ModifyPasswordActivity (XGMM) encode passwords with. */
	static final String LOGIN_KEY = "56ez";
	static final String PASSWORD_KEY = "ENCRYPT_KEY_PLACEHOLDER";
	/** u_user_level as YHDJ answers it: "3" normal, "5" VIP. */
	static final String LEVEL_NORMAL = "3";

	static final String[] PROFILE = {"u_company", "u_address", "u_link_man", "u_link_qq", "u_link_phone",
			"u_link_email", "u_operation_line", "u_remarks"};
	/** Client, vehicle and driver keys; the id first. */
	static final String[][] KEYS = {
			{"c_id", "u_account", "c_type", "c_name", "c_link_man", "c_address", "c_link_phone", "c_link_fax",
					"c_link_email", "c_link_qq", "c_settlement_way", "c_bank", "c_payee", "c_bank_account",
					"c_level", "c_remarks"},
			{"a_id", "u_account", "a_plate_number", "a_company", "a_link_man", "a_link_phone", "a_address",
					"a_type", "a_allow_weight", "a_engine_number", "a_insurance_number", "a_frame_number",
					"a_chasiss_number", "a_remarks"},
			{"d_id", "u_account", "d_name", "d_id_number", "d_link_phone", "d_address", "d_driving",
					"d_allow_type", "d_skill_level", "d_participate_date", "d_remarks"}};
	/** The keys a saved record of each kind must have. */
	static final String[][] REQUIRED = {{"c_name", "c_link_phone"}, {"a_plate_number"}, {"d_name"}};

	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Map<String, StandInServer.Method> methods) {
		// YHZC: a new company account, under review and of the normal level.
		methods.put("YHZC", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				int n = 10001 + store.accounts.size();
				while (store.accounts.containsKey(String.valueOf(n))) {
					n++;
				}
				JSONObject a = new JSONObject();
				a.put("u_account", String.valueOf(n));
				a.put("u_password", String.valueOf(100000 + RANDOM.nextInt(900000)));
				a.put("u_status", "0");
				a.put("u_user_level", LEVEL_NORMAL);
				for (String k : PROFILE) {
					a.put(k, "");
				}
				a.put("u_company", Store.need(p, "company"));
				a.put("u_address", Store.need(p, "address"));
				a.put("u_link_man", Store.need(p, "linkMan"));
				a.put("u_link_phone", Store.need(p, "linkPhone"));
				a.put("source", p.optString("source"));
				Calendar c = Calendar.getInstance();
				a.put("u_register_date", Store.now());
				c.add(Calendar.YEAR, 1);
				a.put("u_expire_date", new SimpleDateFormat("yyyyMMddHHmmss").format(c.getTime()));
				a.put("alias", "");
				store.accounts.put(a.getString("u_account"), a);
				return Store.ok(new JSONObject().put("u_account", a.getString("u_account"))
						.put("u_password", a.getString("u_password")));
			}
		});
		// YHDL: checks the password and the node the level allows, answers the stored status.
		methods.put("YHDL", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String account = Store.need(p, "u_account");
				JSONObject a = store.accounts.get(Store.base(account));
				String password = EncryptUtil.strDecode(Store.need(p, "u_password"), LOGIN_KEY, "", "");
				if (a == null || !a.getString("u_password").equals(password)) {
					return Store.fail("账号或密码错误");
				}
				if (!account.equals(Store.base(account))) {
					int node = Integer.parseInt(account.substring(account.indexOf('-') + 1));
					if (node < 1 || node > (LEVEL_NORMAL.equals(a.getString("u_user_level")) ? 2 : 4)) {
						return Store.fail("该账号没有此节点");
					}
				}
				String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
				if ("1".equals(a.getString("u_status")) && a.getString("u_expire_date").substring(0, 8).compareTo(today) < 0) {
					a.put("u_status", "2");
				}
				if ("1".equals(a.getString("u_status"))) {
					a.put("alias", p.optString("alias"));
					a.put("u_phone_type", p.optString("u_phone_type"));
				}
				return Store.ok(new JSONObject().put("u_status", a.getString("u_status"))
						.put("link_phone", store.linkPhone).put("u_company", a.getString("u_company")));
			}
		});
		// YHDJ: the level of the base account, no password needed.
		methods.put("YHDJ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject a = account(store, (JSONObject) params);
				return a == null ? Store.fail("账号不存在") : Store.ok(new JSONObject().put("u_user_level", a.getString("u_user_level")));
			}
		});
		// YHDC: ends the session by clearing the push alias.
		methods.put("YHDC", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject a = account(store, (JSONObject) params);
				if (a != null) {
					a.put("alias", "");
				}
				return Store.ok(null);
			}
		});
		// WJMM: no reset, only the operator's contact.
		methods.put("WJMM", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				if (account(store, (JSONObject) params) == null) {
					return Store.fail("账号不存在");
				}
				return Store.ok(new JSONObject().put("link_phone", store.linkPhone).put("link_qq", store.linkQq));
			}
		});
		// XGMM: both passwords arrive encoded with ModifyPasswordActivity's key.
		methods.put("XGMM", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject a = account(store, p);
				String old = EncryptUtil.strDecode(Store.need(p, "u_password_original"), PASSWORD_KEY, "", "");
				String now = EncryptUtil.strDecode(Store.need(p, "u_password_new"), PASSWORD_KEY, "", "");
				if (a == null || !a.getString("u_password").equals(old)) {
					return Store.fail("原密码错误");
				}
				if (now.length() == 0) {
					return Store.fail("新密码不能为空");
				}
				a.put("u_password", now);
				return Store.ok(null);
			}
		});
		// WDXX: the company profile of the base account.
		methods.put("WDXX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject a = account(store, (JSONObject) params);
				if (a == null) {
					return Store.fail("账号不存在");
				}
				JSONObject r = new JSONObject();
				for (String k : PROFILE) {
					r.put(k, a.getString(k));
				}
				r.put("u_register_date", a.getString("u_register_date"));
				r.put("u_expire_date", a.getString("u_expire_date"));
				r.put("u_user_level", a.getString("u_user_level"));
				return Store.ok(r);
			}
		});
		// XGXX: updates the profile fields only.
		methods.put("XGXX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject a = account(store, p);
				if (a == null) {
					return Store.fail("账号不存在");
				}
				Store.need(p, "u_address");
				Store.need(p, "u_link_man");
				for (String k : PROFILE) {
					a.put(k, p.optString(k).trim());
				}
				return Store.ok(null);
			}
		});
		// GXCX: the newest release above the caller's versionCode, or nothing.
		methods.put("GXCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				String have = ((JSONObject) params).optString("ver_no");
				long mine = have.length() == 0 ? -1 : Long.parseLong(have);
				JSONObject best = null;
				for (JSONObject r : store.releases) {
					long v = Long.parseLong(r.getString("ver_no"));
					if (v > mine && (best == null || v > Long.parseLong(best.getString("ver_no")))) {
						best = r;
					}
				}
				return Store.ok(best == null ? null : new JSONObject(best.toString()));
			}
		});
		String[] codes = {"KHWH", "CLWH", "SJWH", "KHSC", "CLSC", "SJSC", "XZKHXX", "XZCLXX", "XZSJXX"};
		for (int i = 0; i < codes.length; i++) {
			methods.put(codes[i], new Records(i % 3, i / 3));
		}
	}

	/** The account record behind u_account ("user" or "user-node"), or null. */
	static JSONObject account(Store store, JSONObject p) {
		return store.accounts.get(Store.base(Store.need(p, "u_account")));
	}

	/** Saves (op 0), deletes (op 1) or lists (op 2) the account's clients (kind 0), vehicles (1) or drivers (2). */
	private static class Records implements StandInServer.Method {
		private final int mKind, mOp;

		Records(int kind, int op) {
			mKind = kind;
			mOp = op;
		}

		@Override
		public JSONObject call(Store store, Object params) throws Exception {
			List<JSONObject> list = mKind == 0 ? store.clients : mKind == 1 ? store.vehicles : store.drivers;
			String[] keys = KEYS[mKind];
			JSONObject p = (JSONObject) params;
			String acc = Store.need(p, "u_account");
			if (mOp == 2) {
				return Store.ok(Store.array(mine(list, acc)));
			}
			String id = p.optString(keys[0]).trim();
			JSONObject o = id.length() == 0 ? null : Store.find(list, keys[0], id, acc);
			if (mOp == 1 || id.length() > 0) {
				if (o == null) {
					return Store.fail("记录不存在");
				}
				if (mOp == 1) {
					list.remove(o);
					return Store.ok(null);
				}
			}
			for (String k : REQUIRED[mKind]) {
				Store.need(p, k);
			}
			if (mKind == 0 && !"1".equals(p.optString("c_type")) && !"2".equals(p.optString("c_type"))) {
				return Store.fail("客户类型有误");
			}
			if (o == null) {
				o = new JSONObject().put(keys[0], store.nextId());
				list.add(o);
			}
			for (int i = 1; i < keys.length; i++) {
				o.put(keys[i], p.optString(keys[i]).trim());
			}
			return Store.ok(new JSONObject().put(keys[0], o.getString(keys[0])));
		}
	}

	static List<JSONObject> mine(List<JSONObject> list, String acc) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : list) {
			if (o.optString("u_account").equals(acc)) {
				r.add(o);
			}
		}
		return r;
	}
}
