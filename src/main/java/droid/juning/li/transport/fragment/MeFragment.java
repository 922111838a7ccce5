/*
 * Supplies AbsGridFragment with a grid of eight account entries through parallel arrays of titles
 * and icons, all with the same subtitle. A click on position 6 asks MainActivity to exit, position
 * 7 checks for an update, and positions 0 to 5 open the activity at the same index of CLAZZ. ITEMS
 * and ICONS must stay in the same order, while CLAZZ covers only the first six entries.
 */
package droid.juning.li.transport.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import droid.juning.li.transport.ClientsActivity;
import droid.juning.li.transport.DriversActivity;
import droid.juning.li.transport.MainActivity;
import droid.juning.li.transport.ModifyPasswordActivity;
import droid.juning.li.transport.MyInfoActivity;
import droid.juning.li.transport.R;
import droid.juning.li.transport.VehiclesActivity;
import droid.juning.li.transport.print.PrintSettingsActivity;
import droid.juning.li.transport.util.UpdateManager;

public class MeFragment extends AbsGridFragment {

    private static final int[] ITEMS = { R.string.my_information,
            R.string.modify_password, R.string.client_information,
            R.string.vehicle_manages, R.string.driver_manages,
            
            R.string.print_settings, R.string.logout, R.string.check_update };

    
    
    /**
     * Read only for positions below 6; onItemClick handles 6 and 7 first, so this shorter array is
     * never indexed past its end.
     */
    private static final Class<?>[] CLAZZ = { MyInfoActivity.class,
            ModifyPasswordActivity.class, ClientsActivity.class,
            VehiclesActivity.class, DriversActivity.class,
            
            PrintSettingsActivity.class };

    private static final int[] ICONS = { R.drawable.ic_me01,
            R.drawable.ic_me02, R.drawable.ic_me03, R.drawable.ic_me04,
            R.drawable.ic_me05, 
            
            R.drawable.ic_dysz,
            R.drawable.ic_me06,//退出
            R.drawable.ic_me07 };

    @Override
    protected int getItemCount() {
        // The grid size comes from ITEMS alone, so ICONS needs at least as many entries.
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
        if(position == 6){
            Activity a = getActivity();
            // Exit only happens when the host is a MainActivity; otherwise the click does nothing.
            if(a!=null&&a instanceof MainActivity){
                ((MainActivity)a).exit(true);
            }
        }else if(position == 7){
            UpdateManager.checkUpdate(getActivity(), false);
        }else if (context != null && CLAZZ[position] != null) {
            Intent intent = new Intent(context, CLAZZ[position]);
            startActivity(intent);
        }
    }
}
