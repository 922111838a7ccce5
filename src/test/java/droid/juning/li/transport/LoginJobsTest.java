/*
 * Robolectric tests cover login, registration, forgotten password, the main screen's tiles,
 * logout, a sign-out push, profile editing, password change and update checking. Each test creates
 * an account against a test server whose store (accounts, linkPhone, releases) it seeds and reads
 * back, signs in with a user type and node index, and drives the screens. Asynchronous answers are
 * awaited with waitToast, waitDialog, waitFilled and waitFinishing. The started screens are mostly
 * checked through the intents that shadows record, without running them. The TILES table drives
 * job4's per-tab checks of each tile's title, icon and started screen.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import droid.juning.li.transport.dialog.ForgetPasswordDialog;
import droid.juning.li.transport.dialog.NodeSelectDialog;
import droid.juning.li.transport.dialog.PhoneNumberDialog;
import droid.juning.li.transport.print.PrintSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1-9 of jobs.md: login, account and main screen (issue 3). */
public class LoginJobsTest extends AppTestBase {

	/**
	 * A fixed company name is passed; in job4 type "3" signs in an account user and type "4" a
	 * node user.
	 */
	private void signIn(JSONObject account, String type, int node) throws Exception {
		signIn(account.getString("u_account"), type, node, "物流公司");
	}

	@Test
	public void job1_loginChecksPasswordThenStatusOfRegisteredAccount() throws Exception {
		JSONObject acc = account("一号物流");
		LoginActivity a = open(LoginActivity.class);
		// The account is typed first because the node list is fetched for it; idle() lets that
		// load finish.
		type(a, R.id.et_username, acc.getString("u_account"));
		idle();

		a.findViewById(R.id.btn_select_node).performClick();
		NodeSelectDialog nodes = (NodeSelectDialog) ShadowDialog.getLatestDialog();
		// The dialog's content view has the node ListView as its first child.
		ListView list = (ListView) ((ViewGroup) nodes.findViewById(android.R.id.content)).getChildAt(0);
		// Three nodes: the head office and two branch nodes, in that order.
		assertEquals(3, list.getAdapter().getCount());
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			names.append(((TextView) row(list, i).findViewById(R.id.tv_node_name)).getText()).append(' ');
		}
		assertEquals("总部 网点一 网点二 ", names.toString());
		// A null row view is enough for this listener; choosing position 1 puts the node's name on
		// the button and dismisses the dialog.
		list.performItemClick(null, 1, 0);
		assertEquals("网点一", text(a, R.id.btn_select_node));
		assertFalse(nodes.isShowing());

		type(a, R.id.et_password, "wrong");
		a.findViewById(R.id.btn_login).performClick();
		// A wrong password gets the account-or-password error toast from the server.
		waitToast("账号或密码错误");

		type(a, R.id.et_password, acc.getString("u_password"));
		a.findViewById(R.id.btn_login).performClick();
		// The right password on an account still under review shows the review dialog with the
		// support phone, instead of moving on.
		waitDialog(PhoneNumberDialog.class);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("账号正在审核", ((TextView) d.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(server.store.linkPhone, ((TextView) d.findViewById(R.id.tv_phone_number)).getText().toString());
		// Login neither starts a screen nor finishes while the account is under review.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.isFinishing());
	}

	@Test
	public void job2_forgottenPasswordShowsSupportContactAndRefusesEmptyAccount() throws Exception {
		JSONObject acc = account("二号物流");
		LoginActivity a = open(LoginActivity.class);
		a.findViewById(R.id.btn_forget_password).performClick();
		// An empty account is refused by a toast before any dialog opens.
		assertEquals("请输入您要找回的账号", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ForgetPasswordDialog);

		type(a, R.id.et_username, acc.getString("u_account"));
		a.findViewById(R.id.btn_forget_password).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ForgetPasswordDialog && d.isShowing());
		// The support number arrives asynchronously, so the test waits for the view to be filled.
		waitFilled((TextView) d.findViewById(R.id.tv_number_beijing));
		assertEquals("联系电话：", ((TextView) d.findViewById(R.id.link_way)).getText().toString());
		assertEquals(server.store.linkPhone, ((TextView) d.findViewById(R.id.tv_number_beijing)).getText().toString());

		// Tapping the number starts a dial intent for the tel: URI checked below.
		d.findViewById(R.id.tv_number_beijing).performClick();
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4008000000", dial.getDataString());
	}

	@Test
	public void job3_registerShowsNewAccountUnderReview() throws Exception {
		LoginActivity login = open(LoginActivity.class);
		login.findViewById(R.id.btn_register).performClick();
		RegisterActivity r = next(login, RegisterActivity.class);
		type(r, R.id.et_company, "三号物流");
		type(r, R.id.et_address, "上海浦东");
		type(r, R.id.et_contact, "李四");
		// The phone number is still empty, so submit gives the incomplete-information toast.
		r.findViewById(R.id.btn_additional).performClick();
		assertEquals(r.getString(R.string.plz_fill_full_register_info), ShadowToast.getTextOfLatestToast());

		type(r, R.id.et_phone_number, "13900000000");
		r.findViewById(R.id.btn_additional).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFinishing(r);
		RegisterSuccessActivity s = next(r, RegisterSuccessActivity.class);

		// The success screen shows the generated account number, which is the store key; its
		// password must match the stored one.
		JSONObject stored = server.store.accounts.get(text(s, R.id.u_account));
		assertEquals(stored.getString("u_password"), text(s, R.id.u_password));
		assertEquals("三号物流", stored.getString("u_company"));
		assertEquals("13900000000", stored.getString("u_link_phone"));
		// New registrations start with status "0", under review, and user level "3".
		assertEquals("0", stored.getString("u_status"));
		assertEquals("3", stored.getString("u_user_level"));
		s.findViewById(R.id.btn_experience_now).performClick();
		// The button only finishes the success screen.
		assertTrue(s.isFinishing());
	}

	/** Each tab's tiles: title, icon, started screen (null: handled in place). */
	private static final Object[][][] TILES = {
			{{R.string.bill_recording, R.drawable.ic_send1, BillRecordingActivity.class},
					{R.string.load_and_deliver, R.drawable.ic_send3, LoadAndDeliverActivity.class},
					{R.string.delivery_confirm, R.drawable.ic_receive1, DeliveryConfirmActivity.class},
					{R.string.pick_or_deliver_notice, R.drawable.ic_receive2, PickOrDeliverNoticeActivity.class},
					{R.string.pick_or_return_confirm, R.drawable.ic_receive3, PickOrReturnConfirmActivity.class}},
			{{R.string.business_receipt_void, R.drawable.ic_exception_bussiness, BusinessReceiptVoidActivity.class},
					{R.string.non_opearting_void, R.drawable.ic_exception_nonop, NonOperatingVoidActivity.class},
					{R.string.goods_damage_lost, R.drawable.ic_exception_loss_damage, GoodsDamageLostActivity.class},
					{R.string.refuse_take_goods, R.drawable.ic_exception_refuse, RefuseTakeGoodsActivity.class}},
			{{R.string.unsettle_loading_bill, R.drawable.ic_finance2, UnsettleLoadBillActivity.class},
					{R.string.collection_on_delivery, R.drawable.ic_finance1, CODActivity.class},
					{R.string.non_operating, R.drawable.ic_yywsz, NonOperatingActivity.class},
					{R.string.receipt_monthly, R.drawable.ic_hdyj, ReceiptMonthlyActivity.class},
					{R.string.analysis_by_day, R.drawable.ic_mrls, DayAnalysisActivity.class},
					{R.string.analysis_by_month, R.drawable.ic_tjfx, MonthAnalysisActivity.class}},
			{{R.string.my_information, R.drawable.ic_me01, MyInfoActivity.class},
					{R.string.modify_password, R.drawable.ic_me02, ModifyPasswordActivity.class},
					{R.string.client_information, R.drawable.ic_me03, ClientsActivity.class},
					{R.string.vehicle_manages, R.drawable.ic_me04, VehiclesActivity.class},
					{R.string.driver_manages, R.drawable.ic_me05, DriversActivity.class},
					{R.string.print_settings, R.drawable.ic_dysz, PrintSettingsActivity.class},
					{R.string.logout, R.drawable.ic_me06, null},
					{R.string.check_update, R.drawable.ic_me07, null}}};

	@Test
	public void job4_mainScreenTabsShowTilesThatStartTheirScreens() throws Exception {
		signIn(account("四号物流"), "3", 0);
		MainActivity main = open(MainActivity.class);
		TabHost host = (TabHost) main.findViewById(R.id.th_system);
		String[] tabs = {"货物", "异常", "财务", "我的"};
		// For each of the four tabs: indicator text and icon, the title shown once menu() selects
		// the tab, the tile count, and each tile's title, icon and started screen.
		for (int t = 0; t < 4; t++) {
			View indicator = host.getTabWidget().getChildTabViewAt(t);
			assertEquals(tabs[t], ((TextView) indicator.findViewById(R.id.tv_indicator_text)).getText().toString());
			assertTrue(((ImageView) indicator.findViewById(R.id.iv_indicator_icon)).getDrawable() != null);
			// menu() returns the tab's grid; the title check right after it shows the tab is also
			// selected.
			GridView grid = menu(main, t);
			assertEquals(tabs[t], text(main, R.id.tv_title));
			assertEquals(TILES[t].length, grid.getAdapter().getCount());
			for (int p = 0; p < TILES[t].length; p++) {
				View tile = row(grid, p);
				assertEquals(main.getString((Integer) TILES[t][p][0]),
						((TextView) tile.findViewById(R.id.tv_grid_title)).getText().toString());
				// getCreatedFromResId gives the drawable resource the icon was built from, so the
				// exact icon is compared.
				assertEquals(((Integer) TILES[t][p][1]).intValue(), shadowOf(((ImageView) tile
						.findViewById(R.id.iv_grid_image)).getDrawable()).getCreatedFromResId());
				// Tiles with no screen, logout and update check, are handled in place and tested
				// in job5 and job9.
				if (TILES[t][p][2] != null) {
					assertEquals(((Class<?>) TILES[t][p][2]).getName(), tapTile(main, grid, p).getComponent().getClassName());
				}
			}
		}

		// A node user (type "4") does not see the first two finance tiles.
		signIn(account("四号物流网点"), "4", 1);
		// A node user gets four finance tiles, six minus the first two, so the list starts at the
		// third one.
		GridView finance = menu(open(MainActivity.class), 2);
		assertEquals(4, finance.getAdapter().getCount());
		assertEquals(main.getString(R.string.non_operating), text(row(finance, 0), R.id.tv_grid_title));
	}

	@Test
	public void job5_logoutReturnsToLogin() throws Exception {
		signIn(account("五号物流"), "3", 0);
		MainActivity main = open(MainActivity.class);
		// The logout tile starts nothing directly and returns null; MainActivity finishes and then
		// LoginActivity is started.
		assertNull(tapTile(main, menu(main, 3), 6));
		waitFinishing(main);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job6_loginElsewherePushSignsOut() throws Exception {
		signIn(account("六号物流"), "3", 0);
		MainActivity main = open(MainActivity.class);
		// A notification-received broadcast whose extra JSON has type "login" is what triggers the
		// sign-out.
		Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"login\"}");
		context().sendBroadcast(push);
		idle();
		// idle() delivered the broadcast, so the dialog is already showing.
		AlertDialog sso = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(sso.isShowing());
		assertEquals("您的账号已在别处登录，请尝试重新登录", shadowOf(sso).getTitle().toString());

		sso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFinishing(main);
		// Latest first: LoginActivity, after MainActivity was brought forward and finished.
		assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
		// The second call pops the earlier intent, the one that brought MainActivity forward.
		assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void job7_myInformationShowsAndSavesProfile() throws Exception {
		JSONObject acc = account("七号物流");
		signIn(acc, "3", 0);
		MainActivity main = open(MainActivity.class);
		MyInfoActivity a = start(MyInfoActivity.class, tapTile(main, menu(main, 3), 0));
		// Profile fields are filled from the server asynchronously.
		waitFilled((TextView) a.findViewById(R.id.et_company_name));
		assertEquals(acc.getString("u_account"), text(a, R.id.tv_my_account));
		assertEquals("七号物流", text(a, R.id.et_company_name));
		assertEquals("北京朝阳", text(a, R.id.et_company_address));
		assertEquals("张三", text(a, R.id.et_link_man));
		assertEquals("13800000000", text(a, R.id.et_company_tel));
		// The register date is shown as yyyy-MM-dd, whatever the actual date is.
		assertTrue(text(a, R.id.tv_register_date).matches("\\d{4}-\\d{2}-\\d{2}"));
		assertEquals("普通用户", text(a, R.id.tv_user_level));
		// Fields stay read-only until Edit is pressed.
		assertFalse(a.findViewById(R.id.et_company_name).isFocusable());

		Button edit = (Button) a.findViewById(R.id.btn_additional);
		assertEquals("编辑", edit.getText().toString());
		// The same button switches between edit and save, changing its label.
		edit.performClick();
		assertEquals("保存", edit.getText().toString());
		// An address of just a space is refused when saving.
		type(a, R.id.et_company_address, " ");
		edit.performClick();
		assertEquals("公司地址不能为空", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_company_address, "天津滨海");
		type(a, R.id.et_company_qq, "12345");
		type(a, R.id.et_company_lines, "天津-北京");
		edit.performClick();
		// After saving, the button returns to edit mode and the store holds the new address, QQ
		// and lines.
		waitToast("保存个人信息成功");
		assertEquals("编辑", edit.getText().toString());
		JSONObject stored = server.store.accounts.get(acc.getString("u_account"));
		assertEquals("天津滨海", stored.getString("u_address"));
		assertEquals("12345", stored.getString("u_link_qq"));
		assertEquals("天津-北京", stored.getString("u_operation_line"));
	}

	@Test
	public void job8_changedPasswordIsTheOneLoginAccepts() throws Exception {
		JSONObject acc = account("八号物流");
		signIn(acc, "3", 0);
		MainActivity main = open(MainActivity.class);
		ModifyPasswordActivity m = start(ModifyPasswordActivity.class, tapTile(main, menu(main, 3), 1));
		// A wrong old password gets a toast from the server, and the screen stays open.
		type(m, R.id.et_old_password, "000");
		type(m, R.id.et_password, "newpass");
		type(m, R.id.et_confirm_password, "newpass");
		m.findViewById(R.id.btn_additional).performClick();
		waitToast("原密码错误");
		assertFalse(m.isFinishing());

		type(m, R.id.et_old_password, acc.getString("u_password"));
		m.findViewById(R.id.btn_additional).performClick();
		waitToast("密码修改成功");
		assertTrue(m.isFinishing());

		// The old password is now refused and the new one reaches the under-review dialog, since
		// the account is still under review.
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_username, acc.getString("u_account"));
		type(login, R.id.et_password, acc.getString("u_password"));
		login.findViewById(R.id.btn_login).performClick();
		waitToast("账号或密码错误");
		type(login, R.id.et_password, "newpass");
		login.findViewById(R.id.btn_login).performClick();
		waitDialog(PhoneNumberDialog.class);
	}

	@Test
	public void job9_checkUpdateSaysLatestOrOffersDownload() throws Exception {
		signIn(account("九号物流"), "3", 0);
		MainActivity main = open(MainActivity.class);
		GridView me = menu(main, 3);
		// With no release in the store, the update tile only toasts that this is the latest
		// version.
		assertNull(tapTile(main, me, 7));
		waitToast("已经是最新版本");

		JSONObject release = new JSONObject().put("ver_no", "2").put("ver_size", "5MB")
				.put("ver_url", "http://127.0.0.1:18765/update.apk").put("ver_info", "修复问题");
		server.store.releases.add(release);
		// The release is in the store only while the check runs; the finally block removes it even
		// if the wait fails, so it never stays behind in the store.
		try {
			tapTile(main, me, 7);
			waitDialog(AlertDialog.class);
		} finally {
			server.store.releases.remove(release);
		}
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本", shadowOf(confirm).getTitle().toString());
		// The message is built from ver_no, ver_size and ver_info, one line each.
		assertEquals("新版本：2\n大小：5MB\n更新说明：修复问题", shadowOf(confirm).getMessage().toString());
		// An archive left by an earlier update is removed before the download.
		File old = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/update.apk");
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		// Confirming deletes the old archive before enqueueing the download.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(old.exists());
		DownloadManager dm = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one DownloadManager request, for ver_url with this title.
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request r = shadowOf(dm).getRequest(0);
		assertEquals("http://127.0.0.1:18765/update.apk", shadowOf(r).getUri().toString());
		assertEquals("物流管家更新", shadowOf(r).getTitle().toString());
		// The destination is the public Download directory under the file name update.apk.
		assertTrue(shadowOf(r).getDestination().getPath().endsWith("/Download/update.apk"));
	}
}
