/*
 * Orders clients by their sort letters, placing every client whose letter is "#" after all the
 * others.
 */
package droid.juning.li.transport.util;

import droid.juning.li.transport.val.Client;

import java.util.Comparator;

public class PinyinComparator implements Comparator<Client> {

	@Override
	public int compare(Client o1, Client o2) {
		// 这里主要是用来对ListView里面的数据根据ABCDEFG...来排序
		if (o1.getSortLetters().equals("#") && o2.getSortLetters().equals("#")) {
			return 0;
		} else if (o2.getSortLetters().equals("#")) {
			return -1;
		} else if (o1.getSortLetters().equals("#")) {
			return 1;
		} else {
			// Otherwise plain String order, so "A" comes before "B".
			return o1.getSortLetters().compareTo(o2.getSortLetters());
		}
	}

}
