/*
 * Holds one process-wide transaction serial, a random uppercase UUID that newGuid replaces and
 * getGuid creates on first use.
 */
package com.renletro.reader;

import java.util.Locale;
import java.util.UUID;

public class TransactionSerial {

	private String guid;

	private static TransactionSerial instance;

	private TransactionSerial() {	}
	
	public String getGuid() {
		if (guid == null) {
			guid = newGuid();
		}
		// The serial is printed on every read.
		System.out.println("GUID:"+guid);
		return guid;
	}

	public static TransactionSerial getInstance() {
		if (instance == null) {
			instance = new TransactionSerial();
		}
		return instance;
	}

	public String newGuid() {
		guid = UUID.randomUUID().toString()
				.toUpperCase(Locale.getDefault());
		return guid;
	}

	public void clearGuid() {
		guid = null;
	}

}
