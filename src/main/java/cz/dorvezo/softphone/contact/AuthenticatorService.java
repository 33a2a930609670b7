package cz.dorvezo.softphone.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that AccountManager binds (action android.accounts.AccountAuthenticator) to reach
 * {@link Authenticator}, the authenticator of the app's account for contact sync.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
