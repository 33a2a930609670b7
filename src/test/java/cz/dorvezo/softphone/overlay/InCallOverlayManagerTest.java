/*
 * Robolectric tests for the floating video window that appears when the user leaves the app during
 * an answered video call. videoCallOnScreen opens the home and call screens and answers an
 * incoming video call, and leaveTheApp moves both screens to the background. The tests then read
 * which services the shadow application recorded as started or stopped. Each test sets the overlay
 * permission through ShadowSettings, builds the started VideoService by hand, counts its VideoView
 * windows with overlayWindows and checks what a tap or a missing permission starts.
 */
package cz.dorvezo.softphone.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.widget.VideoView;
import cz.dorvezo.softphone.service.VideoService;
import cz.dorvezo.stubs.CallRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InCallOverlayManagerTest {

    /**
     * The shadow of the test application, which queues every started activity and every started or
     * stopped service for the assertions to take one by one.
     */
    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** Home is open and a video call from Bob is answered with video on the call screen. */
    private static ActivityController<?>[] videoCallOnScreen(String account) {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        CallEvent call = CallRepository.incomingCall(account, "sip:bob@example.com", true);
        // Idling first lets the app handle the incoming call before the call screen is built for
        // it.
        ShadowLooper.idleMainLooper();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                CallActivity.getCallActivityIntent(RuntimeEnvironment.getApplication())).setup();
        // The answer intent goes to the call screen that is already set up, as a new intent
        // carrying the call's event id; idling afterwards lets the answer complete so that the
        // state check sees Established.
        screen.newIntent(CallActivity.getIntentForAnswerCall(RuntimeEnvironment.getApplication(), call.getEventId(), true));
        ShadowLooper.idleMainLooper();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        return new ActivityController<?>[] {home, screen};
    }

    private static void leaveTheApp(ActivityController<?>[] screens) {
        // Each screen is paused and then stopped in array order (home, then the call screen),
        // which the app sees as the user switching away; the idle runs whatever this posts.
        for (ActivityController<?> c : screens)
            c.pause().stop();
        ShadowLooper.idleMainLooper();
    }

    /** The video windows that the service put over other apps. */
    private static List<View> overlayWindows(VideoService service) {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        // The shadow's view list is copied because removeIf changes the list it runs on; only
        // VideoView windows are kept.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
        views.removeIf(v -> !(v instanceof VideoView));
        return views;
    }

    private static Intent nextService() {
        // Drains the queue of started services and returns the last one, or null if none was
        // started, so that later calls only see services started after this one.
        Intent next;
        Intent last = null;
        while ((next = app().getNextStartedService()) != null)
            last = next;
        return last;
    }

    @Test
    public void leavingTheAppDuringAVideoCallShowsTheOverlayAndItsTapOpensTheCallScreen() {
        ShadowSettings.setCanDrawOverlays(true);
        String account = HomeActivityTest.addAccount("Office");
        ActivityController<?>[] screens = videoCallOnScreen(account);
        // While the call screen shows the video, there is no overlay.
        assertNull(nextService());

        leaveTheApp(screens);
        // Must be non-null; otherwise the next line throws instead of failing the assertion.
        Intent started = nextService();
        assertEquals(VideoService.class.getName(), started.getComponent().getClassName());

        // startCommand passes flags 0 and start id 1, so the service runs its start path once,
        // just as after a real start.
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, started).create().startCommand(0, 1);
        List<View> views = overlayWindows(service.get());
        assertEquals(1, views.size());
        // Earlier activity starts are cleared so that the next read is the one caused by the tap.
        app().clearNextStartedActivities();
        views.get(0).performClick();
        Intent open = app().getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra(CallActivity.SWITCH_TO_FULL_VIDEO_SCREEN, false));
    }

    @Test
    public void comingBackOrEndingTheCallStopsTheOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
        String account = HomeActivityTest.addAccount("Office");
        ActivityController<?>[] screens = videoCallOnScreen(account);
        leaveTheApp(screens);
        assertEquals(VideoService.class.getName(), nextService().getComponent().getClassName());
        // Screen 1 is the call screen; bringing it back to the front must stop the overlay
        // service.
        screens[1].restart().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(VideoService.class.getName(), app().getNextStoppedService().getComponent().getClassName());

        // Leaving again starts the service anew, and a hangup from the far end of the only active
        // call stops it once more.
        screens[1].pause().stop();
        ShadowLooper.idleMainLooper();
        assertEquals(VideoService.class.getName(), nextService().getComponent().getClassName());
        CallRepository.remoteHangup(Instance.Calls.getActive()[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(VideoService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutTheOverlayPermissionTheOverlayAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        String account = HomeActivityTest.addAccount("Office");
        leaveTheApp(videoCallOnScreen(account));
        // Cleared before the service is created, so the only activity read afterwards is the one
        // the service itself starts.
        app().clearNextStartedActivities();
        ServiceController<VideoService> service = Robolectric.buildService(VideoService.class, nextService()).create().startCommand(0, 1);
        // Without the permission no window is added; the service starts the permission screen
        // instead.
        assertTrue(overlayWindows(service.get()).isEmpty());
        Intent next = app().getNextStartedActivity();
        assertEquals(CallOverlayPermissionActivity.class.getName(), next.getComponent().getClassName());
    }
}
