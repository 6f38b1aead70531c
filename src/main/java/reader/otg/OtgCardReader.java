/*
 * Picks a driver once, at construction, from the vendor setting, and runs each read through it.
 * This object serves as the driver's listener, state adapter and retry policy.
 */
package reader.otg;

import android.content.Context;
import android.os.Handler;

import com.jalnovia.cm10085.Sdk;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.BtCardReader;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderDevice;

import reader.ReaderClient;

/**
 * Reads through a USB (OTG) reader. The vendor picked in the mode dialog chooses the driver: 亿数
 * readers go through readerManager, 信通 and 森锐 through manager.
 */
public class OtgCardReader extends ReaderClient {
    public String host;
    public int port;
    public ManagerInfo serverConfig = Sdk.managerInfo();
    /**
     * Set before the constructor body runs; exactly one of manager and readerManager is then
     * built, chosen by this flag.
     */
    public boolean useManager = Sdk.getReaderVendor() != 0;
    public ReadIDCardDriver manager;
    public BtCardReader readerManager;
    public boolean registered;

    public OtgCardReader(Handler handler, Context context) {
        super(handler);
        if (useManager) {
            manager = new ReadIDCardDriver(this, this, this, serverConfig, new ReaderDevice());
        } else {
            readerManager = new BtCardReader("", this, this, this, serverConfig);
        }
    }

    /**
     * Blocks until the read ends or a minute passes; resCode holds the driver's result.
     */
    public IdentityCardZ readCard() {
        beginRead();
        // Both drivers get the same 60000 ms limit, and endRead replaces the card with an empty
        // one unless the code is 0.
        return endRead(useManager ? manager.readId(60000) : readerManager.readIdCard(60000));
    }
}
