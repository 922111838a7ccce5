/*
 * Stores bill rows in the ABills table and counts in TZCS how many times each bill, identified by
 * TYDH, has been notified. insert defaults the counter to 0 and markNotified raises it by one.
 * query splits today's rows, matched on QRSJ, into those with a counter at or below 0 and those
 * above 0. Every method opens its own database from the helper and closes it before returning.
 */
package droid.juning.li.transport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import droid.juning.li.transport.util.DBUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ABillDB {

    public static final String TABLE_NAME = "ABills";

    public static final String F_TYDH = "TYDH";
    public static final String F_SHR = "SHR";
    public static final String F_SHRDH = "SHRDH";
    public static final String F_DDZ = "DDZ";
    public static final String F_TYSJ = "TYSJ";
    public static final String F_TYR = "TYR";
    public static final String F_QRSJ = "QRSJ";
    public static final String F_TZCS = "TZCS";

    public static final String TYPE_UNSEND = "unsend";

    public static final String TYPE_SENT = "sent";

    private MyDBHelper mHelper;

    /**
     * Produces the yyyyMMdd form that query compares QRSJ against.
     */
    public static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyyMMdd");

    public ABillDB(Context context) {
        mHelper = new MyDBHelper(context);
    }

    public MyDBHelper getDBHelper() {
        return mHelper;
    }

    public void insert(ContentValues values) {
        // The default is written into the caller's ContentValues, so a new bill starts in the
        // unsent group of query.
        if (!values.containsKey(F_TZCS))
            values.put(F_TZCS, 0);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Uses replace rather than insert, so a row that conflicts on a unique key of the table is
        // overwritten instead of rejected.
        db.replace(TABLE_NAME, null, values);
        db.close();
    }

    public void delete(String tydh) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.delete(TABLE_NAME, F_TYDH+"=?", new String[] {tydh});
        db.close();
    }

    /**
     * 查询当天的货单数据，type 决定查询未通知或已通知的记录
     */
    public List<Map<String,String>> query(String type) {
        List<Map<String,String>> list = new ArrayList<>();

        String selection = "1=1";
        // 限定查询当天的
        selection += " and "+F_QRSJ+"=" + FORMATTER.format(new Date());

        // Only TYPE_UNSEND selects TZCS <= 0. Every other value, including TYPE_SENT and null,
        // selects TZCS > 0.
        if (TYPE_UNSEND.equals(type))
            selection += " and "+ F_TZCS +"<=0";
        else
            selection += " and "+ F_TZCS +">0";

        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null, selection, null, null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    // Each row becomes one map via DBUtils.readCursor. An exception is logged, and
                    // the rows read before it are still returned.
                    list.add(DBUtils.readCursor(c));
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return list;
    }

    public void markNotified(String tydh) {
        // A null or empty TYDH is ignored without opening the database.
        if (!TextUtils.isEmpty(tydh)) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            Cursor c = null;
            try {
                c = db.query(TABLE_NAME, null, F_TYDH+"=?",
                        new String[]{tydh}, null, null, null, "1");
                if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                    // Reads the counter, then writes it back. A bill at 0 becomes 1 after the
                    // first call and moves from the unsent results to the sent ones. An unknown
                    // TYDH changes nothing.
                    int tzcs = c.getInt(c.getColumnIndexOrThrow(F_TZCS));
                    tzcs++;
                    ContentValues values = new ContentValues();
                    values.put(F_TYDH, tydh);
                    values.put(F_TZCS, tzcs);
                    db.update(TABLE_NAME, values, F_TYDH+"=?", new String[]{tydh});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) c.close();
                if (db != null) db.close();
            }
        }
    }
}
