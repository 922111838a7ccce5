/*
 * Maps four daily-account type strings to numeric codes, display titles and multi-line text built
 * from a JSON record. Each method compares the type with equals, so an unknown or null type gives
 * code 0, a null title, and, for a non-null record, empty summary and detail text.
 */
package droid.juning.li.transport;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyWater {
	public static final String TYPE_DG = "deliver_goods"; // 发货
	public static final String TYPE_PUG = "pick_up_goods"; // 提货
	public static final String TYPE_NI = "nonbusiness_income"; // 营业外收入
	public static final String TYPE_NE = "nonbusiness_expenditure"; // 营业外支出

	/**
	 * Codes follow declaration order: deliver_goods 1, pick_up_goods 2, nonbusiness_income 3,
	 * nonbusiness_expenditure 4.
	 */
	public static final int getTypeCode(String type) {
		return TYPE_DG.equals(type) ? 1 : TYPE_PUG.equals(type) ? 2
				: TYPE_NI.equals(type) ? 3 : TYPE_NE.equals(type) ? 4 : 0;
	}

	public static final String getTitle(String type) {
		return TYPE_DG.equals(type) ? "发货账目" : TYPE_PUG.equals(type) ? "提货账目"
				: TYPE_NI.equals(type) ? "营业外收入" : TYPE_NE.equals(type) ? "营业外支出"
						: null;
	}

	public static final String getSummary(String type, JSONObject obj) {
		if (obj == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			// A missing key makes get or getString throw after its label is already appended, so
			// the text returned stops at that label instead of failing; e.g. a deliver-goods
			// record without has_paid yields the quantity line plus a dangling payment label.
			try {
				if (TYPE_DG.equals(type)) {
					sb.append("发货数量（单位：单）：").append(
							obj.getString("bill_quantity"));
					sb.append("\n");
					sb.append("现付（单位：元）：").append(obj.get("has_paid"));
				} else if (TYPE_PUG.equals(type)) {
					sb.append("提货数量（单位：单）：").append(
							obj.getString("bill_quantity"));
					sb.append("\n");
					sb.append("到付（单位：元）").append(obj.get("arrive_pay"));
					sb.append("\n");
					sb.append("代收货款（单位：元）").append(obj.get("agency_cost"));
				} else if (TYPE_NI.equals(type)) {
					sb.append("营业外收入（单位：元）")
							.append(obj.get("income_summary"));
				} else if (TYPE_NE.equals(type)) {
					sb.append("营业外支出（单位：元）").append(
							obj.get("expenditure_summary"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return sb.toString();
		}
	}

	public static final String getDetail(String type, JSONObject obj) {
		if (obj == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();
			try {
				// Deliver and pick-up records produce identical detail text from the same three w_
				// fields.
				if (TYPE_DG.equals(type)) {
					sb.append("货运单号：").append(obj.getString("w_bill_no"));
					sb.append("\n");
					sb.append("费用合计（单位：元）：").append(obj.get("w_total_cost"));
					sb.append("\n");
					sb.append("货物数量（单位：件）：").append(obj.get("w_goods_quantity"));
				} else if (TYPE_PUG.equals(type)) {
					sb.append("货运单号：").append(obj.getString("w_bill_no"));
					sb.append("\n");
					sb.append("费用合计（单位：元）：").append(obj.get("w_total_cost"));
					sb.append("\n");
					sb.append("货物数量（单位：件）：").append(obj.get("w_goods_quantity"));
				} else if (TYPE_NI.equals(type) || TYPE_NE.equals(type)) {
					sb.append("项目名称：").append(obj.getString("ie_name"));
					sb.append("\n");
					sb.append("金额（单位：元）：").append(obj.get("ie_amount"));
					sb.append("\n");
					sb.append("经办人：").append(obj.get("ie_oprator"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return sb.toString();
		}
	}
}
