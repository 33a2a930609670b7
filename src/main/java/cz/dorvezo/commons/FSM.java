package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

/**
 * A state of a finite state machine. State types implement it, usually as enums.
 */
public interface FSM {

    /**
     * Holds the current state of a machine and publishes its changes through LiveData.
     */
    interface MutableLiveState<T extends FSM> {
        /** Sets the state from any thread; observers see it on the main thread. */
        void postValue(@NonNull T value);

        /** Sets the state; must be called on the main thread. */
        void setValue(@NonNull T value);

        @NonNull
        T getState();

        @NonNull
        MutableLiveData<T> getLiveData();
    }
}
