/*
 * Hosts the load-and-deliver screen as two tabs, each backed by a fragment swapped into the
 * real_content frame. onCreate builds one fragment per tab tag and keeps them in a map, so every
 * switch reuses the same instance. onTabChanged replaces the frame's fragment with the one mapped
 * to the chosen tag. Results of screens started for a result land here. On RESULT_OK with data, a
 * dialog shows the load bill number and the activity closes; without data it closes at once.
 */
package droid.juning.li.transport;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.fragment.LoadAndDeliverFragment;
import droid.juning.li.transport.fragment.ModifyLoadBillFragment;

import java.util.HashMap;

/**
 * 装车、 配货
 * 
 */
public class LoadAndDeliverActivity extends CstmActivity2 implements
		TabHost.OnTabChangeListener, View.OnClickListener {

	private static final String TAB_LOAD_AND_DELIVER = "TAB_LOAD_AND_DELIVER";
	private static final String TAB_MODIFY_LOAD_BILLS = "TAB_MODIFY_LOAD_BILLS";

	private TabHost mTabHost;
	private TabHost.TabContentFactory mTabContentFactory = new TabHost.TabContentFactory() {

		@Override
		public View createTabContent(String tab) {
			return new View(LoadAndDeliverActivity.this);
		}
	};

	/**
	 * Keyed by the two tab tags; onTabChanged looks fragments up here, so every tag added to the
	 * TabHost needs an entry.
	 */
	private HashMap<String, Fragment> mFragments;
	private FrameLayout mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_load_and_deliver);

		mContent = (FrameLayout) findViewById(R.id.real_content);

		mFragments = new HashMap<String, Fragment>();
		// Created once; later tab switches re-add these same instances rather than new ones.
		mFragments.put(TAB_LOAD_AND_DELIVER, new LoadAndDeliverFragment());
		mFragments.put(TAB_MODIFY_LOAD_BILLS, new ModifyLoadBillFragment());

		mTabHost = (TabHost) findViewById(R.id.tabhost);
		mTabHost.setup();
		mTabHost.addTab(mTabHost.newTabSpec(TAB_LOAD_AND_DELIVER)
				.setIndicator(getIndicator(TAB_LOAD_AND_DELIVER))
				.setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MODIFY_LOAD_BILLS)
				.setIndicator(getIndicator(TAB_MODIFY_LOAD_BILLS))
				.setContent(mTabContentFactory));
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTabByTag(TAB_LOAD_AND_DELIVER);
		// addTab already made the first tab current before the listener was set, so
		// setCurrentTabByTag on the same tab fires no change event. The direct call puts the first
		// fragment in place.
		onTabChanged(TAB_LOAD_AND_DELIVER);

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title))
				.setText(R.string.load_and_deliver);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),
				View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 means a load finished. Any other code is treated as a delivery. The
		// fragment's code is in the low 16 bits (FragmentActivity adds the fragment's index above
		// them). The dialog cannot be cancelled, so the activity only closes through its button.
		if (resultCode == RESULT_OK) {
			// RESULT_OK without data closes the activity with no dialog.
			if (data != null) {
				String loadBillNo = data.getStringExtra("ld_bill_no");
				AlertDialog.Builder b = new AlertDialog.Builder(this);
				b.setTitle((requestCode & 0xffff) == 0 ? "装车成功" : "配货成功");
				b.setMessage("装车单号为：" + loadBillNo);
				b.setCancelable(false);
				b.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				});
				b.show();
			} else {
				finish();
			}
		} else {
			// Only non-OK results go to super; OK results are consumed above and are not passed
			// on.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onTabChanged(String tab) {
		// replace removes whatever fragment the frame holds and adds the mapped one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.real_content, mFragments.get(tab)).commit();
	}

	private View getIndicator(String tab) {
		TextView tv = (TextView) LayoutInflater.from(this).inflate(
				R.layout.layout_tab_indicator2, null);
		if (tab.equals(TAB_LOAD_AND_DELIVER))
			tv.setText("装车");
		else if (tab.equals(TAB_MODIFY_LOAD_BILLS))
			tv.setText("修改");
		return tv;
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener; the tabs report through onTabChanged.
		switch (v.getId()) {
		case R.id.btn_back:
			onBackPressed();
			break;

		}
	}
}
