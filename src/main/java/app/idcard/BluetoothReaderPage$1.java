package app.idcard;

import android.view.View;

import util.DrawableUtil;

public final class BluetoothReaderPage$1 implements View.OnClickListener {
    final BluetoothReaderPage page;

    public BluetoothReaderPage$1(BluetoothReaderPage page) {
        this.page = page;
    }

    /**
     * Switches to the waiting panel and restores the green background on the same grandparent view
     * that showSearchView uses.
     */
    public final void onClick(View view) {
        page.showWaitingView();
        DrawableUtil.setBackgroundCompat((View) page.getSearchView().getParent().getParent(),
                DrawableUtil.createGreenGradient());
    }
}
