package droid.juning.li.transport.val;

import droid.juning.li.transport.R;

/**
 * 节点
 */
public class Nodes {

    public static final int[] NORMAL_NODES = new int[]{
            R.string.node_client,
            R.string.node_waybill,
            R.string.node_order
    };

    public static final int[] VIP_NODES = new int[]{
            R.string.node_client,
            R.string.node_waybill,
            R.string.node_order,
            R.string.node_manager,
            R.string.node_settlement
    };
}
