/*
 * Tests the helper classes directly, without screens. It checks how ClientDB and ABillDB read rows
 * from cursors, that EncryptUtil's encoding round-trips and depends on its key, and how
 * PinyinComparator orders clients by letter. Each test builds its own data through the class it
 * checks.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import droid.juning.li.transport.db.ABillDB;
import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.util.EncryptUtil;
import droid.juning.li.transport.util.PinyinComparator;
import droid.juning.li.transport.val.Client;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The rules the start's new classes rest on (issue 2). */
public class StartRulesTest extends AppTestBase {

	@Test
	public void phoneTablesReadFreshAndPositionedCursors() {
		ClientDB clients = new ClientDB(context());
		ContentValues v = new ContentValues();
		v.put("u_account", "10001");
		v.put("c_id", "7");
		v.put("c_type", "1");
		v.put("c_name", "王五");
		v.put("c_link_phone", "13800000000");
		clients.replace(v);
		// A fresh cursor: readCursor moves to the row itself, or answers null with no row.
		Map<String, String> row = clients.queryByPhoneNumber("10001", "1", "13800000000");
		assertEquals("王五", row.get("c_name"));
		row.put("c_address", "北京");
		// The same account and phone with type "2" finds nothing, so the client type is part of
		// the match.
		assertNull(clients.queryByPhoneNumber("10001", "2", "13800000000"));

		// A positioned cursor: each row is read once, in place.
		ABillDB bills = new ABillDB(context());
		// Each bill gets today's date in QRSJ, formatted with ABillDB.FORMATTER.
		String today = ABillDB.FORMATTER.format(new Date());
		for (String no : new String[]{"A1", "A2", "A3"}) {
			ContentValues b = new ContentValues();
			b.put("TYDH", no);
			b.put("QRSJ", today);
			bills.insert(b);
		}
		List<String> read = new ArrayList<String>();
		for (Map<String, String> m : bills.query(ABillDB.TYPE_UNSEND)) {
			read.add(m.get("TYDH"));
		}
		// The read numbers are sorted before comparing, so the query's order does not matter, but
		// a row read twice or skipped still fails the test.
		Collections.sort(read);
		assertEquals(Arrays.asList("A1", "A2", "A3"), read);
	}

	@Test
	public void passwordEncodingDependsOnItsKeys() {
		String login = EncryptUtil.strEncode("pass123", "56ez", "", "");
		// The result is upper-case hex, two digits per byte. It is the same on every call with the
		// same key, differs under another key, and strDecode with the key restores the text.
		assertTrue(login.matches("([0-9A-F]{2})+"));
		assertEquals(login, EncryptUtil.strEncode("pass123", "56ez", "", ""));
		assertNotEquals(login, EncryptUtil.strEncode("pass123", "other", "", ""));
		assertEquals("pass123", EncryptUtil.strDecode(login, "56ez", "", ""));
	}

	@Test
	public void clientsSortByPinyinLetterWithHashLast() {
		List<Client> list = new ArrayList<Client>(Arrays.asList(new Client("1", "123物流"),
				new Client("2", "张三"), new Client("3", "abc"), new Client("4", "李四")));
		Collections.sort(list, new PinyinComparator());
		StringBuilder letters = new StringBuilder();
		for (Client c : list) {
			letters.append(c.getSortLetters());
		}
		// Latin "abc" sorts under A ahead of the Chinese names, and the digit-led 123物流 gets "#"
		// and sorts last.
		assertEquals("ALZ#", letters.toString());
	}
}
