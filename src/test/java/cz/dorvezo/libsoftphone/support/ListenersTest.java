/*
 * Exercises the Listeners dispatcher: callbacks run in registration order, a repeated registration
 * is ignored, and a listener can be removed directly or through the Disposable that
 * registerDisposing returns. It also covers the rule that call-through results stop at the first
 * listener answering true, the fallback that rejects an offered transfer nobody listens for, and
 * the refusal of a listener that is both generic and specific for new events. A Robolectric shadow
 * replaces the static rejectOfferedTransfer so rejections land in a list instead of reaching the
 * engine. Balance listeners append to the shared heard list, whose order the assertions compare.
 */
package cz.dorvezo.libsoftphone.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListenersTest.RecordingConferences.class)
public class ListenersTest {
    /** Records the offered transfers that are rejected. */
    @Implements(Instance.Calls.Conferences.class)
    public static class RecordingConferences {
        /**
         * Static because the shadowed method is static; a new test instance does not reset it, so
         * setUp clears it.
         */
        static final List<CallEvent> rejected = new ArrayList<>();

        @Implementation
        protected static boolean rejectOfferedTransfer(CallEvent event) {
            rejected.add(event);
            // True reports the rejection as carried out to whoever called it.
            return true;
        }
    }

    /**
     * getRingtone answers null; the tests here use only the dispatch and registration methods.
     */
    private final Listeners listeners = new Listeners() {
        @Override
        public Object getRingtone(CallEvent event) {
            return null;
        }
    };

    /**
     * Callback log in arrival order; each test gets a new, empty list with its new instance.
     */
    private final List<String> heard = new ArrayList<>();

    private class BalanceListener implements Listeners.OnBalance {
        final String name;

        BalanceListener(String name) {
            this.name = name;
        }

        @Override
        public void onBalance(String account, Balance.Record balance) {
            // Entries such as "first:5 EUR" show both which listener heard and what balance it
            // got.
            heard.add(name + ":" + balance.balanceString);
        }
    }

    @Before
    public void setUp() {
        RecordingConferences.rejected.clear();
    }

    @Test
    public void callbacksReachListenersInRegistrationOrderOnce() {
        BalanceListener first = new BalanceListener("first");
        listeners.register(first);
        listeners.register(new BalanceListener("second"));
        // A second registration of first must neither add a duplicate nor move it behind second:
        // the expected list holds "first" once, ahead of "second".
        listeners.register(first);
        listeners.onBalance("a", new Balance.Record("5 EUR"));
        assertEquals(List.of("first:5 EUR", "second:5 EUR"), heard);
    }

    @Test
    public void anUnregisteredListenerHearsNothing() {
        BalanceListener listener = new BalanceListener("l");
        listeners.register(listener);
        listeners.unregister(listener);
        listeners.onBalance("a", new Balance.Record("1"));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void disposingUnregisters() {
        // The balance "1" arrives while registered; "2", sent after dispose, must not.
        Disposable registration = listeners.registerDisposing(new BalanceListener("l"));
        listeners.onBalance("a", new Balance.Record("1"));
        registration.dispose();
        listeners.onBalance("a", new Balance.Record("2"));
        assertEquals(List.of("l:1"), heard);
    }

    @Test
    public void callThroughIsLeftToTheEngineWhenNobodyListens() {
        // With no OnCallThroughResult listener the answer is false, leaving the call to the
        // engine.
        assertFalse(listeners.onCallThroughResult(null, new PeerAddress("123")));
    }

    @Test
    public void callThroughStopsAtTheFirstListenerThatHandlesIt() {
        // The cast gives the lambda its listener type and picks the matching register overload.
        listeners.register((Listeners.OnCallThroughResult) (call, result) -> {
            heard.add("declines");
            return false;
        });
        listeners.register((Listeners.OnCallThroughResult) (call, result) -> {
            heard.add("handles");
            return true;
        });
        listeners.register((Listeners.OnCallThroughResult) (call, result) -> {
            heard.add("never asked");
            return true;
        });
        // The first listener returns false, so dispatch continues; the second returns true, so the
        // third is never called and the overall answer is true.
        assertTrue(listeners.onCallThroughResult(null, new PeerAddress("123")));
        assertEquals(List.of("declines", "handles"), heard);
    }

    @Test
    public void callThroughIsUnhandledWhenNoListenerHandlesIt() {
        listeners.register((Listeners.OnCallThroughResult) (call, result) -> false);
        assertFalse(listeners.onCallThroughResult(null, new PeerAddress("123")));
    }

    @Test
    public void anOfferedTransferIsRejectedWhenNobodyListens() {
        CallEvent call = new CallEvent();
        // No OnTransferOffered listener is registered, so the call ends up in the shadow's
        // rejected list.
        listeners.onTransferOffered(call);
        assertEquals(List.of(call), RecordingConferences.rejected);
    }

    @Test
    public void anOfferedTransferGoesToTheListenersWhenThereAreAny() {
        List<CallEvent> offered = new ArrayList<>();
        listeners.register((Listeners.OnTransferOffered) offered::add);
        CallEvent call = new CallEvent();
        listeners.onTransferOffered(call);
        assertEquals(List.of(call), offered);
        // Once a listener receives the transfer, nothing is rejected on its behalf.
        assertTrue(RecordingConferences.rejected.isEmpty());
    }

    @Test
    public void specificNewEventListenersGetOnlyTheirKindOfEvent() {
        Listeners.OnNewCall callListener = call -> heard.add("call");
        listeners.register(callListener);
        // The OnNewCall listener skips the MessageEvent and hears only the CallEvent.
        listeners.onNewEvent(new MessageEvent());
        listeners.onNewEvent(new CallEvent());
        assertEquals(List.of("call"), heard);
    }

    @Test
    public void aSpecificNewEventListenerCanBeUnregistered() {
        Listeners.OnNewCall callListener = call -> heard.add("call");
        listeners.register(callListener);
        listeners.unregister(callListener);
        listeners.onNewEvent(new CallEvent());
        assertTrue(heard.isEmpty());
    }

    /**
     * Implements the generic OnNewEvent and the specific OnNewMessage at once, the combination
     * register refuses.
     */
    private interface GenericAndSpecific extends Listeners.OnNewEvent, Listeners.OnNewMessage {
    }

    @Test
    public void aListenerMayNotBeBothGenericAndSpecificForNewEvents() {
        GenericAndSpecific both = new GenericAndSpecific() {
            @Override
            public void onNewEvent(Event event) {
            }

            @Override
            public void onNewMessage(MessageEvent messageEvent) {
            }
        };
        // register throws instead of accepting a listener of both kinds.
        assertThrows(Listeners.GenericAndSpecificListenerException.class, () -> listeners.register(both));
    }
}
