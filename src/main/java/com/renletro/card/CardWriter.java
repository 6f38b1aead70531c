/*
 * Drives a SIM card through a CardChannel by sending GSM-style APDU commands as hex strings, every
 * one of them through transmitApdu, which returns the hex response with its trailing status word,
 * or null. Because the card keeps the last selected file between commands, most operations first
 * select the master file 3F00 and then walk down to the file they need. The channel is the only
 * state held here. writeCard runs a script supplied by the caller, writes an IMSI and a number
 * record, then reads everything back to verify it. writeNumber, verifyWrittenImsi and
 * writeCardData are narrower write flows, and the other public methods each read one value, with
 * failure codes that differ per method.
 */
package com.renletro.card;

import android.annotation.SuppressLint;
import android.util.Log;

import com.renletro.reader.ReaderLog;

import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class CardWriter {

	/**
	 * The channel every APDU goes through. parsePhoneNumber also powers the card off through it on
	 * success.
	 */
	CardChannel reader;
	private final static String TAG = CardWriter.class.getSimpleName();

	@SuppressLint("HandlerLeak")
	public CardWriter(CardChannel reader){
		this.reader = reader;
	}


	/**
	 * Returns "0" on success, or key||response||message from formatResult on failure.
	 */
	public String writeCard(String cardScript, String cardKey, String cardImsi, String cardSmsCenter) {
		return runWriteSequence(cardScript, cardKey, cardImsi, cardSmsCenter);
	}

	/**
	 * Steps run in a fixed order and stop at the first failure: check the card's ICCID against
	 * key, run the script, write the IMSI, write the number record, then read back the IMSI from
	 * two directories, record 1 of 6F42 and the number record. The response slot holds "-1" for a
	 * malformed script line, "-2" for a changed card or an unusable last command, and "-3" for a
	 * number that is not 11 characters. Otherwise it holds the card's own response, which may be
	 * null.
	 */
	private String runWriteSequence(String script, String key, String imsi, String smsCenter) {
		String msg = "";
		String apdu = "";
		String resp = "";
		String serialNo = "";

		// The status words of these two SELECTs are not checked; only the READ BINARY below is.
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);

		apdu = "A0A40000022FE2";
		resp = transmitApdu(apdu);

		apdu = "A0B000000A";
		resp = transmitApdu(apdu);
		// Ten data bytes give 20 hex characters plus the 4-character status word, so a good read
		// is exactly 24 characters.
		if (resp == null || resp.length() != 24) {
			return formatResult(key, resp, "读卡失败");
		} else {
			if (resp.endsWith("9000")) {
				// The 20 data characters are swapped in pairs before the comparison, so key must
				// be in swapped form: card data "21436587..." compares as "12345678...".
				serialNo = swapDigits(resp.substring(0, 20));
				System.out.println(serialNo);
				// The comparison ignores case. A mismatch reports "-2" so the caller knows to read
				// the card again.
				if (!serialNo.equalsIgnoreCase(key)) {
					msg = "白卡已更换,请重新读卡";
					return formatResult(key, "-2", msg);
				}
			} else {
				return formatResult(key, resp, "读卡失败");
			}
		}

		// Entries are separated by "!" and look like "APDU,flag,,expected". Text before the first
		// "!" is ignored, which is why the loop starts at index 1, and the flag between the first
		// comma and ",," is never used.
		String[] list = script.split("!");
		// 脚本最后一条指令，后面用于核对短信中心号码
		String lastCommand = null;
		for (int i = 1; i < list.length; i++) {
			String value = list[i];
			int pos = value.indexOf(",,");

			if (-1 == pos) {
				msg = "写卡脚本格式解析返回字符错误！";
				return formatResult(key, "-1", msg);
			}

			String expectedResponse = value.substring(pos + 2).replace(" ", "");
			value = value.substring(0, pos);
			pos = value.indexOf(",");

			if (-1 == pos) {
				msg = "写卡脚本格式解析脚本命令错误！";
				return formatResult(key, "-1", msg);
			}

			apdu = value.substring(0, pos);
			// The last command sent is kept, because its data part is later compared with record 1
			// of file 6F42.
			lastCommand = apdu;
			resp = transmitApdu(apdu);
			// "9FXX" is a wildcard that accepts any response starting with 9F. Any other expected
			// value must equal the whole response, status word included. A null response fails
			// both branches and falls through to the error return.
			if (expectedResponse.equalsIgnoreCase("9FXX")) {
				if(resp != null && resp.toUpperCase().startsWith("9F")) {
					continue;
				}
			} else {
				if (expectedResponse.equalsIgnoreCase(resp)) {
					continue;
				}
			}
			msg = "执行脚本指令[" + apdu + "]错误出错";
			return formatResult(key, resp, msg);
		}

		apdu = "A0F4000012";
		// IMSI encoding: "809" is prefixed and every character pair is swapped. For imsi
		// "460001234567890", the 18 characters "809460001234567890" become "084906002143658709".
		// If the total length is odd, the last character is dropped, because count rounds down.
		String tempImsi = "809" + imsi;
		String byImsi = "";
		int count = tempImsi.length() / 2;
		for (int i = 0; i < count; i++) {
			byImsi += tempImsi.substring(1, 2) + tempImsi.substring(0, 1);
			tempImsi = tempImsi.substring(2);
		}
		// The encoded IMSI is sent twice: 36 hex characters are 18 bytes, which matches the 0x12
		// length in the command header.
		resp = transmitApdu(apdu + byImsi + byImsi);

		if (!"9000".equalsIgnoreCase(resp)) {
			msg = "加入IMIS失败";
			return formatResult(key, resp, msg);
		}

		// An empty smsCenter returns success here and skips the number write and every read-back
		// check. A null smsCenter is not caught here and fails later with "-3".
		if ("".equals(smsCenter)) {
			return "0";
		}

		// Each SELECT on the way to 6F40 must answer with a 9F status, or the sequence stops with
		// an empty message.
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000027F10";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		apdu = "A0A40000026F40";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		// Record 1 is updated with 0x1C = 28 bytes: the 34-character prefix, 12 swapped number
		// characters and 10 F's make 56 hex characters. For "13800138000", the padded
		// "13800138000F" becomes "3108108300F0".
		apdu = "A0DC01041C";
		String numberRecord = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF089168";
		String smsTxt;
		if (smsCenter != null && smsCenter.length() == 11) {
			smsCenter += "F";
			for (int i = 0; i < smsCenter.length() -1; i += 2) {
				numberRecord += smsCenter.substring(i + 1, i + 1 + 1) + smsCenter.substring(i, i + 1);
			}
			// smsTxt is used again at the end to check the record that is read back.
			smsTxt = numberRecord + "FFFFFFFFFF";
			resp = transmitApdu(apdu + smsTxt);
			if (!"9000".equalsIgnoreCase(resp)) {
				// 写入电话号码 出错
				msg = "写入手机号码出错";
				return formatResult(key, resp, msg);
			}
		} else {
			msg = "手机号码错误";
			return formatResult(key, "-3", msg);
		}

		// msg is set once here and shared by both IMSI read-back checks below. Select failures
		// still report an empty message.
		msg = "验证IMSI失败";
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		apdu = "A0A40000027F20";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		apdu = "A0A40000026F07";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		
		// Nine bytes give 18 data characters plus the status word, hence the 22-character check.
		// The data must equal byImsi, ignoring case.
		apdu = "A0B0000009";
		
		resp = transmitApdu(apdu);
		String resp_imis = "";
		if (resp != null && resp.length() == 22) {
			resp_imis = resp.substring(0, 18);
			if ("9000".equalsIgnoreCase(resp.substring(18, 22))) {
				// 验证IMSI
				if (!byImsi.equalsIgnoreCase(resp_imis)) {
					return formatResult(key, resp, msg);
				}
			} else {
				return formatResult(key, resp, msg);
			}
		} else {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		// The same IMSI must also be readable from file 6F07 under 7FF0.
		apdu = "A0A40000027FF0";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000026F07";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		
		// 打开文件并读取长度 这里要读取的长度根据前面选择的文件长度而定
		apdu = "A0B0000009";
		resp = transmitApdu(apdu);
		if (resp != null && resp.length() == 22) {
			resp_imis = resp.substring(0, 18);
			if ("9000".equalsIgnoreCase(resp.substring(18, 22))) {
				// 验证IMSI
				if (!byImsi.equalsIgnoreCase(resp_imis)) {
					return formatResult(key, resp, msg);
				}
			} else {
				return formatResult(key, resp, msg);
			}
		} else {
			return formatResult(key, resp, "");
		}

		// 短信中心验证失败
		msg = "验证短信中心号码失败";
		// The next steps check record 1 of 6F42 under 7F10 against what the script's last command
		// wrote.
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000027F10";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000026F42";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}
		// Reads record 1 of 0x28 = 40 bytes: 80 data characters plus the status word give 84.
		apdu = "A0B2010428";
		resp = transmitApdu(apdu);
		
		// The last script command must be 90 characters long: a 10-character header, then the 80
		// data characters the card should now hold. A missing command or one of another size
		// reports "-2" without reading further.
		if (lastCommand != null && lastCommand.length() == 90) {
			String expectedSmsCenter = lastCommand.substring(10, 90).toUpperCase();
			if (resp != null && resp.length() == 84) {
				String readSmsCenter = resp.substring(0, 80).toUpperCase();
				if ("9000".equalsIgnoreCase(resp.substring(80, 84))) {
					// 验证短信中心号码
					if (!expectedSmsCenter.equalsIgnoreCase(readSmsCenter)) {
						return formatResult(key, resp, msg);
					}
				} else {
					return formatResult(key, resp, msg);
				}
				
			} else {
				return formatResult(key, resp, msg);
			}
			
		} else {
			msg = "短信中心号码写入失败";
			return formatResult(key, "-2", msg);
		}

		// 电话号码校验失败
		msg = "电话号码校验失败";

		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000027F10";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}

		apdu = "A0A40000026F40";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.toUpperCase().startsWith("9F")) {
			return formatResult(key, resp, "");
		}


		// Reads back the 0x1C-byte number record. 56 data characters plus the status word make 60,
		// and the data must equal smsTxt as written.
		apdu = "A0B201041C";
		resp = transmitApdu(apdu);
		
		if (resp == null || resp.length() != 60) {
			return formatResult(key, resp, msg);
		}
		String readNumber = resp.substring(0, 56).toUpperCase();
		
		if ("9000".equalsIgnoreCase(resp.substring(56, 60))) {
			if (!smsTxt.equalsIgnoreCase(readNumber)) {
				return formatResult(key, resp, msg);
			}
		} else {
			return formatResult(key, resp, msg);
		}

		return "0";
	}

	/**
	 * Swaps each pair of characters, so "123456" becomes "214365". The length must be even; an odd
	 * length throws StringIndexOutOfBoundsException on the last character.
	 */
	private static String swapDigits(String str) {
		String result = "";
		for (int i = 0; i < str.length(); i++) {
			if (i % 2 == 0) {
				result += str.charAt(i + 1);
			} else {
				result += str.charAt(i - 1);
			}
		}
		return result;
	}

	public String checkBlank() {
		return verifyBlank();
	}

	/**
	 * Returns "0" only when file 6F07 reads as nine 0xFF bytes with status 9000 under both 7F20
	 * and 7FF0. Any other content, or a null or wrongly sized read, gives "-1". The SELECT
	 * responses are not checked.
	 */
	private String verifyBlank() {
		String apdu = "";
		String resp = "";

		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);

		apdu = "A0A40000027F20";
		resp = transmitApdu(apdu);

		apdu = "A0A40000026F07";
		resp = transmitApdu(apdu);

		apdu = "A0B0000009";
		resp = transmitApdu(apdu);
		if (resp == null || resp.length() != 22) {
			return "-1";
		}

		String resp_imis = resp.substring(0, 18);

		String resp_status = resp.substring(18, 22);

		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(resp_imis)) {
			return "-1";
		}

		if (!"9000".equalsIgnoreCase(resp_status)) {
			return "-1";
		}

		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);

		apdu = "A0A40000027FF0";
		resp = transmitApdu(apdu);

		// GET RESPONSE for 0x16 bytes after selecting 7FF0. Its result is discarded.
		apdu = "A0C0000016";
		resp = transmitApdu(apdu);

		apdu = "A0A40000026F07";
		resp = transmitApdu(apdu);

		// 打开文件并读取长度 这里要读取的长度根据前面选择的文件长度而定
		apdu = "A0B0000009";
		resp = transmitApdu(apdu);
		if (resp == null || resp.length() != 22) {
			return "-1";
		}

		resp_imis = resp.substring(0, 18);
		resp_status = resp.substring(18, 22);

		if (!"FFFFFFFFFFFFFFFFFF".equalsIgnoreCase(resp_imis)) {
			return "-1";
		}

		if (!"9000".equalsIgnoreCase(resp_status)) {
			return "-1";
		}

		return "0";
	}

	public String readIccid() {
		return readIccidValue();
	}

	/**
	 * Performs the same read as the start of runWriteSequence. Returns the 20 data characters
	 * swapped in pairs, or "-1" after logging the length or status that failed.
	 */
	private String readIccidValue() {
		String msg = "-1";
		String serialNo = "";
		String status = "";
		String apdu = "";
		String resp = "";

		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);

		apdu = "A0A40000022FE2";
		resp = transmitApdu(apdu);

		apdu = "A0B000000A";
		resp = transmitApdu(apdu);
		if (resp == null || resp.length() != 24) {
			Log.e(TAG, "24 " + (resp == null ? null : resp.length()));
			return msg;
		}

		status = resp.substring(20, 24);
		if (!status.equalsIgnoreCase("9000")) {
			Log.e(TAG, status);
			return msg;
		}

		serialNo = "";
		// Same pairwise swap as swapDigits, applied to the first 20 characters.
		for (int i = 0; i < 20; i += 2) {
			serialNo += resp.substring(i + 1, i + 2) + resp.substring(i, i + 1);
		}

		return serialNo;
	}

	/**
	 * Joins the three parts with "||", so ("123", "6A82", "x") gives "123||6A82||x". A null resp
	 * is appended as the text "null".
	 */
	private String formatResult(String cardSerial, String resp, String msg){
		StringBuilder result = new StringBuilder();
		result.append(cardSerial);
		result.append("||");
		result.append(resp);
		result.append("||");
		result.append(msg);
		return result.toString();
	}

	public String readPhoneNumber() {
		return parsePhoneNumber();
	}

	/**
	 * Returns "-1" on any failed step. Otherwise returns the 11-digit number stored in the record
	 * layout that runWriteSequence writes.
	 */
	private String parsePhoneNumber() {
		String apdu = "A0A40000023F00";
		String resp = transmitApdu(apdu);
		if(resp == null || !resp.substring(0, 2).toUpperCase().equals("9F"))
			return "-1";

		apdu = "A0A40000027F10";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.substring(0, 2).toUpperCase().equals("9F"))
			return "-1";

		apdu = "A0A40000026F40";
		resp = transmitApdu(apdu);
		if(resp == null || !resp.substring(0, 2).toUpperCase().equals("9F"))
			return "-1";

		// The record is 28 bytes. The trimmed response needs at least 60 characters, and its
		// status at 56..60 must be exactly "9000", compared case-sensitively.
		apdu = "A0B201041C";
		resp = transmitApdu(apdu);
		if (resp == null || resp.trim().length() < 60)
			return "-1";
		resp = resp.trim();

		String tmp = resp.substring(56, 60);
		if (!tmp.equals("9000"))
			return "-1";

		tmp = "";
		// Characters 34..55 hold the swapped number that follows the 34-character prefix. Swapping
		// back and keeping 11 turns "3108108300F0FFFFFFFFFF" into "13800138000".
		for(int i = 34; i < 56; i+=2){
			tmp += resp.charAt(i+1);
			tmp += resp.charAt(i);
		}

		tmp = tmp.substring(0, 11);
		// An all-F result means the record holds no number.
		if(tmp.equals("FFFFFFFFFFF")){
			return "-1";
		}


		// The card is powered off only on this success path; the earlier returns leave it powered.
		reader.cardPowerOff();
		return tmp;
	}

	/**
	 * Returns null when transmitCard throws or returns null. Callers that check for this return
	 * "-4"; the others give their failure result.
	 */
	private String transmitApdu(String apdu) {
		String respStr;
		byte[] respData;
		// Each command is uppercased and logged before conversion, and each response is logged as
		// hex at error level.
		apdu = apdu.toUpperCase();
		Log.e(TAG, "apdu:" + apdu);
		byte[] bytesApdu = HexUtil.hexToBytes(apdu);
		try {
			respData = reader.transmitCard(bytesApdu);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (respData == null) {
			return null;
		}
		respStr = HexUtil.bytesToHex(respData, respData.length);
		Log.e(TAG, "result:" + respStr);
		return respStr;
	}

	/**
	 * apdu is the UPDATE RECORD command that wrote file 6F42. Its characters 10..90 must equal the
	 * 80 data characters of record 1 read back. A select without a 9F status, a null or
	 * non-84-character read, a non-9000 status or a command that is not 90 characters each give
	 * false.
	 */
	public boolean verifySmsCenter(String apdu) {

		String resp = transmitApdu("A0A40000023F00");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000027F10");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000026F42");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0B2010428");

		// 短信中心验证
		String smsCenter = "";
		if (apdu != null && apdu.length() == 90) {
			smsCenter = apdu.substring(10, 90).toUpperCase();
			if (resp != null && resp.length() == 84) {
				String readSmsCenter = resp.substring(0, 80).toUpperCase();
				if ("9000".equalsIgnoreCase(resp.substring(80, 84))) {
					// 验证短信中心号码
					if (!smsCenter.equalsIgnoreCase(readSmsCenter)){
						return false;
					}
				} else {
                    return false;
				}

			} else {
                return false;
			}

		} else {
            return false;
		}
		return true;
	}

	/**
	 * byImsi is the IMSI already in its 18-char nibble-swapped form. Both reads must match it.
	 */
	public boolean verifyImsi(String byImsi) {

		String resp  = transmitApdu("A0A40000023F00");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000027F20");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000026F07");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0B0000009");
		if (resp == null || resp.length() != 22) {
			return false;
		}

		String resp_imis = resp.substring(0, 18);

		String resp_status = resp.substring(18, 22);

		// 验证IMSI
		if ("9000".equalsIgnoreCase(resp_status)) {
			if (!byImsi.equalsIgnoreCase(resp_imis)) {
				return false;
			}
		}else{
            return false;
        }

		resp = transmitApdu("A0A40000023F00");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000027FF0");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0A40000026F07");
		if(resp == null || !resp.toUpperCase().startsWith("9F"))
			return false;

		resp = transmitApdu("A0B0000009");

		if (resp == null || resp.length() != 22) {
			return false;
		}

		resp_imis = resp.substring(0, 18);
		resp_status = resp.substring(18, 22);

		// 验证IMSI
		if ("9000".equalsIgnoreCase(resp_status)) {
			if (!byImsi.equalsIgnoreCase(resp_imis)) {
				return false;
			}
		}else{
            return false;
        }

        return true;
    }

	/**
	 * Returns 3 if the ICCID read fails, 0 if the IMSI write or read-back fails, and 1 on success.
	 * The IMSI is encoded as in runWriteSequence and checked through verifyImsi.
	 */
	public int verifyWrittenImsi(String imsi) {
		String byImsi = "";
		String resp = "";
		String apdu = "";
		String[] list = {"A0A40000023F00",
				"A0A40000022FE2",
				"A0B000000A"};
		// Only the last response, from the READ BINARY, is checked. Its length must be 24, and its
		// status is not examined.
		for(int i = 0 ; i < list.length ; i++){
			resp = transmitApdu(list[i]);
		}
		if (resp == null || resp.length() != 24) {
			return 3;
		}

		// 写入IMSI
		apdu = "A0F4000012";
		String tempImsi = "809" + imsi;
		int count = tempImsi.length() / 2;
		for (int i = 0; i < count; i++) {
			byImsi += tempImsi.substring(1, 2) + tempImsi.substring(0, 1);
			tempImsi = tempImsi.substring(2);
		}
		resp = transmitApdu(apdu + byImsi + byImsi);

		// Spaces are removed before the comparison with "9000". A null response counts as failure.
		if (resp == null || !"9000".equals(resp.replace(" ", ""))) {
			return 0;
		}

		// 验证IMSI
		if (!verifyImsi(byImsi)){
		    return 0;
        }else {
		    return 1;
        }
	}

	/**
	 * Returns -1 for a number of fewer than 11 digits once "+86" is stripped, 3 if the ICCID read
	 * fails, 0 if a script step or the final check fails, and 1 on success. The number is built
	 * into a fixed script, which is then checked through verifySmsCenter.
	 */
	public int writeNumber(String phoneNumber, String areaCode) {
		phoneNumber = phoneNumber.startsWith("+86")?phoneNumber.substring(3, phoneNumber.length()):phoneNumber;
		if (phoneNumber.length()<11) {
			return -1;
		}
		String resp = "";
		String apdu = "";
		String[] list = {"A0A40000023F00",
				"A0A40000022FE2",
				"A0B000000A"};
		for(int i = 0 ; i < list.length ; i++){
			resp = transmitApdu(list[i]);
		}
		if (resp == null || resp.length() != 24) {
			// --读卡失败
			return 3;
		}

		// 号码按半字节交换
		String tempNumber = "801986" + phoneNumber + "F";
		String byNumber = "";
		// "13800138000" gives "80198613800138000F" (18 characters), which becomes
		// "0891683108108300F0". A 12-digit number also gives 18 characters, since its odd last one
		// is dropped. The length of byNumber sets the length of the last command, and
		// verifySmsCenter requires that command to be 90 characters.
		int count = tempNumber.length() / 2;
		for (int i = 0; i < count; i++) {
			byNumber += tempNumber.substring(1, 2) + tempNumber.substring(0, 1);
			tempNumber = tempNumber.substring(2);
		}

		// Uses the format runWriteSequence parses: select 3F00, 7F10 and 6F42, each expecting
		// 9FXX, then UPDATE RECORD 1 with 0x28 bytes, expecting 9000.
		String script = "!A0A40000023F00,S,,9FXX!A0A40000027F10,S,,9FXX!A0A40000026F42,S,,9FXX!A0DC010428FFFFFFFFFFFFFFFFFFFFFFFFFDFFFFFFFFFFFFFFFFFFFFFFFF"
				+ byNumber + "FFFFFFFFFFFF,S,,9000";
		String[] commands = script.split("!");
		for (int i = 1; i < commands.length; i++) {
			String value = commands[i];
			int pos = value.indexOf(",,");

			if (-1 == pos) {
				Log.d(TAG, "写卡脚本格式解析返回字符错误！");
				return 0;
			}

			String expectedResponse = value.substring(pos + 2).trim();
			value = value.substring(0, pos);
			pos = value.indexOf(",");

			if (-1 == pos) {
				Log.d(TAG, "写卡脚本格式解析脚本命令错误！");
				return 0;
			}

			apdu = value.substring(0, pos);
			resp = transmitApdu(apdu);
			if (resp == null) {
				return 0;
			}
			// Unlike runWriteSequence, a null response fails at once, and the expected text is
			// compared case-sensitively.
			if ("9FXX".equals(expectedResponse)) {
				if (!"9F".equals(resp.substring(0, 2).toUpperCase())) {
					Log.d(TAG, "213123");
					return 0;
				}
			} else {
				// Spaces in the response are removed by splitting and rejoining it before the
				// comparison.
				String joined = "";
				String[] parts = resp.split(" ");
				for (int j = 0; j < parts.length; j++) {
					joined = (joined + parts[j]).trim();
				}
				if (!joined.equals(expectedResponse)) {
					Log.d(TAG, "3333");
					return 0;
				}
			}
		}

		//验证短信中心
		if (!verifySmsCenter(apdu)){
		    // apdu still holds the last script command, the one that wrote record 1.
		    return 0;
        }else{
		    return 1;
        }
	}

	public int writeNumberSimple(String phoneNumber, byte writeCount) {
		// Delegates to writeNumber with a null area code.
		return writeNumber(phoneNumber, null);
	}
	
	/**
	 * Returns the first 20 characters of a 10-byte read from file 2F02 as stored, without swapping
	 * or checking the status word. Returns "-4" for a null read and "-1" for a shorter one. The
	 * select and GET RESPONSE replies are ignored.
	 */
	public String readCardSerial( ) {
		String apdu = "";
		String resp = "";
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);
		
		apdu = "A0A40000022F02";
		resp = transmitApdu(apdu);
		
		apdu = "A0C000000F";
		resp = transmitApdu(apdu);
		
		apdu = "A0B000000A";
		resp = transmitApdu(apdu);
		if (null == resp) {
			return "-4";
		}
		if (resp.length() >= 20) {

			return resp.substring(0, 20);
		}
		return "-1";
	}
	
	public String readLegacyCardId() {
		String apdu = "";
		String resp = "";
		// Uses class byte 00 rather than A0 and selects 2F02 directly, without the master file
		// first.
		apdu = "00A4000C022F02";
		resp = transmitApdu(apdu);

		
		apdu = "00B0000008";
		resp = transmitApdu(apdu);
		if (null == resp) {
			return "-4";
		}
		// Eight bytes give 16 data characters plus the status word, hence 20. The 16 data
		// characters are returned unswapped.
		if (resp.length() >= 20) {
			return resp.substring(0, 16);
		}
		return "-1";
	}
	
	public String readIccidNoCheck() {
		String apdu = "";
		String resp = "";
		// 空卡 ICCID统一用2fe2的前10个字节
		apdu = "A0A40000023F00";
		resp = transmitApdu(apdu);

		apdu = "A0A40000022FE2";
		resp = transmitApdu(apdu);

		apdu = "A0B000000A";
		resp = transmitApdu(apdu);
		if (null == resp) {
			return "-4";
		}
		// Drops the last 4 characters, the status word, so a 24-character response gives 20 raw
		// unswapped characters. The status is not checked, unlike in readIccid.
		if (resp.length() >= 24) {
			return resp.substring(0, resp.length()-4);
		}
		return "-1";
	}

	
	
	
	/**
	 * 写单张手机写密
	 * 
	 * @param scanResult
	 * @return 成功时为"30"加结果末8位，"-1"、"-4"、"-5"为失败
	 */
	public String writeCardData(String scanResult) {
		String apdu = "";
		String resp = "";

		// A 230-character input gets a fixed 72-character prefix, making 302 hex characters: 151 =
		// 0x97 bytes, the length in the header used below. Inputs of any other length are sent
		// unchanged.
		if (scanResult.length() == 230) {
			scanResult = "D1819402028381060891683108100005F00B81836008A1018016937FF621218190912123" + scanResult;
		}

		// Commands are tried in order until one answers exactly "9000".
		ArrayList<String> commands = new ArrayList<String>();
		commands.add("a010000015ffffffffffffffffffffffffffffffffffffffffff");
		commands.add("a01400000c810301250082028281030110");
		commands.add("a01400000c810301050082028281030110");
		commands.add("a01400000c810301030082028281030110");

		// resp starts as "", so the first command is always sent. After a 91XX status, resp holds
		// the last FETCH reply, and that reply is what the loop condition tests.
		for (int i = 0; !resp.equals("9000") && i < commands.size(); i++) {
			apdu = commands.get(i);
			resp = transmitApdu(apdu);
			if(null == resp) {
				return "-4";
			}
			int len = resp.length();
			if(len < 4){
				Log.e(TAG, "写卡失败");
				break;
			}
			// A 91XX status means the card has a pending command of XX bytes. FETCH (a0120000XX)
			// is repeated with each new XX until the status no longer starts with 91.
			if (len>=4 && resp.substring(len - 4, len - 2).equals("91")) {
				do {
					apdu = "a0120000" + resp.substring(len - 2, len);
					resp = transmitApdu(apdu);

					  if(null == resp) {
							return "-4";
					  }
					  len = resp.length();
				} while (len>=4 &&resp.substring(len - 4, len - 2).equals("91"));
			}
		}
		// The data is sent only when a command ended in exactly "9000". Otherwise the last
		// response goes straight to the length check below.
		if (resp.equals("9000")) {
			apdu = "a0c2000097";
			apdu += scanResult;
			
			resp = transmitApdu(apdu);

			  if(null == resp) {
					return "-4";
			  }
			// If the reply is not plain "9000", one FETCH is issued using its last two characters
			// as the length, and that FETCH reply must end in "9000" or "-5" is returned.
			if(!resp.equals("9000")){
				apdu = "a0120000" + resp.substring(resp.length() - 2, resp.length());
				resp = transmitApdu(apdu);
			}
			if(!resp.substring(resp.length() - 4, resp.length()).equals("9000"))
				return "-5";
		}
		Log.e(TAG, resp);
		ReaderLog.writeLog("写卡结果:"+resp);
		if(resp.length() < 28){
			return "-1";
		}
		// A trailing "9000" status is removed. The last 8 chars are then returned after "30".
		// For example "...1A2B3C4D9000" gives "301a2b3c4d".
		resp = resp.replaceAll("9000$", "");
		resp = resp.substring(resp.length() - 8, resp.length());
		return "30" + resp.toLowerCase();

	}

	public String readImsi() {
		String resp = null;
		String [] list = { "A0A40000023F00",
				"A0A40000027F20",
				"A0A40000026F07",
				"A0B0000009"};
		for(int i = 0; i<list.length ; i++){
			resp = transmitApdu(list[i]);
		}
		// Only the final READ BINARY is checked, for a trailing "9000". The statuses of the
		// selects are ignored.
		if (resp == null || !resp.endsWith("9000")) {
			return "-1";
		}
		// A read starting "084906002143658709" yields "460001234567890".
		String imsi = resp.substring(0, 18);
		// Swapping restores the "809" prefix used when writing, and substring(3, 18) drops it to
		// leave 15 digits. Only the status of the read is checked.
		imsi = swapDigits(imsi).substring(3,18);
		return imsi;
	}
	
	public String readServiceCenter() {
		String resp = null;
		String [] list = { "A0A40000023F00",
				"A0A40000027F10",
				"A0A40000026F42",
				"A0B2010428"};
		for(int i = 0; i<list.length ; i++){
			resp = transmitApdu(list[i]);
		}
		if (resp == null || !resp.endsWith("9000")) {
			return "-1";
		}
		// Takes characters 56..77 of record 1 in 6F42, swaps them in pairs and keeps 11, so
		// "3108108300F0..." gives "13800138000". Only the trailing "9000" is checked, not the
		// length.
		resp = swapDigits(resp.substring(56, 78)).substring(0, 11);
		return resp;
	}

}
