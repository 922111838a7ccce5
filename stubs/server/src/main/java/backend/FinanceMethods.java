/*
 * Answers finance request codes from the records kept in a Store. register puts one Method per
 * code into the given map, and each call reads or changes the Store's waybills, load bills, claims
 * and non-operating items. The statistics and their drill-downs share figure, which picks the
 * records behind one code for an account within a 14-digit period; sum then adds their amounts
 * through the AMOUNTS map. Bad input either returns Store.fail with a message or makes a helper
 * throw IllegalArgumentException. HKJS, YSJS, YFJS and YYWSZZF check all the given records before
 * changing any of them.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN of the backend's Finance methods (see StandInServer): COD payout, branch settlement of
 * load bills, monthly/receipt-pay collection, non-operating items, receivables/payables and the
 * statistics with their drill-downs, all computed from the records in the Store.
 */
class FinanceMethods {
	/** YWTJ fields and their drill-down codes (YWDJCX "type"), shipper side then consignee side. */
	private static final String[] SHIPPER_FIELDS = {"waybills", "loading_delivery", "loading_distribution",
			"no_loading", "void_bills", "damage_goods", "lose_goods", "refuse_take_goods"};
	private static final String[] SHIPPER_CODES = {"YDLR", "YZC", "ZCPH", "WZC", "ZFDJ", "BDHS", "BDHD", "BDJTH"};
	private static final String[] CONSIGNEE_FIELDS = {"arrival_confirmation", "transit_goods", "taked",
			"damage_goods", "lose_goods", "refuse_take_goods"};
	private static final String[] CONSIGNEE_CODES = {"DHQR", "ZZHW", "YTH", "WDHS", "WDHD", "WDJTH"};
	/** CWTJ drill-down codes (CWDJCX "type") and the record field each amount sums. */
	private static final Map<String, String> AMOUNTS = new HashMap<String, String>();
	/** Codes whose records are load bills, not waybills. */
	private static final List<String> LOAD_CODES = Arrays.asList("YZC", "ZCPH", "BDJSFY", "WDJSFY", "JYF", "ZXF", "YF", "GLF");

	static {
		String[] codes = {"XF", "BDDF", "YJ", "HDF", "WDDFYS", "WDDFYJS", "BDDSYJS", "BDDSYFF", "BDDSDF", "WDDSYS",
				"WDDSYJS", "DSFWF", "BDPCJE", "WDPCJE", "BDJSFY", "WDJSFY", "JYF", "ZXF", "YF", "GLF"};
		String[] keys = {"w_total_cost", "w_total_cost", "w_total_cost", "w_total_cost", "w_total_cost",
				"w_total_cost", "w_agency_cost", "w_agency_cost", "w_agency_cost", "w_agency_cost", "w_agency_cost",
				"w_service_cost", "dl_start_compensation", "dl_arrival_compensation", "ld_settlement_cost",
				"ld_settlement_cost", "ld_oil_cost", "ld_loading_cost", "ld_transport_cost", "ld_toll"};
		for (int i = 0; i < codes.length; i++) {
			AMOUNTS.put(codes[i], keys[i]);
		}
	}

	static void register(Map<String, StandInServer.Method> methods) {
		// HKCX: my picked-up waybills whose collected COD is not yet paid to the shipper.
		methods.put("HKCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String billNo = p.optString("w_bill_no").trim();
				String shipper = p.optString("w_shipper").trim();
				List<JSONObject> out = new ArrayList<JSONObject>();
				for (JSONObject w : s.waybills.values()) {
					if (acc.equals(w.optString("u_account")) && codUnpaid(w)
							&& (billNo.length() == 0 || billNo.equals(w.optString("w_bill_no")))
							&& (shipper.length() == 0 || shipper.equals(w.optString("w_shipper"))
									|| shipper.equals(w.optString("w_shipper_phone")))) {
						out.add(w);
					}
				}
				return Store.ok(Store.array(out));
			}
		});
		// HKJS: pays out the COD of the given waybills (all must be listed by HKCX).
		methods.put("HKJS", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				List<JSONObject> bills = myWaybills(s, account(p), list(p, "w_bill_no"));
				for (JSONObject w : bills) {
					if (!codUnpaid(w)) {
						return Store.fail("运单" + w.optString("w_bill_no") + "没有待发放的代收货款");
					}
				}
				for (JSONObject w : bills) {
					w.put("w_agency_cost_is_pay", "1");
					w.put("w_agency_cost_pay_time", Store.now());
				}
				return Store.ok(null);
			}
		});
		// WDJSCX: load bills I sent or receive that are not branch-settled yet.
		methods.put("WDJSCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String no = p.optString("ld_bill_no").trim();
				List<JSONObject> out = new ArrayList<JSONObject>();
				for (JSONObject ld : s.loadBills.values()) {
					if ("1".equals(ld.optString("ld_type")) && party(ld, acc)
							&& !"1".equals(ld.optString("ld_is_confirm_settlement"))
							&& ld.optString("ld_bill_no").contains(no)) {
						out.add(ld);
					}
				}
				return Store.ok(Store.array(out));
			}
		});
		// WDJSXQ: the waybills still to be picked up, or the totals and the settlement state.
		methods.put("WDJSXQ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				JSONObject ld = loadBill(s, account(p), p.optString("ld_bill_no"));
				JSONObject r = new JSONObject();
				JSONArray open = new JSONArray();
				int count = 0;
				double transport = 0, arrivalPay = 0, agency = 0;
				for (JSONObject w : waybillsOn(s, ld)) {
					if (!taken(w)) {
						JSONObject row = new JSONObject();
						row.put("w_bill_no", w.optString("w_bill_no"));
						row.put("w_arrival_time", w.optString("w_arrival_time"));
						row.put("w_consignee_phone", w.optString("w_consignee_phone"));
						open.put(row);
					}
					count++;
					transport += num(w, "w_transport_cost");
					arrivalPay += "2".equals(w.optString("w_payment_type")) ? num(w, "w_total_cost") : 0;
					agency += num(w, "w_agency_cost");
				}
				if (open.length() > 0) {
					r.put("is_all_take", "0");
					r.put("waybills_info", open);
					return Store.ok(r);
				}
				r.put("is_all_take", "1");
				r.put("ld_bill_no", ld.optString("ld_bill_no"));
				r.put("u_account", ld.optString("u_account"));
				r.put("ld_arrival_account", ld.optString("ld_arrival_account"));
				r.put("waybills_total", String.valueOf(count));
				r.put("transport_cost_total", money(transport));
				r.put("arrival_pay_total", money(arrivalPay));
				r.put("agency_cost_total", money(agency));
				r.put("is_launch_settlement", launched(ld) ? "1" : "0");
				if (launched(ld)) {
					for (String k : new String[] {"ld_settlement_mode", "ld_settlement_rule", "ld_settlement_cost",
							"ld_after_settlement", "ld_launch_account"}) {
						r.put(k, ld.optString(k));
					}
				}
				return Store.ok(r);
			}
		});
		// WDJSFQQR: one side launches the branch settlement of a fully picked-up load bill.
		methods.put("WDJSFQQR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				JSONObject ld = loadBill(s, acc, p.optString("ld_bill_no"));
				if (!"1".equals(ld.optString("ld_type"))) {
					return Store.fail("配货单不参与网点结算");
				}
				if ("1".equals(ld.optString("ld_is_confirm_settlement")) || launched(ld)) {
					return Store.fail("该装车单已发起或已完成结算");
				}
				for (JSONObject w : waybillsOn(s, ld)) {
					if (!taken(w)) {
						return Store.fail("装车单还有运单未提货");
					}
				}
				int mode = Integer.parseInt(p.optString("ld_settlement_mode").trim());
				double rule = amount(p, "ld_settlement_rule");
				if (mode < 1 || rule < 0 || (mode > 1 && rule > 100)) {
					return Store.fail("结算规则有误");
				}
				amount(p, "ld_settlement_cost");
				amount(p, "ld_after_settlement");
				for (String k : new String[] {"ld_settlement_mode", "ld_settlement_rule", "ld_settlement_cost",
						"ld_after_settlement"}) {
					ld.put(k, p.optString(k).trim());
				}
				ld.put("is_launch_settlement", "1");
				ld.put("ld_launch_account", acc);
				ld.remove("ld_is_confirm_settlement");
				return Store.ok(null);
			}
		});
		// DFWDQR: the other side agrees (settles the load bill and its waybills) or disagrees.
		methods.put("DFWDQR", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				JSONObject ld = loadBill(s, acc, p.optString("ld_bill_no"));
				String confirm = p.optString("ld_is_confirm_settlement");
				if (!launched(ld) || "1".equals(ld.optString("ld_is_confirm_settlement"))) {
					return Store.fail("该装车单没有待确认的结算");
				}
				if (acc.equals(ld.optString("ld_launch_account"))) {
					return Store.fail("须由对方网点确认结算");
				}
				if ("1".equals(confirm)) {
					String time = Store.now();
					ld.put("ld_is_confirm_settlement", "1");
					ld.put("ld_branch_settlement", money(num(ld, "ld_after_settlement")));
					ld.put("ld_branch_settlement_time", time);
					for (JSONObject w : waybillsOn(s, ld)) {
						w.put("w_is_branch_settlement", "1");
						w.put("w_branch_settlement_time", time);
					}
				} else if ("0".equals(confirm)) {
					ld.put("ld_is_confirm_settlement", "0");
					ld.put("is_launch_settlement", "0");
					ld.remove("ld_launch_account");
				} else {
					return Store.fail("ld_is_confirm_settlement 应为 1 或 0");
				}
				return Store.ok(null);
			}
		});
		// HDYJCX: count and total of a shipper's unsettled monthly / receipt-pay waybills.
		methods.put("HDYJCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				return Store.ok(totals(monthly(s, req(params))));
			}
		});
		methods.put("HDYJXQ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				return Store.ok(Store.array(monthly(s, req(params))));
			}
		});
		// HDYJJS: marks those waybills' freight as received.
		methods.put("HDYJJS", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				List<JSONObject> bills = monthly(s, req(params));
				if (bills.isEmpty()) {
					return Store.fail("没有可结算的运单");
				}
				JSONObject r = totals(bills);
				for (JSONObject w : bills) {
					w.put("w_is_income", "1");
					w.put("w_income_time", Store.now());
				}
				return Store.ok(r);
			}
		});
		// YYWSZCX: one page of my non-voided items of a type in a date range.
		methods.put("YYWSZCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String type = itemType(p.optString("ie_type"));
				String[] range = range(p, "ie_start_date", "ie_end_date");
				List<JSONObject> all = items(s, account(p), type, range[0], range[1]);
				int start = Integer.parseInt(p.optString("start_row", "0"));
				int rows = Integer.parseInt(p.optString("rows", "20"));
				if (start < 0 || rows <= 0) {
					return Store.fail("分页参数有误");
				}
				return Store.ok(Store.array(all.subList(Math.min(start, all.size()), Math.min(start + rows, all.size()))));
			}
		});
		// YYWSZXZ: records the items of ie_info.
		methods.put("YYWSZXZ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				JSONArray info = p.optJSONArray("ie_info");
				if (info == null || info.length() == 0) {
					return Store.fail("缺少营业外收支项目");
				}
				List<JSONObject> created = new ArrayList<JSONObject>();
				for (int i = 0; i < info.length(); i++) {
					JSONObject ie = info.getJSONObject(i);
					String name = ie.optString("ie_name").trim();
					String operator = ie.optString("ie_operator").trim();
					if (name.length() == 0 || operator.length() == 0 || amount(ie, "ie_amount") < 0) {
						return Store.fail("项目名称、金额和经办人不能为空");
					}
					JSONObject item = new JSONObject();
					item.put("u_account", acc);
					item.put("ie_type", itemType(ie.optString("ie_type")));
					item.put("ie_name", name);
					item.put("ie_amount", money(amount(ie, "ie_amount")));
					item.put("ie_operator", operator);
					item.put("ie_remarks", ie.optString("ie_remarks"));
					created.add(item);
				}
				for (JSONObject item : created) {
					item.put("ie_id", s.nextId());
					item.put("ie_time", Store.now());
					item.put("ie_is_void", "0");
					s.items.add(item);
				}
				return Store.ok(Store.array(created));
			}
		});
		// YYWSZZF: voids my items by ie_id.
		methods.put("YYWSZZF", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (String id : list(p, "ie_bills")) {
					JSONObject hit = null;
					for (JSONObject item : s.items) {
						if (id.equals(item.optString("ie_id")) && acc.equals(item.optString("u_account"))
								&& !"1".equals(item.optString("ie_is_void"))) {
							hit = item;
						}
					}
					if (hit == null) {
						return Store.fail("营业外收支项目不存在或已作废: " + id);
					}
					found.add(hit);
				}
				for (JSONObject item : found) {
					item.put("ie_is_void", "1");
					item.put("ie_void_time", Store.now());
				}
				return Store.ok(null);
			}
		});
		// YWTJ: business counts of the period, shipper and consignee side.
		methods.put("YWTJ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String[] t = range(p, "startTime", "endTime");
				JSONObject shipper = new JSONObject();
				for (int i = 0; i < SHIPPER_CODES.length; i++) {
					shipper.put(SHIPPER_FIELDS[i], String.valueOf(figure(s, acc, SHIPPER_CODES[i], t[0], t[1]).size()));
				}
				JSONObject consignee = new JSONObject();
				for (int i = 0; i < CONSIGNEE_CODES.length; i++) {
					consignee.put(CONSIGNEE_FIELDS[i], String.valueOf(figure(s, acc, CONSIGNEE_CODES[i], t[0], t[1]).size()));
				}
				JSONObject r = new JSONObject();
				r.put("shipper", shipper);
				r.put("consignee", consignee);
				return Store.ok(r);
			}
		});
		// YWDJCX: the records behind one YWTJ count.
		methods.put("YWDJCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String type = p.optString("type");
				if (!Arrays.asList(SHIPPER_CODES).contains(type) && !Arrays.asList(CONSIGNEE_CODES).contains(type)) {
					return Store.fail("未知的统计类型: " + type);
				}
				return Store.ok(drillDown(s, p, type));
			}
		});
		// CWTJ: the period's money figures; voided items and waybills never count.
		methods.put("CWTJ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String[] t = range(p, "startTime", "endTime");
				String a = t[0], b = t[1];
				JSONObject shipper = new JSONObject();
				shipper.put("has_paid", sum(s, acc, "XF", a, b));
				shipper.put("arrival_pay", sum(s, acc, "BDDF", a, b));
				shipper.put("month_pay", sum(s, acc, "YJ", a, b));
				shipper.put("return_pay", sum(s, acc, "HDF", a, b));
				shipper.put("s_agency_cost", pair("settled", sum(s, acc, "BDDSYJS", a, b),
						"paid_shipper", sum(s, acc, "BDDSYFF", a, b)).put("advance_payment", sum(s, acc, "BDDSDF", a, b)));
				shipper.put("service_cost", sum(s, acc, "DSFWF", a, b));
				shipper.put("settlement_cost", sum(s, acc, "BDJSFY", a, b));
				shipper.put("compensation", sum(s, acc, "BDPCJE", a, b));
				JSONObject consignee = new JSONObject();
				consignee.put("arrival_pay", pair("received", sum(s, acc, "WDDFYS", a, b), "settled", sum(s, acc, "WDDFYJS", a, b)));
				consignee.put("c_agency_cost", pair("received", sum(s, acc, "WDDSYS", a, b), "settled", sum(s, acc, "WDDSYJS", a, b)));
				consignee.put("settlement_cost", sum(s, acc, "WDJSFY", a, b));
				consignee.put("compensation", sum(s, acc, "WDPCJE", a, b));
				JSONObject other = new JSONObject();
				other.put("oil_cost", sum(s, acc, "JYF", a, b));
				other.put("loading_cost", sum(s, acc, "ZXF", a, b));
				other.put("transport_cost", sum(s, acc, "YF", a, b));
				other.put("toll", sum(s, acc, "GLF", a, b));
				JSONObject r = new JSONObject();
				r.put("shipper", shipper);
				r.put("consignee", consignee);
				r.put("income_expenditure", pair("income", itemSum(s, acc, "1", a, b), "expenditure", itemSum(s, acc, "2", a, b)));
				r.put("other_cost", other);
				return Store.ok(r);
			}
		});
		// CWDJCX: the waybills or load bills behind one CWTJ amount.
		methods.put("CWDJCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String type = p.optString("type");
				if (!AMOUNTS.containsKey(type)) {
					return Store.fail("未知的统计类型: " + type);
				}
				return Store.ok(drillDown(s, p, type));
			}
		});
		// YYWDJCX: the non-operating items behind CWTJ income ("1") or expenditure ("2").
		methods.put("YYWDJCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String[] t = range(p, "startTime", "endTime");
				return Store.ok(Store.array(items(s, account(p), itemType(p.optString("type")), t[0], t[1])));
			}
		});
		// ZCDHCX: the waybills on one load bill I sent or receive.
		methods.put("ZCDHCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				JSONArray out = new JSONArray();
				for (JSONObject w : waybillsOn(s, loadBill(s, account(p), p.optString("ld_bill_no")))) {
					out.put(waybillRow(w));
				}
				return Store.ok(out);
			}
		});
		// MRLS: today's journal: goods sent, goods picked up, non-operating income and expense.
		methods.put("MRLS", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				String acc = account(req(params));
				String a = Store.now().substring(0, 8) + "000000", b = Store.now().substring(0, 8) + "235959";
				JSONObject r = new JSONObject();
				r.put("deliver_goods", pair("bill_quantity", String.valueOf(figure(s, acc, "YDLR", a, b).size()),
						"has_paid", sum(s, acc, "XF", a, b)));
				r.put("pick_up_goods", pair("bill_quantity", String.valueOf(figure(s, acc, "YTH", a, b).size()),
						"arrive_pay", sum(s, acc, "WDDFYS", a, b)).put("agency_cost", sum(s, acc, "WDDSYS", a, b)));
				r.put("nonbusiness_income", pair("income_summary", itemSum(s, acc, "1", a, b), null, null));
				r.put("nonbusiness_expenditure", pair("expenditure_summary", itemSum(s, acc, "2", a, b), null, null));
				return Store.ok(r);
			}
		});
		// MRLSXQ: one page of today's rows of a journal line (detail_type 1-4).
		methods.put("MRLSXQ", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String a = Store.now().substring(0, 8) + "000000", b = Store.now().substring(0, 8) + "235959";
				int type = p.getInt("detail_type");
				List<JSONObject> rows = new ArrayList<JSONObject>();
				if (type == 1 || type == 2) {
					for (JSONObject w : figure(s, acc, type == 1 ? "YDLR" : "YTH", a, b)) {
						rows.add(pair("w_bill_no", w.optString("w_bill_no"), "w_total_cost", w.optString("w_total_cost"))
								.put("w_goods_quantity", quantity(w)));
					}
				} else if (type == 3 || type == 4) {
					for (JSONObject item : items(s, acc, type == 3 ? "1" : "2", a, b)) {
						rows.add(pair("ie_name", item.optString("ie_name"), "ie_amount", item.optString("ie_amount"))
								.put("ie_oprator", item.optString("ie_operator")));
					}
				} else {
					return Store.fail("未知的流水类型: " + type);
				}
				int start = Integer.parseInt(p.optString("start_row", "0"));
				int size = Integer.parseInt(p.optString("rows", "10"));
				return Store.ok(Store.array(rows.subList(Math.min(start, rows.size()), Math.min(start + size, rows.size()))));
			}
		});
		// TJFX: the period's counts, receivables, payables and COD money.
		methods.put("TJFX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String[] t = range(p, "start_date", "end_date");
				String a = t[0], b = t[1];
				double sentSettled = 0, gotSettled = 0, forfeit = 0;
				for (JSONObject ld : s.loadBills.values()) {
					if ("1".equals(ld.optString("ld_is_confirm_settlement")) && in(ld, "ld_branch_settlement_time", a, b)) {
						sentSettled += acc.equals(ld.optString("u_account")) ? num(ld, "ld_branch_settlement") : 0;
						gotSettled += acc.equals(ld.optString("ld_arrival_account")) ? num(ld, "ld_branch_settlement") : 0;
					}
					forfeit += acc.equals(ld.optString("u_account")) && in(ld, "ld_loading_date", a, b) ? num(ld, "ld_forfeit") : 0;
				}
				JSONObject r = new JSONObject();
				r.put("deliver_goods_quantity", String.valueOf(figure(s, acc, "YDLR", a, b).size()));
				r.put("receive_goods_quantity", String.valueOf(figure(s, acc, "DHQR", a, b).size()));
				r.put("demage_goods_quantity", String.valueOf(figure(s, acc, "BDHS", a, b).size() + figure(s, acc, "WDHS", a, b).size()));
				r.put("lost_goods", String.valueOf(figure(s, acc, "BDHD", a, b).size() + figure(s, acc, "WDHD", a, b).size()));
				JSONObject due = pair("has_paid", sum(s, acc, "XF", a, b), "arrive_pay", sum(s, acc, "BDDF", a, b));
				due.put("monthly_pay", sum(s, acc, "YJ", a, b)).put("return_pay", sum(s, acc, "HDF", a, b));
				due.put("w_branch_settlement", money(sentSettled)).put("w_service_cost", sum(s, acc, "DSFWF", a, b));
				due.put("nonbusiness_income", itemSum(s, acc, "1", a, b));
				JSONObject out = pair("ld_oil_cost", sum(s, acc, "JYF", a, b), "ld_loading_cost", sum(s, acc, "ZXF", a, b));
				out.put("ld_transport_cost", sum(s, acc, "YF", a, b)).put("ld_toll", sum(s, acc, "GLF", a, b));
				out.put("ld_forfeit", money(forfeit)).put("ld_branch_settlement", money(gotSettled));
				out.put("nonbusiness_expenditure", itemSum(s, acc, "2", a, b));
				r.put("receivable", due);
				r.put("payable", out);
				r.put("agency_cost", pair("has_received", sum(s, acc, "WDDSYS", a, b), "has_paid", sum(s, acc, "BDDSYFF", a, b)));
				return Store.ok(r);
			}
		});
		// YSCX: my waybills whose COD service fee is not yet received, by waybill or load bill.
		methods.put("YSCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				String no = p.optString("w_bill_no").trim();
				String ldNo = p.optString("ld_bill_no").trim();
				List<JSONObject> on = ldNo.length() == 0 ? null : waybillsOn(s, loadBill(s, acc, ldNo));
				List<JSONObject> out = new ArrayList<JSONObject>();
				for (JSONObject w : s.waybills.values()) {
					if (acc.equals(w.optString("u_account")) && serviceDue(w)
							&& (no.length() == 0 || no.equals(w.optString("w_bill_no")))
							&& (on == null || on.contains(w))) {
						out.add(w);
					}
				}
				return Store.ok(Store.array(out));
			}
		});
		methods.put("YSJS", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				List<JSONObject> bills = myWaybills(s, account(p), list(p, "w_bill_no"));
				for (JSONObject w : bills) {
					if (!serviceDue(w)) {
						return Store.fail("运单" + w.optString("w_bill_no") + "没有待收的代收手续费");
					}
				}
				for (JSONObject w : bills) {
					w.put("w_service_cost_is_income", "1");
					w.put("w_service_cost_income_time", Store.now());
				}
				return Store.ok(null);
			}
		});
		// YFCX: a branch-settled load bill whose balance is not paid yet (empty once paid).
		methods.put("YFCX", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String no = p.optString("ld_bill_no").trim();
				if (no.length() == 0) {
					return Store.fail("请输入装车单号");
				}
				JSONObject ld = loadBill(s, account(p), no);
				JSONArray out = new JSONArray();
				if (payable(ld)) {
					out.put(ld);
				}
				return Store.ok(out);
			}
		});
		methods.put("YFJS", new StandInServer.Method() {
			@Override
			public JSONObject call(Store s, Object params) throws Exception {
				JSONObject p = req(params);
				String acc = account(p);
				List<JSONObject> bills = new ArrayList<JSONObject>();
				for (String no : list(p, "ld_bill_no")) {
					JSONObject ld = loadBill(s, acc, no);
					if (!payable(ld)) {
						return Store.fail("装车单" + no + "没有待付的网点结算");
					}
					bills.add(ld);
				}
				for (JSONObject ld : bills) {
					ld.put("ld_branch_settlement_is_pay", "1");
					ld.put("ld_branch_settlement_pay_time", Store.now());
				}
				return Store.ok(null);
			}
		});
	}

	/**
	 * The records behind one statistics code for acc in [from, to]: waybills, or load bills for
	 * LOAD_CODES; for money codes only records with a non-zero amount.
	 */
	private static List<JSONObject> figure(Store s, String acc, String type, String from, String to) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		if (LOAD_CODES.contains(type)) {
			for (JSONObject ld : s.loadBills.values()) {
				boolean mine = acc.equals(ld.optString("u_account"));
				boolean loading = "1".equals(ld.optString("ld_type"));
				boolean loaded = in(ld, "ld_loading_date", from, to);
				boolean settled = loading && "1".equals(ld.optString("ld_is_confirm_settlement"))
						&& in(ld, "ld_branch_settlement_time", from, to);
				boolean ok;
				if ("YZC".equals(type) || "ZCPH".equals(type)) {
					ok = mine && loaded && loading == "YZC".equals(type);
				} else if ("BDJSFY".equals(type)) {
					ok = mine && (loading ? settled : loaded);
				} else if ("WDJSFY".equals(type)) {
					ok = settled && acc.equals(ld.optString("ld_arrival_account"));
				} else {
					ok = mine && loaded;
				}
				if (ok && (!AMOUNTS.containsKey(type) || amountOf(s, type, ld) != 0)) {
					out.add(ld);
				}
			}
			return out;
		}
		for (JSONObject w : s.waybills.values()) {
			String st = w.optString("w_status");
			String pay = w.optString("w_payment_type");
			boolean sent = acc.equals(w.optString("u_account"));
			boolean got = acc.equals(w.optString("u_arrival_account"));
			boolean shipped = sent && !"0".equals(st) && in(w, "w_shipments_time", from, to);
			boolean arrived = got && in(w, "w_arrival_time", from, to);
			boolean taken = got && "5".equals(st) && in(w, "w_take_refuse_time", from, to);
			boolean refused = "6".equals(st) && in(w, "w_take_refuse_time", from, to);
			boolean branch = "1".equals(w.optString("w_is_branch_settlement")) && in(w, "w_branch_settlement_time", from, to);
			boolean income = "1".equals(w.optString("w_is_income")) && in(w, "w_income_time", from, to);
			boolean claimed = claim(s, w) != null && in(w, "w_arrival_time", from, to);
			String as = w.optString("w_arrival_status");
			boolean ok;
			switch (type) {
			case "YDLR": ok = shipped; break;
			case "WZC": ok = shipped && "1".equals(st); break;
			case "ZFDJ": ok = sent && "0".equals(st) && in(w, "w_void_time", from, to); break;
			case "BDHS": ok = sent && "1".equals(as) && in(w, "w_arrival_time", from, to); break;
			case "BDHD": ok = sent && "2".equals(as) && in(w, "w_arrival_time", from, to); break;
			case "BDJTH": ok = sent && refused; break;
			case "DHQR": ok = arrived && !"3".equals(st); break;
			case "ZZHW": ok = arrived && "3".equals(st); break;
			case "YTH": ok = taken; break;
			case "WDHS": ok = arrived && "1".equals(as); break;
			case "WDHD": ok = arrived && "2".equals(as); break;
			case "WDJTH": ok = got && refused; break;
			case "XF": ok = shipped && "1".equals(pay); break;
			case "BDDF": ok = sent && "2".equals(pay) && branch; break;
			case "YJ": ok = sent && "3".equals(pay) && income; break;
			case "HDF": ok = sent && "4".equals(pay) && income; break;
			case "BDDSYJS": ok = sent && branch; break;
			case "BDDSYFF": ok = sent && "1".equals(w.optString("w_agency_cost_is_pay")) && in(w, "w_agency_cost_pay_time", from, to); break;
			case "BDDSDF": ok = shipped && "2".equals(w.optString("w_agency_type")); break;
			case "DSFWF": ok = shipped; break;
			case "BDPCJE": ok = sent && claimed; break;
			case "WDDFYS": ok = taken && "2".equals(pay); break;
			case "WDDFYJS": ok = got && "2".equals(pay) && branch; break;
			case "WDDSYS": ok = taken; break;
			case "WDDSYJS": ok = got && branch; break;
			case "WDPCJE": ok = got && claimed; break;
			default: throw new IllegalArgumentException("未知的统计类型: " + type);
			}
			if (ok && (!AMOUNTS.containsKey(type) || amountOf(s, type, w) != 0)) {
				out.add(w);
			}
		}
		return out;
	}

	/** The amount a record adds to a money code (claims' compensation for BDPCJE / WDPCJE). */
	private static double amountOf(Store s, String type, JSONObject rec) {
		String key = AMOUNTS.get(type);
		return key.startsWith("dl_") ? num(claim(s, rec), key) : num(rec, key);
	}

	private static String sum(Store s, String acc, String type, String from, String to) {
		double total = 0;
		for (JSONObject rec : figure(s, acc, type, from, to)) {
			total += amountOf(s, type, rec);
		}
		return money(total);
	}

	/** Drill-down rows: load bills {ld_bill_no, ld_loading_date, ...} or waybills with goods_quantity. */
	private static JSONArray drillDown(Store s, JSONObject p, String type) throws JSONException {
		String[] t = range(p, "startTime", "endTime");
		JSONArray out = new JSONArray();
		for (JSONObject rec : figure(s, account(p), type, t[0], t[1])) {
			if (LOAD_CODES.contains(type)) {
				JSONObject row = pair("ld_bill_no", rec.optString("ld_bill_no"), "ld_loading_date", rec.optString("ld_loading_date"));
				row.put("ld_start_station", rec.optString("ld_start_station"));
				out.put(row.put("ld_arrival_station", rec.optString("ld_arrival_station")));
			} else {
				out.put(waybillRow(rec));
			}
		}
		return out;
	}

	private static JSONObject waybillRow(JSONObject w) throws JSONException {
		JSONObject row = pair("w_bill_no", w.optString("w_bill_no"), "w_shipments_time", w.optString("w_shipments_time"));
		row.put("w_arrival_station", w.optString("w_arrival_station"));
		row.put("w_shipper", w.optString("w_shipper"));
		row.put("w_consignee", w.optString("w_consignee"));
		return row.put("goods_quantity", quantity(w));
	}

	/** Total pieces over w_goods_info. */
	private static String quantity(JSONObject w) {
		double n = 0;
		JSONArray goods = w.optJSONArray("w_goods_info");
		for (int i = 0; goods != null && i < goods.length(); i++) {
			n += num(goods.optJSONObject(i), "w_goods_quantity");
		}
		return money(n);
	}

	/** HDYJ*: my live, not yet received waybills of a shipper (name or phone) and payment type "3" (in the month) or "4". */
	private static List<JSONObject> monthly(Store s, JSONObject p) {
		String acc = account(p);
		String shipper = p.optString("w_shipper_phone").trim();
		String type = p.optString("w_payment_type");
		String month = p.optString("settlement_month").trim();
		if (shipper.length() == 0) {
			throw new IllegalArgumentException("请填写托运人或电话");
		}
		if (!"3".equals(type) && !"4".equals(type)) {
			throw new IllegalArgumentException("w_payment_type 应为 3 或 4");
		}
		if ("3".equals(type) && !month.matches("\\d{6}")) {
			throw new IllegalArgumentException("结算月份应为 yyyyMM");
		}
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject w : s.waybills.values()) {
			if (acc.equals(w.optString("u_account")) && !"0".equals(w.optString("w_status"))
					&& type.equals(w.optString("w_payment_type")) && !"1".equals(w.optString("w_is_income"))
					&& (shipper.equals(w.optString("w_shipper_phone")) || shipper.equals(w.optString("w_shipper")))
					&& ("4".equals(type) || w.optString("w_shipments_time").startsWith(month))) {
				out.add(w);
			}
		}
		return out;
	}

	private static JSONObject totals(List<JSONObject> bills) throws JSONException {
		double money = 0;
		for (JSONObject w : bills) {
			money += num(w, "w_total_cost");
		}
		return pair("total_num", String.valueOf(bills.size()), "total_money", money(money));
	}

	/** My non-voided items of a type with ie_time in [from, to], oldest first. */
	private static List<JSONObject> items(Store s, String acc, String type, String from, String to) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject item : s.items) {
			if (acc.equals(item.optString("u_account")) && type.equals(item.optString("ie_type"))
					&& !"1".equals(item.optString("ie_is_void")) && in(item, "ie_time", from, to)) {
				out.add(item);
			}
		}
		Collections.sort(out, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("ie_time").compareTo(b.optString("ie_time"));
			}
		});
		return out;
	}

	private static String itemSum(Store s, String acc, String type, String from, String to) {
		double total = 0;
		for (JSONObject item : items(s, acc, type, from, to)) {
			total += num(item, "ie_amount");
		}
		return money(total);
	}

	private static String itemType(String type) {
		if (!"1".equals(type) && !"2".equals(type)) {
			throw new IllegalArgumentException("营业外收支类型应为 1 或 2");
		}
		return type;
	}

	/** Picked up, COD collected (not an advance), not yet paid to the shipper. */
	private static boolean codUnpaid(JSONObject w) {
		return "5".equals(w.optString("w_status")) && num(w, "w_agency_cost") > 0
				&& !"2".equals(w.optString("w_agency_type")) && !"1".equals(w.optString("w_agency_cost_is_pay"));
	}

	private static boolean serviceDue(JSONObject w) {
		return !"0".equals(w.optString("w_status")) && num(w, "w_service_cost") > 0
				&& !"1".equals(w.optString("w_service_cost_is_income"));
	}

	private static boolean payable(JSONObject ld) {
		return "1".equals(ld.optString("ld_is_confirm_settlement")) && !"1".equals(ld.optString("ld_branch_settlement_is_pay"));
	}

	/** Done for branch settlement: picked up, returned (7) or sent back to the shipper. */
	private static boolean taken(JSONObject w) {
		String st = w.optString("w_status");
		return "5".equals(st) || "7".equals(st) || "1".equals(w.optString("w_abnormal_process_mode"));
	}

	private static boolean launched(JSONObject ld) {
		return "1".equals(ld.optString("is_launch_settlement"));
	}

	private static boolean party(JSONObject ld, String acc) {
		return acc.equals(ld.optString("u_account")) || acc.equals(ld.optString("ld_arrival_account"));
	}

	/** The waybill's claim the shipping branch agreed to (dl_start_is_agree_return "1"), or null. */
	private static JSONObject claim(Store s, JSONObject w) {
		for (JSONObject c : s.claims) {
			if (w.optString("w_bill_no").equals(c.optString("w_bill_no")) && "1".equals(c.optString("dl_start_is_agree_return"))) {
				return c;
			}
		}
		return null;
	}

	/** A load bill acc sent or receives, or IllegalArgumentException. */
	private static JSONObject loadBill(Store s, String acc, String no) {
		JSONObject ld = s.loadBills.get(no.trim());
		if (ld == null || !party(ld, acc)) {
			throw new IllegalArgumentException("装车单不存在: " + no);
		}
		return ld;
	}

	/** The waybills now on the bill (one reloaded in transit is on its newer bill). */
	private static List<JSONObject> waybillsOn(Store s, JSONObject ld) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		JSONArray a = ld.optJSONArray(LogisticsMethods.BILLS);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject w = s.waybills.get(a.optString(i));
			if (w != null && ld.optString("ld_bill_no").equals(w.optString("ld_bill_no"))) {
				out.add(w);
			}
		}
		return out;
	}

	/** Waybills acc created, by number, or IllegalArgumentException. */
	private static List<JSONObject> myWaybills(Store s, String acc, List<String> nos) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (String no : nos) {
			JSONObject w = s.waybills.get(no);
			if (w == null || !acc.equals(w.optString("u_account"))) {
				throw new IllegalArgumentException("运单不存在: " + no);
			}
			out.add(w);
		}
		return out;
	}

	/** A non-empty array of strings under key. */
	private static List<String> list(JSONObject p, String key) {
		JSONArray a = p.optJSONArray(key);
		if (a == null || a.length() == 0) {
			throw new IllegalArgumentException("请至少选择一项: " + key);
		}
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.length(); i++) {
			out.add(a.optString(i));
		}
		return out;
	}

	private static JSONObject req(Object params) {
		if (!(params instanceof JSONObject)) {
			throw new IllegalArgumentException("缺少 req_params");
		}
		return (JSONObject) params;
	}

	private static String account(JSONObject p) {
		return Store.need(p, "u_account");
	}

	/** The two 14-digit bounds of a period. */
	private static String[] range(JSONObject p, String fromKey, String toKey) {
		String from = p.optString(fromKey).trim(), to = p.optString(toKey).trim();
		if (!from.matches("\\d{8,14}") || !to.matches("\\d{8,14}")) {
			throw new IllegalArgumentException("起止时间有误");
		}
		return new String[] {pad(from, '0'), pad(to, '9')};
	}

	private static boolean in(JSONObject o, String key, String from, String to) {
		String t = pad(o.optString(key), '0');
		return t.length() > 0 && t.compareTo(from) >= 0 && t.compareTo(to) <= 0;
	}

	private static String pad(String t, char c) {
		StringBuilder b = new StringBuilder(t);
		while (b.length() > 0 && b.length() < 14) {
			b.append(c);
		}
		return b.toString();
	}

	/** Lenient amount: blank, "null" or unparsable text (or a null object) is 0. */
	private static double num(JSONObject o, String key) {
		try {
			return o == null ? 0 : Double.parseDouble(o.optString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A required amount of a request, or IllegalArgumentException. */
	private static double amount(JSONObject p, String key) {
		try {
			return Double.parseDouble(p.optString(key).trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(key + " 不是有效金额");
		}
	}

	/** Two decimals at most, no trailing zeros: 12.5 -> "12.5", 0 -> "0". */
	private static String money(double d) {
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	private static JSONObject pair(String k1, String v1, String k2, String v2) throws JSONException {
		JSONObject o = new JSONObject();
		o.put(k1, v1);
		if (k2 != null) {
			o.put(k2, v2);
		}
		return o;
	}
}
