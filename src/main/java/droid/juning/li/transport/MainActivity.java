/*
 * Main screen after login: a TabHost with four tabs. TabHost holds only empty placeholder views,
 * and each tab change replaces a fragment in fl_fragment_container with a per-tab cached instance.
 * A static self reference lets other code check whether the screen exists and close it. Both
 * back-press exit and finishMyself go through exit, which sends a logout request and then
 * finishes, optionally returning to LoginActivity.
 */
package droid.juning.li.transport;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.activity.NoTitleFragmentActivity;
import droid.juning.li.transport.fragment.ExceptionsFragment;
import droid.juning.li.transport.fragment.FinanceFragment;
import droid.juning.li.transport.fragment.GoodsFragment;
import droid.juning.li.transport.fragment.MeFragment;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ProgressUtils;
import droid.juning.li.transport.util.ReqUtils;
import droid.juning.li.transport.val.LoginUser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NoTitleFragmentActivity implements TabHost.OnTabChangeListener {
	
	private static final String TAB_GOODS = "tab_goods";
	private static final String TAB_EXCEPTIONS = "tab_exceptions";
	private static final String TAB_FINANCE = "tab_finance";
	private static final String TAB_ME = "tab_me";
	
	ProgressDialog mProgress;
    
	private TabHost mTabHost;
	private TextView mTitle;
	
	/**
	 * Each tab's fragment is created once and reused on later tab switches.
	 */
	private HashMap<String, Fragment> mFragmentCache = new HashMap<String, Fragment>();
	
	/**
	 * TabHost requires content for each tab, so it gets blank views and the real content lives in
	 * the fragment container.
	 */
	private TabHost.TabContentFactory mTabContentFactory = new TabHost.TabContentFactory() {
		@Override
		public View createTabContent(String tag) {
			return new View(MainActivity.this);
		}
	};
	
	/**
	 * Set in onCreate and cleared in onDestroy, so exists() is true only while an instance is
	 * alive.
	 */
	private static MainActivity mSelf;
	
	public static boolean exists() {
		return null != mSelf;
	}
	
	public static void finishMyself() {
		if (null != mSelf) {
			// false means log out and close without reopening the login screen.
			mSelf.exit(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSelf = this;
		setContentView(R.layout.activity_main);
		
		mProgress = ProgressUtils.getInstance(this);
		
		mTitle = (TextView) findViewById(R.id.tv_title);
		mTabHost = (TabHost) findViewById(R.id.th_system);
		mTabHost.setup();
		
		mTabHost.addTab(mTabHost.newTabSpec(TAB_GOODS).setIndicator(getIndicator(TAB_GOODS)).setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_EXCEPTIONS).setIndicator(getIndicator(TAB_EXCEPTIONS)).setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_FINANCE).setIndicator(getIndicator(TAB_FINANCE)).setContent(mTabContentFactory));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_ME).setIndicator(getIndicator(TAB_ME)).setContent(mTabContentFactory));
		
		mTabHost.setOnTabChangedListener(this);
		// The listener is attached after the tabs are added, so the first tab's title and fragment
		// are applied by calling the handler directly.
		onTabChanged(TAB_GOODS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSelf = null;
	}
	
	/**
	 * Set by the first back press and cleared by mHandler 2000 ms later. Example: back at 0 s
	 * shows the toast, and back at 1.5 s exits; a second back at 2.5 s only shows the toast again.
	 */
	private boolean mExitNow = false;
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mExitNow = false;
        }
    };
    
    @Override
    public void onBackPressed() {
        if (mExitNow) {
            this.exit(false);
        } else {
            mExitNow = true;
            Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        }
    }
    
	public void exit(boolean relogin) {
        LoginUser user = ((TransportApplication) getApplication()).getLoginUser();
        // The progress stays up until AsyncLogoutT.afterAll dismisses it.
        mProgress.show();
        new AsyncLogoutT(this).execute(user, relogin);
    }

	@Override
	public void onTabChanged(String tabId) {
		mTitle.setText(getTabName(tabId));
		showFragment(getFragment(tabId));
	}
	
	private View getIndicator(String tabId) {
		View indicatorView = LayoutInflater.from(this).inflate(R.layout.layout_tab_indicator, null);
		ImageView icon = (ImageView) indicatorView.findViewById(R.id.iv_indicator_icon);
		icon.setImageResource(getTabIcon(tabId));
		TextView text = (TextView) indicatorView.findViewById(R.id.tv_indicator_text);
		text.setText(getTabName(tabId));
		return indicatorView;
	}
	
	private int getTabIcon(String tabId) {
		// TAB_EXCEPTIONS has no branch of its own and gets the same icon as the goods tab.
		return tabId.equals(TAB_GOODS) ? R.drawable.selector_tab_send : tabId.equals(TAB_FINANCE) ? R.drawable.selector_tab_finance : tabId.equals(TAB_ME) ? R.drawable.selector_tab_me : R.drawable.selector_tab_send;
	}
	
	private int getTabName(String tabId) {
		// An unknown tab id yields 0 instead of a string resource.
		return tabId.equals(TAB_GOODS) ? R.string.tab_goods : tabId.equals(TAB_EXCEPTIONS) ? R.string.tab_exceptions : tabId.equals(TAB_FINANCE) ? R.string.tab_finance : tabId.equals(TAB_ME) ? R.string.tab_me : 0;
	}
	
	private void showFragment(Fragment f) {
		// replace removes whatever fragment the container held, so only one tab's fragment is
		// attached at a time.
		getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment_container, f).commit();
	}
	
	private Fragment getFragment(String tabId) {
		Fragment f = mFragmentCache.get(tabId);
		if (f == null) {
			if (tabId.equals(TAB_GOODS)) {
				f = new GoodsFragment();
			} else if (tabId.equals(TAB_EXCEPTIONS)) {
				f = new ExceptionsFragment();
			} else if (tabId.equals(TAB_FINANCE)) {
				f = new FinanceFragment();
			} else if (tabId.equals(TAB_ME)) {
				f = new MeFragment();
			}
			mFragmentCache.put(tabId, f);
		}
		return f;
	}

	/**
	 * Sends the "YHDC" request with the user's account name; the response is ignored.
	 */
	private class AsyncLogoutT extends AsyncT {
        
        private boolean mRelogin;
        public AsyncLogoutT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            LoginUser user = (LoginUser) params[0];
            mRelogin = (Boolean) params[1];
            JSONObject object = null;
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "YHDC");
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", user.getName());
                rootObj.put("req_params", paramObj);
                object = ReqUtils.postUser(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }

        @Override
        public void handleResult(JSONObject r) {
        }

        @Override
        public String getErrorMessage() {
            return null;
        }

        @Override
        public void afterAll() {
            MainActivity.this.mProgress.dismiss();
            Context context = MainActivity.this;
            if (mRelogin && null != context) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(intent);
            }
            // The screen finishes whether or not the logout request succeeded, and whether or not
            // LoginActivity was started.
            finish();
        }
        
    }

}
