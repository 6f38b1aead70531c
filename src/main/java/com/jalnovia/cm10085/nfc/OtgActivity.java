/*
 * Shows a waiting view on creation, and its retry callback starts a new read with no intent.
 */
package com.jalnovia.cm10085.nfc;

import android.os.Bundle;

import app.idcard.ReadBaseView;
import app.idcard.WaitView;

import com.jalnovia.cm10085.SMRZActivity;

public class OtgActivity extends SMRZActivity {
    @Override
    public final ReadBaseView createHelper() {
        return new WaitView(this, new ReadBaseView.ReadCallback() {
            @Override
            public final void onRetry() {
                // No intent is passed; the OTG driver shown in CardReader never reads its intent
                // argument.
                OtgActivity.this.readCard(null);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showWaitingView();
    }
}
