/*
 * Decodes a fixed-layout byte message of identity card fields into a map of strings. Each field is
 * a byte range read as two-byte character codes. The gender and nation codes are also looked up in
 * two tables, filled once in the static block, to add their names.
 */
package com.renletro.util;

import com.renletro.common.ByteUtils;

import java.util.HashMap;
import java.util.Map;

public class IdCardParser {
	private static Map nationNames = new HashMap();
	private static Map genderNames = new HashMap();
	static {
		// Keys are two-digit code strings exactly as read from the message. A code not in the
		// table gives a null name in the result.
		nationNames.put("01", "汉族");
		nationNames.put("02", "蒙古族");
		nationNames.put("03", "回族");
		nationNames.put("04", "藏族");
		nationNames.put("05", "维吾尔族");
		nationNames.put("06", "苗族");
		nationNames.put("07", "彝族");
		nationNames.put("08", "壮族");
		nationNames.put("09", "布依族");
		nationNames.put("10", "朝鲜族");
		nationNames.put("11", "满族");
		nationNames.put("12", "侗族");
		nationNames.put("13", "瑶族");
		nationNames.put("14", "白族");
		nationNames.put("15", "土家族");
		nationNames.put("16", "哈尼族");
		nationNames.put("17", "哈萨克族");
		nationNames.put("18", "傣族");
		nationNames.put("19", "黎族");
		nationNames.put("20", "傈僳族");
		nationNames.put("21", "佤族");
		nationNames.put("22", "畲族");
		nationNames.put("23", "高山族");
		nationNames.put("24", "拉祜族");
		nationNames.put("25", "水族");
		nationNames.put("26", "东乡族");
		nationNames.put("27", "纳西族");
		nationNames.put("28", "景颇族");
		nationNames.put("29", "柯尔克孜族");
		nationNames.put("30", "土族");
		nationNames.put("31", "达斡尔族");
		nationNames.put("32", "仫佬族");
		nationNames.put("33", "羌族");
		nationNames.put("34", "布朗族");
		nationNames.put("35", "撒拉族");
		nationNames.put("36", "毛南族");
		nationNames.put("37", "仡佬族");
		nationNames.put("38", "锡伯族");
		nationNames.put("39", "阿昌族");
		nationNames.put("40", "普米族");
		nationNames.put("41", "塔吉克族");
		nationNames.put("42", "怒族");
		nationNames.put("43", "乌孜别克族");
		nationNames.put("44", "俄罗斯族");
		nationNames.put("45", "鄂温克族");
		nationNames.put("46", "德昂族");
		nationNames.put("47", "保安族");
		nationNames.put("48", "裕固族");
		nationNames.put("49", "京族");
		nationNames.put("50", "塔塔尔族");
		nationNames.put("51", "独龙族");
		nationNames.put("52", "鄂伦春族");
		nationNames.put("53", "赫哲族");
		nationNames.put("54", "门巴族");
		nationNames.put("55", "珞巴族");
		nationNames.put("56", "基诺族");
		nationNames.put("57", "其它");
		nationNames.put("98", "外国人入籍");

		// Gender codes are single characters, because the gender field holds one two-byte
		// character.
		genderNames.put("0", "未知");
		genderNames.put("1", "男");
		genderNames.put("2", "女");
		genderNames.put("9", "未说明");

	}

	// each character is stored as a two-byte code unit
	private static String readText(byte[] msg, int start, int byteLen) {
		String name = "";

		// The loop steps two bytes per character, so byteLen 30 yields 15 characters.
		for (int i = start; i < start + byteLen; i += 2) {
			int ch = ByteUtils.bytesToInt(false, i, 2, msg);
			name += (char) ch;
		}

		// trim strips the space padding that fills unused positions in a fixed-width field.
		return name.trim();
	}

	public static Map parse(byte[] msg, Map info) {
		// With a null map a new one is created. Otherwise the given map is filled, overwriting
		// these keys, and is returned.
		if (info == null) {
			info = new HashMap();
		}
		// The fields occupy consecutive ranges: name 0–29, gender 30–31, nation 32–35, birthday
		// 36–51, address 52–121, number 122–157, issuing office 158–187, valid from 188–203, valid
		// to 204–219, new address 220–255. The message therefore spans 256 bytes.
		info.put("ID_NAME", readText(msg, 0, 30));
		String gender_code = readText(msg, 30, 2);
		info.put("ID_GENDER_CODE", gender_code);
		info.put("ID_GENDER_NAME", genderNames.get(gender_code));
		String nation_code = readText(msg, 32, 4);
		info.put("ID_NATION_CODE", nation_code);
		info.put("ID_NATION_NAME", nationNames.get(nation_code));
		info.put("ID_BIRTHDAY", readText(msg, 36, 16).trim());
		info.put("ID_ADDRESS", readText(msg, 52, 70).trim());
		info.put("ID_NUMBER", readText(msg, 122, 36));
		info.put("ID_ASSIGN_ORG", readText(msg, 158, 30));
		info.put("ID_VALID_FROM", readText(msg, 188, 16));
		info.put("ID_VALID_TO", readText(msg, 204, 16));
		info.put("ID_ADDRESS_NEW", readText(msg, 220, 36));
		return info;
	}
}
