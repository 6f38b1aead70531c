/*
 * Sends commands to an NFC-B tag and returns the reply, with one zero byte appended if the flag
 * asks for it.
 */
package com.renletro.nfc;

import android.nfc.tech.NfcB;

import java.io.IOException;

public class NormalNfcReadaer
{

	private NfcB tag;

	/**
	 * 0 returns the reply unchanged and -1 appends a 0x00 byte; any other value makes transceive
	 * return null.
	 */
	private int flag = 0;

	/**
	 * 构造函数，获得与卡通信的接口
	 */
	public NormalNfcReadaer(NfcB tag)
	{

		this.tag = tag;
	}

	public byte[] transceive(byte[] command)
	{

		byte[] resultByte = null;
		try
		{
			byte[] response = tag.transceive(command);
			if (response != null)
			{
				if (flag == -1)// 末尾补一个 0x00 字节
				{
					byte[] b = new byte[response.length + 1];
					System.arraycopy(response, 0, b, 0, response.length);
					b[response.length] = (byte) 0x00;
					resultByte = b;
				} else if (flag == 0)// 保持原样。
					resultByte = response;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// Null after an I/O error or when the tag gives no reply.
		return resultByte;
	}

	public void changeFlagByTest(int flag)
	{
		this.flag = flag;
	}

	/**
	 * 判断接口是否与卡连接
	 * 
	 * @return 连接返回true 否则返回false
	 */
	private boolean isConnected()
	{

		return tag.isConnected();
	}

}
