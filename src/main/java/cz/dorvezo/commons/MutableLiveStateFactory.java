/*
 * Wraps a MutableLiveData seeded with an initial FSM state behind the MutableLiveState interface,
 * so owners can set or post new states and read the current one. getLiveData exposes the same
 * LiveData instance for observers.
 */
package cz.dorvezo.commons;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cz.dorvezo.commons.FSM.MutableLiveState;

import java.util.Objects;

public final class MutableLiveStateFactory<T extends FSM> {

    public static @NonNull
    <T extends FSM> MutableLiveState<T> of(@NonNull T state) {
        // A null initial state is rejected, because getState promises a non-null value and the
        // LiveData starts out holding this state.
        Objects.requireNonNull(state, "state is null");

        final MutableLiveData<T> liveData = new MutableLiveData<>(state);
        return new MutableLiveState<T>() {
            @Override
            public void postValue(@NonNull T value) {
                // postValue may be called from any thread and is delivered on the main thread
                // later; setValue must run on the main thread and updates immediately.
                liveData.postValue(value);
            }

            @Override
            public void setValue(@NonNull T value) {
                liveData.setValue(value);
            }

            @NonNull
            @Override
            public T getState() {
                // Returns the current value of the live data. A posted value is seen once it has been dispatched.
                return liveData.getValue();
            }

            @NonNull
            @Override
            public MutableLiveData<T> getLiveData() {
                return liveData;
            }
        };
    }

    public static @NonNull
    <T extends FSM> LiveData<T> getLiveData(@NonNull MutableLiveState<T> mutableLiveState) {
        // Returns the same instance held by the wrapper, typed as read-only LiveData for
        // observers.
        return mutableLiveState.getLiveData();
    }

}
