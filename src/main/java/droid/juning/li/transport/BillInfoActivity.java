/*
 * Shows the details of one waybill. The bill number comes from the launching intent and is posted
 * as a "YDXQ" request together with the logged-in user's account and type. The "res_params" reply
 * is rendered as labelled text lines in a single TextView. That reply is also kept in mBillData,
 * and the print button passes it to PrintDialog only after it has arrived. A progress indicator is
 * shown before the request and dismissed in afterAll, which also shows a failure dialog that
 * leaves the screen when the result was not handled.
 */
package droid.juning.li.transport;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.print.PrintDialog;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillInfoActivity extends CstmActivity  implements View.OnClickListener {
	
	/**
	 * Indexed by the server's w_payment_type minus one, so code 1 maps to the first entry.
	 */
	public static final String[] PAYMENT_TYPES = { "现付", "到付", "月结", "回单付" };
	public static final String[] AGENCY_TYPES = { "提付货款", "垫付货款" };
	/**
	 * Indexed directly by the raw w_status code, with no offset: "2" maps to index 2, the
	 * loaded-and-shipped entry.
	 */
	public static final String[] BILL_STATUS = { "单据作废", "运单录入", "装车发货", "中转录入", "到货确认", "已提货", "拒提货", "退货" };
	/**
	 * This and the next array are indexed by their code minus one, like PAYMENT_TYPES.
	 */
	public static final String[] GOOD_ARRIVAL_STATUS = { "货损", "货丢", "货物完好" };
	public static final String[] EXCEPTION_HANDLE_TYPE = { "退回发货人", "找到新买家", "货损，买家收货" };
	

	private String mBillNo;
	private TextView mBillInfo;
	private Button mPrintBtn;
	/**
	 * Stays null until handleResult stores the reply, so printing is ignored until then.
	 */
	private JSONObject mBillData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Also used as the first line of the displayed text and as the key handed to the print
		// dialog.
		mBillNo=getIntent().getStringExtra("w_bill_no");
		
		setContentView(R.layout.activity_bill_info);
		
		mBillInfo=(TextView)findViewById(R.id.tv_bill_info);
		
		((TextView)findViewById(R.id.tv_title)).setText(R.string.bill_info);
		mPrintBtn=(Button)findViewById(R.id.btn_additional);
		AppUtils.setViewVisibility(mPrintBtn, View.VISIBLE);
		mPrintBtn.setText("打印");
		mPrintBtn.setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		showProgress();
		try {
			JSONObject jsonObj=new JSONObject();
			jsonObj.put("method", "YDXQ");
			JSONObject paramsJsonObject=new JSONObject();
			paramsJsonObject.put("u_account", getLoginUser().getName());
			paramsJsonObject.put("u_user_type", getLoginUser().getType());
			paramsJsonObject.put("w_bill_no", mBillNo);
			jsonObj.put("req_params", paramsJsonObject);
			showProgress();
			// The request object is passed as the task's single parameter and reaches post() as
			// params[0].
			new AsyncGetBillInfoT(this).execute(jsonObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private class AsyncGetBillInfoT extends AsyncT
	{
		public AsyncGetBillInfoT(Context context) {
			super(context);
		}

		@Override
		public JSONObject post(Object... params) {
			// The task posts the request through ReqUtils and returns the reply for AsyncT to pass
			// to handleResult.
			return ReqUtils.postLogistics((JSONObject) params[0]);
		}

		@Override
		public void handleResult(JSONObject json) {
			JSONObject obj=json.optJSONObject("res_params");
			mBillData=obj;
			StringBuilder builder=new StringBuilder();
			
			builder.append("运单号："+mBillNo);
			builder.append("\n"+"收货网点："+obj.optString("u_branch_account"));
			// Unlike the coded fields below, w_status is parsed with no fallback value.
			int status=Integer.parseInt(obj.optString("w_status"));
			builder.append("\n"+"单据状态："+getArrayVal(BILL_STATUS, status));
			builder.append("\n"+"始发站："+obj.optString("w_start_station"));
			builder.append("\n"+"到达站："+obj.optString("w_arrival_station"));
			builder.append("\n"+"托运时间："+obj.optString("w_shipments_time")); 
			builder.append("\n"+"托运人："+obj.optString("w_shipper")); 
			builder.append("\n"+"托运人地址："+obj.optString("w_shipper_address")); 
			builder.append("\n"+"托运人电话："+obj.optString("w_shipper_phone")); 
			builder.append("\n"+"收货人："+obj.optString("w_consignee")); 
			builder.append("\n"+"收货人地址："+obj.optString("w_consignee_address")); 
			builder.append("\n"+"收货人电话："+obj.optString("w_consignee_phone")); 
			builder.append("\n"+"收货服务方式："+obj.optString("w_take_type")); 
			builder.append("\n"+"到货服务方式："+obj.optString("w_delivery_type")); 
			builder.append("\n"+"运费："+obj.optString("w_transport_cost")); 
			builder.append("\n"+"包装费："+obj.optString("w_packing_cost")); 
			builder.append("\n"+"中转费："+obj.optString("w_transit_cost")); 
			builder.append("\n"+"其他费用："+obj.optString("w_other_cost")); 
			builder.append("\n"+"保价金额："+obj.optString("w_insurance_cost")); 
			builder.append("\n"+"代收保费："+obj.optString("w_agency_insurance_cost")); 
			builder.append("\n"+"费用合计："+obj.optString("w_total_cost")); 
			// Defaults to 1 so that a missing or non-numeric payment type shows the first entry (1
			// - 1 = 0); "3" gives index 2, the monthly-settlement entry.
			int index = 1;
			try {
				index=Integer.parseInt(obj.optString("w_payment_type"));
			} catch (Exception e) { }
			builder.append("\n"+"付款方式："+getArrayVal(PAYMENT_TYPES, index - 1));
			builder.append("\n"+"代收货款金额："+obj.optString("w_agency_cost"));
			builder.append("\n"+"代收货款金额大写："+obj.optString("w_capital_cost"));
			builder.append("\n"+"手续费："+obj.optString("w_service_cost"));
			builder.append("\n"+"代收方式："+obj.optString("w_agency_type"));
			builder.append("\n"+"托运人收款银行："+obj.optString("w_shipper_bank"));
			builder.append("\n"+"收款人："+obj.optString("w_payee"));
			builder.append("\n"+"托运人收款银行帐号："+obj.optString("w_shipper_bank_account"));
			builder.append("\n"+"货物到达时间："+obj.optString("w_arrival_time")); 
			builder.append("\n"+"到货网点："+obj.optString("u_arrival_account")); 
			// Defaults to 0 here, so a missing code gives index -1, which getArrayVal renders as
			// an empty string; "3" gives index 2, goods intact.
			index = 0;
			try {
				index=Integer.parseInt(obj.optString("w_arrival_status"));
			} catch (Exception e) { }
			builder.append("\n"+"货物到达状态："+getArrayVal(GOOD_ARRIVAL_STATUS, index - 1));
			builder.append("\n"+"提货、拒提时间："+obj.optString("w_take_refuse_time")); 
			index = 0;
			try {
				index=Integer.parseInt(obj.optString("w_abnormal_process_mode"));
			} catch (Exception e) { }
			builder.append("\n"+"异常处理方式："+getArrayVal(EXCEPTION_HANDLE_TYPE, index - 1));
			// Only the exact string "1" counts as settled; a missing or other value shows as
			// unsettled.
			builder.append("\n"+"代收款是否已经结算："+("1".equals(obj.optString("w_agency_cost_is_pay"))?"已结算":"未结算")); 
			builder.append("\n"+"代收款结算时间："+obj.optString("w_agency_cost_pay_time")); 
			builder.append("\n"+"回单、月结是否已结算："+("1".equals(obj.optString("w_is_income"))?"已结算":"未结算")); 
			builder.append("\n"+"回单、月结结算处理时间："+obj.optString("w_income_time")); 
			builder.append("\n"+"是否已网点结算："+("1".equals(obj.optString("w_is_branch_settlement"))?"已结算":"未结算")); 
			builder.append("\n"+"网点结算时间："+obj.optString("w_branch_settlement_time")); 
			builder.append("\n"+"单据作废时间："+obj.optString("w_void_time")); 
			builder.append("\n"+"备注："+obj.optString("w_remarks"));
			
			builder.append("\n"+"货物信息：");
			JSONArray arr=obj.optJSONArray("w_goods_info");
			// Each non-empty goods object becomes one line with name, packing, weight and volume.
			// A missing or empty array leaves only the heading.
			if (arr != null && arr.length() > 0 ) {
				for (int i=0; i<arr.length(); i++ ) {
					JSONObject thisGoodObj=arr.optJSONObject(i);
					if (thisGoodObj.length() > 0) {
						String name="名称："+thisGoodObj.optString("w_goods_name"); 
						String packing=" 包装："+thisGoodObj.optString("w_goods_packing"); 
						String weight=" 重量："+thisGoodObj.optString("w_goods_weight"); 
						String cubage=" 体积："+thisGoodObj.optString("w_goods_cubage");
						builder.append("\n"+name+packing+weight+cubage);
					}
				}
			}
			
			mBillInfo.setText(builder.toString());
		}

		@Override
		public String getErrorMessage() {
			return "获取运单详情失败";
		}
		
		@Override
		public void afterAll() {
			dismissProgress();
			// When AsyncT reports the result as not handled, a dialog is shown whose OK button
			// backs out of this screen rather than leaving an empty page.
			if (!isResultHandled()) {
				DialogInterface.OnClickListener doOnOK = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackPressed();
					}
				};
				SimpleDialog.show(BillInfoActivity.this, "获取运单信息失败", doOnOK);
			}
		}
	}

	/**
	 * Bounds-checked lookup that returns "" for a null array or an out-of-range index. Unknown or
	 * unparsed codes therefore show a blank value instead of throwing.
	 */
	private String getArrayVal(String[] arr, int index) {
		if (arr != null && index >= 0 && index < arr.length) {
			return arr[index];
		} else {
			return "";
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.onBackPressed();
			break;
		case R.id.btn_additional:
			// Printing needs both a bill number and the loaded reply; a click before the request
			// finishes does nothing.
			if (!TextUtils.isEmpty(mBillNo) && mBillData != null) {
				PrintDialog pd = new PrintDialog(BillInfoActivity.this);
				pd.setBill(mBillNo, mBillData);
				pd.show();
			}
			break;
		default:
			break;
		}
	}

}
