/*
 * Holds a lookup from numeric result codes to user-facing Chinese messages, built once when the
 * class loads, and a helper that picks a device identifier. Codes 21 to 23 and 99 cover tokens and
 * authentication; -1 to -12 cover NFC, reader, network, card and server failures.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ReaderUtil {
	public static Map errorMessages = new HashMap();
	static{
		// Replaces the empty map from the field initializer with the filled one.
		errorMessages = buildErrorMessages();
	}
	

	
    @SuppressLint("UseSparseArrays")
	public static Map buildErrorMessages() {
        Map messages = new HashMap();
        // Keys are boxed Integer values, so lookups must use an int or Integer; a Long or String
        // key finds nothing.
        messages.put(21, "21:没有传入令牌");
        messages.put(22, "22:安全认证令牌无效");
        messages.put(23, "23:令牌已超时");
        messages.put(99, "99:认证失败");

        messages.put(-1, "-1:连接NFC失败，请重启NFC功能再试");
        messages.put(-2, "-2:连接读头失败,请重启读头电源再试");
        messages.put(-3, "-3:网络错误,请检查网络连接是否正常");
        messages.put(-4, "-4:没有检测到身份证,请检查身份证是否正确放置");
        messages.put(-5, "-5:与后台传输超时,请更换较好的网络环境再试");
        messages.put(-6, "-6:读取身份证出错,请不要移动身份证");
        messages.put(-7, "-7:读取出错,请重试");
        messages.put(-8, "-8:打开身份证错误,请检查身份证是否正确放置");
        messages.put(-9, "-9:连接服务器失败,请检查网络是否正常连接");
        messages.put(-10, "-10:获取服务器地址失败，请检查后台配置是否正确");
        messages.put(-11, "-11:网络传输中断，请检测网络是否正常");
        messages.put(-12, "-12:服务器繁忙,请稍后再试");
        return messages;
    }
	
		
	/**
	 * Tries the telephony device id first, then the Wi-Fi MAC when it is null, empty or "0". Any
	 * exception, such as a null MAC, yields "123456789".
	 */
	public static String getDeviceId(Context context)
	{

	  try 
	  {
		String deviceId = "";
		try {
		// A SecurityException leaves deviceId empty, which sends the code down the Wi-Fi path.
		deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		}catch (SecurityException e) {
			Log.e("ReaderUtil", "没授予手机权限:"+e.getMessage());
		}
	    if ((deviceId == null)||(deviceId.equals(""))||(deviceId.equals("0")))
	    {
	        WifiManager wfManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        deviceId = wfManager.getConnectionInfo().getMacAddress().toUpperCase();
	    }
	    return deviceId.toUpperCase();
	  } catch (Exception e) {
	    }
	  return "123456789";
	}



}
