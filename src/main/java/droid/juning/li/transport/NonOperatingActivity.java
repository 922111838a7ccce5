/*
 * Lists non-operating income or expense items for a date range, with paging driven by
 * pull-to-refresh. A radio group picks the tab ("1" income, "2" expense), and two text views hold
 * the start and end dates in yyyy-MM-dd, which are changed through date pickers. Search, pull-down
 * and a successful return from NewFinancialItemActivity reload from row 0, while pull-up appends
 * the next page of 20. mStartRow, mHasMorePages and mTab are shared between the UI callbacks and
 * AsyncGetItemsT: loadData moves the offset before the request, and afterAll moves it back when an
 * appended page is not handled. Fetched rows go to FinancialItemAdapter as a JSONArray, and
 * appended pages are joined onto the current one.
 */
package droid.juning.li.transport;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.adapter.FinancialItemAdapter;
import droid.juning.li.transport.util.AsyncT;
import droid.juning.li.transport.util.ReqUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NonOperatingActivity extends CstmActivity implements RadioGroup.OnCheckedChangeListener,
        View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * 1表示营业外收入
     */
    public static final String TAB_ACCOUNTS = "1";
    /**
     * 2表示营业外支出
     */
    public static final String TAB_PAYMENT = "2";
    /**
     * 每个Tab的数据列表，每页展示的数量
     */
    private static final int ITEMS_PER_PAGES = 20;

    private RadioGroup mRadios;
    private TextView mFromDate;
    private TextView mToDate;
    private PullToRefreshListView mList;
    private FinancialItemAdapter mAdapter;
    private SimpleDateFormat mDateFormat;
    private NumberFormat mNumberFormat;
    private String mTab = TAB_ACCOUNTS;
    /**
     * 是否有更多页
     */
    private boolean mHasMorePages = true;
    /**
     * 查询起始行数据索引
     */
    private int mStartRow = 0;

    /**
     * monthOfYear is zero-based, hence the +1, and "00" pads to two digits, so year Y, monthOfYear
     * 2 and day 5 give "Y-03-05", the same shape mDateFormat writes and loadData strips.
     */
    private DatePickerDialog.OnDateSetListener mOnFromSetL = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mFromDate.setText(year + "-"
                    + mNumberFormat.format(monthOfYear + 1) + "-"
                    + mNumberFormat.format(dayOfMonth));
        }
    };

    /**
     * This listener formats the end date the same way the start-date listener does.
     */
    private DatePickerDialog.OnDateSetListener mOnToSetL = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mToDate.setText(year + "-"
                    + mNumberFormat.format(monthOfYear + 1) + "-"
                    + mNumberFormat.format(dayOfMonth));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_financial_items_new);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.non_operating);
        // The header's extra button is hidden; new items are created through btn_new_item instead.
        AppUtils.setViewVisibility(findViewById(R.id.btn_additional), View.INVISIBLE);
        mRadios = (RadioGroup) findViewById(R.id.rg_sr_or_zc);
        mRadios.setOnCheckedChangeListener(this);
        // Both date fields start at today, so the first search covers a single day.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        mNumberFormat = new DecimalFormat("00");
        mFromDate = (TextView) findViewById(R.id.tv_from);
        mToDate = (TextView) findViewById(R.id.tv_to);
        Date today = new Date(System.currentTimeMillis());
        mFromDate.setText(mDateFormat.format(today));
        mToDate.setText(mDateFormat.format(today));
        mFromDate.setOnClickListener(this);
        mToDate.setOnClickListener(this);
        // The adapter starts with no data and its check boxes are hidden.
        mAdapter = new FinancialItemAdapter(this, null);
        mAdapter.setCheckVis(false);
        mList = (PullToRefreshListView) findViewById(R.id.lv_listview);
        // BOTH enables pull-down, which reloads, and pull-up, which fetches the next page.
        mList.setMode(PullToRefreshBase.Mode.BOTH);
        mList.setOnRefreshListener(this);
        mList.setAdapter(mAdapter);
        findViewById(R.id.btn_new_item).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
    }

    private void loadData(boolean append) {
        if (append) {
            // The offset advances before the request, and goes back if the page does not arrive.
            // For example, the third page is requested with start_row 40.
            mStartRow += ITEMS_PER_PAGES;
        } else {
            mStartRow = 0;
            mHasMorePages = true;
        }
        showProgress();
        // Dashes are removed and a time of day is appended, so "YYYY-MM-DD" becomes
        // "YYYYMMDD000000" for the start and "YYYYMMDD235959" for the end, covering both whole
        // days.
        String from = mFromDate.getText().toString().trim().replaceAll("-", "") + "000000";
        String to = mToDate.getText().toString().trim().replaceAll("-", "") + "235959";
        // The argument order and types must match the casts in AsyncGetItemsT.post: tab, from, to,
        // start row as Integer, append as Boolean.
        new AsyncGetItemsT(this).execute(mTab, from, to, mStartRow, append);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        mTab = getCheckedTab();
        // Switching tabs clears the list and its paging. New data arrives on search or pull-down.
        mAdapter.setDataArr(null);
        mStartRow = 0;
        mHasMorePages = true;
    }

    private String getCheckedTab() {
        // Any id other than rb_yywzc, including -1 when nothing is checked, falls to the income
        // tab.
        int checkedId = mRadios.getCheckedRadioButtonId();
        String tab;
        switch (checkedId) {
            case R.id.rb_yywzc:
                tab = TAB_PAYMENT;
                break;
            default:
                tab = TAB_ACCOUNTS;
        }
        return tab;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
            case R.id.btn_new_item:
                Intent intent = new Intent(this, NewFinancialItemActivity.class);
                // The current tab is passed so the new item gets the same type; request code 0 is
                // the one onActivityResult checks.
                intent.putExtra("type", mTab);
                startActivityForResult(intent, 0);
                break;
            case R.id.tv_from:
                // The name is written out in full because android.app.DatePickerDialog is the
                // imported one.
                droid.juning.li.transport.view.DatePickerDialog fromDpd = new droid.juning.li.transport.view.DatePickerDialog(this);
                fromDpd.setOnDateSetListener(mOnFromSetL);
                fromDpd.setShowDay(true);
                fromDpd.show();
                break;
            case R.id.tv_to:
                droid.juning.li.transport.view.DatePickerDialog toDpd = new droid.juning.li.transport.view.DatePickerDialog(this);
                toDpd.setOnDateSetListener(mOnToSetL);
                toDpd.setShowDay(true);
                toDpd.show();
                break;
            case R.id.btn_search:
                // A search always starts from row 0 and resets the more-pages flag.
                loadData(false);
                break;
            case R.id.btn_select_all:
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    mList.getRefreshableView().setItemChecked(i, true);
                }
                break;
            case R.id.btn_select_invert:
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    mList.getRefreshableView().setItemChecked(i, !mList.getRefreshableView().isItemChecked(i));
                }
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // mHasMorePages turns false only after an appended page comes back short. Because no task
        // is started in that case, onRefreshComplete must be called here, since afterAll will not
        // run to call it.
        if (mHasMorePages) {
            loadData(true);
        } else {
            Toast.makeText(this, "已经没有更多页了", Toast.LENGTH_SHORT).show();
            mList.onRefreshComplete();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 with RESULT_OK reloads; other results go to the superclass.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            loadData(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class AsyncGetItemsT extends AsyncT {

        /**
         * Set in post from params[4] and read later in handleResult and afterAll to tell an append
         * from a reload.
         */
        private boolean append = false;

        public AsyncGetItemsT(Context context) {
            super(context);
        }

        @Override
        public JSONObject post(Object... params) {
            JSONObject obj = null;
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("method", "YYWSZCX");
                String type = (String) params[0];
                String from = (String) params[1];
                String to = (String) params[2];
                int startRow = (Integer) params[3];
                append = (Boolean) params[4];

                // req_params
                JSONObject paramObj = new JSONObject();
                paramObj.put("u_account", getLoginUser().getName());
                paramObj.put("u_user_type", getLoginUser().getType());
                paramObj.put("ie_start_date", from);
                paramObj.put("ie_end_date", to);
                paramObj.put("ie_type", type);
                // Paging values are sent as strings: start_row is the zero-based offset and rows
                // is the page size.
                paramObj.put("start_row", String.valueOf(startRow));
                paramObj.put("rows", String.valueOf(ITEMS_PER_PAGES));

                rootObj.put("req_params", paramObj);
                obj = ReqUtils.postFinance(rootObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }

        @Override
        public void handleResult(JSONObject r) {
            if (r != null) {
                try {
                    // A missing res_params throws JSONException, which is logged, and the list
                    // stays as it was.
                    JSONArray arr = r.getJSONArray("res_params");
                    // 继续加载，将其与原数组拼接
                    if (append) {
                        JSONArray oldArr = mAdapter.getDataArr();
                        mAdapter.setDataArr(joinJSONArray(oldArr, arr));
                        // 是否有更多页
                        mHasMorePages = arr.length() >= ITEMS_PER_PAGES;
                    } else {
                        // A reload replaces the whole list instead of joining onto it.
                        mAdapter.setDataArr(arr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * 拼接两个JSONArray
         */
        public JSONArray joinJSONArray(JSONArray larr, JSONArray rarr) {
            // A null on either side is treated as an empty array, so the other side is returned on
            // its own.
            if (larr == null) {
                larr = new JSONArray();
            }
            if (rarr == null) {
                rarr = new JSONArray();
            }
            JSONArray array = null;
            // The result is built as text "[...]" and then parsed. Commas go between items, and
            // between the two halves only when both are non-empty; for example, left items l0 and
            // l1 with right item r0 give "[l0,l1,r0]".
            StringBuffer buffer = new StringBuffer();
            try {
                JSONObject item;

                int len = larr.length();
                for (int i = 0; i < len; i++) {
                    // Each element is cast to JSONObject; any exception here or in parsing leaves
                    // array null, and that null is what the adapter receives.
                    item = (JSONObject) larr.get(i);
                    if (i == len - 1) {
                        buffer.append(item.toString());
                    } else {
                        buffer.append(item.toString()).append(",");
                    }
                }

                len = rarr.length();
                if (buffer.length() > 0 && len > 0) {
                    buffer.append(",");
                }
                for (int i = 0; i < len; i++) {
                    item = (JSONObject) rarr.get(i);
                    if (i == len - 1) {
                        buffer.append(item.toString());
                    } else {
                        buffer.append(item.toString()).append(",");
                    }
                }

                buffer.insert(0, "[").append("]");
                array = new JSONArray(buffer.toString());
            } catch (Exception e) {
            }
            return array;
        }

        @Override
        public String getErrorMessage() {
            return "获取列表失败";
        }

        @Override
        public void afterAll() {
            // This dismisses the progress shown in loadData.
            dismissProgress();
            // A page that did not arrive is asked for again on the next pull-up.
            if (append && !isResultHandled()) {
                mStartRow -= ITEMS_PER_PAGES;
            }
            // This ends the pull indicator for both pull-down and pull-up requests.
            mList.onRefreshComplete();
        }
    }
}
