/*
 * A checked exception for dictionary errors that carries a message, a cause, or both.
 */
package com.selberio.engines;

public class DictionaryException extends Exception {
	private static final long serialVersionUID = -7512179308642122029L;

	public DictionaryException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public DictionaryException(String detailMessage) {
		super(detailMessage);
	}

	public DictionaryException(Throwable throwable) {
		super(throwable);
	}
}
