/*
 * Shows a waiting layout as soon as it is created, so the user sees it while waiting for the card.
 */
package com.jalnovia.cm10085.nfc;

import android.os.Bundle;

import app.idcard.IdCardWaitingLayout;
import app.idcard.ReadBaseView;

import com.jalnovia.cm10085.SMRZActivity;

public class NfcActivity extends SMRZActivity {
    @Override
    public final ReadBaseView createHelper() {
        return new IdCardWaitingLayout(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWaitingView();
    }
}
