/*
 * Formats a waybill as framed text rows and sends them to a network receipt printer through the
 * printer library. connectPrinter must succeed first, because print and every helper write through
 * the shared mPrinter. print emits rows top to bottom: centered company, title, bill and route,
 * shipper, consignee, goods table, costs, optional collection block, notice and signature rows,
 * and footer, then cuts the paper. Every framed row is built to the same GB18030 byte width as the
 * top and bottom rules. disconnectPrinter closes the device and clears the state.
 */
package droid.juning.li.transport.print;

import android.text.TextUtils;

import com.epson.EpsonCom.EpsonCom;
import com.epson.EpsonCom.EpsonComDevice;
import com.epson.EpsonCom.EpsonComDeviceParameters;

import droid.juning.li.transport.BillInfoActivity;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class P {

	private static final String CHARSET_GB18030 = "GB18030";
	private EpsonComDevice mPrinter;
	private EpsonComDeviceParameters mPrinterParams;

	/**
	 * Returns true only if setting the ethernet parameters, opening the device and enabling
	 * status-back with all six flags set each report SUCCESS; it stops at the first failure.
	 */
	public boolean connectPrinter(String ip, int port){
		mPrinter = new EpsonComDevice();
		mPrinterParams = new EpsonComDeviceParameters();
		mPrinterParams.PortType = EpsonCom.PORT_TYPE.ETHERNET;
		mPrinterParams.IPAddress = ip;
		mPrinterParams.PortNumber = port;
		EpsonCom.ERROR_CODE res = mPrinter.setDeviceParameters(mPrinterParams);
		if(res != EpsonCom.ERROR_CODE.SUCCESS){
			return false;
		}
		if(res == EpsonCom.ERROR_CODE.SUCCESS){
			res = mPrinter.openDevice();
			if(res != EpsonCom.ERROR_CODE.SUCCESS){
				return false;
			}
		}
		if(res == EpsonCom.ERROR_CODE.SUCCESS){
			res = mPrinter.activateASB(true, true, true, true, true, true);
		}else{
			return false;
		}
		return res == EpsonCom.ERROR_CODE.SUCCESS;
	}

	public void print(String billNo, String company, JSONObject data){
		if(company == null){
			company = "";
		}
		try {
			// Centering works in GB18030 bytes: for an 8-character Chinese name (16 bytes),
			// (48-16)/2 = 16 bytes of margin, halved to 8 full-width spaces of 2 bytes each; names
			// over 48 bytes get no margin.
			byte[] bs = company.getBytes(CHARSET_GB18030);
			int src_len = bs.length;
			int dest_len = 48;
			if(src_len > dest_len){
				src_len = dest_len;
			}
			int w = (dest_len - src_len) / 2;
			w /= 2;
			String sp = space(w);
			printBySendData(sp+company+"\n");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String header = "货物托（配）运单";
		printBySendData(space(8)+header+"\n");

		// 第一部分
		// 托运单号
		String billNoField = "托运单号";
		String startStation = data.optString("w_start_station", "");
		String arrivalStation = data.optString("w_arrival_station", "");
		String shipmentTime = data.optString("w_shipments_time", "");
		// 顶部线
		printBySendData(topLine());
		// Row widths add up to the rule width of 24 two-byte cells (48 bytes): border 2 + "托运单号："
		// 10 + value 17*2 = 34 + border 2 = 48; the two-column rows below sum the same way.
		printBySendData(line(billNoField+"：", billNo, 19-2));
		printBySendData(line("　出发站：", startStation, 8-2, "到达站：", arrivalStation, 8-2));
		printBySendData(line("　　时间：", shipmentTime, 8-2, "经办人：", "", 8-2));
		printBySendData(middleLine(false));

		// 托运人
		String shipper = data.optString("w_shipper", "");
		String shipperPhone = data.optString("w_shipper_phone", "");
		String shipperAddress = data.optString("w_shipper_address", "");
		printBySendData(line("托运人：", shipper, 18));
		printBySendData(line("　电话：", shipperPhone, 18));
		printBySendData(line("　地址：", shipperAddress, 18));
		printBySendData(middleLine(true));
		// 收货人
		String receiver = data.optString("w_consignee", "");
		String receiverPhone = data.optString("w_consignee_phone", "");
		String receiverAddress = data.optString("w_consignee_address", "");
		printBySendData(line("收货人：", receiver, 18));
		printBySendData(line("　电话：", receiverPhone, 18));
		printBySendData(line("　地址：", receiverAddress, 18));
		// 分割
		printBySendData(middleLine(false));
		printBySendData("┃"+wrapStr("货物名称", 7)+wrapStr("包装", 5)+wrapStr("数量", 5)+wrapStr("重量/体积", 5)+"┃\n");
		printBySendData(middleLine(true));
		// 货物信息
		JSONArray goodsArray = data.optJSONArray("w_goods_info");
		if(goodsArray != null && goodsArray.length() > 0){
			for(int i = 0; i < goodsArray.length(); i++){
				JSONObject goodsInfo = goodsArray.optJSONObject(i);
				String w_goods_name = goodsInfo.optString("w_goods_name", "");
				String w_goods_packing = goodsInfo.optString("w_goods_packing", "");
				String w_goods_quantity = goodsInfo.optString("w_goods_quantity", "");
				String w_goods_weight = goodsInfo.optString("w_goods_weight", "");
				String w_goods_cubage = goodsInfo.optString("w_goods_cubage", "");
				String weightOrVolume = "";
				// Volume takes precedence: a non-blank cubage prints as "m3", otherwise the weight
				// prints with "kg".
				if(TextUtils.isEmpty(w_goods_cubage.trim())){
					weightOrVolume = w_goods_weight+"kg";
				}else{
					weightOrVolume = w_goods_cubage+"m3";
				}
				printBySendData("┃"+wrapStr(w_goods_name, 7)+wrapStr(w_goods_packing, 5)+wrapStr(w_goods_quantity, 5)+wrapStr(weightOrVolume, 5)+"┃\n");
			}
		}
		// 分割
		printBySendData(middleLine(false));
		// 费用合计
		String w_transport_cost = data.optString("w_transport_cost", "");
		String w_packing_cost = data.optString("w_packing_cost", "");
		String w_transit_cost = data.optString("w_transit_cost", "");
		String w_other_cost = data.optString("w_other_cost", "");
		String w_insurance_cost = data.optString("w_insurance_cost", "");
		String w_agency_insurance_cost = data.optString("w_agency_insurance_cost", "");
		String w_total_cost = data.optString("w_total_cost", "");
		// 付款方式
		String w_payment_type = data.optString("w_payment_type", "");
		int paymentTypeIndex = 0;
		try{
			// Payment codes are 1-based, so "1" maps to index 0; an unparsable value keeps index
			// 0, and codes outside the array print as "" through getArrayVal.
			paymentTypeIndex = Integer.parseInt(w_payment_type)-1;
		}catch(Exception e){}
		printBySendData(line("　　运费：", w_transport_cost, 6, "　包装费：", w_packing_cost, 5));
		printBySendData(line("　中转费：", w_transit_cost, 6, "　　其它：", w_other_cost, 5));
		printBySendData(line("保价金额：", w_insurance_cost, 6, "　　保费：", w_agency_insurance_cost, 5));
		printBySendData(line("费用合计：", w_total_cost, 6, "付款方式：", getArrayVal(BillInfoActivity.PAYMENT_TYPES, paymentTypeIndex), 5));
		printBySendData(middleLine(true));
		// 代理收款
		String w_agency_cost = data.optString("w_agency_cost", "");
		float agencyCostValue = 0;
		try{
			agencyCostValue = Float.parseFloat(w_agency_cost);
		}catch(Exception e){}
		// The collection block prints only when the amount parses to a nonzero number; empty or
		// non-numeric text counts as 0 and skips it.
		if(agencyCostValue != 0){
			String w_service_cost = data.optString("w_service_cost", "");
			String w_agency_type = data.optString("w_agency_type", "");
			int w_agency_type_index = 0;
			try{
				w_agency_type_index = Integer.parseInt(w_agency_type)-1;
			}catch(Exception e){}
			String payee = data.optString("w_payee", "");
			String bank = data.optString("w_shipper_bank", "");
			String bank_account = data.optString("w_shipper_bank_account", "");
			printBySendData(line("代收货款：", w_agency_cost, 6, "　手续费：", w_service_cost, 5));
			printBySendData(line("代收方式：", getArrayVal(BillInfoActivity.AGENCY_TYPES, w_agency_type_index), 17));
			printBySendData(line("　收款人：", payee, 17));
			printBySendData(line("　　银行：", bank, 17));
			printBySendData(line("　　账号：", bank_account, 17));
			printBySendData(middleLine(false));
		}
		// 托运须知
		printBySendData(line("托（配）运须知内容您已仔细阅", "", 8));
		printBySendData(line("读，有了全面准确的理解，且无", "", 8));
		printBySendData(line("任何异议。　　　　　托运人：", "", 8));
		// 分割
		printBySendData(middleLine(true));
		// 收货人
		// 身份证号
		printBySendData(line("收货人：", "", 4, "身份证号：", "", 8));

		// 底部行
		printBySendData(bottomLine());

		printBySendData(space(2)+"货物状态跟踪查询，请登录：www.tracking.example\n\n");

		cutPaper();
	}

	/**
	 * One framed row: key followed by the value padded or cut to valueLength full-width chars.
	 */
	private String line(String key, String value, int valueLength){
		return "┃"+key+wrapStr(value, valueLength)+"┃\n";
	}

	private String line(String key1, String value1, int value1Length,
			String key2, String value2, int value2Length){
		return "┃"+key1+wrapStr(value1, value1Length)+"┃"+key2+wrapStr(value2, value2Length)+"┃\n";
	}

	/**
	 * Uses full-width spaces, 2 bytes each in GB18030, so count cells match the width of Chinese
	 * characters.
	 */
	private String space(int count){
		StringBuilder b = new StringBuilder();
		for(int i = 0; i < count; i++){
			b.append("　");
		}
		return b.toString();
	}

	/**
	 * 顶部行：┏ ┓
	 */
	private String topLine(){
		StringBuilder b = new StringBuilder();
		b.append("┏");
		for(int i = 0; i < 22; i++){
			b.append("━");
		}
		b.append("┓");
		b.append("\n");
		return b.toString();
	}

	/**
	 * dotted selects the dotted ┉ rule instead of solid ━. The 22 repeats match topLine and
	 * bottomLine.
	 */
	private String middleLine(boolean dotted){
		StringBuilder b = new StringBuilder();
		b.append("┣");
		for(int i = 0; i < 22; i++){
			if(dotted){
				b.append("┉");
			}else{
				b.append("━");
			}
		}
		b.append("┫");
		b.append("\n");
		return b.toString();
	}

	/**
	 * 底部行：┗ ┛
	 */
	private String bottomLine(){
		StringBuilder b = new StringBuilder();
		b.append("┗");
		for(int i = 0; i < 22; i++){
			b.append("━");
		}
		b.append("┛");
		b.append("\n");
		return b.toString();
	}

	// Pads with spaces or cuts to length*2 bytes in GB18030
	private static String wrapStr(String src, int length){
		if(src == null){
			src = "";
		}
		String res = "";
		int len = 0;
		byte[] srcBytes = null;
		try {
			srcBytes = src.getBytes(CHARSET_GB18030);
			len = srcBytes.length;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		if(len >= length*2){
			try {
				res = new String(Arrays.copyOfRange(srcBytes, 0, length*2), CHARSET_GB18030);
				// A cut through a two-byte character drops it and pads its first byte with a space.
				if (res.endsWith("\uFFFD")) {
					res = new String(Arrays.copyOfRange(srcBytes, 0, length*2-1), CHARSET_GB18030) + " ";
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}else{
			StringBuilder b = new StringBuilder();
			b.append(src);
			for(int i = 0; i < length*2-len; i++){
				b.append(" ");
			}
			res = b.toString();
		}
		return res;
	}

	/**
	 * Each row is encoded to GB18030 and boxed into a Vector<Byte>, the form sendData accepts;
	 * mPrinter must already be set by connectPrinter.
	 */
	private void printBySendData(String text){
		Vector<Byte> v = new Vector<Byte>();
		try {
			byte[] bs = text.getBytes(CHARSET_GB18030);
			for(byte b : bs){
				v.add(b);
			}
			mPrinter.sendData(v);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void cutPaper(){
		if(mPrinter != null && mPrinter.isDeviceOpen()){
			mPrinter.cutPaper();
		}
	}

	/**
	 * If closing fails, false is returned and the device fields are kept; with no device it just
	 * clears state and returns true.
	 */
	public boolean disconnectPrinter(){
		if(mPrinter != null){
			EpsonCom.ERROR_CODE res = mPrinter.closeDevice();
			if(res != EpsonCom.ERROR_CODE.SUCCESS){
				return false;
			}
		}
		mPrinter = null;
		mPrinterParams = null;
		return true;
	}

	/**
	 * Returns "" for a null array or an out-of-range index, such as -1 from a code of "0".
	 */
	private String getArrayVal(String[] array, int index){
		String res = "";
		if(array != null && index >=0 && index <array.length){
			res = array[index];
		}
		return res;
	}
}
