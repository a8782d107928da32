/*
 * Exposes one authenticator per process to the system account framework: onCreate builds it once
 * under a lock, and onBind returns its binder, relying on onCreate having run first.
 */
package com.selberio.module.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    private static final Object sAuthenticatorLock = new Object();
    private static AccountAuthenticatorImpl sAuthenticator = null;

    @Override
    public IBinder onBind(Intent intent) {
        return sAuthenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        synchronized (sAuthenticatorLock) {
            if (sAuthenticator == null) {
                sAuthenticator = new AccountAuthenticatorImpl(this);
            }
        }
    }
}
