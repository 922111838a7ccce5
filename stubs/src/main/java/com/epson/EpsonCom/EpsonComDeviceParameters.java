package com.epson.EpsonCom;

/**
 * STAND-IN for the Epson printer SDK's device parameters: the port type and the printer's address.
 */
public class EpsonComDeviceParameters {
	public EpsonCom.PORT_TYPE PortType;
	public String IPAddress;
	public int PortNumber;
}
