/*
 * Bottom-sheet picker over a list of node names, each stored as a string resource id taken from
 * Nodes. NodeListAdapter holds both the current id array and the selected index. The dialog's
 * setters and getters just forward to it. Tapping a row marks it selected, reports the position
 * and resolved name to OnNodeSelectListener, and dismisses the dialog.
 */
package droid.juning.li.transport.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.tools.AppUtils;
import droid.juning.li.transport.R;
import droid.juning.li.transport.val.Nodes;

public class NodeSelectDialog extends Dialog implements AdapterView.OnItemClickListener {

    private NodeListAdapter mAdapter;

    private ListView mNodeList;

    private OnNodeSelectListener mOnNodeSelectListener;

    public NodeSelectDialog(Context context, OnNodeSelectListener l) {
        super(context, R.style.DialogThemeWithoutDim);
        init(context);
        // The listener is assigned after init. Clicks cannot arrive before the dialog is shown, so
        // the order does not matter.
        this.mOnNodeSelectListener = l;
    }

    public void show() {
        Window window = getWindow(); //得到对话框窗口
        // Gravity and animation must be set before super.show to apply to this showing. The width
        // is set after it, to the full screen.
        window.setGravity(Gravity.BOTTOM); //设置窗口从底部弹出
        window.setWindowAnimations(R.style.DialogAnim); //设置动画
        super.show();
        //设置对话框的大小
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = screenWidth;
        getWindow().setAttributes(lp);
    }

    public void setNodes(int[] nodes) {
        mAdapter.setNodes(nodes);
    }

    /**
     * pos must fall inside the current array, because getSelectedNode and getView index mNodes
     * directly.
     */
    public void setSelected(int pos) {
        mAdapter.setSelected(pos);
    }

    public int getSelectedPosition() {
        return mAdapter.getSelectedPosition();
    }

    public String getSelectedNode() {
        // Unboxes the resource id at the selected index and resolves it to the displayed string.
        int p = mAdapter.getItem(getSelectedPosition());
        return getContext().getResources().getString(p);
    }

    private void init(Context context) {
        mAdapter = new NodeListAdapter(context);
        mNodeList = new ListView(context);
        mNodeList.setBackgroundColor(Color.WHITE);
        mNodeList.setCacheColorHint(Color.TRANSPARENT);
        mNodeList.setAdapter(mAdapter);
        mNodeList.setOnItemClickListener(this);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(mNodeList, lp);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Updating the selection first means a later getSelectedPosition or getSelectedNode
        // returns the tapped row even after dismissal.
        setSelected(position);
        if (mOnNodeSelectListener != null) {
            mOnNodeSelectListener.onNodeSelect(position, getContext().getResources().getString(mAdapter.getItem(position)));
        }
        dismiss();
    }

    public interface OnNodeSelectListener {
        void onNodeSelect(int position, String node);
    }

    /**
     * 网点列表
     */
    private class NodeListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private int[] mNodes = Nodes.NORMAL_NODES;

        private int mSelectedPosition = 0;

        private NodeListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * 设置网点数据列表
         */
        public void setNodes(int[] nodes) {
            // Only the two known Nodes arrays are accepted, compared by identity, and any other
            // array is silently ignored. Passing the array already shown keeps the current
            // selection, while switching arrays resets it to 0.
            if ((nodes == Nodes.NORMAL_NODES || nodes == Nodes.VIP_NODES)
                    && (mNodes != nodes)) {
                this.mNodes = nodes;
                mSelectedPosition = 0;
                NodeSelectDialog.this.mAdapter.notifyDataSetChanged();
            }
        }

        public void setSelected(int position) {
            mSelectedPosition = position;
            notifyDataSetChanged();
        }

        public int getSelectedPosition() {
            return mSelectedPosition;
        }

        @Override
        public int getCount() {
            return mNodes.length;
        }

        @Override
        public Integer getItem(int position) {
            return mNodes[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so row identity depends on position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NodeHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.listitem_node, null);
                holder = new NodeHolder();
                holder.nodeName = (TextView) convertView.findViewById(R.id.tv_node_name);
                holder.selected = (ImageView) convertView.findViewById(R.id.iv_selected);
                convertView.setTag(holder);
            } else {
                holder = (NodeHolder) convertView.getTag();
            }

            // getItem returns an Integer, which unboxes to setText(int) and loads the string
            // resource, not the number.
            holder.nodeName.setText(getItem(position));
            // Only the selected row shows the check mark in black text; other rows hide it with
            // GONE and use dark_gray. Recycled views are reset both ways.
            if (mSelectedPosition == position) {
                AppUtils.setViewVisibility(holder.selected, View.VISIBLE);
                holder.nodeName.setTextColor(Color.BLACK);
            } else {
                AppUtils.setViewVisibility(holder.selected, View.GONE);
                holder.nodeName.setTextColor(getContext().getResources().getColor(R.color.dark_gray));
            }
            return convertView;
        }

        private class NodeHolder {
            private TextView nodeName;
            private ImageView selected;
        }
    }
}
