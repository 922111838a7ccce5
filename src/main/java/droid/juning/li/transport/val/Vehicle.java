/*
 * Vehicle record with an id and three text fields kept under their own names, plus a static
 * mapping that copies fourteen vehicle keys from server JSON into ContentValues columns of the
 * same names.
 */
package droid.juning.li.transport.val;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * 车辆
 */
public class Vehicle {

    /**
     * All fields are final and set only by the constructor, so an instance never changes.
     */
    private final String id;
    private final String cphm;
    private final String mc;
    private final String dh;

    public Vehicle(String id, String cphm, String mc, String dh) {
        this.id = id;
        this.cphm = cphm;
        this.mc = mc;
        this.dh = dh;
    }

    public String getId() {
        return id;
    }

    public String getCphm() {
        return cphm;
    }

    public String getMc() {
        return mc;
    }

    public String getDh() {
        return dh;
    }

    /**
     * 集中处理json and values的转换
     */
    public static ContentValues json2values(JSONObject json) {
        ContentValues values = new ContentValues();

        String[] fileds = new String[]{
                Val.USER_ACCOUNT,
                "a_id",
                "a_plate_number",
                "a_company",
                "a_link_man",
                "a_link_phone",
                "a_address",
                "a_type",
                "a_allow_weight",
                "a_engine_number",
                "a_insurance_number",
                "a_frame_number",
                "a_chasiss_number",
                "a_remarks"
        };

        // optString stores an empty string for each missing key, so every column is present even
        // when the JSON is sparse.
        for (int i = 0; i < fileds.length; i++) {
            values.put(fileds[i], json.optString(fileds[i]));
        }

        return values;
    }
}
