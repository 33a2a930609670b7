/*
 * Tracks which use cases now use the device location and reports changes to the one listener. The
 * set and the listener are read and written only under the object's lock. Each method copies what
 * it needs under the lock and calls the listener after leaving it, passing an unmodifiable copy
 * that later changes cannot alter.
 */
package cz.dorvezo.libsoftphone.internal.location;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.process.PrivilegedManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class LocationStateManagerImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements LocationStateManager {
    private static final Log LOG = new Log(LocationStateManagerImpl.class);

    /**
     * The use cases now using the location; empty means the location is not in use.
     */
    private final EnumSet<LocationUseCase> mUseCases = EnumSet.noneOf(LocationUseCase.class);
    private LocationStateListener mListener;

    @Override
    public void onServiceCreated() {
    }

    /** The listener's location notification is posted to the engine's channel: it is made to exist. */
    @Override
    public void setListener(@Nullable LocationStateListener listener) {
        // The channel is created only when there is a listener and a context; a null listener
        // skips it.
        if (listener != null && AndroidUtil.hasContext()) {
            PrivilegedManager.createNotificationChannel(AndroidUtil.getApplicationContext());
        }
        final Set<LocationUseCase> useCases;
        synchronized (this) {
            mListener = listener;
            // The copy is taken under the lock so that a concurrent setLocationUsed cannot change
            // what the new listener is told.
            useCases = EnumSet.copyOf(mUseCases);
        }
        // With no use case in effect a new listener gets no call at all; onLocationStateRemoved is
        // not sent to it.
        if (listener != null && !useCases.isEmpty()) {
            listener.onLocationStateChanged(Collections.unmodifiableSet(useCases));
        }
    }

    @Override
    public void setLocationUsed(LocationUseCase useCase, boolean used) {
        final LocationStateListener listener;
        final Set<LocationUseCase> useCases;
        synchronized (this) {
            // add returns false for a use case already present and remove for one absent, so
            // calling setLocationUsed(Call, true) twice reports only once.
            boolean changed = used ? mUseCases.add(useCase) : mUseCases.remove(useCase);
            if (!changed) {
                return;
            }
            listener = mListener;
            useCases = EnumSet.copyOf(mUseCases);
        }
        LOG.info("Location %s for %s, now used for %s", used ? "used" : "released", useCase, useCases);
        if (listener == null) {
            return;
        }
        // With Call and Registration in use, releasing Call reports {Registration}; releasing
        // Registration then empties the set and calls onLocationStateRemoved instead.
        if (useCases.isEmpty()) {
            listener.onLocationStateRemoved();
        } else {
            listener.onLocationStateChanged(Collections.unmodifiableSet(useCases));
        }
    }
}
