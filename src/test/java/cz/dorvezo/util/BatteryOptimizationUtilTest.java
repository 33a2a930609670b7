/*
 * Checks when BatteryOptimizationUtil asks to show its battery-optimization dialog on the home
 * screen. The dialog needs the IgnoreBatteryOptimization wizard step and the keepAwake
 * incoming-calls mode. Home visits are counted from initCounter, and only the fourth visit of a
 * run answers true. setUp registers activities for the two settings intents; each test then sets
 * preferences, resets the counter and records one answer per visit.
 */
package cz.dorvezo.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationUtilTest {

    @Before
    public void setUp() {
        Application.start();
        ShadowLooper.idleMainLooper();
        // The system screens that exempt the app exist on this device.
        android.app.Application app = RuntimeEnvironment.getApplication();
        // One fake activity answers both intents; the request intent carries this app's package
        // URI, so it only matches when built the same way.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.fromParts("package", app.getPackageName(), null)), settings);
    }

    /**
     * Asks once per simulated visit in order, so index i holds the answer for visit i + 1.
     */
    private static List<Boolean> visitHome(int times) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            shown.add(BatteryOptimizationUtil.shouldShowDialogOnHomeScreen());
        }
        return shown;
    }

    @Test
    public void dialogShowsOnceOnTheFourthQualifyingVisit() {
        // The steps are a comma-separated list, and IgnoreBatteryOptimization must be among them.
        Instance.preferences.initialWizardSteps.overrideDefault("Welcome,IgnoreBatteryOptimization");
        GuiContext.instance().incomingCallsMode.set("keepAwake");
        // Starts counting visits from zero.
        BatteryOptimizationUtil.initCounter();

        // Only index 3, the fourth visit, is true; later visits stay false, so the dialog shows
        // once per counter run.
        assertEquals(List.of(false, false, false, true, false, false), visitHome(6));

        // Reinitialising the counter allows the dialog again on the fourth visit.
        BatteryOptimizationUtil.initCounter();
        assertEquals(List.of(false, false, false, true), visitHome(4));
    }

    @Test
    public void dialogNeverShowsWithoutItsWizardStepOrWhenNothingKeepsAwake() {
        // Without the wizard step, even keepAwake mode never shows the dialog.
        Instance.preferences.initialWizardSteps.overrideDefault("Welcome");
        GuiContext.instance().incomingCallsMode.set("keepAwake");
        BatteryOptimizationUtil.initCounter();
        assertEquals(List.of(false, false, false, false, false), visitHome(5));

        Instance.preferences.initialWizardSteps.overrideDefault("IgnoreBatteryOptimization");
        // With the step present but push mode, nothing keeps the app awake, so the dialog never
        // shows.
        GuiContext.instance().incomingCallsMode.set("push");
        BatteryOptimizationUtil.initCounter();
        assertEquals(List.of(false, false, false, false, false), visitHome(5));
    }
}
