/*
 * Tests the call integration screen and the wizard it starts when Managed by the system is chosen
 * but its requirements are not met. fromSettings opens the screen from Settings through an
 * ActivityController, so a test can pause, stop, restart and resume it around the wizard.
 * Robolectric does not pass results between activities, so each test hands the wizard's result to
 * the screen by hand. GuiContext's stored mode is checked after back or after the result. Managed
 * is kept when the wizard ends with RESULT_OK or needs no running, and a cancelled wizard falls
 * back to Best effort.
 */
package cz.dorvezo.forms.activity;

import static cz.dorvezo.forms.activity.AccountActivityTest.start;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.choose;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.open;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.tap;
import static cz.dorvezo.forms.activity.PreferencesActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallIntegrationActivityTest {

    /**
     * Takes the intent the Call integration row started, then clears the recorded starts, so later
     * lookups see only what the call integration screen starts. The controller is returned so the
     * test can drive its lifecycle.
     */
    static ActivityController<CallIntegrationActivity> fromSettings() {
        PreferencesActivity settings = open("settings").get();
        tap(settings, "Call integration");
        Intent intent = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).clearNextStartedActivities();
        ActivityController<CallIntegrationActivity> controller = Robolectric.buildActivity(CallIntegrationActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String mode(Activity activity) {
        // Reads the mode's current summary, the second child of the row that holds the Call
        // integration mode title.
        return ((TextView) ((ViewGroup) text(activity, "Call integration mode").getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void chosenModeIsStoredAndManagedWithoutPermissionsFallsBackWhenTheWizardFails() {
        CallIntegrationActivity activity = fromSettings().get();
        choose(activity, "Call integration mode", "Best effort");
        activity.onBackPressed();
        // Best effort is stored as bestEffort once back leaves the screen.
        assertEquals("bestEffort", GuiContext.instance().callIntegrationMode.get());

        ActivityController<CallIntegrationActivity> controller = fromSettings();
        activity = controller.get();
        choose(activity, "Call integration mode", "Managed by the system");
        // Pausing and stopping the screen plays the wizard coming in front. Choosing Managed has
        // already started the wizard for a result.
        controller.pause().stop();
        ShadowActivity.IntentForResult wizardIntent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CallIntegrationWizardActivity.class.getName(), wizardIntent.intent.getComponent().getClassName());

        // The wizard asks for the phone permissions, which the user denies, then for the overlay
        // permission, which the user does not give either.
        CallIntegrationWizardActivity wizard = start(CallIntegrationWizardActivity.class, wizardIntent.intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        // The wizard asks first for the phone permissions, with READ_PHONE_STATE first among them.
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // Answers DENIED for every permission asked, using an array as long as the request.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        ShadowActivity.IntentForResult overlay = shadowOf(wizard).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        // Coming back from the overlay settings without that permission ends the wizard with
        // RESULT_CANCELED.
        shadowOf(wizard).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wizard).getResultCode());

        // Restarts the screen and hands it the wizard's result before resume, the order in which
        // an activity returning to the front receives a result.
        controller.restart();
        shadowOf(activity).receiveResult(wizardIntent.intent, shadowOf(wizard).getResultCode(), null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        // The cancelled wizard puts the shown mode back to Best effort.
        assertEquals("Best effort", mode(activity));
        activity.onBackPressed();
        assertEquals("bestEffort", GuiContext.instance().callIntegrationMode.get());
    }

    @Test
    public void wizardThatGetsEverythingRegistersTheSystemAccountAndManagedIsStoredAtOnce() {
        ActivityController<CallIntegrationActivity> controller = fromSettings();
        CallIntegrationActivity activity = controller.get();
        choose(activity, "Call integration mode", "Managed by the system");
        controller.pause().stop();
        ShadowActivity.IntentForResult wizardIntent = shadowOf(activity).getNextStartedActivityForResult();
        CallIntegrationWizardActivity wizard = start(CallIntegrationWizardActivity.class, wizardIntent.intent);
        ShadowActivity.PermissionsRequest asked = shadowOf(wizard).getLastRequestedPermission();
        // Grants the requested permissions in the application shadow and allows overlays, so the
        // wizard moves on without asking again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        wizard.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);

        // The account the wizard registered is off until the user turns it on in the system screen.
        ShadowActivity.IntentForResult accounts = shadowOf(wizard).getNextStartedActivityForResult();
        // The wizard next opens the system's calling accounts screen, compared by component with
        // TelecomUtil's intent.
        assertEquals(TelecomUtil.getCallingAccountListScreenIntent().getComponent(), accounts.intent.getComponent());
        TelecomManager telecom = RuntimeEnvironment.getApplication().getSystemService(TelecomManager.class);
        // Exactly one phone account is registered for this package.
        assertEquals(1, telecom.getPhoneAccountsForPackage().size());
        // Enabling that account in the telecom shadow plays the user turning it on. The wizard
        // then ends with RESULT_OK even though the accounts screen returned RESULT_CANCELED.
        shadowOf(telecom).enablePhoneAccount(telecom.getPhoneAccountsForPackage().get(0), true);
        shadowOf(wizard).receiveResult(accounts.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());

        controller.restart();
        shadowOf(activity).receiveResult(wizardIntent.intent, Activity.RESULT_OK, null);
        controller.resume();
        ShadowLooper.idleMainLooper();
        // An OK from the wizard stores managed at once, before back is pressed.
        assertEquals("managed", GuiContext.instance().callIntegrationMode.get());
        assertEquals("Managed by the system", mode(activity));

        // With everything in place, Managed needs no wizard.
        shadowOf(activity).clearNextStartedActivities();
        choose(activity, "Call integration mode", "Off");
        choose(activity, "Call integration mode", "Managed by the system");
        // Everything is in place now, so choosing Managed again starts no wizard.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        activity.onBackPressed();
        assertEquals("managed", GuiContext.instance().callIntegrationMode.get());
    }

    @Test
    public void storedManagedWithoutItsRequirementsRunsTheWizardAndFallsBackToBestEffort() {
        open("settings");
        // Stores managed directly with no permissions granted, so the screen opens on a stored
        // mode whose requirements are missing.
        GuiContext.instance().callIntegrationMode.set("managed");
        CallIntegrationActivity activity = fromSettings().get();
        // Opening the screen is enough to start the wizard.
        ShadowActivity.IntentForResult wizardIntent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CallIntegrationWizardActivity.class.getName(), wizardIntent.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(wizardIntent.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        // The cancelled wizard changes both the stored mode and the shown summary to Best effort.
        assertEquals("bestEffort", GuiContext.instance().callIntegrationMode.get());
        assertEquals("Best effort", mode(activity));
    }
}
