/*
 * Abstract base for time-based analysis screens: a host sets the reference time, day or month mode
 * and login user, then calls refresh, which each subclass implements to reload for those values.
 */
package droid.juning.li.transport.fragment;

import android.support.v4.app.Fragment;

import droid.juning.li.transport.val.LoginUser;

public abstract class TimeAnalysisFragment extends Fragment{

	public static final int MODE_DAY = 1;
	public static final int MODE_MONTH = 2;

	/**
	 * Zero until setSystemTime is called; mode defaults to MODE_DAY.
	 */
	private long mSystemTime = 0;
	private int mMode = MODE_DAY;
	private LoginUser mUser;

	public long getSystemTime(){
		return mSystemTime;
	}

	public void setSystemTime(long time){
		mSystemTime = time;
	}

	public int getMode(){
		return mMode;
	}

	public void setMode(int mode){
		mMode = mode;
	}

	public LoginUser getUser(){
		return mUser;
	}

	public void setUser(LoginUser user){
		mUser = user;
	}

	public abstract void refresh();
}
