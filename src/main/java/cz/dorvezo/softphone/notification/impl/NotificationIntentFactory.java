package cz.dorvezo.softphone.notification.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.call.util.CallUtil;

/**
 * The intents behind the softphone's notifications.
 */
public final class NotificationIntentFactory {
	private NotificationIntentFactory() {
	}

	/**
	 * What a notification does: the activity opened by a tap, the full-screen intent (incoming
	 * calls) and the broadcast sent when the user removes it. Each may be null.
	 */
	public static final class Intents {
		@Nullable
		public final Intent contentIntent;
		@Nullable
		public final PendingIntent fullScreen;
		@Nullable
		public final Intent delete;

		public Intents(@Nullable Intent content, @Nullable PendingIntent fullScreen, @Nullable Intent delete) {
			this.contentIntent = content;
			this.fullScreen = fullScreen;
			this.delete = delete;
		}
	}

	/** Opens the activity, bringing an existing instance to the front; the action may be null. */
	@NonNull
	public static Intent getIntentForActivity(@NonNull Context context, @NonNull Class<? extends Activity> activity, @Nullable String action) {
		return new Intent(context, activity)
				.setAction(action)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	}

	/** Opens the messages tab on the conversation. */
	@NonNull
	public static Intent getConversationIntent(@NonNull Context context, @NonNull String streamKey) {
		return getIntentForActivity(context, HomeActivity.class, HomeActivity.ACTION_MESSAGE)
				.putExtra("streamKey", streamKey);
	}

	/**
	 * Opens the messages tab; the caller adds the "streamKey" extra when a single conversation is
	 * concerned.
	 */
	@NonNull
	public static Intent getConversationIntent(@NonNull Context context, boolean singleConversation) {
		return getIntentForActivity(context, HomeActivity.class, HomeActivity.ACTION_MESSAGE);
	}

	/** Calls the number back through the home screen. */
	@NonNull
	public static Intent getCallBackIntent(@NonNull Context context, @NonNull String transportUri) {
		final TelecomNumber number = TelecomNumber.parse(Uri.parse(transportUri));
		return getIntentForActivity(context, HomeActivity.class, "cz.dorvezo.softphone.ROUTER_PHONE")
				.putExtra("cz.dorvezo.softphone.ROUTER_PHONE", new Parcelable[]{number, DialAction.AUTO_CALL});
	}

	/** The title of a call notification: the name or number of the other party. */
	@NonNull
	public static String getCallNotificationTitle(@NonNull CallEvent call) {
		return CallUtil.getUserName(call.getRemoteUser());
	}
}
