/*
 * Sends the envelope over HttpURLConnection and parses the reply with DOM. Properties come back as
 * plain text Strings, not ksoap2's SoapPrimitive, and a fault is a plain IOException rather than
 * ksoap2's SoapFault.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * STAND-IN for ksoap2-android's HttpTransportSE: POSTs the envelope to the URL with the SOAPAction
 * header and parses the reply's body element into a SoapObject (a SOAP fault becomes an IOException).
 */
public class HttpTransportSE {
	/**
	 * Never read by this class, whereas ksoap2 keeps request and response dumps when it is set.
	 */
	public boolean debug;
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		conn.setRequestProperty("SOAPAction", soapAction);
		OutputStream os = conn.getOutputStream();
		os.write(request);
		os.close();
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) != -1;) {
			reply.write(buf, 0, n);
		}
		conn.disconnect();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element root = f.newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(reply.toByteArray())).getDocumentElement();
			Element body = firstElement(root, "Body");
			Element response = firstElement(body, null);
			if ("Fault".equals(response.getLocalName())) {
				throw new IOException("SOAP fault: " + response.getTextContent());
			}
			SoapObject bodyIn = new SoapObject(response.getNamespaceURI(), response.getLocalName());
			for (Node n = response.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					bodyIn.addProperty(n.getLocalName(), n.getTextContent());
				}
			}
			envelope.bodyIn = bodyIn;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("unreadable SOAP reply from " + url, e);
		}
	}

	private static Element firstElement(Element parent, String localName) throws IOException {
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
					return (Element) n;
				}
			}
		}
		throw new IOException("no " + localName + " element in the SOAP reply");
	}
}
