package droid.juning.li.transport;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * JSON helpers.
 */
public class JSONUtils {

	/** Copies every key of source into target, replacing keys target already has. */
	public static void join(JSONObject target, JSONObject source) throws JSONException {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, source.get(key));
		}
	}
}
