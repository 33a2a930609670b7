package cz.dorvezo.softphone.overlay;

import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.service.BaseAlertService;
import cz.dorvezo.softphone.service.VideoService;

/**
 * Runtime service that keeps the floating video window ({@link VideoService}) in step with the
 * controlled call: shown while that call has video and the overlay may be drawn, stopped
 * otherwise.
 */
public class InCallOverlayManager extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {
	private static final Log LOG = new Log(InCallOverlayManager.class);

	private boolean mOverlayActive;

	@Override
	public void onServiceCreated() {
	}

	/** Shows or hides the overlay after the current main-thread work (e.g. a fragment change). */
	public void postShowOverlayMessage() {
		AndroidUtil.handler.post(this::showOrHideOverlay);
	}

	/** Refreshes a shown overlay with the controlled call's current media. */
	public void updateActiveOverlay() {
		if (mOverlayActive) {
			startOverlay();
		}
	}

	private void showOrHideOverlay() {
		final CallEvent call = getService(GuiCallHandler.class).getControlledCall();
		final StreamAvailability video = call != null ? Instance.Calls.isVideoAvailable(call) : null;
		final boolean wanted = video != null && (video.incoming || video.outgoing)
				&& BaseAlertService.hasOverlayPermission();
		if (wanted) {
			startOverlay();
		} else if (mOverlayActive) {
			LOG.debug("Hiding the call overlay");
			stopService(new Intent(this, VideoService.class));
			mOverlayActive = false;
		}
	}

	private void startOverlay() {
		try {
			startService(new Intent(this, VideoService.class));
			mOverlayActive = true;
		} catch (IllegalStateException e) {
			// Background start restrictions: the overlay waits for the next update.
			LOG.warning("Cannot start the call overlay: %s", e);
		}
	}
}
