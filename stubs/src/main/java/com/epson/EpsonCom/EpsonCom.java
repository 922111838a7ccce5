package com.epson.EpsonCom;

/**
 * STAND-IN for the Epson printer SDK's EpsonCom (not served by any registry): its result codes and
 * port types. Only Ethernet (raw TCP) printing is implemented, by EpsonComDevice.
 */
public class EpsonCom {
	public enum ERROR_CODE {
		SUCCESS, FAILED, INVALID_PORT_TYPE, DEVICE_NOT_OPEN
	}

	public enum PORT_TYPE {
		ETHERNET
	}
}
