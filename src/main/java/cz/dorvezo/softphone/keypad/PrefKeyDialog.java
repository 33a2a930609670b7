/*
 * Builds an alert dialog in code with a key field and a value field. On OK it writes the value
 * either to a setting of one account or to a global preference, then shows a toast saying whether
 * that worked. The account path reads the account by id, merges the value and saves it. The global
 * path makes a string key on the shared preferences and sets or resets it. Any runtime failure
 * there becomes a logged warning and a failed result.
 */
package cz.dorvezo.softphone.keypad;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Hidden dialog (keypad codes) that sets one preference by name: of the given account, or a
 * global one when the account id is null. An empty value resets a global preference.
 */
public class PrefKeyDialog extends AlertDialog {
    private static final Log LOG = new Log(PrefKeyDialog.class);

    @Nullable
    private final String mAccountId;
    private final EditText mKey;
    private final EditText mValue;

    public PrefKeyDialog(Activity activity, @Nullable String accountId) {
        super(activity);
        mAccountId = accountId;
        mKey = new EditText(activity);
        mKey.setHint(R.string.prefkey_key);
        mKey.setSingleLine(true);
        mValue = new EditText(activity);
        mValue.setHint(R.string.prefkey_value);
        mValue.setSingleLine(true);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(mKey);
        layout.addView(mValue);
        setView(layout);
        // A null account id selects both the global title here and the global path in onOk.
        setTitle(accountId == null ? R.string.prefkey_title_global : R.string.prefkey_title_account);
        setButton(BUTTON_POSITIVE, activity.getString(android.R.string.ok), this::onOk);
        setButton(BUTTON_NEGATIVE, activity.getString(android.R.string.cancel), (d, w) -> dismiss());
    }

    private void onOk(DialogInterface dialog, int which) {
        // Only the key is trimmed; the value keeps its spaces. For example, " 1" is stored with
        // the leading space.
        String key = mKey.getText().toString().trim();
        String value = mValue.getText().toString();
        // With an empty key nothing is written and no toast is shown.
        if (TextUtils.isEmpty(key))
            return;
        // The branch matches the dialog's title: an account id set at construction always goes to
        // the account, and null always goes to the global preferences.
        boolean done = mAccountId != null ? setAccountValue(mAccountId, key, value) : setGlobalValue(key, value);
        Toast.makeText(getContext(), done ? R.string.prefkey_set : R.string.prefkey_failed, Toast.LENGTH_SHORT).show();
    }

    private static boolean setAccountValue(String accountId, String key, String value) {
        AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null)
            return false;
        // Unlike the global path, an empty value is merged as it is rather than reset.
        account.mergeValue(key, value);
        Instance.Registration.saveAccount(account);
        return true;
    }

    private static boolean setGlobalValue(String key, String value) {
        Preferences preferences = Instance.preferences;
        // Without preferences there is nothing to write, so the caller shows the failure toast.
        if (preferences == null)
            return false;
        try {
            // The key name is not checked here. Any runtime exception from creating, setting or
            // resetting the key is caught below.
            Preferences.Key<String> prefKey = preferences.new Key<>(key);
            if (TextUtils.isEmpty(value))
                prefKey.reset();
            else
                prefKey.set(value);
            return true;
        } catch (RuntimeException e) {
            LOG.warning("Cannot set preference " + key + ": " + e);
            return false;
        }
    }
}
