/*
 * Converts text to toneless lowercase pinyin through one shared instance, which is created lazily
 * under the class lock and set up once in its constructor.
 */
package droid.juning.li.transport.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Spells Chinese characters in pinyin (through pinyin4j); other characters pass through.
 */
public class Char2Pinyin {
	private static Char2Pinyin sInstance;
	private final HanyuPinyinOutputFormat mFormat = new HanyuPinyinOutputFormat();

	private Char2Pinyin() {
		mFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		mFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	}

	public static synchronized Char2Pinyin getInstance() {
		if (sInstance == null) {
			sInstance = new Char2Pinyin();
		}
		return sInstance;
	}

	/** The pinyin of every character of s, joined without separators. */
	public String getSpelling(String s) {
		StringBuilder sb = new StringBuilder();
		// A null s throws; an empty s gives "".
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			String[] spellings = null;
			try {
				spellings = PinyinHelper.toHanyuPinyinStringArray(c, mFormat);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				e.printStackTrace();
			}
			// A character with several readings gives its first one. Characters without a reading,
			// such as letters, digits and punctuation, yield null and are appended unchanged, so
			// "北京A" becomes "beijingA".
			if (spellings != null && spellings.length > 0) {
				sb.append(spellings[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
