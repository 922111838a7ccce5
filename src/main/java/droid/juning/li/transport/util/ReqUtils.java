package droid.juning.li.transport.util;

import droid.juning.li.tools.WebServiceUtils;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a request JSON {"method", "req_params"} to the backend's SOAP service and returns the reply
 * JSON {"res_code", "res_msg", "res_params"}, or null when the call or the reply fails.
 */
public class ReqUtils {
	/** The backend's address: its stand-in on this machine (stubs/server). */
	public static final String URL = "http://127.0.0.1:18765/TransportService.asmx";
	public static final String NAMESPACE = "http://transport.juning.li/";
	public static final String PROPERTY = "json";

	public static JSONObject postUser(JSONObject req) {
		return post("PostUser", req);
	}

	public static JSONObject postLogistics(JSONObject req) {
		return post("PostLogistics", req);
	}

	public static JSONObject postFinance(JSONObject req) {
		return post("PostFinance", req);
	}

	private static JSONObject post(String operation, JSONObject req) {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(PROPERTY, req.toString());
		Object body = WebServiceUtils.callWebService(NAMESPACE, operation, URL, NAMESPACE + operation, properties);
		try {
			return new JSONObject(((SoapObject) body).getProperty(0).toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
