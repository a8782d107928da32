/*
 * Fixed names shared by the account module: the account name, its type, the token type and a sync
 * authority. The private constructor throws, so no instance can exist.
 */
package com.selberio.module.account;

final class AccountConstants {

    public static final String ACCOUNT_NAME = "SelbeRio";

	public static final String ACCOUNT_TYPE = "com.selberio.ime.v1";

	public static final String AUTHTOKEN_TYPE = "com.selberio.ime.v1";
	
	public static final String ACCOUNT_CONTENT_AUTHORITY = "com.selberio.synchronization";
	
	public static final boolean HAS_CONTENT_AUTHORITY = false;

    private AccountConstants() {
        throw new AssertionError("Unable to create OAuthConstants object.");
    }

}
