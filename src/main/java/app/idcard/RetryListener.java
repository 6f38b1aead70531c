/*
 * A click listener that retries a Bluetooth read. It puts the page back on its waiting panel and
 * resets the page background to the green gradient.
 */
package app.idcard;

import android.view.View;

import util.DrawableUtil;

public final class RetryListener implements View.OnClickListener {
    final BluetoothReadView page;

    public RetryListener(BluetoothReadView page) {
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
