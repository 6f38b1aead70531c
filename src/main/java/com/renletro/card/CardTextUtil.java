package com.renletro.card;

import com.renletro.common.ByteUtils;

/**
 * 身份证文本转换工具
 *
 */
public class CardTextUtil {

	public static String bytesToText(byte[] str) {
		String textData = "";
		for (int i = 0; i < str.length; i += 2)
			textData += (char) ByteUtils.bytesToInt(false, i, 2, str);
		return textData.trim();
	}
}
