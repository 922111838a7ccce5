/*
 * Drives the me-tab screens for clients, vehicles, drivers and print settings under Robolectric.
 * Records are first saved on the server through the save helpers. fromMeTab opens a screen, and
 * the test clicks views, confirms dialogs and waits for each list to reach a row count before
 * reading it with rows. A child edit screen's result is handed back with back before the list is
 * read again. Server state is then checked with records and phone state with ClientDB, VehicleDB
 * or DriverDB, so each job checks both sides.
 */
package droid.juning.li.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import droid.juning.li.transport.db.ClientDB;
import droid.juning.li.transport.db.DriverDB;
import droid.juning.li.transport.db.VehicleDB;
import droid.juning.li.transport.print.PrintSettings;
import droid.juning.li.transport.print.PrintSettingsActivity;
import droid.juning.li.transport.view.SideBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Jobs 10-16: clients, vehicles, drivers and print settings from the me tab (issue 4). */
public class MasterDataJobsTest extends AppTestBase {

	@Test
	public void job10_clientsDownloadSwitchTypeSearchAndJumpByLetter() throws Exception {
		signIn("31010", "2", 1, "顺达物流");
		String acc = "31010-1";
		saveClient(acc, "1", "张三", "13800000001");
		saveClient(acc, "1", "123物流", "13800000002");
		saveClient(acc, "1", "李四", "13800000003");
		saveClient(acc, "1", "张六", "13800000004");
		saveClient(acc, "2", "王五", "13800000005");
		// Six clients are saved but four are listed. The type-"2" client and the client saved
		// under "31010-2" must stay out of the shipper list for 31010-1.
		saveClient("31010-2", "1", "赵七", "13800000006");

		ClientsActivity a = fromMeTab(2, ClientsActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_clients);
		// The list starts empty: the saved clients are only on the server until ib_sync is clicked
		// and confirmed.
		assertEquals(0, list.getAdapter().getCount());
		a.findViewById(R.id.ib_sync).performClick();
		confirm();
		waitCount(list, 4);
		assertEquals("同步客户信息完成", ShadowToast.getTextOfLatestToast());
		// Rows group under a letter header shown only on a group's first row. 张三 and 张六 share one
		// Z header, and the digit-led name sits under "#" after every letter group.
		assertEquals("L 李四|Z 张三|张六|# 123物流", rows(list));

		a.findViewById(R.id.rb_receiver).performClick();
		// rb_receiver shows only the type-"2" client. rb_shipper switches back so the letter jump
		// runs on the four shipper rows.
		assertEquals("W 王五", rows(list));
		a.findViewById(R.id.rb_shipper).performClick();

		SideBar bar = (SideBar) a.findViewById(R.id.sb_char_index);
		// touch aims at the middle of the band for letter index 25. The list should then select
		// position 1, the first Z row after the single L row.
		touch(bar, 25); // "Z"
		assertEquals("Z", text(a, R.id.tv_selected_char));
		idle();
		// The selection is read only after idle(), which lets it take effect first.
		assertEquals(1, list.getSelectedItemPosition());

		a.findViewById(R.id.ib_search).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_search_area).getVisibility());
		// Typing 张 narrows the list to the two matching names; cancelling the search must bring
		// back all four.
		type(a, R.id.et_search_input, "张");
		waitCount(list, 2);
		assertEquals("Z 张三|张六", rows(list));
		a.findViewById(R.id.btn_cancel_search).performClick();
		waitCount(list, 4);
	}

	@Test
	public void job11_addEditAndDeleteClient() throws Exception {
		signIn("31011", "2", 0, "顺达物流");
		ClientsActivity list = fromMeTab(2, ClientsActivity.class);
		list.findViewById(R.id.ib_additional).performClick();
		ModifyClientInfoActivity a = next(list, ModifyClientInfoActivity.class);
		assertEquals(a.getString(R.string.new_client), text(a, R.id.tv_title));
		type(a, R.id.et_client_name, "张三");
		// No telephone yet, so the save is refused with a toast and the server holds no client for
		// 31011.
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals("电话不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, records("XZKHXX", "31011").length());
		type(a, R.id.et_telephone, "13800000001");
		type(a, R.id.et_link_man, "张先生");
		a.findViewById(R.id.btn_additional).performClick();
		// The list only changes after waitFinishing and back have handed the child's result code
		// to ClientsActivity.
		waitFinishing(a);
		back(list, a);
		list.findViewById(R.id.ib_additional).performClick();
		a = next(list, ModifyClientInfoActivity.class);
		type(a, R.id.et_client_name, "李四");
		type(a, R.id.et_telephone, "13800000002");
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
		back(list, a);
		ListView lv = (ListView) list.findViewById(R.id.lv_clients);
		assertEquals("L 李四|Z 张三", rows(lv));
		String id = records("XZKHXX", "31011").getJSONObject(0).getString("c_id");

		// Position 1 is 张三, because the rows are L 李四 then Z 张三.
		lv.performItemClick(null, 1, 0);
		a = next(list, ModifyClientInfoActivity.class);
		assertEquals(a.getString(R.string.client_info), text(a, R.id.tv_title));
		assertEquals("13800000001", text(a, R.id.et_telephone));
		assertEquals("张先生", text(a, R.id.et_link_man));
		// btn_edit switches the detail screen to editing. Only the address changes, and the link
		// man and telephone must survive the save.
		a.findViewById(R.id.btn_edit).performClick();
		type(a, R.id.et_client_address, "北京朝阳");
		// Earlier toasts are cleared so that the toast awaited next comes from this save.
		ShadowToast.reset();
		a.findViewById(R.id.btn_additional).performClick();
		waitToast("保存客户信息成功");
		JSONObject saved = records("XZKHXX", "31011").getJSONObject(0);
		assertEquals(id, saved.getString("c_id"));
		assertEquals("北京朝阳", saved.getString("c_address"));
		assertEquals("张先生", saved.getString("c_link_man"));
		// The phone row found by telephone carries the same c_id and the new address. The account
		// still has 2 type-"1" rows, so the edit replaced its row and did not add one.
		Map<String, String> row = new ClientDB(context()).queryByPhoneNumber("31011", "1", "13800000001");
		assertEquals(id + " 北京朝阳", row.get("c_id") + " " + row.get("c_address"));
		assertEquals(2, new ClientDB(context()).query("31011", "1").size());

		// Deleting asks for confirmation and then finishes the screen; the list and the server
		// each lose 张三.
		a.findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFinishing(a);
		back(list, a);
		assertEquals("L 李四", rows(lv));
		assertEquals(1, records("XZKHXX", "31011").length());
	}

	@Test
	public void job12_vehiclesDownload() throws Exception {
		signIn("31012", "2", 0, "顺达物流");
		saveVehicle("31012", "沪B20002", "李师傅", "13900000002");
		saveVehicle("31012", "京A10001", "王师傅", "13900000001");
		// A vehicle saved on the server under another account must not come down with this
		// download.
		saveVehicle("31099", "粤C30003", "赵师傅", "13900000003");
		// A vehicle another account keeps on this phone is not listed.
		ContentValues other = new ContentValues();
		other.put("u_account", "31099");
		other.put("a_id", "v99");
		other.put("a_plate_number", "粤C30003");
		new VehicleDB(context()).replace(other);
		VehiclesActivity a = fromMeTab(3, VehiclesActivity.class);
		assertEquals(a.getString(R.string.vehicle_manages), text(a, R.id.tv_title));
		ListView list = (ListView) a.findViewById(R.id.lv_vehicles);
		assertEquals(0, list.getAdapter().getCount());
		a.findViewById(R.id.ib_sync).performClick();
		confirm();
		waitCount(list, 2);
		assertEquals("下载车辆信息完成", ShadowToast.getTextOfLatestToast());
		// Only this account's two vehicles are listed, each row reading plate, contact and phone;
		// 沪B20002 was saved first but is listed second.
		assertEquals("京A10001 王师傅 13900000001|沪B20002 李师傅 13900000002", rows(list));
	}

	@Test
	public void job13_addEditAndDeleteVehicle() throws Exception {
		signIn("31013", "2", 0, "顺达物流");
		VehiclesActivity list = fromMeTab(3, VehiclesActivity.class);
		list.findViewById(R.id.ib_additional).performClick();
		ModifyVehicleInfoActivity a = next(list, ModifyVehicleInfoActivity.class);
		assertEquals(a.getString(R.string.new_vehicle), text(a, R.id.tv_title));
		// The second value is empty, so et_dph stays blank. The seven fields after the four values
		// get filler text, so the save is refused on the chassis number.
		fill(a, VEHICLE_FIELDS, "沪B20002", "", "李师傅", "13900000002");
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals("底盘号不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(0, records("XZCLXX", "31013").length());
		type(a, R.id.et_dph, "DP2");
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
		back(list, a);
		list.findViewById(R.id.ib_additional).performClick();
		a = next(list, ModifyVehicleInfoActivity.class);
		fill(a, VEHICLE_FIELDS, "京A10001", "DP1", "王师傅", "13900000001");
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
		back(list, a);
		ListView lv = (ListView) list.findViewById(R.id.lv_vehicles);
		assertEquals("京A10001 王师傅 13900000001|沪B20002 李师傅 13900000002", rows(lv));
		// records lists 沪B20002 first (the first one saved), so id is that vehicle's server id.
		String id = records("XZCLXX", "31013").getJSONObject(0).getString("a_id");

		lv.performItemClick(null, 1, 0);
		a = next(list, ModifyVehicleInfoActivity.class);
		assertEquals(a.getString(R.string.vehicle_info), text(a, R.id.tv_title));
		assertEquals("沪B20002 DP2", text(a, R.id.et_cphm) + " " + text(a, R.id.et_dph));
		a.findViewById(R.id.btn_edit).performClick();
		type(a, R.id.et_dh, "13900000009");
		ShadowToast.reset();
		a.findViewById(R.id.btn_additional).performClick();
		waitToast("保存车辆信息成功");
		JSONArray saved = records("XZCLXX", "31013");
		assertEquals(2, saved.length());
		// There are still 2 records, and the first keeps its a_id with the new phone, so the edit
		// updated that record in place.
		assertEquals(id + " 13900000009", saved.getJSONObject(0).getString("a_id") + " "
				+ saved.getJSONObject(0).getString("a_link_phone"));
		// btn_back leaves without another save. After back, the list row shows the new phone
		// 13900000009.
		a.findViewById(R.id.btn_back).performClick();
		back(list, a);
		assertEquals("京A10001 王师傅 13900000001|沪B20002 李师傅 13900000009", rows(lv));

		// Position 0 is 京A10001. Deleting it leaves only 沪B20002, whose server id is unchanged.
		lv.performItemClick(null, 0, 0);
		a = next(list, ModifyVehicleInfoActivity.class);
		a.findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFinishing(a);
		back(list, a);
		assertEquals("沪B20002 李师傅 13900000009", rows(lv));
		assertEquals(id, records("XZCLXX", "31013").getJSONObject(0).getString("a_id"));
	}

	@Test
	public void job14_driversDownloadSearchAndJumpByLetter() throws Exception {
		signIn("31014", "2", 0, "顺达物流");
		saveDriver("31014", "王强", "13700000001");
		saveDriver("31014", "8号司机", "13700000002");
		saveDriver("31014", "安东", "13700000003");
		// A driver another account keeps on this phone is not listed.
		ContentValues other = new ContentValues();
		other.put("u_account", "31099");
		other.put("d_id", "d99");
		other.put("d_name", "赵六");
		new DriverDB(context()).replace(other);
		DriversActivity a = fromMeTab(4, DriversActivity.class);
		assertEquals(a.getString(R.string.driver_manages), text(a, R.id.tv_title));
		// The drivers screen uses the lv_clients id for its list.
		ListView list = (ListView) a.findViewById(R.id.lv_clients);
		a.findViewById(R.id.ib_sync).performClick();
		confirm();
		waitCount(list, 3);
		// Drivers group by letter like clients: 安东 under A, 王强 under W, and the digit-led 8号司机
		// under "#" last.
		assertEquals("A 安东|W 王强|# 8号司机", rows(list));

		touch((SideBar) a.findViewById(R.id.sb_char_index), 22); // "W"
		assertEquals("W", text(a, R.id.tv_selected_char));
		idle();
		// After A 安东 at position 0, the first W row is at position 1.
		assertEquals(1, list.getSelectedItemPosition());

		a.findViewById(R.id.ib_search).performClick();
		type(a, R.id.et_search_input, "强");
		waitCount(list, 1);
		assertEquals("W 王强", rows(list));
		// onBackPressed during a search ends the search and not the screen: all 3 rows return and
		// ll_none_search is visible again.
		a.onBackPressed();
		waitCount(list, 3);
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_none_search).getVisibility());
	}

	@Test
	public void job15_addEditAndDeleteDriver() throws Exception {
		signIn("31015", "2", 0, "顺达物流");
		DriversActivity list = fromMeTab(4, DriversActivity.class);
		list.findViewById(R.id.ib_additional).performClick();
		ModifyDriverInfoActivity a = next(list, ModifyDriverInfoActivity.class);
		assertEquals(a.getString(R.string.new_driver), text(a, R.id.tv_title));
		// The name is left empty and the phone is set; the five remaining driver fields get
		// filler.
		fill(a, DRIVER_FIELDS, "", "13700000001");
		// The month argument counts from 0, as in DatePicker, so 2015, 2, 7 is shown as 20150307.
		pickDate(a, 2015, 2, 7);
		assertEquals("20150307", text(a, R.id.tv_czsj));
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals("司机姓名不能为空", ShadowToast.getTextOfLatestToast());
		// The empty name blocks the save, so no driver record exists yet for 31015.
		assertEquals(0, records("XZSJXX", "31015").length());
		type(a, R.id.et_xm, "王强");
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
		back(list, a);
		list.findViewById(R.id.ib_additional).performClick();
		a = next(list, ModifyDriverInfoActivity.class);
		fill(a, DRIVER_FIELDS, "安东", "13700000002");
		pickDate(a, 2018, 10, 20);
		a.findViewById(R.id.btn_additional).performClick();
		waitFinishing(a);
		back(list, a);
		ListView lv = (ListView) list.findViewById(R.id.lv_clients);
		assertEquals("A 安东|W 王强", rows(lv));
		// The first record is 王强, the first one saved, and its d_id must survive the rename below.
		String id = records("XZSJXX", "31015").getJSONObject(0).getString("d_id");

		// Position 1 is 王强, after A 安东.
		lv.performItemClick(null, 1, 0);
		a = next(list, ModifyDriverInfoActivity.class);
		assertEquals(a.getString(R.string.driver_info), text(a, R.id.tv_title));
		assertEquals("13700000001 20150307", text(a, R.id.et_lxdh) + " " + text(a, R.id.tv_czsj));
		a.findViewById(R.id.btn_edit).performClick();
		type(a, R.id.et_xm, "王小强");
		ShadowToast.reset();
		a.findViewById(R.id.btn_additional).performClick();
		waitToast("保存司机信息成功");
		JSONObject saved = records("XZSJXX", "31015").getJSONObject(0);
		// The same d_id now carries the new name, so the rename edited the record in place.
		assertEquals(id + " 王小强", saved.getString("d_id") + " " + saved.getString("d_name"));
		a.findViewById(R.id.btn_back).performClick();
		back(list, a);
		assertEquals("A 安东|W 王小强", rows(lv));

		// Position 0 is 安东. After the delete only 王小强 remains on the phone list and on the server.
		lv.performItemClick(null, 0, 0);
		a = next(list, ModifyDriverInfoActivity.class);
		a.findViewById(R.id.btn_delete).performClick();
		confirm();
		waitFinishing(a);
		back(list, a);
		assertEquals("W 王小强", rows(lv));
		assertEquals(1, records("XZSJXX", "31015").length());
	}

	@Test
	public void job16_printSettingsSavePrinterAddressAndKeepCopies() throws Exception {
		signIn("31016", "2", 0, "顺达物流");
		// Two copies are saved before the screen opens, to check that saving the printer address
		// keeps the copy count.
		PrintSettings ps = new PrintSettings(context());
		ps.setCount(2);
		ps.save();
		PrintSettingsActivity a = fromMeTab(5, PrintSettingsActivity.class);
		assertEquals("打印设置", text(a, R.id.tv_title));
		// The port field shows 9100 although only the count was saved.
		assertEquals("9100", text(a, R.id.et_printer_port));
		// 256 is out of range for an IPv4 part, so this address is refused with a toast.
		type(a, R.id.et_printer_ip, "127.0.0.256");
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals("请输入正确的IP地址", ShadowToast.getTextOfLatestToast());
		// The spaces around the IP are accepted, because the stored IP later reads 127.0.0.1. The
		// empty port is refused, and nothing is stored, so the saved port stays 9100.
		type(a, R.id.et_printer_ip, " 127.0.0.1 ");
		type(a, R.id.et_printer_port, "");
		a.findViewById(R.id.btn_additional).performClick();
		assertEquals("请输入端口号", ShadowToast.getTextOfLatestToast());
		assertEquals(9100, new PrintSettings(context()).getPort());
		type(a, R.id.et_printer_port, "9101");
		a.findViewById(R.id.btn_additional).performClick();
		assertTrue(a.isFinishing());
		ps = new PrintSettings(context());
		assertEquals("127.0.0.1:9101 x2", ps.getIP() + ":" + ps.getPort() + " x" + ps.getCount());
		// Reopening the screen fills both fields from the stored settings.
		a = fromMeTab(5, PrintSettingsActivity.class);
		assertEquals("127.0.0.1 9101", text(a, R.id.et_printer_ip) + " " + text(a, R.id.et_printer_port));
	}

	@Test
	public void downloadAgainReplacesPhoneRowsByServerIdUnderTheAccount() throws Exception {
		// The client list belongs to the "31020-2" sub-account, which is why the clients below are
		// saved under that name.
		signIn("31020", "2", 2, "顺达物流");
		saveClient("31020-2", "1", "张三", "13800000001");
		saveClient("31020-2", "1", "李四", "13800000002");
		ClientsActivity a = fromMeTab(2, ClientsActivity.class);
		ListView list = (ListView) a.findViewById(R.id.lv_clients);
		a.findViewById(R.id.ib_sync).performClick();
		confirm();
		waitCount(list, 2);
		// A copy of the first server record (张三) is resent through KHWH with its c_id, so the
		// server changes that client's phone and level. 王五 is added only after the first download.
		JSONObject zhang = new JSONObject(records("XZKHXX", "31020-2").getJSONObject(0).toString());
		assertEquals("1", call("KHWH", zhang.put("c_link_phone", "13800000009").put("c_level", "3")).getString("res_code"));
		saveClient("31020-2", "1", "王五", "13800000003");

		a.findViewById(R.id.ib_sync).performClick();
		confirm();
		waitCount(list, 3);
		// The second download lists 3 clients and no second 张三.
		assertEquals("L 李四|W 王五|Z 张三", rows(list));
		ClientDB db = new ClientDB(context());
		// The old phone number finds no row. The row for that c_id was replaced with the server's,
		// which has the new phone and level "3" and keeps link man 联系人.
		assertEquals(null, db.queryByPhoneNumber("31020-2", "1", "13800000001"));
		Map<String, String> row = db.queryByPhoneNumber("31020-2", "1", "13800000009");
		assertEquals(zhang.getString("c_id") + " 张三 联系人 3",
				row.get("c_id") + " " + row.get("c_name") + " " + row.get("c_link_man") + " " + row.get("c_level"));
	}

	@Test
	public void editOfClientGoneFromServerShowsItsAnswerAndKeepsPhoneRow() throws Exception {
		signIn("31021", "2", 0, "顺达物流");
		saveClient("31021", "2", "王五", "13800000005");
		ClientsActivity list = fromMeTab(2, ClientsActivity.class);
		// 王五 is type "2", so the receiver tab must be chosen before syncing for it to be listed.
		list.findViewById(R.id.rb_receiver).performClick();
		list.findViewById(R.id.ib_sync).performClick();
		confirm();
		ListView lv = (ListView) list.findViewById(R.id.lv_clients);
		waitCount(lv, 1);
		String id = records("XZKHXX", "31021").getJSONObject(0).getString("c_id");
		// The client is deleted on the server only, so the phone still lists it.
		call("KHSC", new JSONObject().put("u_account", "31021").put("c_id", id));

		lv.performItemClick(null, 0, 0);
		ModifyClientInfoActivity a = next(list, ModifyClientInfoActivity.class);
		a.findViewById(R.id.btn_edit).performClick();
		type(a, R.id.et_client_address, "上海");
		a.findViewById(R.id.btn_additional).performClick();
		// The save shows the server's refusal message and btn_additional stays visible. The phone
		// row keeps its c_id and an empty address, and the server has no record.
		waitToast("记录不存在");
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_additional).getVisibility());
		Map<String, String> row = new ClientDB(context()).queryByPhoneNumber("31021", "2", "13800000005");
		assertEquals(id + " ", row.get("c_id") + " " + row.get("c_address"));
		assertEquals(0, records("XZKHXX", "31021").length());
	}

	// ---------------------------------------------------------------------------------------------

	private static final int[] VEHICLE_FIELDS = {R.id.et_cphm, R.id.et_dph, R.id.et_mc, R.id.et_dh, R.id.et_ssgs,
			R.id.et_dz, R.id.et_clxh, R.id.et_hdzz, R.id.et_fdjh, R.id.et_bxh, R.id.et_cjh};
	/**
	 * fill types values by index, so the first value goes to the driver's name and the second to
	 * the phone.
	 */
	private static final int[] DRIVER_FIELDS = {R.id.et_xm, R.id.et_lxdh, R.id.et_sfzh, R.id.et_lxdz, R.id.et_sjcl,
			R.id.et_zjcx, R.id.et_jndj};

	/** Types the given values into the first fields and a plain filler into the rest. */
	private static void fill(Activity a, int[] fields, String... values) {
		// A field past the given values gets "X" plus its index, e.g. the third field gets "X2". A
		// field is therefore blank only when "" is passed for it.
		for (int i = 0; i < fields.length; i++) {
			type(a, fields[i], i < values.length ? values[i] : "X" + i);
		}
	}

	/**
	 * Opens the date dialog from tv_czsj, sets the date, clicks the positive button and waits with
	 * idle(); month counts from 0.
	 */
	private static void pickDate(Activity a, int year, int month, int day) {
		a.findViewById(R.id.tv_czsj).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void saveVehicle(String acc, String plate, String man, String phone) throws Exception {
		// An empty a_id asks the server to create a vehicle; the helper fails the test unless
		// res_code is "1".
		JSONObject r = call("CLWH", new JSONObject().put("a_id", "").put("u_account", acc).put("u_user_type", "2")
				.put("a_plate_number", plate).put("a_link_man", man).put("a_link_phone", phone));
		assertEquals("1", r.getString("res_code"));
	}

	private void saveDriver(String acc, String name, String phone) throws Exception {
		JSONObject r = call("SJWH", new JSONObject().put("d_id", "").put("u_account", acc).put("u_user_type", "2")
				.put("d_name", name).put("d_link_phone", phone).put("d_participate_date", "20100101"));
		assertEquals("1", r.getString("res_code"));
	}

	private void saveClient(String acc, String type, String name, String phone) throws Exception {
		// Every saved client gets the link man 联系人 and c_level "1"; the re-download test checks
		// these values after an edit.
		JSONObject r = call("KHWH", new JSONObject().put("c_id", "").put("u_account", acc).put("c_type", type)
				.put("c_name", name).put("c_link_phone", phone).put("c_link_man", "联系人").put("c_level", "1"));
		assertEquals("1", r.getString("res_code"));
	}

	private JSONArray records(String method, String acc) throws Exception {
		// res_params of a listing call for one account, e.g. records("XZKHXX", "31011") gives that
		// account's clients.
		return call(method, new JSONObject().put("u_account", acc)).getJSONArray("res_params");
	}

	/** Opens the me tab of MainActivity, clicks a tile and starts the screen it asks for. */
	private <T extends Activity> T fromMeTab(int tile, Class<T> cls) {
		MainActivity main = open(MainActivity.class);
		// menu(main, 3) selects the me tab, and tapTile gives the intent its tile fires, which
		// start then launches as cls.
		return start(cls, tapTile(main, menu(main, 3), tile));
	}

	/** Hands a finished child's result back to the screen that started it. */
	private void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child must already be finishing. Its own intent is passed as the request intent,
		// together with its result code and no data.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), null);
	}

	private static void touch(View bar, int letter) {
		// y is the middle of the letter's band. With a bar height H and n letters, index 25 lands
		// at 25.5·H/n.
		float y = (letter + 0.5f) * bar.getHeight() / SideBar.LETTERS.length;
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at x 5 is sent.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
	}

	/** The rows a list shows: each row's visible texts joined by spaces, rows joined by "|". */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// trim drops the trailing space that texts leaves after the last TextView of a row.
			sb.append(i == 0 ? "" : "|").append(texts(row(list, i)).trim());
		}
		return sb.toString();
	}

	private static String texts(View v) {
		// Hidden views add nothing. A row whose letter header is hidden therefore shows no letter,
		// as with 张六 in "Z 张三|张六".
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			// A TextView ends the walk for that view and adds one space, so TextView subclasses
			// such as buttons are never descended.
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
