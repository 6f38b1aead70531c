/*
 * Turns raw identity-card text bytes into a trimmed Java string.
 */
package com.renletro.card;

import com.renletro.common.ByteUtils;

/**
 * 身份证文本转换工具
 *
 */
public class CardTextUtil {

	public static String bytesToText(byte[] bytes) {
		String textData = "";
		for (int i = 0; i < bytes.length; i += 2)
			textData += (char) ByteUtils.bytesToInt(false, i, 2, bytes);
		return textData.trim();
	}
}
