package cz.dorvezo.softphone.call;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

/**
 * Runtime service that knows whether the user is in a "together" (web) conference, which the
 * conferencing tab reports when it joins and leaves.
 */
public class TogetherStateService extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {
	private static final Log LOG = new Log(TogetherStateService.class);

	private volatile boolean mInConference;

	@Override
	public void onServiceCreated() {
	}

	public void notifyConferenceStarted() {
		LOG.info("Together conference started");
		mInConference = true;
	}

	public void notifyConferenceEnded() {
		LOG.info("Together conference ended");
		mInConference = false;
	}

	public boolean isInConference() {
		return mInConference;
	}
}
