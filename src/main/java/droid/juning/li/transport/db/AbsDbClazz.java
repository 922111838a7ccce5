/*
 * Base for the table classes: each instance creates its own MyDBHelper and reaches it through
 * getDBHelper.
 */
package droid.juning.li.transport.db;

import android.content.Context;

public abstract class AbsDbClazz {

    private MyDBHelper mDBHelper;

    public AbsDbClazz(Context context) {
        mDBHelper = new MyDBHelper(context);
    }

    public MyDBHelper getDBHelper() {
        return mDBHelper;
    }
}
