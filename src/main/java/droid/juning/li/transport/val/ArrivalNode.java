/*
 * Immutable value pairing a destination city with its arrival node account, both set once in the
 * constructor.
 */
package droid.juning.li.transport.val;

/**
 * 到货网点: 目的城市与其到货网点账号
 */
public class ArrivalNode {

    private final String city;
    private final String node;

    public ArrivalNode(String city, String node) {
        this.city = city;
        this.node = node;
    }

    public String getCity() {
        return city;
    }

    public String getNode() {
        return node;
    }
}
