package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Java-side helpers on top of {@link Instance}.
 */
public final class InstanceExt {
    private InstanceExt() {
    }

    public static final class Calls {
        private Calls() {
        }

        /**
         * Tells whether the call is held by this side or by the remote side; a call the engine
         * gives no hold state for is not held.
         */
        public static boolean isLocallyOrRemotelyHeld(CallEvent call) {
            final Call.HoldStates states = call != null ? Instance.Calls.isHeld(call) : null;
            return states != null && states.isLocallyOrRemotelyHeld();
        }

        /**
         * Text for the hold state of a call: the supplier for held here only, held by the remote
         * side only, held by both, or not held. A missing (null) supplier gives the fallback.
         */
        public static String formatHoldStates(Call.HoldStates states,
                                              Supplier<String> localHeld,
                                              Supplier<String> remoteHeld,
                                              Supplier<String> bothHeld,
                                              Supplier<String> notHeld,
                                              String fallback) {
            final Supplier<String> text;
            if (states == null || !states.isLocallyOrRemotelyHeld())
                text = notHeld;
            else if (states.local && states.remote)
                text = bothHeld;
            else if (states.local)
                text = localHeld;
            else
                text = remoteHeld;
            return text != null ? text.get() : fallback;
        }

        public static final class Conferences {
            private Conferences() {
            }

            /**
             * @return the first call, over all conferences in the engine's order, that matches
             */
            public static Optional<CallEvent> filterCall(Predicate<CallEvent> predicate) {
                final String[] conferences = Instance.Calls.Conferences.list();
                if (conferences == null) {
                    return Optional.empty();
                }
                return Arrays.stream(conferences)
                        .map(Instance.Calls.Conferences::getCalls)
                        .filter(Objects::nonNull)
                        .flatMap(Arrays::stream)
                        .filter(predicate)
                        .findFirst();
            }

            /**
             * @return the call with the given event id
             */
            public static Optional<CallEvent> filterCallById(long eventId) {
                return filterCall(call -> call.getEventId() == eventId);
            }

            /**
             * Calls {@code action} with the conference id and each call of every conference.
             */
            public static void forEachCall(BiConsumer<String, CallEvent> action) {
                final String[] conferences = Instance.Calls.Conferences.list();
                if (conferences == null) {
                    return;
                }
                for (String conference : conferences) {
                    final CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
                    if (calls != null) {
                        for (CallEvent call : calls) {
                            action.accept(conference, call);
                        }
                    }
                }
            }

            /**
             * @return the first call in the given state
             */
            public static Optional<CallEvent> filterCallByState(Call.State state) {
                return filterCallByState(EnumSet.of(state));
            }

            /**
             * @return the first call in any of the given states
             */
            public static Optional<CallEvent> filterCallByState(EnumSet<Call.State> states) {
                return filterCall(call -> states.contains(Instance.Calls.getState(call)));
            }
        }
    }
}
