/*
 * Implements the Android account authenticator, creating a local account with no password or user
 * data when the framework asks for one. Credential checks always succeed, feature queries always
 * fail, and no auth tokens or token labels are provided.
 */
package cz.dorvezo.softphone.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;

public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
        // Property editing is unsupported, so any framework request to edit properties ends in
        // this exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType, String authTokenType, String[] strings, Bundle bundle) {
        final Bundle result = new Bundle();

        final AccountManager accountManager = AccountManager.get(mContext);
        // The account name is always the application name; accountType is the account type the
        // framework asked for.
        final Account account = new Account(AndroidUtil.getApplicationName(), accountType);

        // The account is added directly, without a password or user data.
        accountManager.addAccountExplicitly(account, null, null);

        // Returning the account type and name in the bundle tells the framework that addAccount
        // finished without showing any screen.
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
        final Bundle result = new Bundle();
        // The credentials are reported as confirmed without looking at the account or the bundle.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle) {
        // No auth token is issued for any account or token type.
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String authTokenType, Bundle bundle) {
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
        final Bundle result = new Bundle();
        // Every feature list, including an empty one, is answered with false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
