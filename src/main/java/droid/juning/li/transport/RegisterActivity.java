package droid.juning.li.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.transport.dialog.SimpleDialog;
import droid.juning.li.transport.util.ReqUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects company, address, contact and phone, and asks for confirmation. It then submits a
 * registration and, on success, opens RegisterSuccessActivity with the returned account and
 * password.
 */
public class RegisterActivity extends CstmActivity implements OnClickListener{
	
	private EditText mCompany,mAddress,mContact,mPhone;
	private String source;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mCompany = (EditText) findViewById(R.id.et_company);
		mAddress = (EditText) findViewById(R.id.et_address);
		mContact = (EditText) findViewById(R.id.et_contact);
		mPhone = (EditText) findViewById(R.id.et_phone_number);
		// A fixed source tag, sent with every registration as params[4].
		source = "wx";
		((TextView)findViewById(R.id.tv_title)).setText(R.string.register);
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setImageResource(R.drawable.ic_close);
		backBtn.setOnClickListener(this);
		findViewById(R.id.btn_additional).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;
		case R.id.btn_additional:
			doRegister();
			break;
		}
	}
	
	private void doRegister(){
		final String company = mCompany.getText().toString().trim();
		final String address = mAddress.getText().toString().trim();
		final String contact = mContact.getText().toString().trim();
		final String phone = mPhone.getText().toString().trim();
		// All four fields are required after trimming, so whitespace-only input counts as empty.
		if(TextUtils.isEmpty(company)||TextUtils.isEmpty(address)||TextUtils.isEmpty(contact)||TextUtils.isEmpty(phone)){
			Toast.makeText(this, R.string.plz_fill_full_register_info, Toast.LENGTH_SHORT).show();
		}else{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setMessage(R.string.register_confirm_message);
			// The dialog can close only through confirm or cancel, not by back or an outside
			// touch.
			b.setCancelable(false);
			b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The progress indicator shown here is dismissed in onPostExecute.
					showProgress();
					// This argument order must match the indices read in doInBackground: company,
					// address, contact, phone, source.
					new AsyncRegisterT().execute(company,address,contact,phone,source);
				}
			});
			b.setNegativeButton(R.string.cancel, null);
			b.show();
		}
	}
	
	/**
	 * A plain AsyncTask rather than AsyncT, so progress and result handling are done here.
	 */
	private class AsyncRegisterT extends AsyncTask<String,Void,JSONObject>{
		
		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject rootObj = new JSONObject();
			JSONObject object = null;
			try {
				rootObj.put("method", "YHZC");
				JSONObject regObj = new JSONObject();
				regObj.put("company", params[0]);
				regObj.put("address", params[1]);
				// Server field names differ from the local ones: contact is sent as linkMan and
				// phone as linkPhone.
				regObj.put("linkMan", params[2]);
				regObj.put("linkPhone", params[3]);
				regObj.put("source", params[4]);
				rootObj.put("req_params", regObj);
				object = ReqUtils.postUser(rootObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return object;
		}
		
		@Override
		protected void onPostExecute(JSONObject r) {
			dismissProgress();
			try {
				// Only res_code "1" counts as success. getString throws when res_code is missing,
				// and that exception is caught below.
				if(r!=null&&"1".equals(r.getString("res_code"))){
					// Empty defaults let a reply without res_params still open the success screen,
					// with blank fields.
					String uAccount="",uPassword="";
					JSONObject resObj = r.optJSONObject("res_params");
					if(resObj!=null){
						uAccount = resObj.optString("u_account");
						uPassword = resObj.optString("u_password");
					}
					Intent intent = new Intent(RegisterActivity.this,RegisterSuccessActivity.class);
					intent.putExtra("u_account", uAccount);
					intent.putExtra("u_password", uPassword);
					startActivity(intent);
					// Finishing here means back from the success screen does not return to the
					// form.
					finish();
				}else{
					// A null reply means the request failed.
					SimpleDialog.show(RegisterActivity.this, r == null ? "注册失败" : r.getString("res_msg"), null);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
