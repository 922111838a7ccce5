/*
 * Keeps a printer's IP, port and copy count, read from a private SharedPreferences file when
 * constructed and held in fields. Setters change only the in-memory values; nothing is persisted
 * until save() writes all three keys together.
 */
package droid.juning.li.transport.print;

import android.content.Context;
import android.content.SharedPreferences;

public class PrintSettings {
	private Context mContext;

	/**
	 * load and save must use the same file name, or saved values would not come back.
	 */
	private static final String SPNAME = "print_settings";
	public static final String KEY_IP = "ip";
	public static final String KEY_PORT = "port";
	public static final String KEY_COUNT = "count";
	public static final String DEFAULT_IP = "192.168.0.1";
	public static final int DEFAULT_PORT = 9100;
	public static final int DEFAULT_COUNT = 1;

	private String mIP;
	private int mPort;
	private int mCount;

	public PrintSettings(Context context) {
		this.mContext = context;
		load();
	}

	/**
	 * Missing keys fall back to the DEFAULT_ constants, so a fresh install reads the default
	 * address and port and a count of 1.
	 */
	public void load() {
		SharedPreferences sp = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
		mIP = sp.getString(KEY_IP, DEFAULT_IP);
		mPort = sp.getInt(KEY_PORT, DEFAULT_PORT);
		mCount = sp.getInt(KEY_COUNT, DEFAULT_COUNT);
	}

	public void set(String ip, int port) {
		this.mIP = ip;
		this.mPort = port;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public void save() {
		SharedPreferences.Editor ed = mContext.getSharedPreferences(SPNAME, Context.MODE_PRIVATE).edit();
		ed.putString(KEY_IP, mIP);
		ed.putInt(KEY_PORT, mPort);
		ed.putInt(KEY_COUNT, mCount);
		// commit() writes synchronously, so the values are stored by the time save returns.
		ed.commit();
	}

	public String getIP() {
		return mIP;
	}

	public void setIP(String iP) {
		mIP = iP;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public int getCount() {
		return mCount;
	}

	public void setmCount(int count) {
		this.mCount = count;
	}
}
