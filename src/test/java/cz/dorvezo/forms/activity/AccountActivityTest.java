/*
 * Drives the account form through Robolectric the way a user would. Helpers open the form with an
 * account id and an action, type into fields found by their labels, press the done item and read
 * the latest alert's message. addAccount chains these helpers to create an account, and later
 * tests and other test classes in the package reuse it. Each helper idles the main looper after
 * acting, so posted work has run before the next assertion. The tests check saving, the
 * required-field message and the page it names, the unsaved-changes prompt on back, and the edit,
 * clone and advanced-page round trip against Instance.Registration.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.PreferencesActivityTest.input;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * Runs the activity through create, start and resume with setup, then drains the main looper
     * so work posted during startup has run before the caller looks at the screen.
     */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Opens AccountActivity with the intent built by its own factory. id is null for a new
     * account, and action is NEW_ACCOUNT, EDIT_ACCOUNT or CLONE_ACCOUNT.
     */
    static AccountActivity form(String id, int action) {
        return start(AccountActivity.class, AccountActivity.getAccountActivityIntent(RuntimeEnvironment.getApplication(), id, action));
    }

    static void type(Activity activity, String field, String text) {
        // The field is found by its on-screen label through PreferencesActivityTest.input, so
        // callers pass titles such as Username, not stored keys.
        input(activity, field).getEditText().setText(text);
        ShadowLooper.idleMainLooper();
    }

    static void done(Activity activity) {
        // Clicks the done action as the toolbar menu would, which runs the form's check and save.
        shadowOf(activity).clickMenuItem(cz.dorvezo.gui.R.id.action_done);
        ShadowLooper.idleMainLooper();
    }

    static String dialogMessage() {
        // Casts the latest dialog to AlertDialog and reads its text from the platform's message
        // view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Adds the account alice@sip.example.com through the new-account form; returns its id. */
    static String addAccount(String title) {
        AccountActivity activity = form(null, AccountActivity.NEW_ACCOUNT);
        type(activity, "Account name", title);
        type(activity, "Username", "alice");
        type(activity, "Password", "secret");
        type(activity, "Domain", "sip.example.com");
        done(activity);
        // The form finishing shows that the save went through. If it did not, the failure message
        // is the dialog's text, which tells why the form refused to save.
        assertTrue(ShadowDialog.getLatestDialog() == null ? "no dialog" : dialogMessage(), activity.isFinishing());
        String[] ids = Instance.Registration.getAccounts();
        // Relies on a newly added account being the last id in getAccounts.
        return ids[ids.length - 1];
    }

    @Test
    public void newAccountIsSavedAndListed() {
        String id = addAccount("Office");
        AccountXml account = Instance.Registration.getAccount(id);
        assertEquals("alice", account.getString("username"));
        assertEquals("secret", account.getString("password"));
        assertEquals("sip.example.com", account.getString("host"));

        AccountListActivity list = start(AccountListActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountListActivity.class));
        // The lookup is the check here: the list is expected to show the new account's title.
        PreferencesActivityTest.text(list, "Office");
    }

    @Test
    public void emptyRequiredFieldNamesTheFieldAndItsPage() {
        AccountActivity activity = form(null, AccountActivity.NEW_ACCOUNT);
        type(activity, "Domain", "sip.example.com");
        done(activity);
        assertFalse(activity.isFinishing());
        // Nothing is stored while a required field is empty, and the message quotes the field's
        // label.
        assertEquals(0, Instance.Registration.getAccountCount());
        assertTrue(dialogMessage(), dialogMessage().contains("\"Username\""));

        // From the advanced page the message leads back to the page that holds the field.
        tap(activity, "Advanced");
        // Tapping Advanced starts another AccountActivity, and starting its recorded intent moves
        // the test onto that page.
        AccountActivity advanced = start(AccountActivity.class, shadowOf(activity).getNextStartedActivity());
        done(advanced);
        // The same empty Username, caught on the advanced page, must name both the field and the
        // page that holds it, which is titled New account here.
        assertTrue(dialogMessage(), dialogMessage().contains("\"Username\"") && dialogMessage().contains("New account"));
    }

    @Test
    public void backWithUnsavedEditsAsks() {
        AccountActivity activity = form(null, AccountActivity.NEW_ACCOUNT);
        type(activity, "Username", "bob");
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have unsaved changes.", dialogMessage());
        // The negative button discards the edits, so the form closes and no account is stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(0, Instance.Registration.getAccountCount());
    }

    @Test
    public void editCloneAndAdvanced() {
        String id = addAccount("Office");
        AccountActivity edit = form(id, AccountActivity.EDIT_ACCOUNT);
        assertEquals("alice", input(edit, "Username").getEditText().getText().toString());
        type(edit, "Username", "carol");

        // The advanced page gives its values back to the account form.
        tap(edit, "Advanced");
        // The intent is kept so the advanced page's result can be handed back to this form below.
        Intent advancedIntent = shadowOf(edit).getNextStartedActivityForResult().intent;
        AccountActivity advanced = start(AccountActivity.class, advancedIntent);
        // Makes the advanced page see the edit form as its caller, as a real start for a result
        // would.
        shadowOf(advanced).setCallingActivity(edit.getComponentName());
        type(advanced, "Proxy", "proxy.example.com");
        advanced.onBackPressed();
        // Robolectric does not pass results between activities, so the advanced page's result
        // intent is delivered to the edit form by hand before done is pressed.
        shadowOf(edit).receiveResult(advancedIntent, Activity.RESULT_OK, shadowOf(advanced).getResultIntent());
        done(edit);
        assertEquals("carol", Instance.Registration.getAccount(id).getString("username"));
        assertEquals("proxy.example.com", Instance.Registration.getAccount(id).getString("proxy"));

        AccountActivity clone = form(id, AccountActivity.CLONE_ACCOUNT);
        // A clone opens with an empty username, while other settings are copied, such as the proxy
        // checked below.
        assertEquals("", input(clone, "Username").getEditText().getText().toString());
        type(clone, "Account name", "Home");
        type(clone, "Username", "dave");
        done(clone);
        assertEquals(2, Instance.Registration.getAccountCount());
        // The clone is the second account, after the one addAccount created.
        String cloneId = Instance.Registration.getAccounts()[1];
        assertEquals("proxy.example.com", Instance.Registration.getAccount(cloneId).getString("proxy"));
        assertEquals("dave", Instance.Registration.getAccount(cloneId).getString("username"));

        // An account deleted meanwhile opens as a blank form.
        AccountActivity gone = start(AccountActivity.class, new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra(AccountActivity.EXTRA_ACCOUNT_ID, "gone"));
        assertEquals("", input(gone, "Username").getEditText().getText().toString());
    }
}
