package droid.juning.li.transport;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;

/**
 * Shows the account and password passed as extras.
 */
public class RegisterSuccessActivity extends CstmActivity implements OnClickListener{
	
	private TextView uAccount,uPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_success);
		uAccount = (TextView)findViewById(R.id.u_account);
		uAccount.setText(getIntent().getStringExtra("u_account"));
		uPassword = (TextView) findViewById(R.id.u_password);
		uPassword.setText(getIntent().getStringExtra("u_password"));
		((TextView)findViewById(R.id.tv_title)).setText(R.string.register);
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.GONE);
		findViewById(R.id.btn_experience_now).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_experience_now:
		// Both buttons simply leave this screen.
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			// Any other clicked TextView is treated as holding a phone number.
			if(v instanceof TextView){
				makeCall((TextView) v);
			}
			break;
		}
	}
	
	// opens the dialer with the digits of the clicked text
	private void makeCall(TextView tv){
		// Everything but digits is stripped, so "400-123 4567" becomes "4001234567" and a leading
		// "+" is lost. ACTION_DIAL only opens the dialer and places no call.
		String availableNumber = tv.getText().toString().replaceAll("[^0-9]", "");
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+availableNumber));
		startActivity(intent);
	}
	
}
