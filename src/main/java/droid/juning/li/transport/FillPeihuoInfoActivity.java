/*
 * Hosts two tabs whose content is Fragments swapped into fl_content; the TabHost itself only shows
 * empty placeholder views. Each tab's fragment is built on first use, given the "w_bill_no" extra
 * from the launching intent, and cached by tab tag in mFragments. The title bar's add button calls
 * onAddButtonClicked on the fragment of the current tab.
 */
package droid.juning.li.transport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.transport.fragment.IFragmentEvent;
import droid.juning.li.transport.fragment.InsertPeihuoFragment;
import droid.juning.li.transport.fragment.NewPeihuoFragment;

import java.util.HashMap;

public class FillPeihuoInfoActivity extends CstmActivity2 implements
		TabHost.OnTabChangeListener, View.OnClickListener {
	private static final String TAB_NEW_BILL = "new_peihuo";
	private static final String TAB_HISTORY_BILL = "history_peihuo";

	private TabHost mTabHost;
	/**
	 * One fragment per tab tag, so returning to a tab reuses the same instance and its arguments.
	 */
	private HashMap<String, IFragmentEvent> mFragments = new HashMap<String, IFragmentEvent>();
	private String mBillArray;

	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before any fragment is built, since the first one is made in onTabChanged below.
		mBillArray = this.getIntent().getStringExtra("w_bill_no");
		
		this.setContentView(R.layout.activity_peihuo);
		
		mTabHost = (TabHost) this.findViewById(R.id.th_tabhost);
		mTabHost.setup();
		// The placeholder factory gives each tab an empty view, because the content shown is the
		// fragment in fl_content.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_NEW_BILL).setIndicator(this.getIndicator(TAB_NEW_BILL)).setContent(mEmptyFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_HISTORY_BILL).setIndicator(this.getIndicator(TAB_HISTORY_BILL)).setContent(mEmptyFactory));
		mTabHost.setOnTabChangedListener(this);
		
		mTabHost.setCurrentTabByTag(TAB_NEW_BILL);
		// After addTab the first tab is already current, so setting it fires no change event; the
		// direct call loads its fragment.
		this.onTabChanged(TAB_NEW_BILL);
		
		((TextView)this.findViewById(R.id.tv_title)).setText("配货");
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.btn_additional).setOnClickListener(this);
	}

	@Override
	public void onTabChanged(String tag) {
		// Each fragment from getFragment is both an IFragmentEvent and a Fragment, so the cast
		// holds for both tab tags.
		this.replaceFragment((Fragment) this.getFragment(tag));
	}
	
	private void replaceFragment(Fragment f) {
		this.getSupportFragmentManager().beginTransaction()
			.replace(R.id.fl_content, f)
			.commit();
	}

	private IFragmentEvent getFragment(String tag) {
		IFragmentEvent f = mFragments.get(tag);
		// An unknown tag builds nothing, and null is cached and returned.
		if(f == null) {
			if(TAB_NEW_BILL.equals(tag)) {
				f = new NewPeihuoFragment();
				Bundle extras = new Bundle();
				extras.putString("w_bill_no", mBillArray);
				((Fragment)f).setArguments(extras);
			} else if(TAB_HISTORY_BILL.equals(tag)) {
				f = new InsertPeihuoFragment();
				Bundle extras = new Bundle();
				extras.putString("w_bill_no", mBillArray);
				((Fragment)f).setArguments(extras);
			}
			mFragments.put(tag, f);
		}
		return f;
	}

	private TabHost.TabContentFactory mEmptyFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return new View(FillPeihuoInfoActivity.this);
		}
	};

	private View getIndicator(String tag) {
		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_tab_indicator2, null);
		if (tag.equals(TAB_NEW_BILL)) {
			tv.setText("新建配货");
		} else if (tag.equals(TAB_HISTORY_BILL)) {
			tv.setText("历史配货");
		}
		return tv;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.onBackPressed();
			break;
		case R.id.btn_additional:
			// Forwards to the fragment of the visible tab and creates it first if needed.
			IFragmentEvent f = this.getFragment(mTabHost.getCurrentTabTag());
			f.onAddButtonClicked();
			break;
		default:
			break;
		}
	}

}
