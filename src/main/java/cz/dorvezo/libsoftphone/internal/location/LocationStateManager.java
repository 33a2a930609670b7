package cz.dorvezo.libsoftphone.internal.location;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Keeps track of what the device location is currently used for and tells the listener.
 */
public interface LocationStateManager extends SDKServices.Service {
    /**
     * Sets the only listener; null removes it. A listener set while the location is in use is told
     * at once.
     */
    void setListener(@Nullable LocationStateListener listener);

    /** Marks the use case as using the location, or as done with it. */
    void setLocationUsed(LocationUseCase useCase, boolean used);
}
