/*
 * Driver record sharing Client's id, name and initial-letter sorting, with its own
 * JSON-to-ContentValues mapping over the driver keys plus the user account.
 */
package droid.juning.li.transport.val;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * 驾驶员
 */
public class Driver extends Client {

    public Driver(String id, String name) {
        super(id, name);
    }

    /**
     * 集中处理json and values的转换:
     *
     * @see Client#json2values
     */
    public static ContentValues json2values(JSONObject json) {
        // Static, so it hides rather than overrides Client.json2values; the class named at the
        // call picks which key list is used.
        ContentValues values = new ContentValues();

        String[] fileds = new String[]{
                Val.USER_ACCOUNT,
                "d_id",
                "d_name",
                "d_id_number",
                "d_link_phone",
                "d_address",
                "d_driving",
                "d_allow_type",
                "d_skill_level",
                "d_participate_date",
                "d_remarks"
        };

        // Missing keys become empty strings, so all eleven columns are always present.
        for (int i = 0; i < fileds.length; i++) {
            values.put(fileds[i], json.optString(fileds[i]));
        }

        return values;
    }
}
