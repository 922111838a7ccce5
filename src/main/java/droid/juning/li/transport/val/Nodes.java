/*
 * String resource ids of node labels for two account levels; the VIP list starts with the same
 * three entries in the same order and adds two more.
 */
package droid.juning.li.transport.val;

import droid.juning.li.transport.R;

/**
 * 节点
 */
public class Nodes {

    public static final int[] NORMAL_NODES = new int[]{
            R.string.node_admin,
            R.string.node_one,
            R.string.node_two
    };

    public static final int[] VIP_NODES = new int[]{
            R.string.node_admin,
            R.string.node_one,
            R.string.node_two,
            R.string.node_three,
            R.string.node_four
    };
}
