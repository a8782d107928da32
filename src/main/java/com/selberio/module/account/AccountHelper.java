/*
 * Static helpers around the one account of this app's type held by the system AccountManager.
 * Lookups take the first account of ACCOUNT_TYPE and treat none as null. With no account,
 * user-data reads return null and writes are skipped, while deleteAccount removes every account of
 * the type.
 */
package com.selberio.module.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class AccountHelper {

    private AccountHelper() {
        throw new AssertionError("Unable to create AccountHelper object.");
    }

    public static boolean accountExists(Context context) {
        return getAccount(context.getApplicationContext()) != null;
    }

    public static Account getAccount(Context context) {
        return getAccountInternal(AccountManager.get(context.getApplicationContext()));
    }

    private static Account getAccountInternal(AccountManager am) {

        Account[] account = am.getAccountsByType(AccountConstants.ACCOUNT_TYPE);

        // If several accounts of the type exist, only the first one returned is used.
        return account.length > 0 ? account[0] : null;
    }

    public static void deleteAccount(Context context){
        AccountManager am = AccountManager.get(context.getApplicationContext());
        Account[] account = am.getAccountsByType(AccountConstants.ACCOUNT_TYPE);
        if (account.length > 0) {
            for (Account act : account) {
                // Removal is started with no callback or handler, so the method returns without
                // waiting for the accounts to be gone.
                am.removeAccount(act, null, null);
            }
        }
    }
    
    public static String getUserData(Context context, String key) {
    	AccountManager am = AccountManager.get(context.getApplicationContext());
    	Account account = getAccountInternal(am);
    	
    	return account == null ? null : am.getUserData(account, key);
    }
    
    public static void setUserData(Context context, String key, String value) {
    	AccountManager am = AccountManager.get(context.getApplicationContext());
    	Account account = getAccountInternal(am);
	    if (account != null) {
	        am.setUserData(account, key, value);
	    }
	
    }

}
