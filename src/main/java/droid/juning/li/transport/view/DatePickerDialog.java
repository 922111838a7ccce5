/*
 * Date dialog where the user steps year, month and day with up and down buttons. One Calendar
 * holds the date. show resets it to the current time, each button shifts it through add, and fill
 * rewrites the three text fields. Confirm passes the calendar's values to a platform
 * OnDateSetListener and then dismisses.
 */
package droid.juning.li.transport.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.R;

import java.util.Calendar;
import java.util.Date;

/**
 * 自定义datepicker
 */
public class DatePickerDialog extends Dialog implements View.OnClickListener {

    /**
     * Sole source of the reported date; the text fields only display it, and text typed into them
     * is not read back.
     */
    private Calendar mCalendar;

    private EditText mYear;
    private EditText mMonth;
    private EditText mDay;

    /**
     * Only records the last setShowDay value; the day is still stepped and reported while its area
     * is hidden.
     */
    private boolean mShowDay;
    private View mDayArea;

    private android.app.DatePickerDialog.OnDateSetListener mOnDateSetListener;

    public DatePickerDialog(Context context) {
        super(context, R.style.CommonDialogTheme);
        mCalendar = Calendar.getInstance();

        init();
    }

    private void init() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_date_picker, null);

        mYear = (EditText) rootView.findViewById(R.id.et_year);
        mMonth= (EditText) rootView.findViewById(R.id.et_month);
        mDay = (EditText) rootView.findViewById(R.id.et_day);
        mDayArea = rootView.findViewById(R.id.ll_day);

        rootView.findViewById(R.id.btn_up_year).setOnClickListener(this);
        rootView.findViewById(R.id.btn_up_month).setOnClickListener(this);
        rootView.findViewById(R.id.btn_up_day).setOnClickListener(this);
        rootView.findViewById(R.id.btn_down_year).setOnClickListener(this);
        rootView.findViewById(R.id.btn_down_month).setOnClickListener(this);
        rootView.findViewById(R.id.btn_down_day).setOnClickListener(this);
        rootView.findViewById(R.id.btn_confirm).setOnClickListener(this);

        setContentView(rootView);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setShowDay(boolean show) {
        mShowDay = show;
        AppUtils.setViewVisibility(mDayArea, mShowDay ? View.VISIBLE : View.GONE);
    }

    public void setOnDateSetListener(android.app.DatePickerDialog.OnDateSetListener l) {
        mOnDateSetListener = l;
    }

    @Override
    public void show() {
        // Every show starts from today, so a date stepped during an earlier opening is not kept.
        mCalendar.setTime(new Date());
        fill();
        super.show();
    }

    private void fill(){
        if (null != mCalendar) {
            mYear.setText(String.valueOf(mCalendar.get(Calendar.YEAR)));
            // Calendar months are zero-based, so January (0) is displayed as 1.
            mMonth.setText(String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
            mDay.setText(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH)));
        }
    }

    private void add(int field, int value) {
        // Calendar.add carries into larger fields and clamps the day: one day after 31 December
        // gives 1 January of the next year, and one month after 31 January gives the last day of
        // February.
        mCalendar.add(field, value);
        fill();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_up_year:
                add(Calendar.YEAR, 1);
                break;

            case R.id.btn_up_month:
                add(Calendar.MONTH, 1);
                break;

            case R.id.btn_up_day:
                add(Calendar.DAY_OF_MONTH, 1);
                break;

            case R.id.btn_down_year:
                add(Calendar.YEAR, -1);
                break;

            case R.id.btn_down_month:
                add(Calendar.MONTH, -1);
                break;

            case R.id.btn_down_day:
                add(Calendar.DAY_OF_MONTH, -1);
                break;

            case R.id.btn_confirm:
                if (mOnDateSetListener != null) {
                    // Passes a null view and the zero-based month, as the platform listener
                    // expects, so a March date arrives as month 2.
                    mOnDateSetListener.onDateSet(null,
                            mCalendar.get(Calendar.YEAR),
                            mCalendar.get(Calendar.MONTH),
                            mCalendar.get(Calendar.DAY_OF_MONTH));
                }
                // Dismisses even when no listener is set.
                dismiss();
                break;
        }
    }
}
