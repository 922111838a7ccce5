/*
 * Keeps driver records for each account in the Drivers table, keyed by d_id alone. Writes go in as
 * whole ContentValues and deletes go by id. Reads either build a name-ordered list of Driver
 * objects for an account, keeping only id and name, or fetch one whole row as a map from
 * DBUtils.readCursor, matched on name or phone. Every method opens its own database from the
 * inherited helper and closes it before returning.
 */
package droid.juning.li.transport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.val.Driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DriverDB extends AbsDbClazz {

    public static final String TABLE_NAME = "Drivers";

    //所属用户
    public static final String F_ACCOUNT = "u_account";
    //唯一编码
    public static final String F_ID = "d_id";
    //姓名
    public static final String F_XM = "d_name";
    //身份证号
    public static final String F_SFZH = "d_id_number";
    //联系电话
    public static final String F_LXDH = "d_link_phone";
    //联系地址
    public static final String F_LXDZ = "d_address";
    //驾龄
    public static final String F_SJCL = "d_driving";
    //准驾车型
    public static final String F_ZJCX = "d_allow_type";
    //技能等级
    public static final String F_JNDJ = "d_skill_level";
    //参加工作时间
    public static final String F_CJGZSJ = "d_participate_date";
    //备注
    public static final String F_BZ = "d_remarks";

    /**
     * Only d_id is a key and no column is declared not null. A row stored without an account
     * therefore matches none of the account-filtered reads.
     */
    public static final String CREATE_TABLE_SQL = "create table "+ TABLE_NAME + "("
            +F_ACCOUNT+" text, "
            +F_ID+" text primary key , "
            +F_XM+" text, "
            +F_SFZH+" text, "
            +F_LXDH+" text, "
            +F_LXDZ+" text, "
            +F_SJCL+" text, "
            +F_ZJCX+" text, "
            +F_JNDJ+" text, "
            +F_CJGZSJ+" text, "
            +F_BZ+" text)";

    public DriverDB(Context context) {
        super(context);
    }

    public void replace(ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // A record with an existing d_id replaces the old row whole, so columns missing from
        // values become null instead of keeping their earlier contents.
        db.replace(TABLE_NAME, null, values);
        db.close();
    }

    public void delete(String id) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // The delete is not limited to the calling account, since d_id alone identifies the row.
        db.delete(TABLE_NAME, F_ID+"=?", new String[]{id});
        db.close();
    }

    public List<Driver> query(String account) {
        List<Driver> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        // Exceptions propagate to the caller here, while the finally block still closes both
        // resources. An account with no drivers yields an empty list.
        try {
            db = getDBHelper().getReadableDatabase();
            // Only the account's rows, ordered by name.
            c = db.query(TABLE_NAME, null, F_ACCOUNT+"=?", new String[] {account},null, null, F_XM);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndexOrThrow(F_ID));
                    String name = c.getString(c.getColumnIndexOrThrow(F_XM));
                    list.add(new Driver(id, name));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            if (db != null) db.close();
        }
        return list;
    }

    /**
     * Name lookups use exact equality and a limit of 1. If two drivers under one account share a
     * name, only one row comes back, and the query sets no order to decide which.
     */
    public Map<String, String> queryByName(String account, String name) {
        Map<String, String> map = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null,
                            F_ACCOUNT+"=? and "+F_XM+"=?",
                    new String[] {account, name},
                    null,null,null,"1");
            // map stays null if the query or the conversion throws; the error is only logged.
            map = DBUtils.readCursor(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return map;
    }

    /**
     * Works like queryByName, but matches d_link_phone exactly against the given number.
     */
    public Map<String, String> queryByPhoneNumber(String account, String number) {
        Map<String, String> map = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null,
                            F_ACCOUNT+"=? and "+F_LXDH+"=?",
                    new String[] {account, number},
                    null,null,null,"1");
            map = DBUtils.readCursor(c);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            if (db != null) db.close();
        }
        return map;
    }
}
