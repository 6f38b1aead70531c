/*
 * Runs a Bluetooth read through BtCardReader, with this object as its listener, state adapter and
 * retry policy, and returns the card with the driver's code.
 */
package reader.bluetooth;

import android.content.Context;
import android.os.Handler;

import com.jalnovia.cm10085.Sdk;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.BtCardReader;
import com.renletro.reader.ManagerInfo;

import reader.ReaderClient;

/**
 * Reads through the Bluetooth reader picked in the list, one connection per read.
 */
public class BluetoothCardReader extends ReaderClient {
    /**
     * Field initialisers run before the constructor body, so serverConfig is already set when
     * readerManager is built.
     */
    public ManagerInfo serverConfig = Sdk.managerInfo();
    public BtCardReader readerManager;
    public boolean connected;
    public String deviceAddress;

    public BluetoothCardReader(Handler handler, Context context) {
        super(handler);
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
        // Clears any card and progress left by an earlier read.
        beginRead();
        return endRead(readerManager.readIdCard(60000));
    }

    /**
     * Ends a running transaction and closes the reader link.
     */
    public void stopReading() {
        readerManager.cancelRead();
    }

    /**
     * Only clears these fields; readerManager is left as it is.
     */
    public void closeReader() {
        connected = false;
        deviceAddress = null;
    }
}
