package com.epson.EpsonCom;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * STAND-IN for the Epson printer SDK's device: an ESC/POS printer over a TCP socket to the IP and
 * port of its parameters. It sends the bytes given, the automatic status back (ASB) and cut
 * commands, and closes the socket.
 */
public class EpsonComDevice {
	private static final int CONNECT_TIMEOUT = 3000;
	private EpsonComDeviceParameters mParams;
	private Socket mSocket;
	private OutputStream mOut;

	public EpsonCom.ERROR_CODE setDeviceParameters(EpsonComDeviceParameters params) {
		if (params == null || params.PortType != EpsonCom.PORT_TYPE.ETHERNET) {
			return EpsonCom.ERROR_CODE.INVALID_PORT_TYPE;
		}
		mParams = params;
		return EpsonCom.ERROR_CODE.SUCCESS;
	}

	public EpsonCom.ERROR_CODE openDevice() {
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(mParams.IPAddress, mParams.PortNumber), CONNECT_TIMEOUT);
			mSocket = s;
			mOut = s.getOutputStream();
			// ESC @: initialise the printer.
			return write(new byte[]{0x1B, 0x40});
		} catch (IOException e) {
			return EpsonCom.ERROR_CODE.FAILED;
		}
	}

	/** GS a n: enables automatic status back for the chosen status groups. */
	public EpsonCom.ERROR_CODE activateASB(boolean drawer, boolean onOffline, boolean error,
			boolean paperSensor, boolean panelSwitch, boolean reserved) {
		int n = (drawer ? 1 : 0) | (onOffline ? 2 : 0) | (error ? 4 : 0) | (paperSensor ? 8 : 0)
				| (panelSwitch ? 64 : 0);
		return write(new byte[]{0x1D, 0x61, (byte) n});
	}

	public EpsonCom.ERROR_CODE sendData(Vector<Byte> data) {
		byte[] bytes = new byte[data.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = data.get(i);
		}
		return write(bytes);
	}

	public boolean isDeviceOpen() {
		return mSocket != null && !mSocket.isClosed();
	}

	/** GS V 66 0: feeds and cuts the paper. */
	public EpsonCom.ERROR_CODE cutPaper() {
		return write(new byte[]{0x1D, 0x56, 66, 0});
	}

	public EpsonCom.ERROR_CODE closeDevice() {
		if (mSocket == null) {
			return EpsonCom.ERROR_CODE.SUCCESS;
		}
		try {
			mSocket.close();
			mSocket = null;
			mOut = null;
			return EpsonCom.ERROR_CODE.SUCCESS;
		} catch (IOException e) {
			return EpsonCom.ERROR_CODE.FAILED;
		}
	}

	private EpsonCom.ERROR_CODE write(byte[] bytes) {
		if (!isDeviceOpen()) {
			return EpsonCom.ERROR_CODE.DEVICE_NOT_OPEN;
		}
		try {
			mOut.write(bytes);
			mOut.flush();
			return EpsonCom.ERROR_CODE.SUCCESS;
		} catch (IOException e) {
			return EpsonCom.ERROR_CODE.FAILED;
		}
	}
}
