/*
 * Builds the goods grid menu. Each position indexes the parallel ITEMS, ICONS and CLAZZ arrays,
 * and a click starts the activity at that position. All five items are shown to every user, and
 * each uses the same test_string subtitle.
 */
package droid.juning.li.transport.fragment;

import android.content.Context;
import android.content.Intent;

import droid.juning.li.transport.BillRecordingActivity;
import droid.juning.li.transport.DeliveryConfirmActivity;
import droid.juning.li.transport.LoadAndDeliverActivity;
import droid.juning.li.transport.PickOrDeliverNoticeActivity;
import droid.juning.li.transport.PickOrReturnConfirmActivity;
import droid.juning.li.transport.R;

public class GoodsFragment extends AbsGridFragment {

    private static final int[] ITEMS = new int[] {
            R.string.bill_recording,
            R.string.load_and_deliver,
            R.string.delivery_confirm,
            R.string.pick_or_deliver_notice,
            R.string.pick_or_return_confirm
    };

    /**
     * The order must match ITEMS and ICONS, because a single position reads all three arrays.
     */
    private static final Class<?>[] CLAZZ = new Class<?>[] {
            BillRecordingActivity.class,
            LoadAndDeliverActivity.class,
            DeliveryConfirmActivity.class,
            PickOrDeliverNoticeActivity.class,
            PickOrReturnConfirmActivity.class
    };

    private static final int[] ICONS = new int[] {
            R.drawable.ic_send1,
            R.drawable.ic_send3,
            R.drawable.ic_receive1,
            R.drawable.ic_receive2,
            R.drawable.ic_receive3
    };

    @Override
    protected int getItemCount() {
        return ITEMS.length;
    }

    @Override
    protected int getItemImage(int position) {
        return ICONS[position];
    }

    @Override
    protected int getItemTitle(int position) {
        return ITEMS[position];
    }

    @Override
    protected int getItemSubTitle(int position) {
        return R.string.test_string;
    }

    @Override
    protected void onItemClick(int position) {
        Context context = getActivity();
        // A detached fragment has no activity, so a click then does nothing; a null class slot is
        // skipped the same way.
        if (context != null && CLAZZ[position] != null) {
            Intent intent = new Intent(context, CLAZZ[position]);
            startActivity(intent);
        }
    }
}
