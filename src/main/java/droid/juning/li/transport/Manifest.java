/*
 * Declares the app's custom push message permission name as a constant.
 */
package droid.juning.li.transport;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="droid.juning.li.transport.permission.JPUSH_MESSAGE";
    }
}
