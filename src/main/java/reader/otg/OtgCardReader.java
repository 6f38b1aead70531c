package reader.otg;

import android.content.Context;
import android.os.Handler;

import com.jalnovia.cm10085.Sdk;
import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.BtCardReader;
import com.renletro.reader.IdCardListener;
import com.renletro.reader.ManagerInfo;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderDevice;
import com.renletro.reader.ReaderStateAdapter;
import com.renletro.reader.RetryPolicy;

/**
 * Reads through a USB (OTG) reader. The vendor picked in the mode dialog chooses the driver: 亿数
 * readers go through readerManager, 信通 and 森锐 through manager.
 */
public class OtgCardReader implements IdCardListener, ReaderStateAdapter, RetryPolicy {
    /**
     * Percent shown for the transaction states 10 to 16, as on the NFC path.
     */
    private static final int[] PROGRESS = { 10, 30, 40, 50, 60, 80, 95 };
    public String host;
    public int port;
    public ManagerInfo serverConfig = Sdk.managerInfo();
    public boolean useManager = Sdk.getReaderVendor() != 0;
    public ReadIDCardDriver manager;
    public BtCardReader readerManager;
    public boolean registered;
    private final Handler handler;
    private IdentityCardZ card;
    private int state;

    public OtgCardReader(Handler handler, Context context) {
        this.handler = handler;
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
        card = null;
        state = 0;
        int code = useManager ? manager.readId(60000) : readerManager.readIdCard(60000);
        IdentityCardZ result = code == 0 && card != null ? card : new IdentityCardZ();
        result.resCode = code;
        return result;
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
        return nextAttempt <= 3;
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
