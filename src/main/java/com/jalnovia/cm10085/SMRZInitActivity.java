/*
 * Entry activity of the module. It saves itself in instance so that read screens can set the
 * module's result and close it. It hands the launch intent to Sdk.start, uses appKey as the reader
 * log tag, and opens the read mode dialog. Confirming the dialog starts the read screen.
 */
package com.jalnovia.cm10085;

import android.app.Activity;
import android.os.Bundle;

import app.idcard.NfcReadDialog;
import com.renletro.reader.ReaderLog;

/**
 * The module's start, launched by the calling app with its settings as extras: it shows the read
 * mode dialog and stays below the read screens until the module closes.
 */
public class SMRZInitActivity extends Activity {
    /**
     * instance is set in onCreate and never cleared here. Sdk.notifyClosed checks it for null
     * before finishing.
     */
    public static SMRZInitActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Sdk.start(this, getIntent());
        ReaderLog.setLogTag(getIntent().getStringExtra("appKey"));
        new NfcReadDialog(this, new NfcReadDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                Sdk.openReadScreen(SMRZInitActivity.this);
            }
        }).show();
    }
}
