/*
 * Card-read callbacks. It is also told of a network delay change, given in milliseconds.
 */
package com.renletro.reader;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * Receives a read card: the 256-byte text block, then the photo, then the parsed card.
 */
public interface IdCardListener {
	void onNetDelayChange(long ms);

	void idInfoText(byte[] text);

	void idImage(byte[] image);

	void idInfo(IdentityCardZ card);
}
