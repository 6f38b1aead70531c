/*
 * Drives a Bluetooth ID-card reader through a ReaderSession that cardPowerOn or connectDevice must
 * open first, since checkConnected rejects reads and SIM calls otherwise. readIdCard runs
 * readWithRetry on a background thread and waits up to a timeout for it. readWithRetry builds an
 * ordered server list and calls runTransaction once per attempt. runTransaction starts a
 * ReaderTransThread and blocks on transactionLock until that thread finishes. The thread calls
 * back into parseIdCard, which decodes the card text and photo and hands them to infoListener. The
 * cancelled flag, serverDelay, identityText, manager and transactionLock are shared with that
 * thread.
 */
package com.renletro.reader;

import android.util.Base64;
import android.util.Log;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.card.CardTextUtil;
import com.renletro.codec.ApduCodec;
import com.renletro.common.HexUtils;
import com.renletro.packet.Packet;
import com.renletro.util.CardDecryptor;
import com.renletro.util.HexUtil;
import com.renletro.util.IdCardParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Driver for a bluetooth ID card reader device.
 */
public class BtCardReader {

	// serial port profile
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public int retryLimit = 3;

	// IO
	private ReaderSession session = null;
	/**
	 * Decides whether readWithRetry makes another attempt; when null, the loop runs exactly once.
	 */
	private RetryPolicy retryPolicy;
	/**
	 * ReaderTransThread notifies this in its finally block, so a wait on it in runTransaction ends
	 * when the thread finishes.
	 */
	Object transactionLock = new Object();
	/**
	 * readWithRetry waits on this while manager is null.
	 */
	private Object managerLock = new Object();

	/**
	 * Set to -1 at the start of each readIdCard, then after every transaction to the worker's
	 * delay from getDelayMs.
	 */
	long serverDelay = 0;
	/**
	 * Volatile because cancelRead sets it on the caller's thread while ReaderTransThread reads it
	 * between exchanges; readIdCard clears it at the start of each read.
	 */
	volatile boolean cancelled;

	/**
	 * Copied to the front of the server list in readWithRetry; null adds nothing.
	 */
	private List extraServers;

	/**
	 * Goes to the manager service, not to extraServers, so the list comes back through
	 * manager.servers() when a host is configured.
	 */
	public void setServers(List server) {
		manager.setServers(server);
	}

	IdCardListener infoListener;

	ReaderStateAdapter stateListener;

	/**
	 * managerInfo must be stored before connectManager and the key parse, both of which read it;
	 * managerInfo.key() is parsed as hex into authKey.
	 */
	public BtCardReader(String userId, IdCardListener infoListener,
			ReaderStateAdapter stateListener, RetryPolicy retryPolicy,
			ManagerInfo managerInfo) {
		this.userId = userId;
		this.infoListener = infoListener;
		this.stateListener = stateListener;
		this.retryPolicy = retryPolicy;
		this.managerInfo = managerInfo;

		connectManager();
		authKey = HexUtil.parseHex(managerInfo.key());

	}

	ReaderManagerService manager;

	ManagerInfo managerInfo;

	/**
	 * Takes the shared manager service, gives it this reader's info, and reports both the reader
	 * and the network as not yet connected.
	 */
	private void connectManager() {
		manager = ReaderManagerService.getManager().setManagerInfo(managerInfo);

		if (stateListener != null) {
			stateListener.stateChanged(ReadIDCardDriver.STATE_READER_NONE);
			stateListener.stateChanged(ReadIDCardDriver.STATE_NET_NONE);
		}

	}

	/**
	 * Always ends with a fresh session: an existing one is reset and then closed, and a failure in
	 * either step is only printed so that it cannot stop the reconnect.
	 */
	public int cardPowerOn() {

		if (this.session == null) {
			this.session = new ReaderSession(stateListener);
		} else {
			try {
				this.session.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				this.session.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.session = new ReaderSession(stateListener);
		}

		return this.session.connect();
	}

	/**
	 * Same replacement as cardPowerOn without the reset, then connects to the given device
	 * address.
	 */
	public int connectDevice(String devAddr) {
		if (this.session == null) {
			this.session = new ReaderSession(stateListener);
		} else {
			try {
				this.session.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.session = new ReaderSession(stateListener);
		}

		return this.session.connectTo(devAddr);
	}

	/**
	 * Closes the session and raises the flag that the exchange loop in ReaderTransThread checks
	 * before each round.
	 */
	public void cancelRead() {
		if (session != null) {
			session.close();
		}
		this.cancelled = true;
	}

	/**
	 * read card Id info, typically synchronous, time consuming
	 * 
	 * @param timeout
	 *            (ms)
	 * @return result code
	 */
	public int readIdCard(final long timeout) {

		// Cleared on every read so that an earlier cancelRead does not stop this one.
		this.cancelled = false;
		ReaderManagerService.getManager().setIsBusy(true);

		final Object observer = new Object();

		// Slot 0 holds the result code, preset to ERR_AGAIN so that a timeout with no answer
		// returns that value; slot 1 receives the finish time in seconds.
		final int readResult[] = { ReadIDCardDriver.ERR_AGAIN, 0 };

		// The worker is started while observer is held, so its notify can only run once wait has
		// released the lock. wait(timeout) returns on notify or after timeout ms; a timeout of 0
		// waits until notified.
		synchronized (observer) {
			serverDelay = -1;
			new Thread() {
				@Override
				public void run() {
					readResult[0] = readWithRetry();
					readResult[1] = (int) (System.currentTimeMillis() / 1000);
					synchronized (observer) {
						observer.notify();
					}

				}
			}.start();

			try {
				observer.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Busy is cleared even after a timeout, while the worker may still be reading.
		ReaderManagerService.getManager().setIsBusy(false);
		return readResult[0];

	}

	/**
	 * Result of the latest attempt, returned when the retry policy ends the loop.
	 */
	private int lastResult = ReadIDCardDriver.ERR_AGAIN;

	/**
	 * continue to retry while the retry policy allows another attempt.
	 * 
	 * @return 0 on success, or an error code
	 */
	int readWithRetry() {
		// Each read gets a fresh serial, which is then logged.
		TransactionSerial.getInstance().newGuid();
		ReaderLog.writeLog("蓝牙正在读取,流水号:" + TransactionSerial.getInstance().getGuid());

		// check reader connected and OK
		try {
			checkConnected();
			// For the one access account named here, the device is configured before reading. A
			// failed reader check returns ERR_NO_READER before any server is used.
			if (managerInfo.accessAccount().equals("unicom_china")) {
				configureDevice();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			Log.e("BTReaderDriver", "", ex);
			ReaderLog.writeLog(ex.getMessage());
			return ReadIDCardDriver.ERR_NO_READER;
		}

		SamSession server = new SamSession(stateListener);

		boolean first = true;

		int retry = 0;

		try {
			synchronized (managerLock) {
				if (manager == null) {
					managerLock.wait();
				}
			}

			if (manager == null) {
				return ReadIDCardDriver.ERR_NET_NOSERVER;
			}
			if (manager == null) {
				return ReadIDCardDriver.ERR_NET_NOSERVER;
			}

			// serverCount picks the server after a switch, and failCount counts attempts on the
			// current server since the last switch.
			int serverCount = 0;
			int failCount = 0;

			// Order is extraServers first, then the manager's servers, or the preferred servers
			// from managerInfo if the manager has none. The manager part is added only when a
			// non-empty host is set. Example: extraServers [A] with manager servers [B, C] gives
			// [A, B, C].
			List servers;
			if (extraServers == null) {
				servers = new ArrayList();
			} else {
				servers = new ArrayList(extraServers);
			}

			if (manager.getManagerInfo().host() != null
					&& !manager.getManagerInfo().host().equals("")) {

				if (manager.servers() != null
						&& manager.servers().size() != 0) {
					servers.addAll(new ArrayList(manager.servers()));
				} else {

					servers.addAll(new ArrayList(manager
							.getManagerInfo().preferServers()));
				}
			}
			if (servers.size() == 0) {
				return ReadIDCardDriver.ERR_NET_NOSERVER;
			}

			ReaderServerInfo currentSrv = null;

			do { // read card

				// The first attempt always uses the head of the list.
				if (retry == 0) {
					currentSrv = (ReaderServerInfo) servers
							.get(0);
					server.setServer(currentSrv);

				} else if (failCount >= 2) { // try other server
					// After two attempts in a row on one server, the next one is chosen. With [A,
					// B, C], A's second failure moves serverCount to 1 and B is used; B failing
					// twice gives C; then 3 % 3 wraps back to A.
					serverCount++;
					ReaderLog.writeLog("服务器 [" + server.getServer()
							+ "] 已经连续 2 次失败，切换到下一个服务器");
					Log.d("BTReaderDriver", "服务器 [" + server.getServer()
							+ "] 已经连续 2 次失败，切换到下一个服务器");
					currentSrv = (ReaderServerInfo)
							servers.get(serverCount
									% servers.size());
					// Servers with priority Integer.MAX_VALUE are passed over by scanning forward
					// without wrapping; reaching the list size records ERR_NET_NOSERVER and leaves
					// the scan.
					while (currentSrv.priority() == Integer.MAX_VALUE) {
						serverCount++;
						if (serverCount >= servers.size()) {
							lastResult = ReadIDCardDriver.ERR_NET_NOSERVER;
							break;
						}
						currentSrv = (ReaderServerInfo) servers
								.get(serverCount);
					}
					server.setServer(currentSrv);
					failCount = 0;
				}
				/*
				 * inner polling
				 */
				try {
					// A short pause before every attempt; an interrupt here is ignored.
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}
				ReaderLog.writeLog("使用服务器 [" + server.getServer() + "]进行解析");
				ReaderLog.writeLog("正在读取:" + (retry + 1) + "次");

				lastResult = runTransaction(server);

				// Both counters advance after every attempt, whatever its result.
				retry++;
				failCount++;

				// A card-open failure ends the read only on the first attempt; on later attempts
				// it goes to the retry check like other errors.
				if (first && lastResult == ReadIDCardDriver.ERR_READER_OPENID)
					return lastResult;

				// No server and auth failure end the read at once, as does any result of zero or
				// above; only other codes reach the retry check.
				if (lastResult == ReadIDCardDriver.ERR_NET_NOSERVER
						|| lastResult == ReadIDCardDriver.ERR_NET_AUTHFAIL) {
					return lastResult;
				} else if (lastResult > 0) { // success
					return lastResult;
				} else if (lastResult == 0) {// success
					return lastResult;
				}

				// The loop condition asks the policy with retry + 1, the number of the next
				// attempt; after the first attempt it gets 2.
				first = false;

			} while (retryPolicy == null ? false : retryPolicy.tryAgain(retry + 1));

		} catch (InterruptedException e) {
			// Only the wait on managerLock can throw this here, since runTransaction and the sleep
			// catch their own interrupts.
			e.printStackTrace();
			Log.e("BTReaderDriver", "", e);
			ReaderLog.writeLog(e.getMessage());
			return ReadIDCardDriver.ERR_SAM_ERROR;
		} finally {
			// Runs on every exit, including the early returns inside the loop.
			server.close();
		}
		return lastResult;
	}

	/**
	 * Sends command 0x28 and hex-encodes a 16-byte buffer whose first six bytes stay zero and
	 * whose last ten are copied from the start of the reply body. Returns null when no reply
	 * arrives; a body under ten bytes makes the copy throw.
	 */
	public String readCardNumber() throws IOException {
		checkConnected();
		Packet req = new Packet().setCommand((byte) 0x28).setFlag((byte) 0)
				.setChecksum((byte) 0x28);
		Packet resp = session.transceive(req);
		if (resp != null) {
			byte[] body = resp.getBody();
			byte[] temp = new byte[16];
			System.arraycopy(body, 0, temp, 6, 10);
			return HexUtil.toHex(temp, 0, 0, temp.length);
		}
		return null;
	}

	/**
	 * parseIdCard decrypts reply bodies with this key.
	 */
	private byte[] authKey;
	private String userId = "";

	/**
	 * Filled by ReaderTransThread with the UTF-8 body of a 0xF1 reply.
	 */
	public String identityText = "";

	/**
	 * new thread to run a single knowTransaction
	 */
	private int runTransaction(SamSession server)

	{
		int trsResult;
		// Without a session no worker is started.
		if (session == null) { // reader disconnected
			return ReadIDCardDriver.ERR_NO_READER;
		}
		// Because the worker notifies transactionLock in its finally block, the wait below ends
		// however the worker stops: success, error or cancel.
		ReaderTransThread trsThread = new ReaderTransThread(this, session, server);

		// do knowTransaction
		try {
			// Started while holding the lock, so its notify cannot come before the wait.
			synchronized (transactionLock) {
				trsThread.start();
				transactionLock.wait();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			// any other failure still ends with the cleanup below
		} finally {
			// On every path the worker is interrupted, the reader session reset, and the worker's
			// delay and result are copied out.
			trsThread.interrupt();
			session.reset();
			serverDelay = trsThread.getDelayMs();
			trsResult = trsThread.getResult();
		}

		return trsResult;
	}

	/**
	 * Called by ReaderTransThread with a successful card reply. Bodies from CMD_RF_ID_RESPONSE_YD
	 * are always decrypted with authKey; others only when managerInfo.authorise() is true.
	 */
	void parseIdCard(Packet resPacket) {
		byte[] src;
		if(resPacket.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD ){
			CardDecryptor decryptor = new CardDecryptor();
			src = decryptor.decrypt(resPacket.getBody(), this.authKey);
		}
		else {
			if(managerInfo.authorise()){
				CardDecryptor decryptor = new CardDecryptor();
				src = decryptor.decrypt(resPacket.getBody(), this.authKey);
			}else{
				src = resPacket.getBody();
			}
			
		}
		
		IdentityCardZ idCard = new IdentityCardZ();

		// The text block is bytes 3 to 258 of the decoded data; data shorter than 259 bytes makes
		// this copy throw.
		byte textBlock[] = new byte[256];
		System.arraycopy(src, 3, textBlock, 0, textBlock.length);

		// text result parse
		if (managerInfo.accessAccount().equals("china_mobile")) {
			// A missing key or bad JSON throws, and the listener gets no card.
			String json = null;

			try {
				json = new String(src, "UTF-8");
				JSONObject jsonObject = new JSONObject(json);
				idCard.originalString = CardTextUtil.bytesToText(src);
				idCard.originalBytes = textBlock;
				idCard.name = jsonObject.getString("name");
				idCard.address = jsonObject.getString("address");
				idCard.authority = jsonObject.getString("authority");
				idCard.birth = jsonObject.getString("birth");
				idCard.birthPrim = idCard.formatBirth(jsonObject
						.getString("birth"));
				idCard.cardNo = jsonObject.getString("cardNo");				
				idCard.ethnicity = jsonObject.getString("ethnicity");
				idCard.period = jsonObject.getString("period");
				// The period is split on the hyphen, so "X-Y" gives start X and end Y; a value
				// without a hyphen throws on period[1].
				String[] period = idCard.period.split("-");
				idCard.periodStart = period[0];
				idCard.periodEnd = period[1];
				idCard.periodPrim = idCard.formatPeriod(period[0],
						period[1]);
				idCard.sex = jsonObject.getString("sex");
				// From here on period and birth hold the formatted values instead of the raw ones.
				idCard.period = idCard.periodPrim;
				idCard.birth = idCard.birthPrim;
				// A "1" gives the male label; any other code gives the female one.
				if (idCard.sex.equals("1")) {
					idCard.sex = "男";
				} else {
					idCard.sex = "女";
				}
				idCard.avatar = Base64.decode(jsonObject.getString("picture"), Base64.DEFAULT);
				
				idCard.dn = jsonObject.getString("dn");
				idCard.UUID = jsonObject.getString("UUID");
				idCard.nfcSignature = jsonObject.getString("nfcSignature");
				idCard.timeTag = jsonObject.getString("timeTag");
			} catch (JSONException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("card data not readable: " + e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new IllegalArgumentException("card data not readable: " + e.getMessage(), e);
			}
		} else {
			// Other accounts parse the binary text block with IdCardParser and take the photo from
			// the bytes that follow it.
			Map<String, String> parseResult = IdCardParser.parse(
					textBlock, null);
			idCard.originalString = CardTextUtil.bytesToText(src);
			idCard.originalBytes = textBlock;
			idCard.name = parseResult.get("ID_NAME");
			idCard.address = parseResult.get("ID_ADDRESS");
			idCard.authority = parseResult.get("ID_ASSIGN_ORG");
			idCard.birth = parseResult.get("ID_BIRTHDAY");
			idCard.birthPrim = idCard.formatBirth(parseResult
					.get("ID_BIRTHDAY"));
			idCard.cardNo = parseResult.get("ID_NUMBER");
			idCard.ethnicity = parseResult.get("ID_NATION_NAME");
			idCard.period = parseResult.get("ID_VALID_FROM") + "-"
					+ parseResult.get("ID_VALID_TO");
			ReaderLog.writeLog(idCard.period);
			idCard.periodPrim = idCard.formatPeriod(
					parseResult.get("ID_VALID_FROM"),
					parseResult.get("ID_VALID_TO"));
			idCard.sex = parseResult.get("ID_GENDER_NAME");
			idCard.periodStart = parseResult.get("ID_VALID_FROM");
			idCard.periodEnd = parseResult.get("ID_VALID_TO");
			// little-endian image length at offset 260
			if (src.length < 262) {
				throw new IllegalArgumentException("card data too short: " + src.length);
			}
			// Example: bytes 0x00 and 0x04 give 0 + (4 << 8) = 1024, so the image occupies bytes
			// 262 to 1285.
			int len = (src[260]&0XFF) + ((src[261]&0XFF) << 8);
			Log.d("BTReaderDriver", "len: " + len);
			// Keeps the image copy below inside src.
			if (len > src.length - 262) {
				throw new IllegalArgumentException("image length out of range: " + len);
			}
			byte[] imgData = new byte[len];
			System.arraycopy(src, 262, imgData, 0, imgData.length);
			idCard.avatar = imgData;
			// The 16-byte dn starts 3 bytes past the end of the image. It is read only when all 16
			// bytes are there.
			if (src.length >= 262 + len + 3 + 16) {
				byte[] dn = new byte[16];
				// With len 1024 the dn is bytes 1289 to 1304.
				System.arraycopy(src, 262 + len + 3, dn, 0, dn.length);
				idCard.dn = HexUtils.toHex(dn, 0, 0, dn.length);
			}
		}

		// The listener gets the text block, then the image, then the full card; if parsing threw
		// above, it gets nothing.
		if (infoListener != null) {
			infoListener.idInfoText(idCard.originalBytes);
			infoListener.idImage(idCard.avatar);
			ReaderLog.writeLog("idImageLen:"+idCard.avatar.length);
			infoListener.idInfo(idCard);
		}

	}

	// API for sim

	public byte[] simPowerOn() throws IOException {
		// Sends command 0x11. A missing reply or non-zero flag is logged and raised as
		// IOException; otherwise the reply body is returned.
		checkConnected();
		Packet req = new Packet().setCommand((byte) 0x11).setFlag((byte) 0)
				.setChecksum((byte) 0x11);
		Packet res = session.transceive(req);
		if (res == null || res.getFlag() != 0x00) {
			if (res != null) {
				Log.d("BTReaderDriver", "上电返回: "
						+ HexUtil.toHex(res.toBytes(), 0, 0,
								res.toBytes().length));
				ReaderLog.writeLog("上电返回: "
						+ HexUtil.toHex(res.toBytes(), 0, 0,
								res.toBytes().length));
			} else {
				Log.d("BTReaderDriver", "上电返回为空 ");
				ReaderLog.writeLog("上电返回为空 ");
			}
			throw new IOException("SIM卡上电失败");
		}
		return res.getBody();
	}

	public void simPowerOff() throws IOException {
		// Sends 0x13 and ignores the reply.
		checkConnected();
		Packet req = new Packet().setCommand((byte) 0x13).setFlag((byte) 0)
				.setChecksum((byte) 0x13);
		session.transceive(req);
	}

	public byte[] transmitCard(byte[] data) throws IOException {
		// The data goes in a 0x12 packet; only a reply with flag 0 returns its body, and anything
		// else raises IOException.
		checkConnected();

		Packet req = new Packet().setCommand((byte) 0x12).setFlag((byte) 0)
				.setBody(data);
		Packet resp = session.transceive(req);
		if (resp != null && resp.getFlag() == 0x00) {
			return resp.getBody();
		}
		throw new IOException("TransmitCard失败");
	}

	private void checkConnected() throws IOException {
		String errorMsg = "阅读器未连接，请先连接阅读器再执行cardPowerOn";
		// Only a session in STATE_READER_CONNECTED passes; otherwise its state, or its absence, is
		// logged before throwing.
		if (session == null || session.getState() != ReadIDCardDriver.STATE_READER_CONNECTED) {
			if (session != null) {
				ReaderLog.writeLog("reader state: " + session.getState());
			} else {
				ReaderLog.writeLog("reader null");
			}
			throw new IOException(errorMsg);
		}
	}

	// fills the codec frames with card number, user id and transaction payload
	private void configureDevice() {
		// Writes fixed header bytes, then the card number, then the user id, then a payload of
		// "06" + card number + timestamp. The user id gets a trailing '0' to reach an even length,
		// so "12345" becomes "123450" and parses as whole hex bytes. Any failure, including an
		// unconnected reader, is only printed.
		try {
			
			ApduCodec.writeMarkerByte((byte) 0x01);
			ApduCodec.writeLengthByte((byte) 0x01);
			ApduCodec.writeStatus((byte) 0x00);
			ApduCodec.writeFlag((byte) 0x01);
			ApduCodec.writeTag((byte) 0x06);

			String cardNo;
            byte[] cardNoByte = HexUtil.parseHex(cardNo = readCardNumber());
            ApduCodec.writeResponseFrame(cardNoByte);
            String data = userId;
            if (data.length() % 2 != 0) data += "0";
            byte[] dataByte = HexUtil.parseHex(data);
            ApduCodec.writeDataFrame(dataByte);
            String payload = "06" + cardNo + timestamp();
            byte[] payloadByte = HexUtil.parseHex(payload);
            ApduCodec.writePayload(payloadByte);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}

	public static String timestamp() {
		// Gives 16 digits from the pattern, all decimal, so the timestamp parses as eight hex
		// bytes in the payload.
		return new SimpleDateFormat("yyyyMMddHHmmssMM", Locale.getDefault())
				.format(new Date());
	}
}
