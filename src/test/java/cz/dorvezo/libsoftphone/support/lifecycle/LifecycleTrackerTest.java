/*
 * Checks that LifecycleTracker turns activity lifecycle callbacks into Instance.State values,
 * keeps the highest state over all live activities, and passes foreground and background changes
 * to the engine's Instance.State after delays. Each test uses a fresh tracker attached to the test
 * application, after AndroidUtil receives the same context. Looper time is advanced in steps to
 * find the exact moment each change is reported. Nothing is reported while Instance.preferences is
 * null, so tearDown resets that static field between tests.
 */
package cz.dorvezo.libsoftphone.support.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTrackerTest {
    private LifecycleTracker tracker;

    @Before
    public void setUp() {
        // A tracker of its own: the process-wide one (LifecycleTracker.init) outlives the
        // application of a single test.
        Context context = ApplicationProvider.getApplicationContext();
        AndroidUtil.setContext(context);
        // ReflectionHelpers calls the constructor by reflection, whatever its access.
        tracker = ReflectionHelpers.callConstructor(LifecycleTracker.class);
        tracker.attach(context);
    }

    @After
    public void tearDown() {
        // Left set, the static preferences would let a later test report states it does not
        // expect.
        Instance.preferences = null;
    }

    @Test
    public void theStateFollowsTheActivityLifecycle() {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class);
        // Created maps to Background, started to Inactive, resumed to Active; pause, stop and
        // destroy step back down the same way.
        assertEquals(Instance.State.None, tracker.getHighest());
        activity.create();
        assertEquals(Instance.State.Background, tracker.getHighest());
        activity.start();
        assertEquals(Instance.State.Inactive, tracker.getHighest());
        activity.resume();
        assertEquals(Instance.State.Active, tracker.getHighest());
        activity.pause();
        assertEquals(Instance.State.Inactive, tracker.getHighest());
        activity.stop();
        assertEquals(Instance.State.Background, tracker.getHighest());
        activity.destroy();
        assertEquals(Instance.State.None, tracker.getHighest());
    }

    @Test
    public void theHighestStateOfAllActivitiesCounts() {
        // setup runs through resume; pausing and stopping then leaves this activity at Background.
        ActivityController<Activity> stopped = Robolectric.buildActivity(Activity.class).setup().pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        // The second activity is resumed, so Active is the highest; destroying the stopped one
        // does not lower it.
        assertEquals(Instance.State.Active, tracker.getHighest());
        stopped.destroy();
        assertEquals(Instance.State.Active, tracker.getHighest());
    }

    @Test
    public void comingToTheForegroundIsReportedToTheEngineAfter50Ms() {
        Instance.preferences = new Preferences();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        // After 49 ms of looper time the engine still has None; the 50th millisecond delivers
        // Active.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
        assertEquals(Instance.State.None, Instance.State.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Instance.State.Active, Instance.State.get());
        activity.pause().stop();
        // The move to the background waits longer: still Active after 1999 ms, Background at 2000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertEquals(Instance.State.Active, Instance.State.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Instance.State.Background, Instance.State.get());
    }

    @Test
    public void nothingIsReportedBeforeTheEngineHasPreferences() {
        Robolectric.buildActivity(Activity.class).setup();
        // Three seconds covers both delays, yet with preferences null the engine state stays None.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Instance.State.None, Instance.State.get());
    }
}
