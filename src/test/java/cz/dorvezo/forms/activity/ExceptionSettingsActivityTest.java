/*
 * Seeds two certificate exceptions in the engine, then reaches the exception screen through the
 * settings screen's "Certificate exceptions" row. It long-presses one host and confirms the
 * dialog. It then checks that the on-screen list and the engine's own exception store both keep
 * only the other host. The exceptions are added before the screen is opened, so the list has both
 * hosts to show.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ExceptionSettingsActivityTest {

    @Test
    public void theEnginesExceptionsAreListedAndAConfirmedDeleteRemovesThatHost() {
        Instance.Network.Certificates.addException("pbx.example.com", "AA:BB");
        Instance.Network.Certificates.addException("sip.example.org", "CC:DD");
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Certificate exceptions");
        // The intent comes from the settings screen's tap, so the test follows the real path from
        // settings into this screen.
        ExceptionSettingsActivity screen = start(ExceptionSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
        text(screen, "sip.example.org");
        // Takes the first ListView found in the window's view tree, so the screen is expected to
        // hold a single list.
        ListView list = PreferencesActivityTest.all(screen.getWindow().getDecorView(), ListView.class).get(0);
        View row = text(screen, "pbx.example.com");
        // Fires the long press by calling the listener directly with the pbx row at position 0;
        // the asserts below expect that host to be the one removed.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work before anything is checked.
        ShadowLooper.idleMainLooper();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("sip.example.org", list.getAdapter().getItem(0));
        // Checks the engine's store as well as the adapter, so a delete that only touched the
        // screen would fail here.
        assertEquals(1, Instance.Network.Certificates.getExceptions().length);
        assertEquals("sip.example.org", Instance.Network.Certificates.getExceptions()[0].hostname);
    }
}
