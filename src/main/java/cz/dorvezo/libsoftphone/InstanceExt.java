package cz.dorvezo.libsoftphone;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

/**
 * Java-side helpers on top of {@link Instance}.
 */
public final class InstanceExt {
    private InstanceExt() {
    }

    public static final class Calls {
        private Calls() {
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
