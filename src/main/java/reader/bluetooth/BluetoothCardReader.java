package reader.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.jalnovia.cm10085.Sdk;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.BtCardReader;
import com.renletro.reader.IdCardListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderStateAdapter;
import com.renletro.reader.RetryPolicy;

/**
 * Reads through the Bluetooth reader picked in the list, one connection per read.
 */
public class BluetoothCardReader implements IdCardListener, ReaderStateAdapter, RetryPolicy {
    /**
     * Percent shown for the transaction states 10 to 16, as on the NFC path.
     */
    private static final int[] PROGRESS = { 10, 30, 40, 50, 60, 80, 95 };
    public ManagerInfo serverConfig = Sdk.managerInfo();
    public BtCardReader readerManager;
    public boolean connected;
    public String sessionKey;
    private final Handler handler;
    private IdentityCardZ card;
    private int state;

    public BluetoothCardReader(Handler handler, Context context) {
        this.handler = handler;
        readerManager = new BtCardReader("", this, this, this, serverConfig);
    }

    /**
     * Shows the code's text (ReaderUtil.errorMessages) through the result handler.
     */
    public void reportError(int code) {
        handler.obtainMessage(-10000, code, 0).sendToTarget();
    }

    /**
     * Blocks until the read ends or a minute passes; resCode holds the driver's result.
     */
    public IdentityCardZ readCard() {
        card = null;
        state = 0;
        int code = readerManager.readIdCard(60000);
        IdentityCardZ result = code == 0 && card != null ? card : new IdentityCardZ();
        result.resCode = code;
        return result;
    }

    /**
     * Ends a running transaction and closes the reader link.
     */
    public void stopReading() {
        readerManager.cancelRead();
    }

    public void closeReader() {
        connected = false;
        sessionKey = null;
    }

    @Override
    public void stateChanged(int state) {
        if (state < ReadIDCardDriver.STATE_OPEN_ID || state <= this.state) {
            return;
        }
        this.state = state;
        handler.obtainMessage(20000002, PROGRESS[Math.min(state, 16) - 10]).sendToTarget();
    }

    @Override
    public boolean tryAgain(int nextAttempt) {
        return nextAttempt <= readerManager.retryLimit;
    }

    @Override
    public void idInfo(IdentityCardZ card) {
        this.card = card;
    }

    // The text and photo also arrive in idInfo's card.
    @Override
    public void idInfoText(byte[] text) {
    }

    @Override
    public void idImage(byte[] image) {
    }

    @Override
    public void onNetDelayChange(long ms) {
    }
}
