/*
 * Waybill list row that inflates its layout into itself, caches the child views in a holder, and
 * shows the checked state through its background rather than a check box. Every constructor runs
 * setup, and setChecked and toggle both go through refresh, so the background always matches the
 * stored flag.
 */
package droid.juning.li.transport.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import droid.juning.li.transport.R;

/**
 * 运单列表外观
 */
public class WaybillItem extends FrameLayout implements Checkable {

    /**
     * The row's own checked flag; with no child CheckBox, this flag is the only record of
     * selection.
     */
    private boolean mCheck = false;

    private View mRootView;
    private WaybillHolder mViewHolder;

    public WaybillItem(Context context) {
        super(context);
        setup();
    }

    public WaybillItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public WaybillItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    protected void setup() {
        // Inflated without a parent and then added as the only child of this frame.
        mRootView = LayoutInflater.from(getContext()).inflate(R.layout.listitem_waybill, null);
        createViewHolder(mRootView);

        addView(mRootView);
    }

    protected WaybillHolder createViewHolder(View v) {
        // Builds the holder only once; later calls return the cached holder even when given a
        // different view.
        if (null == mViewHolder) {
            mViewHolder = new WaybillHolder();
            mViewHolder.waybill = (TextView) v.findViewById(R.id.tv_waybill);
            mViewHolder.date = (TextView) v.findViewById(R.id.tv_date);
            mViewHolder.receiver = (TextView) v.findViewById(R.id.tv_receiver);
            mViewHolder.receiverPhone = (TextView) v.findViewById(R.id.tv_receiver_phone);
            mViewHolder.more = (ImageView) v.findViewById(R.id.ib_more_detail);
            mViewHolder.moreView = v.findViewById(R.id.ll_more);
        }

        return mViewHolder;
    }

    public WaybillHolder getViewHolder() {
        return mViewHolder;
    }

    @Override
    public boolean isChecked() {
        return mCheck;
    }

    @Override
    public void setChecked(boolean checked) {
        mCheck = checked;
        refresh();
    }

    private void refresh() {
        // Checked rows use the bg_item_checked drawable and unchecked rows plain white, replacing
        // any background set from XML.
        if (isChecked()) {
            setBackgroundResource(R.drawable.bg_item_checked);
        } else {
            setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    public class WaybillHolder {

        public TextView waybill;
        public TextView date;

        public TextView receiver;
        public TextView receiverPhone;

        public ImageView more;
        public View moreView;
    }
}
