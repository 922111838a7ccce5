/*
 * Makes one SOAP 1.1 call with ksoap2. It builds a request from the namespace and method name,
 * adds each map entry as a string property, and posts it to the url under the given SOAP action
 * with a 5000 ms timeout. It then returns the envelope's incoming body; any exception is printed
 * and null is returned instead.
 */
package droid.juning.li.tools;

import java.util.Iterator;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class WebServiceUtils {

	private static final int WEBSERVICE_TIME_OUT = 5000;

	public static Object callWebService(String namespace, String method,
			String url, String action, Map<String, String> properties) {
		Object result = null;
		try {
			SoapObject rpc = new SoapObject(namespace, method);
			if (properties != null) {
				for (Iterator<String> iterator = properties.keySet()
						.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					rpc.addProperty(key, properties.get(key));
				}
			}
			HttpTransportSE ht = new HttpTransportSE(url, WEBSERVICE_TIME_OUT);
			ht.debug = true;
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.bodyOut = rpc;
			envelope.dotNet = true;
			envelope.setOutputSoapObject(rpc);
			ht.call(action, envelope);
			// bodyIn holds the parsed response, a SoapObject or a SoapFault when the server
			// replied with a fault.
			result = envelope.bodyIn;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
