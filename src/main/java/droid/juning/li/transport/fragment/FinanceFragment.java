/*
 * Builds the finance grid menu from three parallel arrays of titles, icons and target activities,
 * all read at the same index. Login users of type "3" see all six items; other users see only the
 * last four, so each grid position is shifted by two before it indexes the arrays. mIsOperator is
 * set in onAttach, so the count and the item lookups depend on the fragment having been attached.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.CODActivity;
import droid.juning.li.transport.DayAnalysisActivity;
import droid.juning.li.transport.MonthAnalysisActivity;
import droid.juning.li.transport.NonOperatingActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.ReceiptMonthlyActivity;
import droid.juning.li.transport.TransportApplication;
import droid.juning.li.transport.UnsettleLoadBillActivity;

public class FinanceFragment extends AbsGridFragment {

    /**
     * ITEMS, ICONS and CLAZZS must keep the same length and order, because one shifted index reads
     * all three.
     */
    private static final int[] ITEMS = new int[] {
            R.string.unsettle_loading_bill,
            R.string.collection_on_delivery,
            R.string.non_operating,
            R.string.receipt_monthly,
            R.string.analysis_by_day,
            R.string.analysis_by_month
    };

    private static final int[] ICONS = new int[] {
            R.drawable.ic_finance2,
            R.drawable.ic_finance1,
            R.drawable.ic_yywsz,
            R.drawable.ic_hdyj,
            R.drawable.ic_mrls,
            R.drawable.ic_tjfx
    };

    private static final Class<?>[] CLAZZS = new Class<?>[] {
            UnsettleLoadBillActivity.class,
            CODActivity.class,
            NonOperatingActivity.class,
            ReceiptMonthlyActivity.class,
            DayAnalysisActivity.class,
            MonthAnalysisActivity.class
    };

    private boolean mIsOperator;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mIsOperator = "3".equals(((TransportApplication) activity.getApplication()).getLoginUser().getType());
    }

    // Non-operators don't see the first two items.
    private int parsePosition(int position) {
        // For a non-operator, grid position 0 maps to index 2 (the non-operating item) and
        // position 3 maps to index 5 (monthly analysis).
        return mIsOperator ? position : position + 2;
    }

    private int calculateCount() {
        // Six items for operators and four for everyone else.
        return mIsOperator ? CLAZZS.length : CLAZZS.length - 2;
    }

    @Override
    protected int getItemCount() {
        return calculateCount();
    }

    @Override
    protected int getItemImage(int position) {
        return ICONS[parsePosition(position)];
    }

    @Override
    protected int getItemTitle(int position) {
        return ITEMS[parsePosition(position)];
    }

    @Override
    protected int getItemSubTitle(int position) {
        return R.string.test_string;
    }

    @Override
    protected void onItemClick(int position) {
        AppUtils.startActivity(getActivity(), CLAZZS[parsePosition(position)]);
    }
}
