/*
 * Shows two statistics pages, business at index 0 and finance at index 1, in a ViewPager that is
 * kept in step with a radio group in both directions. A date picker stores a picked time, and the
 * search button hands that time to both fragments and refreshes them. mMode chooses the day or
 * month title and the picker's granularity. It is read in onCreate and when the picker is first
 * built, so setMode only takes effect before those points.
 */
package droid.juning.li.transport;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.fragment.BusinessAnalysisFragment;
import droid.juning.li.transport.fragment.FinanceAnalysisFragment;
import droid.juning.li.transport.fragment.TimeAnalysisFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AnalysisActivity extends CstmActivity2 implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener,
		ViewPager.OnPageChangeListener, DatePickerDialog.OnDateSetListener {

	private static final int MODE_DAY = 1;
	private static final int MODE_MONTH = 2;

	/**
	 * Order matters: getPageTitle, onPageSelected and onCheckedChanged hard-code index 0 as
	 * business and index 1 as finance.
	 */
	private List<TimeAnalysisFragment> mFragments = new ArrayList<TimeAnalysisFragment>();
	/**
	 * Only year, month and day are overwritten later, so the time of day from creation stays in
	 * mPickedTime.
	 */
	private Calendar mCalendar = Calendar.getInstance();
	private ViewPager mViewPager;
	private RadioGroup mTongji;
	private droid.juning.li.transport.view.DatePickerDialog mDatePicker;
	private TextView mTitle;
	private Button mDateSelect;
	/**
	 * Stays 0 until a date passes the checks in onDateSet; the search sends whatever value is
	 * held.
	 */
	private long mPickedTime = 0L;
	private int mMode = MODE_DAY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analysis);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mDateSelect = (Button) findViewById(R.id.btn_select_date);
		mDateSelect.setOnClickListener(this);
		findViewById(R.id.ib_search).setOnClickListener(this);
		if (mMode == MODE_DAY) {
			mTitle.setText(R.string.analysis_by_day);
		} else if (mMode == MODE_MONTH) {
			mTitle.setText(R.string.analysis_by_month);
		}
		mTongji = (RadioGroup) findViewById(R.id.rg_tj);
		mTongji.setOnCheckedChangeListener(this);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setOnPageChangeListener(this);
		BusinessAnalysisFragment businessFragment = new BusinessAnalysisFragment();
		businessFragment.setMode(mMode);
		businessFragment.setUser(getLoginUser());
		mFragments.add(businessFragment);
		FinanceAnalysisFragment financeFragment = new FinanceAnalysisFragment();
		financeFragment.setMode(mMode);
		financeFragment.setUser(getLoginUser());
		mFragments.add(financeFragment);
		mViewPager.setAdapter(new SimpleFragmentAdapter(
				getSupportFragmentManager()));
		findViewById(R.id.btn_back).setOnClickListener(this);
		AppUtils.setViewVisibility(findViewById(R.id.btn_additional),
				View.INVISIBLE);
	}

	public void setMode(int mode) {
		mMode = mode;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The pager and the radio group listeners call each other; the chain stops because each
		// side is already on the target when it is called back.
		if (position == 1) {
			mTongji.check(R.id.rb_cwtj);
		} else {
			mTongji.check(R.id.rb_ywtj);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.rb_cwtj) {
			mViewPager.setCurrentItem(1, true);
		} else {
			mViewPager.setCurrentItem(0, true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select_date:
			// The picker is built once, so its day column reflects mMode at the first click only.
			if (mDatePicker == null) {
				mDatePicker = new droid.juning.li.transport.view.DatePickerDialog(this);
				mDatePicker.setOnDateSetListener(this);
				mDatePicker.setShowDay(mMode == MODE_DAY);
			}
			mDatePicker.show();
			break;
		case R.id.ib_search:
			if (mFragments != null && mFragments.size() > 0) {
				// Every fragment gets the same time before its refresh.
				for (TimeAnalysisFragment f : mFragments) {
					f.setSystemTime(mPickedTime);
					f.refresh();
				}
			}
			break;
		case R.id.btn_back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private class SimpleFragmentAdapter extends FragmentPagerAdapter {

		public SimpleFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence sequence;
			switch (position) {
			case 0:
				sequence = "业务统计";
				break;
			case 1:
				sequence = "财务统计";
				break;
			default:
				sequence = super.getPageTitle(position);
				break;
			}
			return sequence;
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		int nowYear = calendar.get(Calendar.YEAR);
		int nowMonth = calendar.get(Calendar.MONTH);
		int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
		// Compares year, then month, then day against today. If today is month index 5 day 10,
		// then month 5 day 11 is rejected and month 5 day 10 is accepted.
		if (mMode == MODE_DAY) {
			if (year > nowYear || (year == nowYear && monthOfYear > nowMonth)
					|| (year == nowYear && monthOfYear == nowMonth && dayOfMonth > nowDay)) {
				Toast.makeText(this, "选择日期不能超过今天", Toast.LENGTH_SHORT).show();
				return;
			}
		} else {
			// The current month is rejected too because of >=. With the current month index 5,
			// index 4 passes and index 5 fails.
			if (year > nowYear || (year == nowYear && monthOfYear >= nowMonth)) {
				Toast.makeText(this, "选择月分不能超过本月", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, monthOfYear);
		mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		// Calendar months are zero-based, hence the +1 in the label; in month mode the day is left
		// out.
		mDateSelect.setText("日期：" + year + "年" + (monthOfYear + 1) + "月"
				+ (mMode == MODE_DAY ? (dayOfMonth + "日") : ""));
		mPickedTime = mCalendar.getTimeInMillis();
	}

}
