/*
 * Fills the base grid with a fixed set of exception-handling entries and opens the matching
 * activity when one is tapped.
 */
package droid.juning.li.transport.fragment;

import android.content.Context;
import android.content.Intent;

import droid.juning.li.transport.BusinessReceiptVoidActivity;
import droid.juning.li.transport.GoodsDamageLostActivity;
import droid.juning.li.transport.NonOperatingVoidActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.RefuseTakeGoodsActivity;

public class ExceptionsFragment extends AbsGridFragment {
    
    /**
     * ITEMS, CLAZZ and ICONS are parallel: position i takes its title, target activity and icon
     * from index i. getItemCount uses ITEMS.length, so the other two arrays must be at least that
     * long.
     */
    private static final int[] ITEMS = {R.string.business_receipt_void, 
        R.string.non_opearting_void, R.string.goods_damage_lost, R.string.refuse_take_goods};
    
    private static final Class<?>[] CLAZZ = {
        BusinessReceiptVoidActivity.class,
        NonOperatingVoidActivity.class,
        GoodsDamageLostActivity.class,
        RefuseTakeGoodsActivity.class
    };
    private static final int[] ICONS = {
        R.drawable.ic_exception_bussiness, R.drawable.ic_exception_nonop,
        R.drawable.ic_exception_loss_damage, R.drawable.ic_exception_refuse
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
        // The same string resource is returned for every position.
        return R.string.test_string;
    }

    @Override
    protected void onItemClick(int position) {
        // getActivity returns null once the fragment is detached, so a late tap starts nothing.
        Context context = getActivity();
        if (context != null && CLAZZ[position] != null) {
            Intent intent = new Intent(context, CLAZZ[position]);
            startActivity(intent);
        }
    }

}
