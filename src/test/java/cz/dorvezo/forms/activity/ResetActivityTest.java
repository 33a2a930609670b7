/*
 * Runs a reset end to end with a home screen, the settings screen and an account present. After
 * confirmation and the destruction of every screen, it checks that the engine has stopped and that
 * its preferences are gone. It then checks that ProcessPhoenix is asked to start the launcher
 * activity in place of the current process, and that no account is left.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.jakewharton.processphoenix.PhoenixActivity;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResetActivityTest {

    @Test
    public void resetTearsTheEngineDownAndTheAppStartsAgainFromTheLauncher() {
        // An account makes the engine hold data for the reset to delete.
        HomeActivityTest.addAccount("Office");
        ActivityController<HomeActivity> home = HomeActivityTest.launch();
        ActivityController<PreferencesActivity> settings = PreferencesActivityTest.open("settings");
        PreferencesActivityTest.tap(settings.get(), "Reset");
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(ResetActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is not run by Robolectric, so the test builds the reset screen from
        // it.
        ActivityController<ResetActivity> reset = Robolectric.buildActivity(ResetActivity.class, next).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The six seconds let delayed steps of the reset run before the screens are closed.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);

        // The screens close; once the system has destroyed them the engine is torn down.
        for (ActivityController<?> screen : List.of(home, settings, reset))
            screen.pause().stop().destroy();
        // Runs the teardown that the screens' destruction posts.
        ShadowLooper.idleMainLooper();
        assertFalse(Application.isRunning());
        // Reset leaves the engine's preferences cleared, which InstanceInitTest's tearDown also
        // does by hand.
        assertNull(Instance.preferences);

        // The old process is to be killed and a new one started with the launcher intent.
        Intent phoenix = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PhoenixActivity.class.getName(), phoenix.getComponent().getClassName());
        // The restart intents travel under ProcessPhoenix's extra; the first one must point at the
        // launcher activity.
        List<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents", Intent.class);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(launcher.getComponent(), restart.get(0).getComponent());
        // The extra holds the current process id, which tells ProcessPhoenix which process to end.
        assertEquals(android.os.Process.myPid(), phoenix.getIntExtra("phoenix_main_process_pid", -1));
        assertEquals(0, Instance.Registration.getAccountCount());
    }
}
