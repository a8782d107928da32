package com.selberio.oauth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service which allows the account framework to access the
 * authenticator.
 */
public class AuthenticationService extends Service {
    /**
     * Created in onCreate, so onBind relies on the service having been created before any bind
     * arrives.
     */
    private AccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this, this);
    }
}
