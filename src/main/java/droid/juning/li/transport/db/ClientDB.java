/*
 * Keeps client records per account in the Clients table. Records are written as whole
 * ContentValues through replace. They are read back either as a name-ordered list of Client
 * objects or as a single raw row looked up by phone number. The key is the pair of client id and
 * client type, without the account, so two accounts storing the same id and type share one row and
 * the later replace wins. Each method opens and closes its own database connection.
 */
package droid.juning.li.transport.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import droid.juning.li.transport.util.DBUtils;
import droid.juning.li.transport.val.Client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 货单客户信息本地数据库存储
 */
public class ClientDB extends AbsDbClazz {

    //+++客户列表信息存储表
    public static final String TABLE_NAME = "Clients";
    //所属用户
    public static final String F_ACCOUNT = "u_account";
    //客户编码
    public static final String F_ID = "c_id";
    //客户类型
    public static final String F_TYPE = "c_type";
    //名称
    public static final String F_NAME = "c_name";
    //联系人
    public static final String F_LINK_MAN = "c_link_man";
    //联系地址
    public static final String F_ADDRESS = "c_address";
    //联系电话
    public static final String F_TELEPHONE = "c_link_phone";
    //联系传真
    public static final String F_FAX = "c_link_fax";
    //联系邮箱
    public static final String F_EMAIL = "c_link_email";
    //联系QQ
    public static final String F_QQ = "c_link_qq";
    //结算方式
    public static final String F_JSFS = "c_settlement_way";
    //银行开户行
    public static final String F_BANK_NAME = "c_bank";
    //收款人
    public static final String F_BANK_MAN = "c_payee";
    //银行账号
    public static final String F_BANK_ACCOUNT = "c_bank_account";
    //VIP等级
    public static final String F_VIP_LEVEL = "c_level";
    //备注
    public static final String F_COMMENTS = "c_remarks";

    /**
     * The telephone column is not null, so SQLite rejects a replace whose values lack c_link_phone
     * instead of storing it.
     */
    public static final String CREATE_TABLE_SQL = "create table "+ TABLE_NAME + "("
            +F_ACCOUNT+" text not null, "
            +F_ID+" text "+", "
            +F_NAME+" text, "
            +F_TYPE+" integer,"
            +F_LINK_MAN+" text "+", "
            +F_ADDRESS+" text,"
            +F_TELEPHONE+" text not null, "
            +F_FAX+" text, "
            +F_EMAIL+" text, "
            +F_QQ+" text, "
            +F_JSFS+" text, "
            +F_BANK_NAME+" text, "
            +F_BANK_MAN+" text, "
            +F_BANK_ACCOUNT+" text, "
            +F_VIP_LEVEL+" integer, "
            +F_COMMENTS+" text, "
            +"PRIMARY KEY("+F_ID+","+F_TYPE+")) ";

    public ClientDB(Context context) {
        super(context);
    }

    /**
     * 更新/插入对应的客户信息
     */
    public void replace(ContentValues values) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // A record whose id and type match an existing row replaces that row whole, including its
        // account column. Columns missing from values end up null rather than keeping their old
        // contents.
        db.replace(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * select * from Clients where u_account=? and c_type=? order by c_name
     */
    public List<Client> query(String account, String clientType) {
        List<Client> list = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = getDBHelper().getReadableDatabase();
            // Only id and name are copied into each Client; the other fetched columns are not
            // used.
            c = db.query(TABLE_NAME, null,
                    F_ACCOUNT+"=? and "+F_TYPE+"=?",
                    new String[] {account, clientType},
                    null,null,F_NAME);
            // An empty result returns an empty list, never null.
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                do {
                    String id = c.getString(c.getColumnIndexOrThrow(F_ID));
                    String name = c.getString(c.getColumnIndexOrThrow(F_NAME));
                    list.add(new Client(id, name));
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed())
                c.close();
            if (db != null) db.close();
        }
        return list;
    }

    public void delete(String id) {
        SQLiteDatabase db = getDBHelper().getWritableDatabase();
        // Matches on id alone, so every type stored under that id is removed, across all accounts.
        db.delete(TABLE_NAME, F_ID+"=?", new String[]{id});
        db.close();
    }

    /**
     * Returns a map built by DBUtils.readCursor from a cursor limited to one row, or null if an
     * exception is logged. With a limit of 1, a phone number shared by several clients yields only
     * one of them.
     */
    public Map<String, String> queryByPhoneNumber(String account, String type, String number) {
        Map<String, String> map = null;
        SQLiteDatabase db = getDBHelper().getReadableDatabase();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null,
                            F_ACCOUNT+"=? and "+F_TYPE+"=? and "+F_TELEPHONE+"=?",
                    new String[] {account, type, number},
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
