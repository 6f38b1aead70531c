/*
 * Runs one read attempt on a daemon thread. It connects the SAM session, tries up to three times
 * to open the card on the reader, then relays packets: each reader reply goes to the server, and
 * each server command goes back to the reader. This continues until the server sends a final card
 * reply or an error, or until the owner's cancelled flag is set. Progress goes to the owner's
 * stateListener, a card reply goes to owner.parseIdCard or owner.identityText, and the outcome
 * stays in result. The finally block always notifies owner.transactionLock, which releases
 * BtCardReader.runTransaction.
 */
package com.renletro.reader;

import android.util.Log;

import com.renletro.packet.Packet;
import com.renletro.util.HexUtil;

/**
 * Runs a single card read transaction, relaying packets between the reader
 * session and the SAM server.
 */
class ReaderTransThread extends Thread {

    /**
     * Stays ERR_AGAIN if the run ends by exception, or by cancel before any result is set.
     */
    int result = ReadIDCardDriver.ERR_AGAIN;
    private ReaderSession session;

    private SamSession server;
    /**
     * Round-trip time of the server exchange that returned CMD_RF_INT_AUTH; -1 until measured.
     */
    private long delayMs = -1;
    /**
     * Priority of the server at construction, used by getDelayMs when nothing was measured.
     */
    private long enviromentDelay = -1;
    final BtCardReader owner;

    public ReaderTransThread(BtCardReader owner, ReaderSession con,
                             SamSession svr) {
        super();
        this.owner = owner;
        setName("Reader-Trans");

        // svr must already have a server set, since its priority is read here.
        enviromentDelay = svr.getServer().priority();
        // A daemon thread left running after a readIdCard timeout does not keep the JVM from
        // exiting.
        setDaemon(true);
        this.session = con;
        this.server = svr;
    }

    int getResult() {
        return result;
    }

    /*
     * read the delay of server and enviroment
     */
    final long getDelayMs() {
        // A measured delay is returned as is. Otherwise priority plus 150 is cached, so priority
        // 200 gives 350, and a priority of -1 leaves -1.
        if (delayMs == -1) {
            if (enviromentDelay == -1) {
                delayMs = -1;
            } else {
                delayMs = enviromentDelay + 150;
            }
        }
        return delayMs;
    }

    private void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    @Override
    public void run() {

        try {
            // A positive connect result maps to ERR_NET_AUTHFAIL. A negative one maps to
            // ERR_NET_CONNECT and reports a server error. Only 0 continues.
            int svrConResult = server.connect(owner.managerInfo);
            ReaderLog.writeLog("connect sam result: " + svrConResult);
            if (svrConResult > 0) {
                result = ReadIDCardDriver.ERR_NET_AUTHFAIL;
                return;
            } else if (svrConResult < 0) {
                result = ReadIDCardDriver.ERR_NET_CONNECT;

                // The failing server is reported to the manager before giving up.
                owner.manager.serverError(server.getServer(), 0);
                return;
            }
            owner.stateListener
                    .stateChanged(ReadIDCardDriver.STATE_OPEN_ID);

            // res carries the open-card reply into the first server exchange, and later each
            // reader reply into the next.
            Packet cmd = null;
            Packet res = null;
            int tryCount = 0;
            // first round ,open ID card
            do {
                // A null reply, non-zero flag or empty body counts as a failed try; the first good
                // reply leaves the loop early.
                cmd = new Packet().setCommand(
                        ReadIDCardDriver.CMD_RF_OPEN_ID).setFlag((byte) 0);
                res = session.transceive(cmd);

                if (res == null || res.getFlag() != 0x00 || res.getBody() == null || res.getBody().length == 0) {
                    tryCount++;
                    if (res != null && res.toBytes().length > 0) {
                        Log.e("BTReaderDriver", HexUtil.toHex(res.toBytes(), 0, 0, res.toBytes().length));
                        ReaderLog.writeLog(new String(res.toBytes()));
                    } else {
                        Log.e("BTReaderDriver", "OPENID REUTN NULL");
                        ReaderLog.writeLog("OPENID REUTN NULL");
                    }
                } else {
                    ReaderLog.writeLog("打开身份证: 成功");
                    break;
                }

            } while (tryCount != 3);

            // tryCount reaches 3 only when all three tries failed.
            if (tryCount == 3) {
                result = ReadIDCardDriver.ERR_READER_OPENID;
                Log.e("BTReaderDriver", "打开身份证: 失败");
                ReaderLog.writeLog("打开身份证: 失败");
                return;
            }
            // others round

            while (!owner.cancelled) {

                owner.stateListener
                        .stateChanged(ReadIDCardDriver.STATE_OPEN_ID_SAM);
                long now = System.currentTimeMillis();

                // Sends the latest reader reply and receives the next command for the reader.
                Packet input = server.exchange(res);
                ReaderLog.writeLog("CMD:" + (input != null ? Integer.toHexString(input.getCommand() &0xff) : null) + ",SAM resStatus:" + (input != null ? input.getFlag() : null));
                Log.i("BTReaderDriver","CMD:" + (input != null ? Integer.toHexString(input.getCommand() &0xff) : null) + ",SAM resStatus:" + (input != null ? input.getFlag() : null));

                if (input == null) { // server left
                    result = ReadIDCardDriver.ERR_NET_ERROR;
                    ReaderLog.writeLog("服务器处理失败：" + "ERR_NET_ERROR");

                    break;
                } else if (input.getFlag() != 0) {
                    result = ReadIDCardDriver.ERR_SAM_ERROR;
                    ReaderLog.writeLog("服务器处理失败：" + "ERR_SAM_ERROR");

                    break;
                }

                // An end command from the server before any card reply counts as a SAM error.
                if (input.getCommand() == ReadIDCardDriver.CMD_READ_END) {
                    result = ReadIDCardDriver.ERR_SAM_ERROR;
                    break;
                } else if (input.getCommand() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
                    // The delay recorded is the time since now, covering only this one exchange.
                    long subTime = System.currentTimeMillis() - now;
                    setDelayMs(subTime);
                    ReaderLog.writeLog("服务器延迟：" + subTime + "ms");
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_AUTH_ID);
                    ReaderLog.writeLog("服务器处理：" + "STATE_AUTH_ID");

                }

                if (input.getCommand() == (byte) 0xA5) {
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_READ_INFO);
                    ReaderLog.writeLog("服务器处理：" + "STATE_READ_INFO");
                }
                // CMD_RF_ID_RESPONSE and CMD_RF_ID_RESPONSE_YD go to parseIdCard, while 0xF1 only
                // stores its text; each of the three ends the loop.
                if (input.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE) {
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);

                    if (input.getFlag() == 0x00) {
                        ReaderLog.writeLog("身份证识别成功");

                        owner.parseIdCard(input);

                        result = 0;
                        break;
                    } else { // parse failed
                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                        result = ReadIDCardDriver.ERR_SAM_ERROR;
                        break;
                    }
                }

                if (input.getCommand() == (byte) 0xF1) {
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);

                    if (input.getFlag() == 0x00) {
                        ReaderLog.writeLog("身份证识别成功");

                        owner.identityText = new String(input.getBody(), "UTF-8");

                        result = 0;
                        break;
                    } else { // parse failed
                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                        result = ReadIDCardDriver.ERR_SAM_ERROR;
                        break;
                    }
                }

                // F4
                if (input.getCommand() == ReadIDCardDriver.CMD_RF_ID_RESPONSE_YD) {
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_READ_INFO_SUCCESS);

                    if (input.getFlag() == 0x00) {
                        ReaderLog.writeLog("身份证识别成功");

                        owner.parseIdCard(input);

                        result = 0;
                        break;
                    } else { // parse failed
                        ReaderLog.writeLog("身份证识别失败:SAM处理失败");
                        result = ReadIDCardDriver.ERR_SAM_ERROR;
                        break;
                    }
                }

                ReaderLog.writeLog(HexUtil.toHex(input.toBytes(), 0, 0, input.toBytes().length));

                // Any other command is forwarded to the reader, and its reply feeds the next
                // exchange.
                res = session.transceive(input);

                if (res == null || res.getFlag() != 0x00) {
                    result = ReadIDCardDriver.ERR_READER_ERROR;
                    ReaderLog.writeLog("其他阅读器错误");
                    break;
                }


                ReaderLog.writeLog("CMD:" + Integer.toHexString(res.getCommand() &0xff) + ",Reader resStatus:" + (res != null ? res.getFlag() : null));
                Log.i("BTReaderDriver","CMD:" + Integer.toHexString(res.getCommand() &0xff) + ",Reader resStatus:" + res.getFlag());

                // Reader replies to internal auth or to 0xA5 only update the reported state.
                if (res.getCommand() == ReadIDCardDriver.CMD_RF_INT_AUTH) {
                    ReaderLog.writeLog("服务器处理：" + "STATE_AUTH_ID_SAM");
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_AUTH_ID_SAM);
                }

                if (res.getCommand() == (byte) 0xA5) {
                    ReaderLog.writeLog("服务器处理：" + "STATE_READ_INFO_SAM");
                    owner.stateListener
                            .stateChanged(ReadIDCardDriver.STATE_READ_INFO_SAM);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on every exit, including early returns and exceptions, so the waiting
            // runTransaction is always released.
            synchronized (owner.transactionLock) {
                owner.transactionLock.notifyAll();
            }
        }
    }

}
