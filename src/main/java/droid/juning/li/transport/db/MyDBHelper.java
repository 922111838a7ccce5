/*
 * Creates the app's local SQLite schema of five tables: Clients, Vehicles, Drivers, ArrivalNode
 * and ABills. onCreate and onUpgrade both run the same createTables routine. An upgrade drops
 * every table and builds it again, so raising DB_VERSION wipes all locally stored rows.
 */
package droid.juning.li.transport.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "Client.db";
    /**
     * Any change to this number makes onUpgrade run on existing installs, which clears all five
     * tables.
     */
    public static final int DB_VERSION = 20;

    public MyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    private void createTables(SQLiteDatabase db) {
        // Clients uses a composite key (c_id, c_type), so the same c_id can appear once per type.
        // ArrivalNode is keyed by (u_account, city), so each account has at most one node per
        // city.
        db.execSQL("create table Clients(u_account text not null, c_id text , c_name text, c_type integer," +
                "c_link_man text , c_address text,c_link_phone text not null, c_link_fax text, c_link_email text, " +
                "c_link_qq text, c_settlement_way text, c_bank text, c_payee text, c_bank_account text, c_level integer, " +
                "c_remarks text, PRIMARY KEY(c_id,c_type)) ");
        db.execSQL(VehicleDB.CREATE_TABLE_SQL);
        db.execSQL("create table Drivers(u_account text, d_id text primary key , d_name text, d_id_number text, " +
                "d_link_phone text, d_address text, d_driving text, d_allow_type text, d_skill_level text, " +
                "d_participate_date text, d_remarks text)");
        db.execSQL("create table ArrivalNode (u_account text not null, city text not null, node text, PRIMARY KEY(u_account,city)) ");
        db.execSQL(CREATE_TABLE_ARRIVAL_BILLS);
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // The drop list must name every table that createTables builds; otherwise the create
        // statement below fails because the table already exists.
        sqLiteDatabase.execSQL("drop table if exists Clients");
        sqLiteDatabase.execSQL("drop table if exists Vehicles");
        sqLiteDatabase.execSQL("drop table if exists Drivers");
        sqLiteDatabase.execSQL("drop table if exists ArrivalNode");
        sqLiteDatabase.execSQL("drop table if exists ABills");
        createTables(sqLiteDatabase);
    }


    private static final String CREATE_TABLE_ARRIVAL_BILLS = "create table ABills(TYDH text primary key, TYSJ text, TYR text, SHR text, SHRDH text," +
            " DDZ text, QRSJ text,TZCS integer)";
}
