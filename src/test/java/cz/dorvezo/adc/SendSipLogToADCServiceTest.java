/*
 * Robolectric test of the broadcast that asks the app to write its SIP traffic log to a given
 * file. It first shows that nothing is written while traffic logging is off. It then checks that a
 * registration made after the keypad code appears in the file, and that refused paths stay
 * unwritten.
 */
package cz.dorvezo.adc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.widget.TextWithSwKeyboardLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SendSipLogToADCServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Puts the code in the number field and presses the call view with a down event and an up
     * event that share one start time. It runs the main looper after each event so the press is
     * handled.
     */
    private static void dial(HomeActivity home, String code) {
        ((TextWithSwKeyboardLayout) home.findViewById(R.id.number)).setText(code);
        View call = home.findViewById(R.id.call);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 0, 0, 0);
            call.dispatchTouchEvent(event);
            event.recycle();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The longer idle lets work posted by the call press finish before the test continues.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    private static void askForTheLog(File file) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The action is prefixed with the package name, and the target path goes in the file_path
        // extra.
        app.sendBroadcast(new Intent(app.getPackageName() + ".SEND_SIP_LOG_TO_ADC").putExtra("file_path", file.getPath()));
        // Idling the looper delivers the broadcast before the caller checks the file.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withTrafficLoggingOnTheBroadcastWritesTheSipLogToTheFile() throws Exception {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = HomeActivityTest.launch().get();
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File before = new File(files, "before.log");
        askForTheLog(before);
        // Before the logging code is dialled, the request leaves no file behind.
        assertFalse(before.exists());

        // The logging code on the keypad turns traffic logging on; the next registration is logged.
        dial(home, "*#5644464#");
        // The second account supplies the registration that the log is expected to hold.
        HomeActivityTest.addAccount("Home");
        File log = new File(files, "sip.log");
        askForTheLog(log);
        String text = new String(Files.readAllBytes(log.toPath()));
        // The log text is the failure message, so a miss shows what was actually written.
        assertTrue(text, text.contains("REGISTER sip:sip.example.com SIP/2.0") && text.contains("SIP/2.0 200 OK"));

        // A path outside the app's external files folder, or in a folder under it, is not written.
        File outside = new File(folder.getRoot(), "sip.log");
        File below = new File(files, "backup/sip.log");
        // The subfolder is created first, so a missing folder cannot be why the file is absent.
        below.getParentFile().mkdirs();
        askForTheLog(outside);
        askForTheLog(below);
        assertFalse(outside.exists() || below.exists());
    }
}
