/*
 * Keeps one node value per city for each account in the ArrivalNode table and turns rows into
 * ArrivalNode objects. Because the key is the pair of account and city, replace overwrites that
 * account's existing entry for a city instead of adding a second one. Reads either list every city
 * of an account or fetch a single city. Each call opens and closes its own database.
 */
package droid.juning.li.transport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import droid.juning.li.transport.val.ArrivalNode;

import java.util.ArrayList;
import java.util.List;

public class ArrivalNodeDB extends AbsDbClazz {

    public static final String TABLE_NAME = "ArrivalNode";

    public static final String F_ACCOUNT = "u_account";
    public static final String F_CITY = "city";
    public static final String F_NODE = "node";

    /**
     * Example: replacing (acctA, cityA, nodeX) and then (acctA, cityA, nodeY) leaves one row
     * holding nodeY, while the same city under another account stays a separate row.
     */
    public static final String CREATE_TABLE_SQL = "create table "+ TABLE_NAME + " ("
            +F_ACCOUNT+" text not null, "
            +F_CITY+" text not null, "
            +F_NODE+" text, PRIMARY KEY("
            +F_ACCOUNT+","+F_CITY+")) ";

    public ArrivalNodeDB(Context context) {
        super(context);
    }

    public long replace(ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // Returns the new row ID, or -1 if SQLite rejects the row, for instance when account or
        // city is missing.
        long id = db.replace(TABLE_NAME, null, values);
        db.close();
        return id;
    }

    public List<ArrivalNode> query(String account) {
        List<ArrivalNode> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        // Unlike queryByCity, this method does not catch exceptions, so they reach the caller; the
        // finally block still closes the cursor and the database.
        try {
            db = getDBHelper().getReadableDatabase();
            // Only the account's rows, in storage order.
            c = db.query(TABLE_NAME, null, F_ACCOUNT+"=?", new String[] {account},null, null, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String city = c.getString(c.getColumnIndexOrThrow(F_CITY));
                    String node = c.getString(c.getColumnIndexOrThrow(F_NODE));
                    list.add(new ArrivalNode(city, node));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            if (db != null) db.close();
        }
        return list;
    }

    public int deleteByCity(String account, String city) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // Returns the number of rows removed: at most 1, because account and city together form
        // the key.
        int count = db.delete(TABLE_NAME, F_ACCOUNT+"=? and "+F_CITY+"=?",
                new String[]{account, city});
        db.close();
        return count;
    }

    /**
     * Returns null when the account has no entry for the city. A query error is logged and also
     * yields null.
     */
    public ArrivalNode queryByCity(String account, String city) {
        ArrivalNode arrivalNode = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null,
                    F_ACCOUNT+"=? and "+F_CITY+"=? ",
                    new String[] {account, city},
                    null,null,null,"1");
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                String node = c.getString(c.getColumnIndexOrThrow(F_NODE));
                // The city is taken from the argument rather than the row, since the key match
                // makes the two equal.
                arrivalNode = new ArrivalNode(city, node);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return arrivalNode;
    }
}
