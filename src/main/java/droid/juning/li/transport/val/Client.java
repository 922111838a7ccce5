/*
 * Holds a shipper or receiver by id and name, derives an upper-case initial from the name's pinyin
 * spelling for alphabetical grouping, and copies server JSON into ContentValues whose column names
 * equal the JSON keys.
 */
package droid.juning.li.transport.val;

import android.content.ContentValues;
import android.text.TextUtils;

import droid.juning.li.transport.util.Char2Pinyin;

import org.json.JSONObject;

/**
 * 托运客户/收货人(司机)
 */
public class Client {
    public static final String TYPE_SHIPPER = "1";
    public static final String TYPE_RECEIVER = "2";

    private final String id;
    private final String name;

    private static Char2Pinyin char2pinyin;

    public Client(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * 获得客户名的首字母
     *
     * @return 大写字母
     */
    public String getSortLetters() {
        // A null or empty name goes straight to "#".
        if (!TextUtils.isEmpty(name)) {
            String firstLetter = getPinyin().getSpelling(name).trim().substring(0, 1).toUpperCase();
            // Only A to Z passes: a spelling starting "bei" gives "B", and one starting with a
            // digit gives "#".
            if (firstLetter.matches("[A-Z]")) {
                return firstLetter;
            }
        }
        return "#";
    }

    /**
     * Fetches Char2Pinyin once and keeps it in the static field for all later calls.
     */
    private static Char2Pinyin getPinyin() {
        if (char2pinyin == null) {
            char2pinyin = Char2Pinyin.getInstance();
        }
        return char2pinyin;
    }

    /**
     * 集中处理json and values的转换
     */
    public static ContentValues json2values(JSONObject json) {
        ContentValues values = new ContentValues();

        String[] fileds = new String[]{
                Val.USER_ACCOUNT,
                "c_id",
                "c_name",
                "c_type",
                "c_link_man",
                "c_address",
                "c_link_phone",
                "c_link_fax",
                "c_link_email",
                "c_link_qq",
                "c_settlement_way",
                "c_bank",
                "c_payee",
                "c_bank_account",
                "c_level",
                "c_remarks"
        };

        for (int i = 0; i < fileds.length; i++) {
            // optString yields an empty string for a missing key, so all sixteen columns are
            // always present.
            values.put(fileds[i], json.optString(fileds[i]));
        }

        return values;
    }
}
