/*
 * Hosts two tabs whose content is Fragments swapped into fl_content; the TabHost's own content
 * area only gets empty placeholder views. Each tab's fragment is created on first use, given the
 * "billInfo" extra from the launching intent, and cached by tab tag in mFragments. The title bar's
 * add button forwards to onAddButtonClicked on the current tab's fragment.
 */
package droid.juning.li.transport;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import droid.juning.li.transport.fragment.IFragmentEvent;
import droid.juning.li.transport.fragment.InsertLoadBillFragment;
import droid.juning.li.transport.fragment.NewLoadBillFragment;

import java.util.HashMap;

/**
 * 装车、发货
 */
public class FillExtraInfoActivity extends CstmActivity2 implements
		TabHost.OnTabChangeListener, View.OnClickListener {
	private static final String TAB_NEW_BILL = "new_bill";
	private static final String TAB_HISTORY_BILL = "history_bill";

	private TabHost mTabHost;
	/**
	 * Holds one fragment per tab tag, so switching tabs reuses the same instance along with its
	 * arguments.
	 */
	private HashMap<String, IFragmentEvent> mFragments = new HashMap<String, IFragmentEvent>();
	
	private String mBillInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before any fragment is built, because the first one is created in onTabChanged
		// further down in this method.
		mBillInfo = this.getIntent().getStringExtra("billInfo");
		
		this.setContentView(R.layout.activity_fill_extra_info);
		
		mTabHost = (TabHost) this.findViewById(R.id.th_tabhost);
		mTabHost.setup();
		// The placeholder factory gives each tab an empty view, since the real content is the
		// fragment in fl_content.
		mTabHost.addTab(mTabHost.newTabSpec(TAB_NEW_BILL).setIndicator(this.getIndicator(TAB_NEW_BILL)).setContent(mEmptyFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_HISTORY_BILL).setIndicator(this.getIndicator(TAB_HISTORY_BILL)).setContent(mEmptyFactory));
		mTabHost.setOnTabChangedListener(this);
		
		mTabHost.setCurrentTabByTag(TAB_NEW_BILL);
		// After addTab the first tab is already current, so no change event fires; calling
		// onTabChanged directly loads its fragment.
		this.onTabChanged(TAB_NEW_BILL);

		((TextView)this.findViewById(R.id.tv_title)).setText("装车发货");
		this.findViewById(R.id.btn_back).setOnClickListener(this);
		this.findViewById(R.id.btn_additional).setOnClickListener(this);
	}

	@Override
	public void onTabChanged(String tag) {
		// Every fragment made in getFragment is both an IFragmentEvent and a Fragment, so the cast
		// holds for the two known tags.
		this.replaceFragment((Fragment) this.getFragment(tag));
	}
	
	private void replaceFragment(Fragment f) {
		this.getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, f).commit();
	}

	private IFragmentEvent getFragment(String tag) {
		IFragmentEvent f = mFragments.get(tag);
		// For a tag other than the two constants, nothing is built, and null is cached and
		// returned.
		if(f == null) {
			if(TAB_NEW_BILL.equals(tag)) {
				f = new NewLoadBillFragment();
				Bundle data = new Bundle();
				data.putString("billInfo", mBillInfo);
				((Fragment)f).setArguments(data);
			} else if(TAB_HISTORY_BILL.equals(tag)) {
				f = new InsertLoadBillFragment();
				Bundle data = new Bundle();
				data.putString("billInfo", mBillInfo);
				((Fragment)f).setArguments(data);
			}
			mFragments.put(tag, f);
		}
		return f;
	}

	private TabHost.TabContentFactory mEmptyFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return new View(FillExtraInfoActivity.this);
		}
	};

	private View getIndicator(String tag) {
		TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.layout_tab_indicator2, null);
		if (tag.equals(TAB_NEW_BILL)) {
			tv.setText("新建装车");
		} else if (tag.equals(TAB_HISTORY_BILL)) {
			tv.setText("历史装车");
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
			// The add button acts on whichever tab is showing and creates that tab's fragment if
			// it does not exist yet.
			IFragmentEvent f = this.getFragment(mTabHost.getCurrentTabTag());
			f.onAddButtonClicked();
			break;
		default:
			break;
		}
	}

}
