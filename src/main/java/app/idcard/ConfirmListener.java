/*
 * A click listener that closes the reader screen by finishing the activity held by the given
 * Bluetooth page.
 */
package app.idcard;

import android.view.View;

public final class ConfirmListener implements View.OnClickListener {
    final BluetoothReadView page;

    public ConfirmListener(BluetoothReadView page) {
        this.page = page;
    }

    /**
     * Finishes the hosting activity, which closes the reader screen.
     */
    public final void onClick(View v) {
        page.activity.finish();
    }
}
