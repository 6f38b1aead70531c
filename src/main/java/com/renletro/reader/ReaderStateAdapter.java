/*
 * Receives each reader, network or transaction state change as an int code.
 */
package com.renletro.reader;

/**
 * Told the reader, network and transaction states (ReadIDCardDriver.STATE_*).
 */
public interface ReaderStateAdapter {
	void stateChanged(int state);
}
