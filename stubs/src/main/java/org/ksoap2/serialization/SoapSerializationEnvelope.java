package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * STAND-IN for ksoap2-android's SoapSerializationEnvelope: writes its SoapObject body as SOAP 1.1
 * XML; with dotNet the properties are written in the operation's namespace, as .NET services expect.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The whole request envelope as XML. */
	public String toXml() {
		SoapObject o = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:v=\"").append(ENV).append("\"><v:Header/><v:Body>");
		sb.append('<').append(o.getName()).append(" xmlns=\"").append(escape(o.getNamespace())).append("\">");
		for (int i = 0; i < o.getPropertyCount(); i++) {
			String name = o.getPropertyName(i);
			sb.append('<').append(name).append(dotNet ? "" : " xmlns=\"\"").append('>');
			Object value = o.getProperty(i);
			sb.append(value == null ? "" : escape(value.toString()));
			sb.append("</").append(name).append('>');
		}
		sb.append("</").append(o.getName()).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
