/*
 * Supplies NfcIdCardReader with its context, configuration and key, runs the card-side commands
 * that return raw packets, and receives progress, errors and the parsed card.
 */
package com.renletro.card;

import android.content.Context;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.reader.ManagerInfo;

public interface ReaderCallback {
    ManagerInfo getManagerInfo();
    Context getmContext();
    byte[] getmEncode();
    void handlerError(int failCode);
    void readIDSuccess(IdentityCardZ idCard);
    byte[] openId();
    byte[] authId(byte[] report);
    byte[] readInfo(byte[] report);
    void handlerMessage(int code, Object msg);
    int getFailCode();
}
