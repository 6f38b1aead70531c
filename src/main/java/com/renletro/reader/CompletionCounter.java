/*
 * Synchronized counter that starts from a given value and reports when it equals a target; only
 * exact equality counts, so going past the target reads as not reached.
 */
package com.renletro.reader;

class CompletionCounter {

	CompletionCounter(final ReaderManagerService service, int count, int size) {
		super();
		this.service = service;
		this.count = count;
		this.target = size;
	}

	final ReaderManagerService service;

	int count = 0;
	int target = 0;

	synchronized void increment() {
		count++;
	}

	synchronized boolean isTargetReached() {
		if (count == target) {
			return true;
		} else {
			return false;
		}
	}
}
