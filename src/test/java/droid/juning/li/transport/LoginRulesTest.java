/*
 * Checks the account rules the server applies to login, registration level, password reset and
 * update checks, through AppTestBase's call helper. Each test sends a method code with JSON params
 * and reads res_code, res_msg and res_params from the reply. login builds a YHDL request with the
 * password passed through EncryptUtil.strEncode, and assertRefused checks refusals. The
 * update-check test adds releases to server.store and removes them again in a finally block.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import droid.juning.li.transport.util.EncryptUtil;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

/** The stand-in's account rules that jobs 1-9 rest on (issue 3). */
public class LoginRulesTest extends AppTestBase {

	/** YHDL as LoginActivity sends it. */
	private JSONObject login(String account, String password) throws Exception {
		return call("YHDL", new JSONObject().put("u_account", account)
				.put("u_password", EncryptUtil.strEncode(password, "56ez", "", ""))
				.put("alias", "imei").put("u_phone_type", "android"));
	}

	/**
	 * A refusal is res_code "0" with a res_msg that starts with message. Matching the prefix lets
	 * the server add detail after it, and the full res_msg becomes the assertion's failure text.
	 */
	private static void assertRefused(String message, JSONObject reply) throws Exception {
		assertEquals("0", reply.getString("res_code"));
		assertTrue(reply.getString("res_msg"), reply.getString("res_msg").startsWith(message));
	}

	@Test
	public void unknownMethodsBadInputAndWrongPasswordsAreRefusedWithAMessage() throws Exception {
		assertRefused("未知的方法", call("ABCD", new JSONObject()));
		assertRefused("请求参数有误", call("YHZC", new JSONObject().put("company", "缺地址")));
		JSONObject acc = account("规则物流");
		String user = acc.getString("u_account");
		// One extra character on the password must give the same message as an unknown account, so
		// the reply does not say which of the two was wrong.
		assertRefused("账号或密码错误", login(user, acc.getString("u_password") + "x"));
		assertRefused("账号或密码错误", login("99999", acc.getString("u_password")));
		assertRefused("账号不存在", call("WJMM", new JSONObject().put("u_account", "99999")));
	}

	@Test
	public void registeredAccountsAreNormalLevelAndStayUnderReview() throws Exception {
		JSONObject acc = account("规则物流");
		String user = acc.getString("u_account");
		assertTrue(user.matches("\\d{5}"));
		assertEquals("3", call("YHDJ", new JSONObject().put("u_account", user))
				.getJSONObject("res_params").getString("u_user_level"));
		assertRefused("账号不存在", call("YHDJ", new JSONObject().put("u_account", "99999")));

		// The plain account and its "-1" and "-2" sub-accounts all log in with the same password.
		// Each gets res_code "1", u_status "0", the registered company and the store's linkPhone.
		for (String account : new String[]{user, user + "-1", user + "-2"}) {
			JSONObject r = login(account, acc.getString("u_password"));
			assertEquals("1", r.getString("res_code"));
			assertEquals("0", r.getJSONObject("res_params").getString("u_status"));
			assertEquals("规则物流", r.getJSONObject("res_params").getString("u_company"));
			assertEquals(server.store.linkPhone, r.getJSONObject("res_params").getString("link_phone"));
		}
		// A normal account has the nodes NodeSelectDialog lists for level "3" only.
		assertRefused("该账号没有此节点", login(user + "-3", acc.getString("u_password")));
		// Logging in four times leaves the stored account's u_status at "0".
		assertEquals("0", server.store.accounts.get(user).getString("u_status"));
	}

	@Test
	public void updateCheckOffersOnlyTheNewestHigherRelease() throws Exception {
		// The releases are added out of order (3, 5, 4), so the check must pick the highest ver_no
		// and not the last one added.
		JSONObject[] releases = {new JSONObject().put("ver_no", "3").put("ver_url", "u3"),
				new JSONObject().put("ver_no", "5").put("ver_url", "u5"),
				new JSONObject().put("ver_no", "4").put("ver_url", "u4")};
		for (JSONObject r : releases) {
			server.store.releases.add(r);
		}
		try {
			JSONObject q = new JSONObject().put("u_account", "10001").put("u_user_type", "3").put("u_phone_type", "android");
			// put changes q in place, so the second call resends the same request with ver_no
			// replaced. From 3 the answer is u5; at 5 nothing is higher and res_params has no
			// keys.
			assertEquals("u5", call("GXCX", q.put("ver_no", "3")).getJSONObject("res_params").getString("ver_url"));
			assertEquals(0, call("GXCX", q.put("ver_no", "5")).getJSONObject("res_params").length());
		} finally {
			// Runs in finally, so these releases are taken out of server.store.releases even when
			// an assertion above fails.
			server.store.releases.removeAll(Arrays.asList(releases));
		}
	}
}
