/*
 * Static helpers for the device ID, lenient number and date formatting, IPv4 checking, and turning
 * a phone number into a tappable span that opens the dialer.
 */
package droid.juning.li.transport.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Pattern;

public class Utils {

	/**
	 * Cached across calls; re-queried only while it is null or empty.
	 */
	private static String imei = null;

	public static String getIMEI(Context context) {
		if (TextUtils.isEmpty(imei)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = tm.getDeviceId();
		}
		return imei;
	}

	public static float parseFloat(String str) {
		float r = 0;
		// Empty text, "null" in any case, or unparsable text all yield 0, so "abc" gives 0f.
		if (!TextUtils.isEmpty(str) && !"null".equalsIgnoreCase(str)) {
			try {
				r = Float.parseFloat(str);
			} catch (Exception e) {
			}
		}
		return r;
	}

	public static String wrapNumber(CharSequence src) {
		String s = src.toString().trim();
		if (TextUtils.isEmpty(s)) {
			s = "0";
		}
		return s;
	}

	public static String wrapDate(String src) {
		return wrapDate(src, false);
	}

	public static String wrapDate(String src, boolean withTime) {
		if (src == null) {
			return null;
		}
		String s = src;
		// Input shorter than 8 characters is returned unchanged. Otherwise characters 0-4, 4-6 and
		// 6-8 become year, month and day, with 年, 月 and 日 between. With withTime and at least 12
		// characters, 8-10 and 10-12 are added as hour:minute.
		if (src.length() >= 8) {
			s = src.substring(0, 4) + "年" + src.substring(4, 6) + "月" + src.substring(6, 8) + "日";
			if (withTime && src.length() >= 12) {
				s += (" " + src.substring(8, 10) + ":" + src.substring(10, 12));
			}
		}
		return s;
	}

	public static boolean isIPAddress(String src) {
		if (src == null) {
			return false;
		}

		String regex = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
		return Pattern.matches(regex, src);
	}

	public static SpannableStringBuilder getMessageWithNumber(final Context context, String message, final String phone) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(message);

		SpannableString s = new SpannableString(phone);
		// The span covers the whole phone text; tapping it passes the unmodified phone string to
		// makeCall.
		s.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				makeCall(context, phone);
			}
		}, 0, phone.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.append(s);
		return ssb;
	}

	public static void makeCall(final Context context, String number) {
		// Strips every non-digit, so "12-34 5" becomes 12345; a number with no digits does
		// nothing. ACTION_DIAL only fills in the dialer and does not place the call.
		String availableNumber = number.replaceAll("[^0-9]", "").trim();
		if (!TextUtils.isEmpty(availableNumber)) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + availableNumber));
			context.startActivity(intent);
		}
	}
}
