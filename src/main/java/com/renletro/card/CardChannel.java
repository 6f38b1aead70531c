/*
 * Minimal contract for sending raw bytes to a card and powering it off.
 */
package com.renletro.card;

public interface CardChannel {
    byte[] transmitCard(byte[] in);
    void cardPowerOff();
}
