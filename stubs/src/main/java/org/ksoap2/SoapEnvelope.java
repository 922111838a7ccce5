package org.ksoap2;

/**
 * STAND-IN for ksoap2-android's SoapEnvelope (no registry serves that library): a SOAP envelope
 * holding the outgoing body object and, after a call, the incoming one.
 */
public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public Object bodyIn;
	public Object bodyOut;
	public int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
