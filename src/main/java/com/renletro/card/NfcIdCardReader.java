/*
 * Reads an identity card by relaying packets between the card, reached through ReaderCallback, and
 * a remote SAM server reached through SamSession. startReading runs on a new thread and makes up
 * to three attempts. Each attempt (fetchFromServer) opens the card, connects to the server, then
 * loops: it sends the current card packet, and turns the server's internal-auth or read-info reply
 * into the next card command. Card packets pass through BlockCipher in mode 1, and server payloads
 * in mode 0. The final server response is decrypted with encodeKey and parsed by handleCardData
 * into an IdentityCardZ for readIDSuccess. The errorCode and state fields are shared across these
 * steps; progress goes out through stateChanged and failures through handlerError.
 */
package com.renletro.card;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.renletro.common.BeanFormatter;
import com.renletro.common.HexUtils;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.Packet;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderLog;
import com.renletro.reader.ReaderServerInfo;
import com.renletro.reader.ReaderStateAdapter;
import com.renletro.reader.SamSession;
import com.renletro.reader.TransactionSerial;
import com.renletro.util.CardDecryptor;
import com.renletro.util.IdCardParser;
import com.renletro.codec.BlockCipher;
import reader.nfc.NfcCardReader;
import sdk.IdentityStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcIdCardReader implements ReaderStateAdapter
{
	private Context context;
	/**
	 * This is the highest progress stage reported so far. It is reset to 0 only by startReading,
	 * so it persists across the three attempts.
	 */
	int state;
	/**
	 * This lock is taken from the callback. The reading thread notifies it when it finishes,
	 * whatever the outcome.
	 */
	Object lock;
	ManagerInfo managerInfo;

	/**
	 * Holds the failure cause of the latest attempt; 0 means none was recorded. fetchFromServer
	 * and connectSam write it, and startReading reads it.
	 */
	int errorCode=0;
	/**
	 * Key handed to CardDecryptor for the server's final card-data body.
	 */
	private byte[] encodeKey;
	String tag="NfcIDCardReader";

	/**
	 * Key used with BlockCipher for every packet relayed between card and server.
	 */
	byte[] desKey = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00 };

	ReaderCallback callback;
	private static final Map appKeys=new HashMap();

	static {
		appKeys.put("com.renletro.readerdemo","JLjOZ9iMK3MnpTxuATA8v5iHazsiWYJl55LuYyaoRhuneBscd+pTm6gduUNEL8nloMZemrvJrtMvyEjt/iBg7WcEHSbWMssC2FP+Futa3SZepK8TZOKP6dFhgYQQ8x+o30z9gYCtW+BkYwXVTgLy3T9O34eNmtumbdxsIA+PSxzC1Nmrwwu24PT/zC22WKAGFlhCG4IuMSoxxXalKSMEs4alWdB/qyTFXaP1NxCVo1w1jLre2ibIfsWetbv06VmT");
		appKeys.put("com.ailk.wocf","HLbnDQlWtbrjwlKPqwcN+dhWu7P1hlLQo4/lt2NcjiRSGI/8t5GgH+MkYe8TcE6HskjyEunv525yBVCu9Ql/sGHgTs4EC0Hr/wHMxVqHbwLJxrqfqAOClsCcboscSGkQlkBr3nCpQpBt5j78mbUe9YXY5berxDtV2PshTQg7QZ3XOZu7WKE13FiFGMxZfWhLIGtooVe0+I5C5nLZO6tQ2P2ZjuHQIHf9xlU/uSx4n89P+8bwpWVbgcWDSBCvh2KF");
		appKeys.put("com.jalnovia.cm10085","eyKLGDw4Tz7s6fF8eM1JzegxIh87zb+YZ5OTrEMzinLRMZ/DQ4jqg2/89RV2p8sVhsuJ3PBFcQBkedTYCLBF8T/M2Ntv9rUuiNm33s33PADv6OsIPxN7gWU3ZdjU5aymWMiV0cAEcti5+I+Qy+eKyMGo8cA2m6jJzWkoKYoxu+DIwyJPI/o0gENNfUczJu0CJFI93lNKo0Mb/fHnFF9dAUcmVbGbRPmZLA6Dq9cQpxqfk+UYsOIE0++lHNfL+vMK");
	}

	public NfcIdCardReader(ReaderCallback callback)
	{
		this.callback=callback;
		// The callback supplies configuration, context and key. The constructor then registers
		// this app's package name as the appid. The cast on the lock line requires the callback to
		// be an NfcCardReader.
		this.managerInfo=callback.getManagerInfo();
		this.context=callback.getmContext();
		this.encodeKey=callback.getmEncode();
		managerInfo.appid(getAppId());
		this.lock=((NfcCardReader)callback).lock;
  	}

	/**
	 * Makes this server the first preferred one, the one startReading uses.
	 */
	public void setServer(byte[] host, int port)
	{
		// The host bytes are decoded with the platform default charset. Any equal entry is removed
		// before inserting at index 0, so the server is not listed twice.
		ReaderServerInfo server=new ReaderServerInfo().host(new String(host)).port(port);
		managerInfo.preferServers().remove(server);
		managerInfo.preferServers().add(0,server);
	}
	public void startReading()
	{
		new Thread()
		{
			public void run() 
			{
				try
				{
					// Progress restarts from zero for this read, so the OpenID stage can be
					// reported again.
					state=0;
					managerInfo
							.setConnectMethod(6);
					managerInfo.deviceSn(getDeviceId());
					// Always uses the first preferred server, which is the one setServer places at
					// index 0. An empty list throws, and that exception is reported as
					// ERR_READER_OPENID.
					ReaderServerInfo server=(ReaderServerInfo)managerInfo.preferServers().get(0);
					boolean isSuccess=false;
					TransactionSerial.getInstance().clearGuid();
					// An attempt succeeds only with at least 1024 bytes of card data. A null or
					// shorter result retries, unless the attempt's error is ERR_READER_OPENID.
					for(int i=0;i<3;i++){
						Log.d(tag,"nfcSend");
						byte[] bytes = fetchFromServer(server);
						if (bytes != null && bytes.length>=1024) {
							handleCardData(bytes);
							isSuccess=true;
							break;
						}
						if (ReadIDCardDriver.ERR_READER_OPENID==errorCode)break;
					}
					// Reports only the last attempt's errorCode. This can be 0 when the server
					// finished with fewer than 1024 bytes.
					if(!isSuccess) {
						callback.handlerError(errorCode);
					}

				}
				catch(Exception e)
				{
					ReaderLog.writeLog(BeanFormatter.stackTraceToString(e));

					e.printStackTrace();
					callback.handlerError(ReadIDCardDriver.ERR_READER_OPENID);
				}
				finally
				{
					try {
						// Runs on every path, so a thread waiting on lock is always woken; notify
						// wakes a single waiter.
						synchronized (lock) { // 唤醒
							lock.notify();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}.start();
	}
	private byte[] fetchFromServer(ReaderServerInfo server)
	{
		errorCode=0;
		SamSession samSession=new SamSession(null);
		try
		{
			stateChanged(ReadIDCardDriver.STATE_OPEN_ID);
			//发送
			ReaderLog.writeLog("Reader OpenID");
			Packet packet=readOpenId();
			if(packet==null||packet.getFlag()!=0){
				ReaderLog.writeLog("Reader OpenID ERROR:"+(packet!=null?packet.getFlag():""));
				// errorCode was cleared at the start of this attempt, so an OpenID failure records
				// the callback's fail code.
				if (errorCode!=ReadIDCardDriver.ERR_SAM_ERROR)errorCode = callback.getFailCode();//读取卡错误
				return null;
			}
			samSession.setServer(server);
			byte[] bytes=null;

			//与服务器交互
			int rt=connectSam(samSession);
			// connectSam has already set errorCode; the finally block still closes the session.
			if(rt!=0)return null;
			// Each pass sends the current packet: first the OpenID packet, then whatever the card
			// returned for the previous server command. A command other than the two handled below
			// resends the same packet unchanged.
			while(true){
				stateChanged(ReadIDCardDriver.STATE_OPEN_ID_SAM);
				Packet reply=samSession.exchange(packet);
				if(reply==null||reply.getFlag()!=0){
					Log.e(tag,"SAM ERROR:"+ (reply!=null? Integer.toHexString(reply.getFlag()):""));
					ReaderLog.writeLog("SAM ERROR:"+(reply!=null? Integer.toHexString(reply.getFlag()):""));
					errorCode= ReadIDCardDriver.ERR_SAM_ERROR;
					return bytes;
				}
				byte command=reply.getCommand();
				// 服务器返回身份证信息
				if(command==ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD){
					stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
					CardDecryptor decryptor=new CardDecryptor();
					bytes=decryptor.decrypt(reply.getBody(),encodeKey);
					new String(bytes,"UTF-8");
					break;
				}
				// The payload drops a 6-byte head and 1 trailing byte, and only whole 16-byte
				// blocks are processed in place. For example, a 45-byte reply gives a 38-byte
				// source, of which 32 bytes are processed and 6 are left as they are.
				byte[] source=new byte[reply.toBytes().length - 7];
				System.arraycopy(reply.toBytes(),6,source,0,source.length);
				BlockCipher cipher=new BlockCipher();
				cipher.process(source,source.length /16*16,desKey,source,0);

				// The report additionally drops the last 4 payload bytes, so a 45-byte reply gives
				// 34 bytes. A reply shorter than 11 bytes throws, and that ends up as
				// ERR_READER_ERROR.
				byte[] report= new byte[reply.toBytes().length - 7-4];
				System.arraycopy(source,0,report,0,report.length);

				if(command==ReadIDCardDriver.CMD_RF_INT_AUTH){
					stateChanged(ReadIDCardDriver.STATE_AUTH_ID_SAM);
					ReaderLog.writeLog("Reader AuthID");
					// The card's answer to the internal-auth command becomes the next packet sent
					// to the server.
					packet= authenticate(report);
					if(packet==null||packet.getFlag()!=0){
						Log.e(tag,"Reader A4 ERROR");
						ReaderLog.writeLog("Reader A4 ERROR");
						if (errorCode!=ReadIDCardDriver.ERR_SAM_ERROR)errorCode = callback.getFailCode();//读取卡错误
						return bytes;
					}
				}else if(command==-91){
					stateChanged(ReadIDCardDriver.STATE_READ_INFO_SAM);
					ReaderLog.writeLog("Reader ReadInfo");
					// The card's answer to the read-info command becomes the next packet sent to
					// the server.
					packet= readCardInfo(report);
					if(packet==null||packet.getFlag()!=0){
						Log.e(tag,"Reader A5 ERROR:"+(packet!=null?Integer.toHexString(packet.getFlag()):""));
						ReaderLog.writeLog("Reader A5 ERROR");
						if (errorCode!=ReadIDCardDriver.ERR_SAM_ERROR)errorCode = callback.getFailCode();//读取卡错误
						return bytes;
					}
				}
			}
			return bytes;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any exception in the exchange marks the attempt as ERR_READER_ERROR and falls
			// through to return null.
			errorCode= ReadIDCardDriver.ERR_READER_ERROR;
			ReaderLog.writeLog(BeanFormatter.stackTraceToString(e));
		}
		finally
		{
			// The session is closed on every path, including the returns inside the loop.
			samSession.close();
		}
		return null;
	}

	private int connectSam(SamSession samSession) {
		int rt=samSession.connect(managerInfo);
		Log.i(tag,"connect sam:"+samSession.getServer().host()+",result: "+rt);
		ReaderLog.writeLog("connect sam result: "+rt);
		// Results 6, 7 and 8 clear the identity in both the persistent store and managerInfo, in
		// the same way setIdentity does for an empty value.
		if(rt==6||rt==7
				||rt==8) {
			IdentityStore.saveIdentity(context, getAppId(), null);
			managerInfo.identity(null);
		}
		// Result 1 maps to an authentication failure, and any other non-zero result maps to a
		// connection failure. Result 0 leaves errorCode untouched.
		if (rt==1){
			errorCode=ReadIDCardDriver.ERR_NET_AUTHFAIL;
		}else if(rt!=0){
			errorCode=ReadIDCardDriver.ERR_NET_CONNECT;
		}
		return rt;
	}

	/**
	 * 获取作为A2命令的数据包
	 */
	private Packet readOpenId() throws IOException {
		// A null from the card yields a null packet, which fetchFromServer treats as a failure.
		byte[] byCode = callback.openId();
		if (byCode == null) return null;
		BlockCipher cipher=new BlockCipher();
		// Only whole 16-byte blocks after the 6-byte head are processed, in mode 1, and written
		// back in place. For example, a 40-byte response processes (40-7)/16*16 = 32 bytes at
		// offsets 6 to 37 and leaves the last 2 bytes untouched. Responses shorter than 23 bytes
		// process nothing.
		byte[] source=new byte[(byCode.length -7) /16*16];
		System.arraycopy(byCode,6,source,0,source.length);
		cipher.process(source,source.length,desKey,source,1);

		System.arraycopy(source,0,byCode,6,source.length);
		Packet packet=new Packet();
		packet.parse(byCode);
		return packet;
	}


	/**
	 * 获取作为A4命令的数据包
	 */
	private Packet authenticate(byte[] report) throws IOException {
		// Uses the same head, block and in-place scheme as readOpenId, applied to the card's
		// answer to the server's auth report.
		byte[] byCode = callback.authId(report);
		if (byCode == null) return null;
		byte[] source=new byte[(byCode.length -7) /16*16];
		System.arraycopy(byCode,6,source,0,source.length);
		BlockCipher cipher=new BlockCipher();
		cipher.process(source,source.length,desKey,source,1);
		System.arraycopy(source,0,byCode,6,source.length);


		Packet packet=new Packet();
		packet.parse(byCode);
		return packet;
	}
	private Packet readCardInfo(byte[] report) throws IOException {
		// Uses the same head, block and in-place scheme as readOpenId, applied to the card's
		// answer to the read-info report.
		byte[] byCode = callback.readInfo(report);
		if (byCode == null) return null;
		byte[] source=new byte[(byCode.length -7) /16*16];
		System.arraycopy(byCode,6,source,0,source.length);
		BlockCipher cipher=new BlockCipher();
		cipher.process(source,source.length,desKey,source,1);

		System.arraycopy(source,0,byCode,6,source.length);
		Packet packet=new Packet();
		packet.parse(byCode);
		return packet;
	}

	/** 处理身份证数据 */
	public void handleCardData(byte[] bytes) {
		// Expects at least 1024 bytes, as startReading guarantees. The 256 bytes from offset 3 are
		// kept as originalBytes in both branches.
		IdentityCardZ idCard = new IdentityCardZ();
		byte[] data = new byte[256];
		System.arraycopy(bytes, 3, data, 0, 256);

		// For this access account the whole buffer is read as UTF-8 JSON. Otherwise it is read as
		// the fixed binary layout below.
		if (managerInfo.accessAccount().equals("china_mobile")) {
			try {
				String jsonStr = new String(bytes,"UTF-8");
				JSONObject json = new JSONObject(jsonStr);
				idCard.originalString = CardTextUtil.bytesToText(bytes);
				idCard.originalBytes=data;
				idCard.name = json.getString("name");
				idCard.address = json.getString("address");
				idCard.authority = json.getString("authority");
				idCard.birth = json.getString("birth");
				idCard.birthPrim=idCard.formatBirth(json.getString("birth"));
				idCard.cardNo = json.getString("cardNo");
				idCard.ethnicity = json.getString("ethnicity");
				idCard.period = json.getString("period");
				// The period must contain "-". For example, "20200101-20300101" splits into start
				// and end; without a dash the arr[1] access throws, and the read is reported as
				// ERR_AGAIN.
				String[] arr = idCard.period.split("-");
				idCard.periodStart=arr[0];
				idCard.periodEnd=arr[1];
				idCard.periodPrim=idCard.formatPeriod(arr[0],arr[1]);
				idCard.sex = json.getString("sex");

				// The raw values are overwritten only after the formatted forms have been derived
				// from them.
				idCard.period=idCard.periodPrim;
				idCard.birth=idCard.birthPrim;

				// "1" maps to 男, and any other value maps to 女.
				if (idCard.sex.equals("1")){
					idCard.sex = "男";
				} else {
					idCard.sex = "女";
				}
				idCard.avatar = Base64.decode(json.getString("picture"), Base64.DEFAULT);
				String dn=json.getString("dn");
				String uuid=json.getString("UUID");
				String nfcSignature=json.getString("nfcSignature");
				String timeTag=json.getString("timeTag");
				idCard.dn=dn;
				idCard.UUID=uuid;
				idCard.nfcSignature=nfcSignature;
				idCard.timeTag=timeTag;
			} catch (JSONException e) {
				e.printStackTrace();
				callback.handlerError(ReadIDCardDriver.ERR_AGAIN);
				return;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				callback.handlerError(ReadIDCardDriver.ERR_AGAIN);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				callback.handlerError(ReadIDCardDriver.ERR_AGAIN);
				return;
			}
		} else {
			Map<String, String> info = IdCardParser.parse(data, null);
			idCard.originalString = CardTextUtil.bytesToText(bytes);
			idCard.originalBytes=data;
			idCard.name = info.get("ID_NAME");
			idCard.address = info.get("ID_ADDRESS");
			idCard.authority = info.get("ID_ASSIGN_ORG");
			idCard.birth = info.get("ID_BIRTHDAY");
			idCard.birthPrim=idCard.formatBirth(info.get("ID_BIRTHDAY"));
			idCard.cardNo = info.get("ID_NUMBER");
			idCard.ethnicity = info.get("ID_NATION_NAME");
			idCard.period = info.get("ID_VALID_FROM") + "-" + info.get("ID_VALID_TO");
			idCard.periodPrim=idCard.formatPeriod(info.get("ID_VALID_FROM") ,info.get("ID_VALID_TO"));
			idCard.sex = info.get("ID_GENDER_NAME");

			// The photo length is a little-endian 16-bit value at offsets 260 and 261; for
			// example, bytes 0x00 then 0x04 give 1024.
			int len = (bytes[260] & 0xFF) + ((bytes[261] & 0xFF) << 8);
			Log.d(tag,"len: "+len);
			// The photo is copied only if it fits after offset 262. Otherwise the avatar and dn
			// stay unset, but the card is still delivered.
			if (len <= bytes.length - 262) {
				byte[] picBuf = new byte[len];
				System.arraycopy(bytes, 262, picBuf, 0, len);
				idCard.avatar = picBuf;

				// The dn is 16 bytes starting 3 bytes after the photo, stored as hex, and is set
				// only when the buffer is long enough.
				if(bytes.length>=262+len+3+16){
					byte[] dnBuf = new byte[16];
					System.arraycopy(bytes, 262+len+3, dnBuf, 0, 16);
					String dn = HexUtils.toHex(dnBuf, 0, 0, 16);
					idCard.dn=dn;
				}
			}

		}

		// Reached after either branch parses successfully.
		callback.readIDSuccess(idCard);
	}
	public String getAppId() {
		// Returns the package name confirmed by PackageManager, or null if the lookup fails.
		String pName=context.getPackageName();
		String packageName=null;
		try{
			ApplicationInfo info = context.getPackageManager()
					.getApplicationInfo(pName, 0);
			packageName=info.packageName;
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		return packageName;
	}


	public String getDeviceId(){
		String imei;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A null, empty or "0" IMEI falls back to the Wi-Fi MAC address. The result is uppercased
		// either way.
		imei = tm.getDeviceId();
		if(imei == null || imei.equals("")|| imei.equals("0")){
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info=wm.getConnectionInfo();
			imei = info.getMacAddress().toUpperCase();
		}
		return imei.toUpperCase();
	}


	/**
	 * 设置身份标识
	 * @param identity 身份标识,若为空则删除身份标识
	 */
	public void setIdentity(String identity) {
		// A non-empty identity is stored with APP_ID and IMEI in managerInfo and persisted. Null
		// or empty clears both places.
		if(identity!=null&&!identity.equals("")) {
			Map map = new HashMap();
			map.put("APP_ID", getAppId());
			map.put("IMEI", getDeviceId());
			map.put("IDENTITY", identity);
			managerInfo.identity(map);
			IdentityStore.saveIdentity(context,getAppId(),identity);
		}else{
			managerInfo.identity(null);
			IdentityStore.saveIdentity(context,getAppId(),null);
		}
	}


	// 根据读卡状态上报进度
	@Override
	public void stateChanged(int state) {
		// Progress only moves forward. Because state is not reset between retries, a later attempt
		// reports nothing new until it passes the furthest stage already reached.
		if(state<=this.state) return;
		this.state=state;
		// Each state gets the percentage of the first band whose threshold it meets, checked from
		// the highest band down. STATE_READ_INFO_SUCCESS alone gives 95.
		if (state == ReadIDCardDriver.STATE_READ_INFO_SUCCESS) {
			callback.handlerMessage(20000002, 95);
		} else if (state >= ReadIDCardDriver.STATE_READ_INFO_SAM) {
			callback.handlerMessage(20000002, 80);
		} else if (state >= ReadIDCardDriver.STATE_READ_INFO) {
			callback.handlerMessage(20000002, 60);
		} else if (state >= ReadIDCardDriver.STATE_AUTH_ID_SAM) {
			callback.handlerMessage(20000002, 50);
		} else if (state >= ReadIDCardDriver.STATE_AUTH_ID) {
			callback.handlerMessage(20000002, 40);
		} else if (state >= ReadIDCardDriver.STATE_OPEN_ID_SAM) {
			callback.handlerMessage(20000002, 30);
		} else if (state >= ReadIDCardDriver.STATE_OPEN_ID) {
			callback.handlerMessage(20000002, 10);
		}
	}
}
