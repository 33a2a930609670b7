/*
 * Robolectric tests of the permissions screen, reached from settings. Each permission row offers
 * Grant until the permission is granted. Tapping Grant sends a request to the system, and a
 * granted answer followed by a resume marks only that row as granted. For a permission already
 * denied, a second Grant tap opens the app's details page in system settings instead. row() finds
 * a row through its title's parent PermissionView. granted() reads a row's state from which of its
 * two views is visible. grantTapped() taps Grant and waits until the request has gone out.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    static ActivityController<PermissionActivity> fromSettings() {
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Permissions");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        // Clears the settings screen's queue so later checks see only what the permissions screen
        // itself starts.
        shadowOf(settings).clearNextStartedActivities();
        // setup() takes the screen through create, start and resume, so its rows are shown before
        // any tap.
        return Robolectric.buildActivity(PermissionActivity.class, intent).setup();
    }

    static PermissionView row(PermissionActivity activity, String title) {
        return (PermissionView) text(activity, title).getParent();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static boolean granted(PermissionView row) {
        // Granted means the granted marker is visible and the switch is not; both or neither
        // visible counts as not granted.
        return shown(row.findViewById(R.id.permission_granted)) && !shown(row.findViewById(R.id.permission_switch));
    }

    /** Taps Grant on the row; the system dialog comes up after the permission layer's short wait. */
    static ShadowActivity.PermissionsRequest grantTapped(PermissionActivity activity, String title) {
        row(activity, title).findViewById(R.id.permission_switch).performClick();
        // Idles 400 ms to cover the permission layer's wait. The last request is null if none was
        // made, so callers would fail on use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void requestedPermissionsShowWithGrantAndAGrantShowsGranted() {
        // As after install: notifications are off until the user allows them.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ActivityController<PermissionActivity> controller = fromSettings();
        PermissionActivity activity = controller.get();
        // Each of these rows must be visible and still not granted.
        for (String title : new String[] {"Microphone", "Phone", "Camera", "Contacts", "Location", "Notifications", "Bluetooth"}) {
            assertTrue(title, shown(row(activity, title)));
            assertFalse(title, granted(row(activity, title)));
        }
        // Shared storage needs no permission from Android 13; no autostart menu on this device.
        assertFalse(shown(row(activity, "Storage")));
        assertFalse(shown(row(activity, "Autostart")));

        ShadowActivity.PermissionsRequest request = grantTapped(activity, "Camera");
        // The Camera row asks for the CAMERA permission first in its request.
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The system dialog covers the screen while the user allows it.
        controller.pause();
        // The app is granted CAMERA before the answer arrives, so the recheck on resume finds it
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Resuming refreshes the rows; only Camera flips to granted, and Microphone stays as it
        // was.
        controller.resume();
        assertTrue(granted(row(activity, "Camera")));
        assertFalse(granted(row(activity, "Microphone")));
    }

    @Test
    public void grantOfAPermissionDeniedForGoodOpensTheAppSettings() {
        PermissionActivity activity = fromSettings().get();
        ShadowActivity.PermissionsRequest request = grantTapped(activity, "Contacts");
        // Contacts is answered with a denial before the second tap.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // Clears what the first tap started so it cannot be mistaken for the settings intent.
        shadowOf(activity).clearNextStartedActivities();

        row(activity, "Contacts").findViewById(R.id.permission_switch).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        // The data uri is "package:" followed by the app's own package name, so settings opens on
        // this app's page.
        assertEquals("package:" + activity.getPackageName(), next.getDataString());
    }
}
