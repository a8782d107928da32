/*
 * Single checked exception type for synchronization failures, built from a message, a cause or
 * both, so callers handle one type.
 */
package com.selberio.roaming;

public final class SynchronizationException extends Exception {
	private static final long serialVersionUID = 1437268926809695209L;

	public SynchronizationException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SynchronizationException(String detailMessage) {
		super(detailMessage);
	}

	public SynchronizationException(Throwable throwable) {
		super(throwable);
	}
}
