/*
 * Shows a grid of icon-and-title cells whose count, image and text come from abstract callbacks
 * that a subclass supplies, and turns taps into a callback that gets only the position.
 * onCreateView inflates the grid, attaches a private adapter and registers the fragment as the
 * click listener. The adapter then asks getItemCount, getItemImage and getItemTitle for each cell
 * as the grid draws it. Subclasses must return valid values for every position below getItemCount.
 */
package droid.juning.li.transport.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import droid.juning.li.transport.R;

public abstract class AbsGridFragment extends Fragment implements AdapterView.OnItemClickListener {
    
    private GridView mGridView;
    private SimpleGridAdapter mAdapter;
    /**
     * Kept from onCreateView so the adapter can inflate cells later; the adapter is created only
     * after this field is set.
     */
    private LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        mGridView = (GridView) inflater.inflate(R.layout.layout_abs_grid, null);
        mAdapter = new SimpleGridAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        return mGridView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Drops the view and id, so subclasses receive only the cell position.
        onItemClick(position);
    }
    
    protected abstract void onItemClick(int position);
    
    protected abstract int getItemCount();
    
    protected abstract int getItemImage(int position);
    
    protected abstract int getItemTitle(int position);
    
    protected abstract int getItemSubTitle(int position);
    
    private class SimpleGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GridHolder h;
            // A recycled cell already carries its holder as its tag, so findViewById runs only
            // once per inflated cell.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.griditem_abs_grid, null);
                h = new GridHolder();
                h.image = (ImageView) convertView.findViewById(R.id.iv_grid_image);
                h.title = (TextView) convertView.findViewById(R.id.tv_grid_title);
                convertView.setTag(h);
            } else {
                h = (GridHolder) convertView.getTag();
            }
            // Both values are set on every call, because a recycled cell still shows the image and
            // title of its previous position.
            h.image.setImageResource(getItemImage(position));
            h.title.setText(getItemTitle(position));
            return convertView;
        }
        
        private class GridHolder {
            private ImageView image;
            private TextView title;
        }
    }
}
