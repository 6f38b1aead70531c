package app.idcard;

import android.app.Activity;
import android.view.View;

public final class BluetoothReaderPage$7 implements View.OnClickListener {
    final BluetoothReaderPage page;

    public BluetoothReaderPage$7(BluetoothReaderPage page) {
        this.page = page;
    }

    /**
     * Finishes the hosting activity, which closes the reader screen.
     */
    public final void onClick(View v) {
        ((Activity) page.activity2).finish();
    }
}
