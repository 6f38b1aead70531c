/*
 * Runs the NFC ID card read against a simulated card placed in the NFC-B shadow and a local SAM
 * server, and checks the result codes it returns. Card counts each presence check, so tests can
 * see how many attempts a read made. An overridden answer corrupts one reply to reach the server's
 * error. The last test feeds card data straight into the reader's data handler and catches the
 * failure code through overridden callbacks.
 */
package com.renletro.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.renletro.icardreader.model.IdentityCardZ;
import com.renletro.packet.Packet;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import reader.nfc.NfcCardReader;
import standin.IdCardModel;
import standin.SamServer;
import standin.ShadowIdCardNfcB;

@RunWith(RobolectricTestRunner.class)
public class NfcIdCardReaderTest {
    /**
     * The card, counting the frames the phone hands it.
     */
    static class Card extends IdCardModel {
        /**
         * Incremented on every present() call, across all of a read's attempts.
         */
        int frames;

        Card(int reads) {
            // the text block and a photo length of 0
            super(new byte[16], new byte[258]);
            // Tests pass -1 to keep the card in place for every read.
            readsBeforeRemoval = reads;
        }

        @Override
        public boolean present() {
            frames++;
            return super.present();
        }
    }

    /**
     * Reads the card as the NFC screen does, against the SAM server on this port.
     */
    static int read(Card card, int port) throws Exception {
        ShadowIdCardNfcB.place(card);
        NfcCardReader reader = new NfcCardReader(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication());
        // These calls point the reader at the SAM server on this port before the read.
        reader.serverConfig.authorise(false);
        reader.nfcReader.setServer("127.0.0.1".getBytes(), port);
        // A mock tag offering only NFC-B, which the shadow answers with the placed card.
        Tag tag = Tag.createMockTag(new byte[] { 1 }, new int[] { TagTechnology.NFC_B }, new Bundle[] { new Bundle() }, 0);
        // The read returns its outcome directly, and resCode is the code the tests check.
        return reader.readIdCard(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag)).resCode;
    }

    @Test
    public void anOpenFailureStopsTheAttemptsOtherFailuresTryThreeTimes() throws Exception {
        SamServer sam = new SamServer(0, "00112233445566778899AABBCCDDEEFF", null, null, "", null);
        sam.start();
        // taken away at the second read (-6): the next attempt's open fails (-8) and ends them
        Card removed = new Card(1);
        assertEquals(-8, read(removed, sam.port()));
        // 4 + 1 checks: the second attempt stopped at its open, and no third attempt followed.
        assertEquals(4 + 1, removed.frames);
        // the card opens, then the server cannot be reached: -9, three times
        sam.close();
        Card placed = new Card(-1);
        assertEquals(-9, read(placed, sam.port()));
        // One check per attempt: each attempt opens the card and then fails at the server, and all
        // three attempts are made.
        assertEquals(3, placed.frames);
    }

    @Test
    public void aSamErrorReplyIsTheServersFailure() throws Exception {
        SamServer sam = new SamServer(0, "00112233445566778899AABBCCDDEEFF", null, null, "", null);
        sam.start();
        // the card's auth answer is wrong, so the server replies with its error flag
        Card card = new Card(-1) {
            @Override
            public Packet answer(Packet command) {
                Packet reply = super.answer(command);
                // Only the reply to command 0xA4 gets an 8-byte zero body. The checksum is
                // recomputed so the packet stays well formed and only its content is wrong.
                return command.getCommand() == (byte) 0xA4 ? reply.setBody(new byte[8]).computeChecksum() : reply;
            }
        };
        assertEquals(-5, read(card, sam.port()));
        sam.close();
    }

    @Test
    public void carrierCardDataLackingAFieldFailsTheRead() throws Exception {
        // An array so the anonymous subclass can store the code it receives.
        final int[] failure = { 0 };
        NfcCardReader reader = new NfcCardReader(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication()) {
            @Override
            public void handlerError(int code) {
                failure[0] = code;
            }

            @Override
            public void readIDSuccess(IdentityCardZ card) {
                fail("a partial card was reported as read");
            }
        };
        reader.serverConfig.accessAccount("china_mobile");
        // The JSON holds only a name and is padded with zero bytes to 1024. The missing fields
        // must fail the read with -7, and readIDSuccess must never run.
        reader.nfcReader.handleCardData(Arrays.copyOf(new JSONObject().put("name", "张三").toString().getBytes("UTF-8"), 1024));
        assertEquals(-7, failure[0]);
    }
}
