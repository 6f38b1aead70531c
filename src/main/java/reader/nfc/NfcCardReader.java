/*
 * Drives one NFC read. readIdCard connects the tag, starts NfcIdCardReader and waits on lock.
 * NfcIdCardReader calls openId, authId and readInfo to pass frames to the card, and calls
 * handlerError or readIDSuccess to set the result. failCode records which step is running, so a
 * failure can be traced to it, and the reader's messages go on to the handler.
 */
package reader.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Handler;

import com.jalnovia.cm10085.Sdk;
import com.renletro.card.NfcIdCardReader;
import com.renletro.card.ReaderCallback;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.nfc.NormalNfcReadaer;
import com.renletro.packet.Packet;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.util.HexUtil;

/**
 * Reads the card on the NFC tag of an intent: NfcIdCardReader relays its frames to the SAM server
 * while this side carries them to and from the card.
 */
public class NfcCardReader implements ReaderCallback {
    public ManagerInfo serverConfig = Sdk.managerInfo();
    public String host;
    public int port;
    /**
     * NfcIdCardReader notifies it when a read has ended.
     */
    public final Object lock = new Object();
    public NfcIdCardReader nfcReader;
    private final Handler handler;
    private final Context context;
    private NormalNfcReadaer card;
    private IdentityCardZ result;
    private int failCode;

    public NfcCardReader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        nfcReader = new NfcIdCardReader(this);
    }

    /**
     * Blocks until the read has ended. A failed read returns a card with its error in resCode.
     */
    public IdentityCardZ readIdCard(Intent intent) throws Exception {
        NfcB tag = NfcB.get((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        tag.connect();
        card = new NormalNfcReadaer(tag);
        // Starts as an open failure, so a read that ends without any result callback reports that
        // code.
        result = new IdentityCardZ();
        result.resCode = ReadIDCardDriver.ERR_READER_OPENID;
        try {
            // notify requires the monitor, so a notifier that synchronises on lock cannot get in
            // before wait releases it, however quickly the read ends after startReading.
            synchronized (lock) {
                nfcReader.startReading();
                lock.wait();
            }
        } finally {
            // The tag is closed even when the wait is interrupted.
            tag.close();
        }
        return result;
    }

    @Override
    public ManagerInfo getManagerInfo() {
        return serverConfig;
    }

    @Override
    public Context getmContext() {
        return context;
    }

    @Override
    public byte[] getmEncode() {
        // The hex key from the config is parsed again on every call.
        return HexUtil.parseHex(serverConfig.key());
    }

    @Override
    public void handlerError(int failCode) {
        // Writes into the current result, which may already be the card passed to readIDSuccess.
        result.resCode = failCode;
    }

    @Override
    public void readIDSuccess(IdentityCardZ idCard) {
        result = idCard;
    }

    @Override
    public byte[] openId() {
        failCode = ReadIDCardDriver.ERR_READER_OPENID;
        // failCode is set before the transfer, so a failure during it counts as an open failure.
        // The command frame has flag 0 and its checksum computed before encoding.
        return card.transceive(new Packet().setCommand(ReadIDCardDriver.CMD_RF_OPEN_ID).setFlag((byte) 0)
                .computeChecksum().toBytes());
    }

    @Override
    public byte[] authId(byte[] report) {
        failCode = ReadIDCardDriver.ERR_READER_ERROR;
        return card.transceive(report);
    }

    @Override
    public byte[] readInfo(byte[] report) {
        // failCode keeps the value authId set.
        return card.transceive(report);
    }

    @Override
    public void handlerMessage(int code, Object msg) {
        handler.obtainMessage(code, msg).sendToTarget();
    }

    /**
     * -8 while the card is being opened, -6 once it is being read.
     */
    @Override
    public int getFailCode() {
        return failCode;
    }
}
