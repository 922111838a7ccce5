/*
 * Reads and writes the Vehicles table for one user account through the shared helper from
 * AbsDbClazz. Each method opens a database, does one insert-or-replace, filtered query or delete,
 * and closes it before returning. No connection is kept between calls. The F_ constants are the
 * column names, shared with the CREATE statement above, and callers build ContentValues with them.
 */
package droid.juning.li.transport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import droid.juning.li.transport.val.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class VehicleDB extends AbsDbClazz {
    /**
     * a_id is the primary key, which lets replace overwrite an existing vehicle with the same id
     * instead of adding a duplicate row.
     */
    public static final String CREATE_TABLE_SQL = "create table Vehicles(u_account text not null,a_id text primary key, " +
            "a_plate_number text not null, a_company text, a_link_man text, a_link_phone text, a_address text, " +
            "a_type text, " +
            "a_allow_weight text, a_engine_number text, " +
            "a_insurance_number text, a_frame_number text, " +
            "a_chasiss_number text, a_remarks text)";
    public static final String TABLE_NAME = "Vehicles";
    public static final String F_ACCOUNT = "u_account";
    public static final String F_ID = "a_id";

    public static final String F_CPHM = "a_plate_number";
    public static final String F_SSGS = "a_company";
    public static final String F_MC = "a_link_man";
    public static final String F_DH = "a_link_phone";
    public static final String F_DZ = "a_address";
    public static final String F_CLXH = "a_type";
    public static final String F_HDZZ = "a_allow_weight";

    public static final String F_FDJH = "a_engine_number";
    public static final String F_BXH = "a_insurance_number";
    public static final String F_CJH = "a_frame_number";
    public static final String F_DPH = "a_chasiss_number";

    public static final String F_BZ = "a_remarks";

    public VehicleDB(Context context) {
        super(context);
    }


    /**
     * SQLite's replace deletes any row whose a_id conflicts and inserts the new values. Columns
     * left out of values become null rather than keeping their old contents. The rowid result is
     * discarded, so a failed write goes unnoticed by the caller.
     */
    public void replace(ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        db.replace(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Returns the account's rows ordered by plate number, filling only id, plate, contact and
     * phone, or an empty list when there are none.
     */
    public List<Vehicle> query(String account) {
        List<Vehicle> result = new ArrayList<Vehicle>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getDBHelper().getReadableDatabase();
            // The null column list selects all columns, the account is passed as a bound argument,
            // and rows are ordered by a_plate_number ascending.
            c = db.query(TABLE_NAME, null, F_ACCOUNT + "=?", new String[] {account}, null, null, F_CPHM);
            // An empty result skips the loop and leaves result empty, so callers never receive
            // null.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndexOrThrow(F_ID));
                    String lpNum = c.getString(c.getColumnIndexOrThrow(F_CPHM));
                    String linkMan = c.getString(c.getColumnIndexOrThrow(F_MC));
                    String linkPhone = c.getString(c.getColumnIndexOrThrow(F_DH));
                    result.add(new Vehicle(id, lpNum, linkMan, linkPhone));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Removes at most one row because a_id is the primary key. A missing id deletes nothing and
     * reports nothing.
     */
    public void delete(String id) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        db.delete(TABLE_NAME, "a_id=?", new String[]{id});
        db.close();
    }
}
