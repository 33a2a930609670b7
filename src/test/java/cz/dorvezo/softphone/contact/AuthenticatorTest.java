/*
 * Repeats, step by step, what the system AccountManager does to add an account of the app's type.
 * It resolves the authenticator service by its intent, reads the authenticator XML named in the
 * service's metadata, binds the service and calls addAccount through the binder interface. Calling
 * addAccount twice checks that a second request neither creates another account nor reports an
 * error.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    /** What AccountManager does to add an account: find the authenticator of the type, bind it, ask it. */
    @Test
    public void addingTheAppsAccountCreatesItOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        // Exactly one service of this package answers the authenticator intent; GET_META_DATA is
        // needed for metaData to be filled in.
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, found.size());
        ServiceInfo service = found.get(0).serviceInfo;
        XmlResourceParser xml = app.getResources().getXml(service.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        // Skips the prolog up to the first start tag, the root element of the authenticator XML.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        assertEquals(AccountManager.AUTHENTICATOR_ATTRIBUTES_NAME, xml.getName());
        // The account type is read from the android namespace and must equal the package name.
        String type = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        assertEquals(app.getPackageName(), type);

        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);   // the system's AccountManager holds it
        bind.setClassName(app, service.name);
        // The service is created and bound with the intent naming its class, as the system binds
        // it, and the binder is wrapped as the authenticator interface.
        IBinder binder = Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(binder);
        List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Any error reported back fails the test with its message.
                throw new AssertionError(errorMessage);
            }
        };
        authenticator.addAccount(response, type, null, null, new Bundle());
        authenticator.addAccount(response, type, null, null, new Bundle());   // already there: nothing more

        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        // After the two requests a single account with the app's name exists, and each request
        // returned a result; the second result names that account and the type.
        assertEquals(1, accounts.length);
        assertEquals("Groundwire", accounts[0].name);
        assertEquals(2, results.size());
        assertEquals("Groundwire", results.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(type, results.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
    }
}
