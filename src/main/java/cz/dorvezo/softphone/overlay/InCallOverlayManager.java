package cz.dorvezo.softphone.overlay;

import android.app.Activity;
import android.content.Intent;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ActivityList;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.service.VideoService;

/**
 * Runtime service that keeps the floating video window ({@link VideoService}) in step with the
 * controlled call: shown while that call has video and no screen of the
 * app is visible (or the visible call screen shows the video call on its audio interface); stopped
 * otherwise. Screens starting and stopping and the controlled call changing re-check it. Without
 * the overlay permission the started service asks for it (once) instead of drawing.
 */
public class InCallOverlayManager extends ServiceManager.RuntimeService<Application.Service> implements Application.Service,
		LifecycleListeners.OnActivityStarted, LifecycleListeners.OnActivityStopped, GuiCallHandler.Listener {
	private static final Log LOG = new Log(InCallOverlayManager.class);

	private boolean mOverlayActive;

	@Override
	public void onServiceCreated() {
	}

	@Override
	public void onServiceStarted() {
		LifecycleTracker.getEventualInstance().onValue(tracker -> tracker.registerLifecycleListener(this));
		getService(GuiCallHandler.class).registerListener(this);
	}

	@Override
	public void onServiceStopped() {
		getService(GuiCallHandler.class).unregisterListener(this);
		if (LifecycleTracker.getEventualInstance().hasValue()) {
			LifecycleTracker.getInstance().unregisterLifecycleListener(this);
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		postShowOverlayMessage();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		postShowOverlayMessage();
	}

	@Override
	public void onControlledCallChanged(CallEvent event, boolean conferenceSelected) {
		postShowOverlayMessage();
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
				&& (!isAppVisible() || callScreenWantsOverlay());
		if (wanted) {
			startOverlay();
		} else if (mOverlayActive) {
			LOG.debug("Hiding the call overlay");
			stopService(new Intent(this, VideoService.class));
			mOverlayActive = false;
		}
	}

	/** True while a screen of the app is started (visible). */
	private static boolean isAppVisible() {
		return LifecycleTracker.getEventualInstance().hasValue()
				&& LifecycleTracker.getInstance().getActivityList().getHighest().ordinal() >= Instance.State.Inactive.ordinal();
	}

	/** True when a visible call screen shows the video call on its audio interface. */
	private static boolean callScreenWantsOverlay() {
		final ActivityList list = LifecycleTracker.getInstance().getActivityList();
		for (Activity activity : list.getActive()) {
			if (activity instanceof CallActivity && ((CallActivity) activity).shouldShowOverlay()) {
				return true;
			}
		}
		for (Activity activity : list.getInactive()) {
			if (activity instanceof CallActivity && ((CallActivity) activity).shouldShowOverlay()) {
				return true;
			}
		}
		return false;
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
