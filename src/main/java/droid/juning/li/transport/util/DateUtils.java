/*
 * Turns a timestamp into start and end strings spanning its day or its calendar month, each a
 * yyyyMMdd date followed by 000000 or 235959.
 */
package droid.juning.li.transport.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static final int TYPE_DAY = 1;
	public static final int TYPE_MONTH = 2;

	/**
	 * @param timeInMillis
	 *            当前日期
	 * @param type
	 *            按照日 或者 月 进行分隔
	 * @return array first is start, second is end, they format like
	 *         "yyyyMMddhhmmss"
	 */
	public static String[] getStartEndDate(long timeInMillis, int type) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		// Stays null, and is returned as null, for any type other than TYPE_DAY or TYPE_MONTH.
		String[] startAndEnd = null;
		if (type == TYPE_DAY) {
			Date curDate = new Date(timeInMillis);
			String date = formatter.format(curDate);
			startAndEnd = new String[] { date + "000000", date + "235959" };
		} else if (type == TYPE_MONTH) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeInMillis);
			// Going to the 1st, forward one month, then back one day lands on the month's last
			// day: any time in April gives the 30th. Resetting to the 1st afterwards stays in that
			// month.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_MONTH, -1);
			Date lastDate = cal.getTime();
			String end = formatter.format(lastDate) + "235959";

			cal.set(Calendar.DAY_OF_MONTH, 1);
			String start = formatter.format(cal.getTime()) + "000000";
			startAndEnd = new String[] { start, end };
		}
		return startAndEnd;
	}

}
