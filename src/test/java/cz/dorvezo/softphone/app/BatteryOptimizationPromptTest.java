/*
 * Checks that HomeActivity opens the system battery-optimisation screen on the fourth visit and
 * does not open it on the fifth. Setup registers an activity answering
 * ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, lists IgnoreBatteryOptimization among the initial
 * wizard steps, sets incoming calls to "keepAwake", and adds an account. Each visit is a full
 * pause, stop, restart, start and resume of the same activity, after which opened() drains every
 * started activity and keeps the battery one, if any.
 */
package cz.dorvezo.softphone.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The home screen offers the battery-optimisation exemption after the visits it counts. */
@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationPromptTest {

    /** What the home screen opened on this visit: the system screen's action, or null. */
    private static String opened() {
        Intent next;
        String action = null;
        // Drains the whole queue so the next visit starts empty; should several match, the last
        // battery-optimisation action is kept.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
            if (next.getAction() != null && next.getAction().contains("BATTERY_OPTIMIZATION"))
                action = next.getAction();
        return action;
    }

    @Test
    public void theFourthVisitOfTheHomeScreenOpensTheSystemScreenOnce() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "Settings";
        // Gives the package manager an activity answering this intent, so it resolves on the
        // simulated device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), settings);
        Application.start();
        Instance.preferences.initialWizardSteps.overrideDefault("Welcome,IgnoreBatteryOptimization");
        GuiContext.instance().incomingCallsMode.set("keepAwake");
        // With an account present the home screen does not open the new-account form on launch.
        HomeActivityTest.addAccount("Office");

        ActivityController<HomeActivity> home = HomeActivityTest.launch();
        List<String> visits = new ArrayList<>();
        // The launch itself counts as the first visit.
        visits.add(opened());
        for (int i = 0; i < 4; i++) {
            // One more round of leaving and returning to the same activity, one more visit.
            home.pause().stop().restart().start().resume();
            ShadowLooper.idleMainLooper();
            visits.add(opened());
        }
        String prompt = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS;
        // Visits one to three open nothing, the fourth opens the system screen, the fifth nothing
        // again.
        assertEquals(java.util.Arrays.asList(null, null, null, prompt, null), visits);
    }
}
