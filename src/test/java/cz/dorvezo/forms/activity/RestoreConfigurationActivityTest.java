/*
 * Backs up settings, accounts, quick dial and history to a file, wipes them all, and then restores
 * from that file twice: with a wrong passphrase, which changes nothing, and with the right one,
 * which brings everything back. opened reaches the backup and restore screens the way a user does,
 * through the settings rows. restore plays the file picker's result and both dialogs, and returns
 * the message that closes the flow. The backup leaves the app as a content URI and is copied into
 * app storage, as a user keeping the file elsewhere would.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialFragmentTest;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.stubs.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreConfigurationActivityTest {

    /** The screen that the settings' button of that title opens. */
    private static Activity opened(String title) throws ClassNotFoundException {
        // Opens the settings form through the shared helper, so the button titles match the form's
        // English labels.
        PreferencesActivity settings = PreferencesActivityTest.open("settings").get();
        PreferencesActivityTest.tap(settings, title);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Loads the class named by the started intent and builds it from that intent, so the test
        // does not depend on which screen each row opens. It fails if that class is not an
        // Activity.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    /** Picks the file on the restore screen, confirms and gives the passphrase: the message shown then. */
    private static String restore(File backup, String passphrase) throws ClassNotFoundException {
        // A fresh restore screen is opened for every attempt, so the two attempts do not share
        // state.
        Activity restore = opened("Restore configuration");
        // Tapping the path field starts a picker for a result.
        restore.findViewById(R.id.restore_path).performClick();
        // Answers that picker with RESULT_OK and the backup's file URI, standing in for the user
        // picking the file.
        shadowOf(restore).receiveResult(shadowOf(restore).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(backup)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the passphrase dialog appear after the confirmation.
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.findViewById(R.id.passphrase_view)).setText(passphrase);
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The outcome is read from the standard message view of whichever dialog is shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aBackupBringsBackTheSettingsAccountsQuickDialAndHistoryUnderItsPasswordOnly() throws Exception {
        String office = HomeActivityTest.addAccount("Office");
        String home = HomeActivityTest.addAccount("Home");
        // "Home" as the default account is checked again after the restore.
        Instance.Registration.setDefaultAccount(home);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A non empty prefix stands in for the app's settings, so the wipe to "" and the restore
        // to "00" can both be seen.
        SoftphoneGuiContext.instance().iddPrefix.set("00");
        QuickDialFragmentTest.store("Anna", "201");
        EventStore.receiveMessage(office, "sip:bob@example.com", "Hello");

        Activity backup = opened("Back up configuration");
        // The three switches add the app settings, quick dial and history to the backup.
        for (int id : new int[]{R.id.app_config_switch, R.id.qd_config_switch, R.id.history_config_switch})
            ((CompoundButton) backup.findViewById(id)).setChecked(true);
        ((EditText) backup.findViewById(R.id.backup_path)).setText("home");
        ((EditText) backup.findViewById(R.id.password)).setText("secret");
        ((EditText) backup.findViewById(R.id.confirm_password)).setText("secret");
        backup.findViewById(R.id.backup).performClick();
        // The backup is shared through a chooser; the share itself is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(backup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The subject is the name typed in the path field followed by ".backup".
        assertEquals("home.backup", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("application/octet-stream", share.getType());
        // The user keeps the shared file elsewhere.
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file goes out as a "content" URI, so it is read through the content resolver, not as
        // a path.
        assertEquals("content", shared.getScheme());
        // The copy is named with the app's backup extension.
        File kept = new File(backup.getFilesDir(), "kept." + backup.getString(R.string.backup_config_ext));
        try (InputStream in = backup.getContentResolver().openInputStream(shared)) {
            Files.copy(in, kept.toPath());
        }

        // Each piece that the backup holds is cleared so the restore can be seen to bring it back.
        SoftphoneGuiContext.instance().iddPrefix.set("");
        Instance.Registration.deleteAccount(office);
        Instance.Registration.deleteAccount(home);
        // Deletes the one quick dial item, found at index 0.
        QuickDialUtil.getStorage().deleteItem(QuickDialUtil.getStorage().getItem(0).getId());
        // An empty EventQuery matches all events, so the history is emptied.
        Instance.Events.remove(new EventQuery());

        // A wrong passphrase gives the invalid passphrase message.
        assertEquals(backup.getString(R.string.invalid_config_passphrase), restore(kept, "wrong"));
        // Nothing from the backup was applied: the prefix is still empty and there are no
        // accounts.
        assertEquals("", SoftphoneGuiContext.instance().iddPrefix.get());
        assertEquals(0, Instance.Registration.getAccountCount());

        assertEquals(backup.getString(R.string.configuration_have_been_success), restore(kept, "secret"));
        assertEquals("00", SoftphoneGuiContext.instance().iddPrefix.get());
        // The restored account keeps its old id, so the id saved before the wipe still finds it.
        assertEquals("Office", Instance.Registration.getAccount(office).getString("title"));
        assertEquals(home, Instance.Registration.getDefaultAccountId());
        assertEquals(List.of("Anna"), QuickDialFragmentTest.stored());
        // The history comes back with the message received before the backup.
        assertEquals("Hello", ((MessageEvent) Instance.Events.fetch(new EventQuery()).events[0]).getBody());
    }
}
