/*
 * Pauses the app's SIP calls while a GSM call is active and lets them resume once the phone goes
 * idle. Phone-state broadcasts drive this, unless the app is not running, call integration is
 * enabled or this app is the call app. The shared flag sAllCallsStopped makes sure the
 * interruption is applied once per GSM call. A setting picks whether calls are held, fed a message
 * or music as microphone input, or held with that message.
 */
package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.call.util.CallUtil;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Receive if GSM calls activity and if yes turn on hold ongoing VoIP calls
 */
public class IncomingGsmCallReceiver extends BroadcastReceiver
{
	private final static Log LOG = new Log(IncomingGsmCallReceiver.class);

	/**
	 * Static, so it is shared by every receiver instance. It is set when the interruption is
	 * applied and cleared on idle, so repeated off-hook broadcasts during one GSM call do nothing
	 * more.
	 */
	protected static boolean sAllCallsStopped = false;

	private static void makeSipCallPossible() {
		sAllCallsStopped = false;
		// Clears the simulated microphone that the "message" or "music" behaviour may have set.
		if (Instance.Calls.isSimulatedMicrophone())
			Instance.Calls.setSimulatedMicrophone(null);
	}

	private static void setAllSipCallsToOnHold()
	{
		sAllCallsStopped = true;
		final String behavior = SoftphoneGuiContext.instance().gsmCallInterruptionBehavior.get();
		// An unrecognised setting value changes no calls, but the flag stays set until idle.
		switch(behavior) {
			case "hold":
				if (Instance.Calls.Conferences.count() > 0)
					Instance.Calls.Conferences.setActive((String) null);
				break;
			case "message":
			case "music":
				InputStream stream = getGsmInterruptionMessageStream();
				if (stream != null) {
					Instance.Calls.setSimulatedMicrophone(stream, false);
				} else {
					Instance.Calls.Conferences.setActive((String) null);
				}
				break;
			case "holdWithMusic":
				InputStream message = getGsmInterruptionMessageStream();
				if (message != null) {
					CallUtil.putOnHoldWithGsmInterruptionMessage(message);
					Instance.Calls.Conferences.setActive((String) null);
				}
				break;
		}
	}

	/**
	 * Prefers the configured file. If none is set or it cannot be opened, it falls back to the
	 * bundled raw resource.
	 */
	private static InputStream getGsmInterruptionMessageStream() {
		InputStream message = null;
		try {
			final File file = SoftphoneGuiContext.instance().gsmInterruptionMessage.get();
			if (file != null) {
				message =  new FileInputStream(file);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// fallback if file was not found
		if (message == null)
		{
			message = AndroidUtil.getResources().openRawResource(R.raw.gsminterruption);
		}
		return message;
	}

	public static boolean isGsmCall()
	{
		return TelecomUtil.hasActiveCall();
	}

	@Override
	public void onReceive(
		Context context,
		Intent intent)
	{
		if (!SoftphoneApplication.isRunning() || AndroidUtil.isCallIntegrationEnabled() || TelecomUtil.isCallApp())
			return;

		final String action = intent.getAction();
		if (action == null)
			return;

		if (action.equals("android.intent.action.PHONE_STATE"))
		{
			int state = TelecomUtil.getActiveCallState();
			// With the "ringing" event selected, ringing counts as off-hook, so the interruption
			// starts before the GSM call is answered.
			if (state == TelephonyManager.CALL_STATE_RINGING
				&& SoftphoneGuiContext.instance().gsmInterruptionEvent.get().equals("ringing"))
				state = TelephonyManager.CALL_STATE_OFFHOOK;//set offhook state to start music if ringing event is selected
			if (state == TelephonyManager.CALL_STATE_IDLE)
			{
				//gsm call ended
				makeSipCallPossible();
				LOG.debug("GSM call ended");
			}
			else if (state == TelephonyManager.CALL_STATE_OFFHOOK)
			{
				if (!sAllCallsStopped)
				{
					setAllSipCallsToOnHold();

					LOG.debug("GSM call detected");
				}
			}
		}
	}
}
