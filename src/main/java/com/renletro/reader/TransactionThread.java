/*
 * Daemon thread that performs one ID card read by relaying packets between the card and a remote
 * SAM session. It opens the card, connects the SAM, then loops. In each pass the card reply goes
 * to the SAM, and the SAM's command is handed back to the card through CardHandler, until an ID
 * response, an error or driver.stopped ends the loop. Progress is reported through
 * driver.stateAdapter and the outcome is left in resultCode. On exit it notifies driver.readLock
 * so a waiting thread can then read getResultCode and getServerDelay.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.packet.Packet;
import com.renletro.util.HexUtil;

/**
 * 交易线程
 */

class TransactionThread extends Thread {

	private CardHandler cardHandler = null;

	private SamSession samDevice = null;

	/**
	 * Starts as ERR_READER_ERROR; the catch block leaves it unchanged, so an exception keeps
	 * whatever code was last set.
	 */
	int resultCode = ReadIDCardDriver.ERR_READER_ERROR;

	/**
	 * -1 means neither measured nor estimated yet.
	 */
	private long serverDelay = -1;

	private long serverPriority = -1;
	final ReadIDCardDriver driver;
	
	public TransactionThread( ReadIDCardDriver driver,CardHandler handler, SamSession samSession) {
		super();
		this.driver = driver;
		this.setName("Reader-Trans");
		// The SAM session must already have a server; its priority is read once here for the delay
		// estimate.
		this.serverPriority = samSession.getServer().priority();
		this.setDaemon(true);
		cardHandler = handler;
		this.samDevice = samSession;
	}

	int getResultCode() {
		return resultCode;
	}

	/**
	 * Returns the measured delay if one is set. Otherwise it derives priority plus 150 and caches
	 * it; for example, priority 80 gives 230. With priority -1 the result stays -1 and is derived
	 * again on the next call.
	 */
	final long getServerDelay() {
		if (serverDelay == -1) {
			if (serverPriority == -1) {
				serverDelay = -1;
			} else {
				serverDelay = serverPriority + 150;
			}
		}
		return serverDelay;
	}

	private void setServerDelay(long serverDelay) {
		this.serverDelay = serverDelay;
	}

	@Override
	public void run() {
		Packet res = null;
		try {
			this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_OPEN_ID);
			res = this.cardHandler.openId();
			// The card open counts only with flag 0 and a non-empty body; that same reply is the
			// first packet sent to the SAM.
			if (res != null && res.getFlag() == 0x0 && res.getBody() != null && res.getBody().length != 0) {
				ReaderLog.writeLog("打开身份证: 成功");
				// 连接SAM
				int result = samDevice.connect(this.driver.managerInfo);
				ReaderLog.writeLog("connect sam result: " + result);
				// Positive: the code is stored and the exchange loop is skipped. Negative: the
				// server error is reported and ERR_NET_CONNECT is returned. Zero: the exchange starts.
				if (result > 0) {
					resultCode = result;
				} else if (result < 0) {
					resultCode = ReadIDCardDriver.ERR_NET_CONNECT;
					this.driver.managerService.serverError(samDevice.getServer(), 0);
					return;
				} else {
					// If driver.stopped is already set or becomes set, the loop ends with
					// resultCode unchanged, which is ERR_READER_ERROR when nothing else was
					// stored.
					while (!this.driver.stopped) {
						this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_OPEN_ID_SAM);
						long start = System.currentTimeMillis();
						// Sends the last card reply and returns the SAM's next command; null means
						// the network exchange failed.
						res = samDevice.exchange(res);
						if (res == null) {
							resultCode = ReadIDCardDriver.ERR_NET_ERROR;
							ReaderLog.writeLog("服务器处理失败：ERR_NET_ERROR");
							break;
						}
						ReaderLog.writeLog("CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + ",SAM resStatus:" + (res != null ? res.getFlag() : null));
						Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + ",SAM resStatus:" + res.getFlag());

						if (res.getFlag() != 0) {
							resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
							ReaderLog.writeLog("服务器处理失败：ERR_SAM_ERROR");
							break;
						}
						// An end command from the SAM before any ID response counts as a SAM
						// error.
						if (res.getCommand() == ReadIDCardDriver.CMD_READ_END) {
							resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
							break;
						}
						if (res.getCommand() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
							// Measured only on CMD_RF_INT_AUTH replies, as the round trip of this transmit;
							// it replaces the priority-based estimate.
							long delay = (System.currentTimeMillis() - start);
							setServerDelay(delay);
							ReaderLog.writeLog("服务器延迟：" + delay + "ms");
							this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_AUTH_ID);
							ReaderLog.writeLog("服务器处理：STATE_AUTH_ID");
							// From here res holds the card's reply, and the checks below test that
							// reply rather than the SAM command.
							res = this.cardHandler.authId(res);
						}
						if (res.getCommand() == -91) {
							this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_READ_INFO);
							ReaderLog.writeLog("服务器处理：STATE_READ_INFO");
							res = this.cardHandler.readInfo(res);
						}
						// CMD_RF_ID_RESPONSE, _DX and _YD end the exchange; _DX keeps the body as
						// UTF-8 text instead of calling idReturned.
						if (res.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE) {
							this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
							if (res.getFlag() == 0x0) {
								ReaderLog.writeLog("身份证识别成功");
								this.driver.idReturned(res);
								resultCode = 0;
								break;
							} else {
								ReaderLog.writeLog("身份证识别失败:SAM处理失败");
								resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
								break;
							}
						}

						if (res.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_DX) {
							this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
							if (res.getFlag() == 0x0) {
								ReaderLog.writeLog("身份证识别成功");
								this.driver.dianxinData = new String(res.getBody(),"UTF-8");
								resultCode = 0;
								break;
							} else {
								ReaderLog.writeLog("身份证识别失败:SAM处理失败");
								resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
								break;
							}
						}
						if (res.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD) {
							this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);
							if (res.getFlag() == 0x0) {
								ReaderLog.writeLog("身份证识别成功");
								this.driver.idReturned(res);
								resultCode = 0;
								break;
							} else {
								ReaderLog.writeLog("身份证识别失败:SAM处理失败");
								resultCode = ReadIDCardDriver.ERR_SAM_ERROR;
								break;
							}
						}

						// Reached only when no ID response ended the pass; the packet is logged in
						// full before its flag is checked.
						ReaderLog.writeLog(HexUtil.toHex(res.toBytes(), 0, 0, res.toBytes().length));

						// A card reply with flag 0 is carried into the next transmit; any other
						// flag ends with ERR_READER_ERROR.
						if (res != null && res.getFlag() == 0x0) {
							ReaderLog.writeLog("CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + ",Reader resStatus:" + (res != null ? res.getFlag() : null));
							Log.i("BTReaderDriver", "CMD:" + Integer.toHexString(res.getCommand() & 0xFF) + ",Reader resStatus:" + res.getFlag());
							if (res.getCommand() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
								ReaderLog.writeLog("服务器处理：STATE_AUTH_ID_SAM");
								this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_AUTH_ID_SAM);
							}
							if (res.getCommand() == -91) {
								ReaderLog.writeLog("服务器处理：STATE_READ_INFO_SAM");
								this.driver.stateAdapter.stateChanged(ReadIDCardDriver.STATE_READ_INFO_SAM);
							}
							// The next pass sends this reply back to the SAM.
							continue;
						} else {
							resultCode = ReadIDCardDriver.ERR_READER_ERROR;
							ReaderLog.writeLog("其他阅读器错误");
							break;
						}
					}
				}
			} else {
				// A failed card open never contacts the SAM; the finally block still notifies
				// readLock.
				resultCode = ReadIDCardDriver.ERR_READER_OPENID;
				ReaderLog.writeLog("打开身份证: 失败");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit, including the early returns and caught exceptions, so a waiter
			// on readLock is released whatever the outcome.
			synchronized (driver.readLock) {
				driver.readLock.notifyAll();
			}
		}

	}

}
