package droid.juning.li.transport.util;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between cursor rows, ContentValues, maps and JSON, by column name.
 */
public class DBUtils {

	/**
	 * Reads the cursor's current row into a mutable map; a cursor not yet moved is moved to its first
	 * row. Returns null when there is no row.
	 */
	public static Map<String, String> readCursor(Cursor c) {
		if (c.isBeforeFirst() && !c.moveToFirst()) {
			return null;
		}
		if (c.isAfterLast()) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		String[] names = c.getColumnNames();
		for (int i = 0; i < names.length; i++) {
			map.put(names[i], c.getString(i));
		}
		return map;
	}

	public static JSONObject values2json(ContentValues v) {
		JSONObject json = new JSONObject();
		for (String key : v.keySet()) {
			try {
				json.put(key, v.getAsString(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public static ContentValues map2values(Map<String, String> m) {
		ContentValues values = new ContentValues();
		for (Map.Entry<String, String> e : m.entrySet()) {
			values.put(e.getKey(), e.getValue());
		}
		return values;
	}
}
