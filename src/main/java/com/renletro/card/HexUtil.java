/*
 * Converts between byte arrays and uppercase hexadecimal strings.
 */
package com.renletro.card;

import android.annotation.SuppressLint;

public class HexUtil {

	@SuppressLint("DefaultLocale")
	public static String bytesToHex(byte[] bytes,int size)
	{
		String res="";
		String temp="";
		String str="";
		for(int i=0;i<size;i++)
		{
			temp=Integer.toHexString(0xFF & bytes[i]);
			if(temp.length()==1){
				temp="0"+temp;
			}
			if(i!=0&&i%16==0){
				if(str!="")res+=str;
				str="";
			}
			str+=temp.toUpperCase();
		}
		if(str!=""){
			res+=str;
		}
		return res;
	}
	@SuppressLint("DefaultLocale")
	public static byte[] hexToBytes(String hex)
	{
		// Null or empty input returns null, not an empty array.
		if(hex==null||hex.equals("")) return null;
		hex=hex.toUpperCase();
		// An odd trailing character is ignored; for example, "ABC" yields the single byte 0xAB.
		int len=hex.length()/2;
		char[] hexChars=hex.toCharArray();
		byte[] d=new byte[len];
		for(int i=0;i<len;i++)
		{
			int pos=i*2;
			d[i]=(byte)(charToNibble(hexChars[pos])<<4|charToNibble((hexChars[pos+1])));
		}
		return d;
	}
	private static byte charToNibble(char c)
	{
		String table="0123456789ABCDEF";
		return (byte) table.indexOf(c);
	}
}
