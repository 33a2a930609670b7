/*
 * Exercises the call and message notifications end to end. Stub call and event repositories make
 * calls ring, get answered, declined or missed, and make messages arrive. The tests read what is
 * posted to the application's notification manager and fire action and delete intents as the
 * system would. Notifications wait for work on the image loader's threads, so each state change is
 * followed by settle(), and reads that need actions poll through withActions(). Missed calls and
 * conversations use dynamic types keyed by event id or stream key, while ringing, ongoing and the
 * missed-call summary use fixed types.
 */
package cz.dorvezo.softphone.notification.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.stubs.CallRepository;
import cz.dorvezo.stubs.EventStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommonNotificationHandlerTest {

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The notification shown in the slot of a type, or null. */
    static Notification shown(NotificationEmitter.Type type) {
        // Robolectric looks the notification up by the type's integer id, and a null result means
        // the slot is empty.
        return shadowOf(manager()).getNotification(type.getId());
    }

    static List<String> actions(Notification n) {
        List<String> titles = new ArrayList<>();
        // A notification without actions gives an empty list instead of failing.
        if (n.actions != null)
            for (Notification.Action a : n.actions)
                titles.add(a.title.toString());
        return titles;
    }

    /** The notification of a type once it offers actions: it waits for the caller's avatar, loaded off the main thread. */
    static Notification withActions(NotificationEmitter.Type type) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds. After that it returns whatever is
        // shown, possibly null or still without actions, and the caller's assertions decide.
        for (int i = 0; i < 250 && (shown(type) == null || shown(type).actions == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return shown(type);
    }

    /**
     * Lets the image loader's threads finish and the main looper run what they posted: a call's
     * notification is posted once the caller's avatar has been looked up off the main thread.
     * Each round holds every loader thread in a barrier task, so all work queued before it is
     * done when the tasks are counted; it ends when the main looper queued nothing new.
     */
    public static void settle() {
        // The loader's executor is read by reflection from its static EXECUTOR field.
        ThreadPoolExecutor loader = ReflectionHelpers.getStaticField(ImageLoader.class, "EXECUTOR");
        // One barrier task per core thread, so all core threads must run at once for the held
        // latch to reach zero.
        int threads = loader.getCorePoolSize();
        // Starts at -1 so the first round can never match: its count already includes the barrier
        // tasks, so it is at least threads, never threads - 1.
        long counted = -1;
        while (true) {
            CountDownLatch held = new CountDownLatch(threads);
            CountDownLatch release = new CountDownLatch(1);
            for (int i = 0; i < threads; i++)
                loader.execute(() -> {
                    held.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                });
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Read while all threads are held, so the count includes this round's barrier tasks
            // and every task queued before them.
            long count = loader.getTaskCount();
            release.countDown();
            // Idling runs what the finished tasks posted back, which may queue new loader work for
            // the next round.
            ShadowLooper.idleMainLooper();
            // Done when only this round's barriers were added since the last count. For example,
            // with 2 threads a count of 5 and then 7 means no new work, while 5 and then 8 means
            // something else was queued and another round runs.
            if (count == counted + threads)
                return;
            counted = count;
        }
    }

    /** Taps an action button of the notification: its pending intent is sent as the system would. */
    static void tap(Notification n, String title) throws Exception {
        // contentEquals compares the wanted title with each action title as a CharSequence, and
        // the first action that matches is fired.
        for (Notification.Action a : n.actions)
            if (title.contentEquals(a.title)) {
                // send() delivers the pending intent as the system would, and settle() then lets
                // the resulting work finish.
                a.actionIntent.send();
                settle();
                return;
            }
        throw new AssertionError("No action " + title + " in " + actions(n));
    }

    @Test
    public void incomingOngoingAndMissedCallNotificationsAndTheirActions() throws Exception {
        String account = HomeActivityTest.addAccount("Office");
        // A call rings: Answer and Decline; Decline rejects it and the notification goes.
        CallEvent first = CallRepository.incomingCall(account, "sip:bob@example.com");
        settle();
        Notification ringing = withActions(NotificationType.CallIncoming);
        assertEquals(List.of("Answer", "Decline"), actions(ringing));
        // Decline ends the call as rejected and clears the ringing notification.
        tap(ringing, "Decline");
        assertEquals(Call.State.Terminated, Instance.Calls.getState(first));
        assertEquals(CallEvent.Result.REJECTED, first.getResult());
        assertNull(shown(NotificationType.CallIncoming));

        // The next one is answered from the notification: the call screen answers it and the
        // ongoing-call notification offers Hang up, which ends the call.
        CallEvent second = CallRepository.incomingCall(account, "sip:carol@example.com");
        settle();
        // The call screen is built before Answer is tapped, so the intent the tap starts can be
        // handed to it as a new intent.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                CallActivity.getCallActivityIntent(RuntimeEnvironment.getApplication())).setup();
        tap(withActions(NotificationType.CallIncoming), "Answer");
        // The started intent is taken from the application, since the tap comes from a pending
        // intent and not from an activity.
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        screen.newIntent(answer);
        settle();
        assertEquals(Call.State.Established, Instance.Calls.getState(second));
        assertNull(shown(NotificationType.CallIncoming));
        Notification ongoing = withActions(NotificationType.CallInProgress);
        assertEquals(List.of("Hang up"), actions(ongoing));
        // FLAG_ONGOING_EVENT keeps the in-call notification from being swiped away.
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        tap(ongoing, "Hang up");
        assertEquals(Call.State.Terminated, Instance.Calls.getState(second));
        assertNull(shown(NotificationType.CallInProgress));

        // A call that stops ringing before it is answered is missed.
        CallEvent third = CallRepository.incomingCall(account, "sip:dave@example.com");
        settle();
        // A remote hang-up while the call is still ringing makes it a missed call.
        CallRepository.remoteHangup(third);
        settle();
        assertNull(shown(NotificationType.CallIncoming));
        // The missed call gets a notification of its own, keyed by the call's event id, with text
        // and actions of its own.
        Notification missed = withActions(NotificationType.createDynamic(String.valueOf(third.getEventId())));
        assertEquals("Missed call", missed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Call back", "Send message"), actions(missed));
    }

    @Test
    public void aRingingVideoCallOffersVideoOrAudioAndAudioAnswersWithoutVideo() throws Exception {
        String account = HomeActivityTest.addAccount("Office");
        // The third argument makes the call a video call, which puts a Video action before Audio.
        CallEvent call = CallRepository.incomingCall(account, "sip:bob@example.com", true);
        settle();
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class,
                CallActivity.getCallActivityIntent(RuntimeEnvironment.getApplication())).setup();
        Notification ringing = withActions(NotificationType.CallIncoming);
        assertEquals(List.of("Video", "Audio", "Decline"), actions(ringing));
        tap(ringing, "Audio");
        screen.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle();
        assertEquals(Call.State.Established, Instance.Calls.getState(call));
        // Answering with Audio leaves video off in both directions.
        assertTrue(!Instance.Calls.isVideoAvailable(call).incoming && !Instance.Calls.isVideoAvailable(call).outgoing);
    }

    @Test
    public void markingTheLastMissedCallReadAlsoRemovesTheSummary() throws Exception {
        String account = HomeActivityTest.addAccount("Office");
        CallEvent first = CallRepository.incomingCall(account, "sip:bob@example.com");
        // Both calls are missed without settling in between, and withActions then polls until each
        // has its notification.
        CallRepository.remoteHangup(first);
        CallEvent second = CallRepository.incomingCall(account, "sip:carol@example.com");
        CallRepository.remoteHangup(second);
        Notification one = withActions(NotificationType.createDynamic(String.valueOf(first.getEventId())));
        Notification two = withActions(NotificationType.createDynamic(String.valueOf(second.getEventId())));
        // The summary notification is polled for the same way, for up to about five seconds.
        for (int i = 0; i < 250 && shown(NotificationType.MissedCall) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The first call's delete intent removes its notification, but the summary stays because
        // the second call is still unread.
        one.deleteIntent.send();
        settle();
        assertNull(shown(NotificationType.createDynamic(String.valueOf(first.getEventId()))));
        assertTrue(shown(NotificationType.MissedCall) != null);
        // Swiped away: the notification is gone before its delete intent arrives.
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)
                .cancel(NotificationType.createDynamic(String.valueOf(second.getEventId())).getId());
        // The delete intent of the last missed call removes the summary even though its own
        // notification was already cancelled.
        two.deleteIntent.send();
        settle();
        assertNull(shown(NotificationType.MissedCall));
    }

    @Test
    public void anArrivingMessageShowsItsConversationWhoseReplySendsAndMarkReadReads() throws Exception {
        String account = HomeActivityTest.addAccount("Office");
        MessageEvent hello = EventStore.receiveMessage(account, "sip:bob@example.com", "Hello");
        // A message's notification is keyed by its conversation's stream key.
        Notification shown = withActions(NotificationType.createDynamic(hello.getStreamKey()));
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Mark as read", "Reply"), actions(shown));

        // Reply with typed text: the message goes out in the same conversation, which is now read.
        Notification.Action reply = shown.actions[1];
        // The reply arrives the way the system delivers typed text: remote input results are added
        // to a fill-in intent under the input's result key and sent with the action's pending
        // intent.
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "Hi Bob");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(RuntimeEnvironment.getApplication(), 0, typed);
        settle();
        // The first fetched event is taken as the reply. It must belong to the same conversation,
        // which then has no unread messages.
        MessageEvent sent = (MessageEvent) Instance.Events.fetch(new EventQuery()).events[0];
        assertEquals("Hi Bob", sent.getBody());
        assertEquals(hello.getStreamKey(), sent.getStreamKey());
        assertEquals(0, hello.getStream().getUnreadCount());

        // Another message, a minute later: Mark as read reads the conversation and the notification goes.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        // The looper's clock was advanced a minute first, so this message arrives a minute after
        // the reply.
        MessageEvent again = EventStore.receiveMessage(account, "sip:bob@example.com", "Still there?");
        // Mark as read clears the conversation's unread count and removes its notification.
        tap(withActions(NotificationType.createDynamic(again.getStreamKey())), "Mark as read");
        assertEquals(0, again.getStream().getUnreadCount());
        assertNull(shown(NotificationType.createDynamic(again.getStreamKey())));
    }
}
