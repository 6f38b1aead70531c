/*
 * Decides whether a failed read may be attempted once more.
 */
package com.renletro.reader;

public interface RetryPolicy {
	/**
	 * Gets the number of the next attempt, 2 after the first failure.
	 */
	boolean tryAgain(int nextAttempt);
}
