/*
 * Collects a driver's callbacks for one read. beginRead clears the stored card and progress, the
 * driver then reports states and the card, and endRead turns the result code into the card handed
 * back. Each new state is forwarded to the handler as a progress message.
 */
package reader;

import android.os.Handler;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.IdCardListener;
import com.renletro.reader.ReadIDCardDriver;
import com.renletro.reader.ReaderStateAdapter;
import com.renletro.reader.RetryPolicy;

/**
 * What an external reader's driver reports to: it keeps the card read, shows the transaction
 * states as progress percentages, as on the NFC path, and allows three attempts.
 */
public abstract class ReaderClient implements IdCardListener, ReaderStateAdapter, RetryPolicy {
    /**
     * Percentages are indexed by state minus STATE_OPEN_ID. The state is first capped at
     * STATE_READ_INFO_SUCCESS, so any later state shares its value.
     */
    private static final int[] PROGRESS = { 10, 30, 40, 50, 60, 80, 95 };
    protected final Handler handler;
    private IdentityCardZ card;
    private int state;

    protected ReaderClient(Handler handler) {
        this.handler = handler;
    }

    protected void beginRead() {
        card = null;
        state = 0;
    }

    /**
     * The card read, or an empty one when the driver's result code is not 0, with the code in
     * resCode.
     */
    protected IdentityCardZ endRead(int code) {
        IdentityCardZ result = code == 0 && card != null ? card : new IdentityCardZ();
        result.resCode = code;
        return result;
    }

    @Override
    public void stateChanged(int state) {
        // Progress only moves forward: states before STATE_OPEN_ID, repeats and lower states are
        // dropped, and beginRead's reset to 0 lets the next read start over. Example:
        // STATE_OPEN_ID maps to index 0 and sends 10.
        if (state < ReadIDCardDriver.STATE_OPEN_ID || state <= this.state) {
            return;
        }
        this.state = state;
        handler.obtainMessage(20000002, PROGRESS[Math.min(state, ReadIDCardDriver.STATE_READ_INFO_SUCCESS) - ReadIDCardDriver.STATE_OPEN_ID]).sendToTarget();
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
