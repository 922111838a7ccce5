/*
 * Modal dialog that confirms printing a waybill and asks for the number of copies, remembered in
 * PrintSettings. setBill must supply the bill before Print is pressed; setActivity names the
 * activity to finish afterwards. Print saves the count and starts PrintT, which connects with the
 * saved IP and port, prints each copy through P and disconnects in the background. On success the
 * activity finishes at once. On failure an error dialog appears, and the activity finishes when
 * that dialog is acknowledged. Cancel dismisses and finishes directly.
 */
package droid.juning.li.transport.print;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import droid.juning.li.transport.R;
import droid.juning.li.transport.TransportApplication;
import droid.juning.li.transport.dialog.SimpleDialog;

import org.json.JSONObject;

public class PrintDialog extends Dialog implements View.OnClickListener{

	private Activity mActivity;
	private PrintSettings mPS;

	private TextView mBillNoTv;
	private EditText mPrintCountTv;

	//数据
	private String mBillNo;
	private String mCompanyName;
	private JSONObject mData;

	public PrintDialog(Context context) {
		super(context, R.style.CommonDialogTheme);
		init();
	}

	private void init(){
		mPS = new PrintSettings(getContext());
		mPS.load();
		View v = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_print, null);
		//init views
		mBillNoTv = (TextView)v.findViewById(R.id.tv_bill_no);
		mPrintCountTv = (EditText)v.findViewById(R.id.et_print_count);
		//for buttons
		v.findViewById(R.id.btn_cancel).setOnClickListener(this);
		v.findViewById(R.id.btn_print).setOnClickListener(this);

		setContentView(v);
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	public void setBill(String billNo, JSONObject data){
		mBillNo = billNo;
		mData = data;
		// The company name printed at the top of each copy comes from the application's current
		// login user.
		mCompanyName = TransportApplication.getInstance().getLoginUser().getCompany();
		mBillNoTv.setText(mBillNo);
	}

	public void setActivity(Activity activity){
		mActivity = activity;
	}

	/**
	 * Clears mActivity after finishing so a second call does nothing.
	 */
	private void finishActivity(){
		if(mActivity != null){
			mActivity.finish();
			mActivity = null;
		}
	}

	@Override
	public void show() {
		super.show();
		// Reloads settings on each show so the count field reflects the last saved value; the
		// width is then set to 80% of the display, e.g. 1080 px gives 864.
		mPS.load();
		mPrintCountTv.setText(String.valueOf(mPS.getCount()));
		//大小
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
		dialogWindow.setAttributes(lp);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.btn_cancel:
			dismiss();
			finishActivity();
			break;
		case R.id.btn_print:
			String p = mPrintCountTv.getText().toString().trim();
			int count = 1;
			try{
				// Unparsable input keeps the default of 1; zero or a negative count does nothing
				// and leaves the dialog open.
				count = Integer.parseInt(p);
			}catch(Exception e){}
			//print
			if(count > 0){
				mPS.setCount(count);
				mPS.save();
				new PrintT(getContext()).execute(count, mBillNo, mCompanyName, mData);
				dismiss();
			}
			break;
		default:
			break;
		}
	}

	private class PrintT extends AsyncTask<Object, Object, Object>{

		private ProgressDialog mProgress;

		private PrintT(Context context){
			mProgress = new ProgressDialog(context);
			mProgress.setMessage("开始打印");
			mProgress.setCancelable(true);
		}

		@Override
		protected void onPreExecute() {
			mProgress.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Parameter order must match the execute call in onClick: count, bill number, company
			// name, data.
			int count = (Integer)params[0];
			String bn = (String)params[1];
			String company_name = (String)params[2];
			JSONObject data = (JSONObject)params[3];

			if(count > 0){
				P printer = new P();
				PrintSettings ps = new PrintSettings(getContext());
				boolean res = printer.connectPrinter(ps.getIP(), ps.getPort());
				if(res){
					for(int i = 0; i < count; i++){
						// Progress is published before each copy, e.g. "2" and "3" while printing
						// the second of three copies.
						publishProgress(String.valueOf(i+1), String.valueOf(count));
						printer.print(bn, company_name, data);
					}
					printer.disconnectPrinter();
					// A non-null result marks success; null means the count was not positive or
					// the connection failed.
					return "OK";
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			String now = (String)values[0];
			String total = (String)values[1];
			if(mProgress != null && mProgress.isShowing()){
				mProgress.setMessage("正在打印第"+now+"份，共"+total+"份...");
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The progress dialog is dismissed in both branches; only failure shows the retry
			// message before finishing.
			if(result != null){
				mProgress.dismiss();
				PrintDialog.this.finishActivity();
			}else{
				mProgress.dismiss();
				SimpleDialog.show(getContext(), "打印出错，请重试！", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PrintDialog.this.finishActivity();
					}
				});
			}
		}

	}
}
