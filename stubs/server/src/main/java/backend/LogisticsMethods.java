package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The stand-in backend's Logistics methods (see StandInServer): waybills, load and peihuo bills,
 * arrival, pickup, refusals and damage/loss claims, moving w_status.
 */
class LogisticsMethods {
	/** The load bill's list of waybill numbers. */
	static final String BILLS = "w_bill_no";
	/** The YDLR request keys a waybill keeps as sent. */
	static final String[] WAYBILL = {"w_type", "w_start_station", "w_arrival_station", "w_shipments_time",
			"w_shipper", "w_shipper_address", "w_shipper_phone", "w_consignee", "w_consignee_address",
			"w_consignee_phone", "w_take_type", "w_delivery_type", "w_transport_cost", "w_packing_cost",
			"w_transit_cost", "w_other_cost", "w_insurance_cost", "w_agency_insurance_cost", "w_total_cost",
			"w_payment_type", "w_agency_cost", "w_capital_cost", "w_service_cost", "w_agency_type",
			"w_shipper_bank", "w_payee", "w_shipper_bank_account", "w_remarks"};
	/** Server-set waybill keys and their first values. */
	static final String[] WAYBILL_STATE = {"w_status", "1", "w_arrival_status", "0", "w_abnormal_process_mode", "",
			"w_arrival_time", "", "u_arrival_account", "", "w_take_refuse_time", "", "w_void_time", "",
			"w_agency_cost_is_pay", "0", "w_agency_cost_pay_time", "", "w_is_income", "0", "w_income_time", "",
			"w_is_branch_settlement", "0", "w_branch_settlement_time", "", "ld_bill_no", "", "dl_id", ""};
	static final String[] COSTS = {"ld_oil_cost", "ld_loading_cost", "ld_transport_cost", "ld_toll"};
	static final String[] LOAD = {"ld_start_station", "ld_arrival_station", "ld_arrival_account", "ld_plate_number",
			"ld_driver_name", "ld_driver_phone"};
	static final String[] PEIHUO = {"ld_start_station", "ld_arrival_station", "ld_arrival_name", "ld_arrival_phone"};

	static void register(Map<String, StandInServer.Method> methods) {
		// YDLR: a new waybill (status 1), its shipper and consignee kept as the account's clients.
		methods.put("YDLR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				for (String k : new String[] {"w_start_station", "w_arrival_station", "w_shipper_phone", "w_consignee_phone"}) {
					Store.need(p, k);
				}
				JSONArray goods = p.getJSONArray("w_goods_info");
				int pay = Integer.parseInt(p.optString("w_payment_type"));
				if (goods.length() == 0 || pay < 1 || pay > 4) {
					return Store.fail("货物或付款方式有误");
				}
				JSONObject w = new JSONObject();
				for (String k : WAYBILL) {
					w.put(k, p.optString(k).trim());
				}
				for (String k : new String[] {"w_transport_cost", "w_packing_cost", "w_transit_cost", "w_other_cost",
						"w_insurance_cost", "w_agency_insurance_cost", "w_total_cost", "w_agency_cost", "w_service_cost"}) {
					num(w, k);
				}
				for (int i = 0; i < WAYBILL_STATE.length; i += 2) {
					w.put(WAYBILL_STATE[i], WAYBILL_STATE[i + 1]);
				}
				w.put("w_goods_info", goods);
				String prefix = Store.base(acc) + "-" + new SimpleDateFormat("yy").format(new Date()) + "-";
				int n = 1;
				for (String no : store.waybills.keySet()) {
					if (no.startsWith(prefix)) {
						n++;
					}
				}
				w.put("w_bill_no", prefix + String.format("%06d", n));
				w.put("u_account", acc);
				w.put("u_branch_account", acc);
				store.waybills.put(w.getString("w_bill_no"), w);
				String s = client(store, acc, "1", w.getString("w_shipper"), w.getString("w_shipper_phone"),
						w.getString("w_shipper_address"), w.getString("w_shipper_bank"), w.getString("w_payee"),
						w.getString("w_shipper_bank_account"));
				String c = client(store, acc, "2", w.getString("w_consignee"), w.getString("w_consignee_phone"),
						w.getString("w_consignee_address"), "", "", "");
				return Store.ok(new JSONObject().put("w_bill_no", w.getString("w_bill_no")).put("s_id", s).put("c_id", c));
			}
		});
		// YDXQ: one waybill, for its branch, its arrival branch or its load bill's arrival account.
		methods.put("YDXQ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONObject w = store.waybills.get(Store.need(p, "w_bill_no"));
				JSONObject ld = w == null ? null : store.loadBills.get(w.getString("ld_bill_no"));
				if (w == null || !acc.equals(w.getString("u_account")) && !acc.equals(w.getString("u_arrival_account"))
						&& (ld == null || !acc.equals(ld.optString("ld_arrival_account")))) {
					return Store.fail("运单不存在");
				}
				return Store.ok(w);
			}
		});
		// YDCX: the account's waybills that may still be voided (entered, not loaded).
		methods.put("YDCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONArray r = new JSONArray();
				for (JSONObject w : store.waybills.values()) {
					if (acc.equals(w.getString("u_account")) && "1".equals(w.getString("w_status"))
							&& match(w, p, "w_bill_no", "w_start_station", "w_arrival_station")) {
						r.put(w);
					}
				}
				return Store.ok(r);
			}
		});
		// YDZF: voids the given waybills (status 0), all or none.
		methods.put("YDZF", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				List<JSONObject> ws = waybills(store, p, "waybills");
				for (JSONObject w : ws) {
					if (!acc.equals(w.getString("u_account")) || !"1".equals(w.getString("w_status"))) {
						return Store.fail("运单" + w.getString("w_bill_no") + "不能作废");
					}
				}
				for (JSONObject w : ws) {
					w.put("w_status", "0");
					w.put("w_void_time", Store.now());
				}
				return Store.ok(null);
			}
		});
		// ZCCX: waybills this branch may load: its own entered ones and those in transit here.
		methods.put("ZCCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONArray r = new JSONArray();
				for (JSONObject w : store.waybills.values()) {
					if (loadable(w, acc) && match(w, p, "w_bill_no", "w_start_station", "w_arrival_station")) {
						r.put(w);
					}
				}
				return Store.ok(r);
			}
		});
		// ZCFH: a new load bill (type 1) to an arrival account, its waybills dispatched (status 2).
		methods.put("ZCFH", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONObject ld = newBill(store, acc, "1", p, LOAD);
				for (String k : COSTS) {
					ld.put(k, p.optString(k).trim().length() == 0 ? "0" : p.optString(k).trim());
					num(ld, k);
				}
				if (!store.accounts.containsKey(Store.base(ld.getString("ld_arrival_account")))) {
					return Store.fail("到货网点账号不存在");
				}
				ld.put("secure_code", String.format("%06d", (int) (Math.random() * 1000000)));
				ld.put("is_launch_settlement", "0");
				JSONObject bad = attach(store, acc, ld, p);
				if (bad != null) {
					return bad;
				}
				JSONObject d = null;
				for (JSONObject o : UserMethods.mine(store.drivers, acc)) {
					if (o.getString("d_name").equals(ld.getString("ld_driver_name"))
							&& o.getString("d_link_phone").equals(ld.getString("ld_driver_phone"))) {
						d = o;
					}
				}
				if (d == null) {
					d = new JSONObject();
					for (String k : UserMethods.KEYS[2]) {
						d.put(k, "");
					}
					d.put("d_id", store.nextId()).put("u_account", acc).put("d_name", ld.getString("ld_driver_name"))
							.put("d_link_phone", ld.getString("ld_driver_phone"));
					store.drivers.add(d);
				}
				return Store.ok(new JSONObject().put("ld_bill_no", ld.getString("ld_bill_no"))
						.put("secure_code", ld.getString("secure_code")).put("d_id", d.getString("d_id")));
			}
		});
		// ZCPH: a new peihuo bill (type 2) to a point outside the system; no COD waybills.
		methods.put("ZCPH", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONObject ld = newBill(store, acc, "2", p, PEIHUO);
				for (String k : COSTS) {
					ld.put(k, "0");
				}
				ld.put("ld_settlement_cost", Store.need(p, "ld_settlement_cost"));
				num(ld, "ld_settlement_cost");
				JSONObject bad = attach(store, acc, ld, p);
				return bad != null ? bad : Store.ok(new JSONObject().put("ld_bill_no", ld.getString("ld_bill_no")));
			}
		});
		// YZCCX: numbers of the account's bills of a type still open (no waybill on it has arrived).
		methods.put("YZCCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				String type = Store.need(p, "ld_type");
				JSONArray r = new JSONArray();
				for (JSONObject ld : store.loadBills.values()) {
					if (acc.equals(ld.getString("u_account")) && type.equals(ld.getString("ld_type")) && open(store, ld)) {
						r.put(ld.getString("ld_bill_no"));
					}
				}
				return Store.ok(r);
			}
		});
		methods.put("LSZCDXQ", new Detail("1"));
		methods.put("LSPHDXQ", new Detail("2"));
		// LSZCDGX: more waybills on an open load bill, its costs and remarks overwritten.
		methods.put("LSZCDGX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject ld = mineOpen(store, p, "1");
				if (ld == null) {
					return Store.fail("装车单不存在或已到货");
				}
				JSONObject costs = new JSONObject();
				for (String k : COSTS) {
					costs.put(k, Store.need(p, k));
					num(costs, k);
				}
				JSONObject bad = attach(store, ld.getString("u_account"), ld, p);
				if (bad != null) {
					return bad;
				}
				for (String k : COSTS) {
					ld.put(k, costs.getString(k));
				}
				ld.put("ld_remarks", p.optString("ld_remarks").trim());
				return Store.ok(null);
			}
		});
		// LSPHDGX: more waybills on an open peihuo bill, its fee and remarks overwritten.
		methods.put("LSPHDGX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject ld = mineOpen(store, p, "2");
				if (ld == null) {
					return Store.fail("配货单不存在");
				}
				JSONObject fee = new JSONObject().put("ld_settlement_cost", Store.need(p, "ld_settlement_cost"));
				num(fee, "ld_settlement_cost");
				JSONObject bad = attach(store, ld.getString("u_account"), ld, p);
				if (bad != null) {
					return bad;
				}
				ld.put("ld_settlement_cost", fee.getString("ld_settlement_cost"));
				ld.put("ld_remarks", p.optString("ld_remarks").trim());
				return Store.ok(null);
			}
		});
		// YZCYDCX: the waybills now on one of the account's bills.
		methods.put("YZCYDCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject ld = store.loadBills.get(Store.need(p, "ld_bill_no"));
				if (ld == null || !ld.getString("u_account").equals(Store.need(p, "u_account"))) {
					return Store.fail("装车单不存在");
				}
				return Store.ok(Store.array(on(store, ld)));
			}
		});
		// YDSC: takes dispatched waybills off a bill, back to loadable (1, or 3 where in transit).
		methods.put("YDSC", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject ld = store.loadBills.get(Store.need(p, "ld_bill_no"));
				if (ld == null || !ld.getString("u_account").equals(Store.need(p, "u_account"))) {
					return Store.fail("装车单不存在");
				}
				List<JSONObject> ws = waybills(store, p, "w_bill_no");
				List<JSONObject> now = on(store, ld);
				for (JSONObject w : ws) {
					if (!now.contains(w) || !"2".equals(w.getString("w_status"))) {
						return Store.fail("运单" + w.getString("w_bill_no") + "不能移除");
					}
				}
				JSONArray left = new JSONArray();
				JSONArray all = ld.getJSONArray(BILLS);
				for (int i = 0; i < all.length(); i++) {
					if (!ws.contains(store.waybills.get(all.getString(i)))) {
						left.put(all.getString(i));
					}
				}
				ld.put(BILLS, left);
				for (JSONObject w : ws) {
					w.put("ld_bill_no", "");
					w.put("w_status", w.getString("u_arrival_account").length() > 0 ? "3" : "1");
				}
				return Store.ok(null);
			}
		});
		// ZCDCX: load bills sent to this account that still carry waybills to confirm.
		methods.put("ZCDCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				String acc = Store.need((JSONObject) params, "u_account");
				JSONArray r = new JSONArray();
				for (JSONObject ld : store.loadBills.values()) {
					if (acc.equals(ld.optString("ld_arrival_account")) && !arriving(store, ld).isEmpty()) {
						r.put(ld);
					}
				}
				return Store.ok(r);
			}
		});
		// DHCX: a load bill's waybills awaiting arrival here, in waybill_info.
		methods.put("DHCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject ld = arrivingBill(store, (JSONObject) params);
				if (ld == null) {
					return Store.fail("装车单不存在");
				}
				return Store.ok(new JSONObject().put("waybill_info", Store.array(arriving(store, ld))));
			}
		});
		// DHQR: arrival (4) or transit (3) with the arrival status, at this branch.
		methods.put("DHQR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject ld = arrivingBill(store, p);
				if (ld == null) {
					return Store.fail("装车单不存在");
				}
				List<JSONObject> waiting = arriving(store, ld);
				JSONArray info = entries(p);
				for (int i = 0; i < info.length(); i++) {
					JSONObject e = info.getJSONObject(i);
					if (!waiting.contains(store.waybills.get(e.optString("w_bill_no")))
							|| !e.optString("w_status").matches("[34]") || !e.optString("w_arrival_status").matches("[123]")) {
						return Store.fail("运单" + e.optString("w_bill_no") + "不能确认到货");
					}
				}
				for (int i = 0; i < info.length(); i++) {
					JSONObject e = info.getJSONObject(i);
					JSONObject w = store.waybills.get(e.getString("w_bill_no"));
					w.put("w_status", e.getString("w_status"));
					w.put("w_arrival_status", e.getString("w_arrival_status"));
					w.put("w_arrival_time", Store.now());
					w.put("u_arrival_account", p.getString("u_account"));
				}
				return Store.ok(null);
			}
		});
		// TTHCX: waybills arrived at this branch and awaiting pickup.
		methods.put("TTHCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				return Store.ok(Store.array(here(store, p, "4", "w_bill_no", "w_consignee", "w_consignee_phone")));
			}
		});
		// TTHQR: picked up (5) or refused (6).
		methods.put("TTHQR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				JSONArray info = entries(p);
				for (int i = 0; i < info.length(); i++) {
					JSONObject e = info.getJSONObject(i);
					JSONObject w = store.waybills.get(e.optString("w_bill_no"));
					if (w == null || !acc.equals(w.getString("u_arrival_account")) || !"4".equals(w.getString("w_status"))
							|| !e.optString("w_status").matches("[56]")) {
						return Store.fail("运单" + e.optString("w_bill_no") + "不能提货或拒提");
					}
				}
				for (int i = 0; i < info.length(); i++) {
					JSONObject e = info.getJSONObject(i);
					JSONObject w = store.waybills.get(e.getString("w_bill_no"));
					w.put("w_status", e.getString("w_status"));
					w.put("w_take_refuse_time", Store.now());
				}
				return Store.ok(null);
			}
		});
		// HSHDCX: damaged (1) or lost (2) waybills: to file here ("1") or claims to decide as sender ("2").
		methods.put("HSHDCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				String acc = Store.need(p, "u_account");
				String status = Store.need(p, "w_arrival_status");
				String no = p.optString("w_bill_no").trim();
				JSONArray r = new JSONArray();
				for (JSONObject w : store.waybills.values()) {
					if (!status.equals(w.getString("w_arrival_status")) || !w.getString("w_bill_no").contains(no)) {
						continue;
					}
					JSONObject dl = claim(store, w);
					boolean pending = dl != null && dl.getString("dl_start_is_agree_return").length() == 0;
					if (pending && acc.equals(w.getString("u_account"))) {
						r.put(new JSONObject(w.toString()).put("account_type", "2"));
					} else if (!pending && acc.equals(w.getString("u_arrival_account"))
							&& (dl == null || "0".equals(dl.getString("dl_start_is_agree_return")))) {
						r.put(new JSONObject(w.toString()).put("account_type", "1"));
					}
				}
				return Store.ok(r);
			}
		});
		// HSHDCL: the arrival branch files a claim; the proposed COD is kept as dl_new_agency_cost.
		methods.put("HSHDCL", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject w = store.waybills.get(Store.need(p, "w_bill_no"));
				if (w == null || !w.getString("u_arrival_account").equals(Store.need(p, "u_account"))) {
					return Store.fail("运单不存在");
				}
				JSONObject old = claim(store, w);
				String status = Store.need(p, "w_arrival_status");
				if (!status.matches("[12]") || old != null && !"0".equals(old.getString("dl_start_is_agree_return"))) {
					return Store.fail("该运单不能提交货损货丢处理");
				}
				JSONObject dl = new JSONObject().put("dl_id", store.nextId()).put("w_bill_no", w.getString("w_bill_no"))
						.put("w_arrival_status", status)
						.put("dl_oraginal_agency_cost", p.optString("dl_oraginal_agency_cost", w.getString("w_agency_cost")))
						.put("dl_new_agency_cost", Store.need(p, "w_agency_cost"));
				for (String k : new String[] {"dl_start_compensation", "dl_arrival_compensation", "dl_total_compensation"}) {
					dl.put(k, Store.need(p, k));
					num(dl, k);
				}
				num(dl, "dl_new_agency_cost");
				dl.put("dl_compensation_explan", p.optString("dl_compensation_explan").trim());
				dl.put("dl_goods_is_return", "0".equals(p.optString("dl_goods_is_return")) ? "0" : "1");
				dl.put("dl_start_is_agree_return", "");
				dl.put("w_transport_cost", w.getString("w_transport_cost"));
				store.claims.add(dl);
				w.put("w_arrival_status", status);
				w.put("dl_id", dl.getString("dl_id"));
				return Store.ok(null);
			}
		});
		// HSHDQRXQ: a pending claim on one of the sender's waybills.
		methods.put("HSHDQRXQ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject dl = pendingClaim(store, (JSONObject) params);
				return dl == null ? Store.fail("货损货丢单不存在") : Store.ok(dl);
			}
		});
		// HSHDQR: the sender agrees (COD changed, goods returned or kept) or disagrees (branch may file again).
		methods.put("HSHDQR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject dl = pendingClaim(store, p);
				String agree = p.optString("dl_start_is_agree_return");
				if (dl == null || !agree.matches("[01]")) {
					return Store.fail("货损货丢单不存在");
				}
				dl.put("dl_start_is_agree_return", agree);
				if ("1".equals(agree)) {
					JSONObject w = store.waybills.get(dl.getString("w_bill_no"));
					w.put("w_agency_cost", dl.getString("dl_new_agency_cost"));
					boolean back = "1".equals(dl.getString("dl_goods_is_return"));
					w.put("w_abnormal_process_mode", back ? "1" : "3");
					if (back) {
						w.put("w_status", "7");
					}
				}
				return Store.ok(null);
			}
		});
		// JTHCX: refused waybills at this branch.
		methods.put("JTHCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				return Store.ok(Store.array(here(store, (JSONObject) params, "6", "w_bill_no")));
			}
		});
		// JTHTH: refused goods go back to the shipper (7) for the new freight.
		methods.put("JTHTH", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject w = refused(store, p);
				if (w == null) {
					return Store.fail("拒提货运单不存在");
				}
				JSONObject cost = new JSONObject().put("w_transport_cost", Store.need(p, "w_transport_cost"));
				double total = num(w, "w_total_cost") - num(w, "w_transport_cost") + num(cost, "w_transport_cost");
				w.put("w_transport_cost", cost.getString("w_transport_cost"));
				w.put("w_total_cost", new DecimalFormat("0.00").format(total));
				w.put("w_abnormal_process_mode", "1");
				w.put("w_status", "7");
				return Store.ok(null);
			}
		});
		// JTHXMJ: refused goods go to a new buyer with a new COD, awaiting pickup again (4).
		methods.put("JTHXMJ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store store, Object params) throws Exception {
				JSONObject p = (JSONObject) params;
				JSONObject w = refused(store, p);
				if (w == null) {
					return Store.fail("拒提货运单不存在");
				}
				JSONObject c = new JSONObject().put("w_agency_cost", Store.need(p, "w_agency_cost"));
				num(c, "w_agency_cost");
				w.put("w_consignee", Store.need(p, "w_consignee"));
				w.put("w_consignee_phone", Store.need(p, "w_consignee_phone"));
				w.put("w_consignee_address", p.optString("w_consignee_address").trim());
				w.put("w_agency_cost", c.getString("w_agency_cost"));
				w.put("w_capital_cost", p.optString("w_capital_cost").trim());
				w.put("w_abnormal_process_mode", "2");
				w.put("w_status", "4");
				return Store.ok(null);
			}
		});
	}

	/** LSZCDXQ / LSPHDXQ: one of the account's bills of a type. */
	private static class Detail implements StandInServer.Method {
		private final String mType;

		Detail(String type) {
			mType = type;
		}

		@Override
		public JSONObject call(Store store, Object params) throws Exception {
			JSONObject p = (JSONObject) params;
			JSONObject ld = store.loadBills.get(Store.need(p, "ld_bill_no"));
			if (ld == null || !ld.getString("u_account").equals(Store.need(p, "u_account"))
					|| !mType.equals(ld.getString("ld_type"))) {
				return Store.fail("单据不存在");
			}
			return Store.ok(ld);
		}
	}

	/** The amount under key of o, checked to be a number ("" counts as 0). */
	static double num(JSONObject o, String key) {
		String v = o.optString(key).trim();
		try {
			return v.length() == 0 ? 0 : Double.parseDouble(v);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + "不是有效的数字");
		}
	}

	/** Whether every non-blank filter key of p equals the waybill's value. */
	static boolean match(JSONObject w, JSONObject p, String... keys) {
		for (String k : keys) {
			String v = p.optString(k).trim();
			if (v.length() > 0 && !v.equals(w.optString(k))) {
				return false;
			}
		}
		return true;
	}

	/** Entered here (1), or confirmed in transit here (3): free to load at acc. */
	static boolean loadable(JSONObject w, String acc) {
		String s = w.optString("w_status");
		return "1".equals(s) && acc.equals(w.optString("u_account")) || "3".equals(s) && acc.equals(w.optString("u_arrival_account"));
	}

	/** The waybills named by the array p[key], each known; at least one. */
	static List<JSONObject> waybills(Store store, JSONObject p, String key) {
		JSONArray a = p.optJSONArray(key);
		if (a == null || a.length() == 0) {
			throw new IllegalArgumentException("请选择运单");
		}
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			JSONObject w = store.waybills.get(a.optString(i));
			if (w == null) {
				throw new IllegalArgumentException("运单" + a.optString(i) + "不存在");
			}
			r.add(w);
		}
		return r;
	}

	/** The waybill_info entries of DHQR / TTHQR; at least one. */
	static JSONArray entries(JSONObject p) {
		JSONArray a = p.optJSONArray("waybill_info");
		if (a == null || a.length() == 0) {
			throw new IllegalArgumentException("请选择运单");
		}
		return a;
	}

	/** A client of acc of the type, found by phone or made, updated with the non-blank values; its id. */
	static String client(Store store, String acc, String type, String name, String phone, String address,
			String bank, String payee, String bankAccount) throws Exception {
		JSONObject c = null;
		for (JSONObject o : UserMethods.mine(store.clients, acc)) {
			if (type.equals(o.getString("c_type")) && phone.equals(o.getString("c_link_phone"))) {
				c = o;
			}
		}
		if (c == null) {
			c = new JSONObject();
			for (String k : UserMethods.KEYS[0]) {
				c.put(k, "");
			}
			c.put("c_id", store.nextId()).put("u_account", acc).put("c_type", type).put("c_link_phone", phone).put("c_level", "1");
			store.clients.add(c);
		}
		String[] keys = {"c_name", "c_link_man", "c_address", "c_bank", "c_payee", "c_bank_account"};
		String[] values = {name, name, address, bank, payee, bankAccount};
		for (int i = 0; i < keys.length; i++) {
			if (values[i].length() > 0) {
				c.put(keys[i], values[i]);
			}
		}
		return c.getString("c_id");
	}

	/** A new bill of acc (not yet stored) with the required keys of p, numbered <user>-<5 digits>. */
	static JSONObject newBill(Store store, String acc, String type, JSONObject p, String[] keys) throws Exception {
		JSONObject ld = new JSONObject();
		for (String k : keys) {
			ld.put(k, Store.need(p, k));
		}
		String prefix = Store.base(acc) + "-";
		int n = 1;
		for (String no : store.loadBills.keySet()) {
			if (no.startsWith(prefix)) {
				n++;
			}
		}
		ld.put("ld_bill_no", prefix + String.format("%05d", n));
		ld.put("ld_type", type);
		ld.put("u_account", acc);
		ld.put("ld_loading_date", Store.now());
		ld.put("ld_remarks", p.optString("ld_remarks").trim());
		ld.put(BILLS, new JSONArray());
		return ld;
	}

	/** Puts p's waybills on the bill (status 2) and stores the bill; a fail reply if one can't go. */
	static JSONObject attach(Store store, String acc, JSONObject ld, JSONObject p) throws Exception {
		List<JSONObject> ws = waybills(store, p, "w_bill_no");
		for (JSONObject w : ws) {
			if (!loadable(w, acc)) {
				return Store.fail("运单" + w.getString("w_bill_no") + "不能装车");
			}
			if ("2".equals(ld.getString("ld_type")) && num(w, "w_agency_cost") != 0) {
				return Store.fail("运单" + w.getString("w_bill_no") + "含有代收货款，不能配货");
			}
		}
		for (JSONObject w : ws) {
			w.put("w_status", "2");
			w.put("ld_bill_no", ld.getString("ld_bill_no"));
			ld.getJSONArray(BILLS).put(w.getString("w_bill_no"));
		}
		store.loadBills.put(ld.getString("ld_bill_no"), ld);
		return null;
	}

	/** The waybills now on the bill (a waybill reloaded in transit is on its newer bill). */
	static List<JSONObject> on(Store store, JSONObject ld) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		JSONArray a = ld.getJSONArray(BILLS);
		for (int i = 0; i < a.length(); i++) {
			JSONObject w = store.waybills.get(a.getString(i));
			if (w != null && ld.getString("ld_bill_no").equals(w.getString("ld_bill_no"))) {
				r.add(w);
			}
		}
		return r;
	}

	/** Whether no waybill on the bill has moved past dispatch. */
	static boolean open(Store store, JSONObject ld) throws Exception {
		for (JSONObject w : on(store, ld)) {
			if (!"2".equals(w.getString("w_status"))) {
				return false;
			}
		}
		return true;
	}

	/** p's bill of the type, owned by p's account and open, or null. */
	static JSONObject mineOpen(Store store, JSONObject p, String type) throws Exception {
		JSONObject ld = store.loadBills.get(Store.need(p, "ld_bill_no"));
		return ld != null && ld.getString("u_account").equals(Store.need(p, "u_account"))
				&& type.equals(ld.getString("ld_type")) && open(store, ld) ? ld : null;
	}

	/** p's load bill when it was sent to p's account, or null. */
	static JSONObject arrivingBill(Store store, JSONObject p) {
		JSONObject ld = store.loadBills.get(Store.need(p, "ld_bill_no"));
		return ld != null && Store.need(p, "u_account").equals(ld.optString("ld_arrival_account")) ? ld : null;
	}

	/** The bill's waybills still dispatched (2), awaiting arrival. */
	static List<JSONObject> arriving(Store store, JSONObject ld) throws Exception {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject w : on(store, ld)) {
			if ("2".equals(w.getString("w_status"))) {
				r.add(w);
			}
		}
		return r;
	}

	/** Waybills arrived at p's account in the status, filtered by p's non-blank keys. */
	static List<JSONObject> here(Store store, JSONObject p, String status, String... filters) {
		String acc = Store.need(p, "u_account");
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject w : store.waybills.values()) {
			if (acc.equals(w.optString("u_arrival_account")) && status.equals(w.optString("w_status")) && match(w, p, filters)) {
				r.add(w);
			}
		}
		return r;
	}

	/** p's waybill when refused (6) at p's account, or null. */
	static JSONObject refused(Store store, JSONObject p) throws Exception {
		JSONObject w = store.waybills.get(Store.need(p, "w_bill_no"));
		return w != null && "6".equals(w.getString("w_status"))
				&& w.getString("u_arrival_account").equals(Store.need(p, "u_account")) ? w : null;
	}

	/** The waybill's latest claim, or null. */
	static JSONObject claim(Store store, JSONObject w) {
		for (JSONObject dl : store.claims) {
			if (dl.optString("dl_id").equals(w.optString("dl_id"))) {
				return dl;
			}
		}
		return null;
	}

	/** p's claim (dl_id, w_bill_no) when undecided and on a waybill p's account sent, or null. */
	static JSONObject pendingClaim(Store store, JSONObject p) throws Exception {
		JSONObject w = store.waybills.get(Store.need(p, "w_bill_no"));
		JSONObject dl = w == null ? null : claim(store, w);
		return dl != null && dl.getString("dl_id").equals(Store.need(p, "dl_id"))
				&& dl.getString("dl_start_is_agree_return").length() == 0
				&& w.getString("u_account").equals(Store.need(p, "u_account")) ? dl : null;
	}
}
