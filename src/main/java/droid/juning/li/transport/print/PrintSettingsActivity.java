/*
 * Screen for editing the printer address and port. onCreate fills the two fields from a
 * PrintSettings loaded from preferences. The save button validates the fields, stores them through
 * that same object and closes the screen. The copy count is not edited here, but save() writes
 * back whatever count was loaded.
 */
package droid.juning.li.transport.print;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.activity.NoTitleActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.util.Utils;

public class PrintSettingsActivity extends NoTitleActivity implements View.OnClickListener {
	private PrintSettings mPS;

	private EditText mIPEditor;
	private EditText mPortEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_print_settings);
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) this.findViewById(R.id.tv_title)).setText("打印设置");

		Button btn = (Button) this.findViewById(R.id.btn_additional);
		btn.setText("保存");
		btn.setOnClickListener(this);

		mIPEditor = (EditText) this.findViewById(R.id.et_printer_ip);
		mPortEditor = (EditText) this.findViewById(R.id.et_printer_port);

		// Created after the editors are looked up, because its loaded values are written straight
		// into them.
		mPS = new PrintSettings(this);
		mIPEditor.setText(mPS.getIP());
		mPortEditor.setText(String.valueOf(mPS.getPort()));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.onBackPressed();
			break;
		case R.id.btn_additional:
			String ip = mIPEditor.getText().toString().trim();
			// Each failed check shows a toast and breaks out, leaving the screen open with the
			// entered text intact.
			if (!Utils.isIPAddress(ip)) {
				Toast.makeText(this, "请输入正确的IP地址", Toast.LENGTH_SHORT).show();
				break;
			}
			String port = mPortEditor.getText().toString().trim();
			if (TextUtils.isEmpty(port)) {
				Toast.makeText(this, "请输入端口号", Toast.LENGTH_SHORT).show();
				break;
			}
			// set() must come before save(), which persists only the in-memory fields; the screen
			// is closed only after saving.
			mPS.set(ip, Integer.parseInt(port));
			mPS.save();
			this.onBackPressed();
			break;
		default:
			break;
		}
	}
}
