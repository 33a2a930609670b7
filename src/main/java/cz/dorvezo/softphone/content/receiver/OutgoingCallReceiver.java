package cz.dorvezo.softphone.content.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.util.Util;

/**
 * Catches the phone's outgoing calls (while enabled) and places them through the app with the
 * dial action of the {@code catchNewNativeOutgoingCallAction} setting instead.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {
	private static final Log LOG = new Log(OutgoingCallReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			return;
		}
		final String number = getResultData() != null ? getResultData() : intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		final DialAction action = getApplicableDialAction();
		if (TextUtils.isEmpty(number) || !canReplaceGsmCall(action)) {
			return;
		}
		// Clearing the result data cancels the phone's own call.
		setResultData(null);
		makeCall(action, number);
	}

	/** True while the receiver component is enabled in the package manager. */
	public static boolean isReceiverEnabled() {
		final Context context = AndroidUtil.getContext();
		final int state = context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, OutgoingCallReceiver.class));
		return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}

	public static void enableReceiver() {
		Util.enableComponent(OutgoingCallReceiver.class, true);
	}

	/** The dial action that replaces the phone's outgoing calls, or null when none is set. */
	@Nullable
	public static DialAction getApplicableDialAction() {
		final DialAction action = GuiContext.instance().catchNewNativeOutgoingCallAction.get();
		return DialAction.isEmpty(action) ? null : action;
	}

	/** A call can be taken over only by an action that places a call through the app. */
	public static boolean canReplaceGsmCall(@Nullable DialAction action) {
		return !DialAction.isEmpty(action) && !DialAction.SHOW_GSM_OPTIONS.equals(action)
				&& !DialAction.TEXT.equals(action);
	}

	public static boolean makeCall(@NonNull DialAction action, @NonNull String number) {
		LOG.info("Placing the phone's outgoing call through the app with %s", action);
		return Utils.performCallAction(number, DialActionSet.dialActionSetForDialAction(action), "gsm_replace", null);
	}
}
