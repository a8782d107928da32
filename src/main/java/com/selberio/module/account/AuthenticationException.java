package com.selberio.module.account;

/**
 * Checked failure of a sign-in step: token exchange or refresh, profile fetch, or a stored token
 * record that cannot be read.
 */
public class AuthenticationException extends Exception {
    /**
     * Exceptions are Serializable; this fixes the stream version of the class.
     */
    private static final long serialVersionUID = 1L;

    public AuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public AuthenticationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
