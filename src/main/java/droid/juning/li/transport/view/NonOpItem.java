/*
 * List row that inflates a simple item layout into itself and exposes its name, date, amount and
 * operator texts plus a check box through a holder. The checked state lives entirely in that
 * CheckBox, so the Checkable methods and toggle read and write it directly.
 */
package droid.juning.li.transport.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import droid.juning.li.transport.R;

/**
 * 带勾选框的简单列表项
 */
public class NonOpItem extends FrameLayout implements Checkable {

    private LayoutInflater mInflater;
    private ViewHolder mHolder;

    public NonOpItem(Context context) {
        super(context);
        init();
    }

    public void setCheckVis(boolean vis){
        int visibility = vis ? VISIBLE : GONE;
        // Returns early when the check box already has the wanted visibility, skipping a redundant
        // setVisibility.
        if (mHolder == null || mHolder.check.getVisibility() == visibility){
            return;
        }
        mHolder.check.setVisibility(visibility);
    }

    @Override
    public boolean isChecked() {
        // Reports unchecked when there is no holder; init creates the holder in the constructor.
        return mHolder == null ? false : mHolder.check.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        if (mHolder != null) {
            mHolder.check.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        // Flips the check box's own state, so the toggle works even while the box is hidden.
        setChecked(!isChecked());
    }

    private void init() {
        mInflater = LayoutInflater.from(getContext());

        View rootView = mInflater.inflate(R.layout.listitem_simple_delete, null);
        mHolder = new ViewHolder();

        mHolder.itemName = (TextView) rootView.findViewById(R.id.tv_item_name);
        mHolder.itemDate = (TextView) rootView.findViewById(R.id.tv_item_date);
        mHolder.itemAmount = (TextView) rootView.findViewById(R.id.tv_item_amount);
        mHolder.itemOperator = (TextView) rootView.findViewById(R.id.tv_item_operator);

        mHolder.check = (CheckBox) rootView.findViewById(R.id.cb_selected);
        addView(rootView);
    }

    public ViewHolder getViewHolder() {
        return mHolder;
    }

    public class ViewHolder{

        public TextView itemName;
        public TextView itemDate;
        public TextView itemAmount;
        public TextView itemOperator;

        public CheckBox check;
    }
}
