package cz.dorvezo.libsoftphone.internal.location;

import androidx.annotation.NonNull;

import java.util.Set;

/**
 * Told when the set of uses of the device location changes, e.g. to show a notification while
 * the location is in use.
 */
public interface LocationStateListener {
    /** The location is in use for the given (non-empty) use cases. */
    void onLocationStateChanged(@NonNull Set<LocationUseCase> locationUseCases);

    /** The location is no longer in use. */
    void onLocationStateRemoved();
}
