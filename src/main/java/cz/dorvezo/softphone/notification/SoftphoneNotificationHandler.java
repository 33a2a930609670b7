/*
 * Declares the application service through which the softphone shows, updates and removes its
 * notifications. These cover incoming, ongoing, held, missed and answered-elsewhere calls, message
 * conversations, voicemail, push alerts, and plain text or status notifications. Slots are passed
 * as NotificationEmitter.Type values, such as the fixed ones in NotificationType. Listeners added
 * here receive each shown notification together with its slot.
 */
package cz.dorvezo.softphone.notification;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

import java.util.List;

/**
 * Runtime service that shows and removes the softphone's call, message, voicemail and push
 * notifications.
 */
public interface SoftphoneNotificationHandler extends Application.Service {
	/**
	 * Fixed strings on the interface, so every implementation and caller uses the same group names
	 * for missed calls and messages.
	 */
	String MISSED_CALLS_GROUP_NAME = "cz.dorvezo.softphone.MISSED_CALLS";
	String MESSAGE_GROUP_NAME = "cz.dorvezo.softphone.MESSAGES";

	/** Told about every notification shown. */
	interface NotificationListener {
		void onShown(@NonNull NotificationEmitter.Type type, @NonNull Notification notification);
	}

	void addListener(@NonNull NotificationListener listener);

	void removeListener(@NonNull NotificationListener listener);

	void showRingingCallNotification(@NonNull CallEvent eventRinging);

	void showCallInProgressNotification(@NonNull CallEvent eventUserVisibleInConferenceInProgress, @NonNull Call.State state);

	void showMissedCallsNotification(@NonNull Context context, @NonNull List<CallEvent> callEvents);

	/**
	 * The caller chooses the slot, for example MessageGeneral, MessageAutoHide or
	 * NotificationType.createDynamic(streamKey), which maps the same key to the same id above the
	 * fixed ids.
	 */
	void showMessageEventNotification(@NonNull MessageEvent eventMostRecent, @NonNull UnreadMessagesInfo unreadInfo, @NonNull NotificationEmitter.Type type);

	void showPushCallNotification(@NonNull String message);

	void showPushCallNotificationWithStyle(@NonNull String message, @Nullable NotificationCompat.Style style);

	void tryShowNotificationForPushAlert(@NonNull PushAlert pushAlert);

	void showSimpleNotificationWithText(@NonNull Context context, @NonNull NotificationEmitter.Type type, @NonNull String message, int iconResId);

	void showCallAnsweredElseWhereNotification(@NonNull CallEvent call);

	void updateVoicemailNotification(@NonNull AccountXml xml, @Nullable Voicemail.Record info);

	void showCallOnHoldNotification();

	/**
	 * Removes one conversation's notification by its stream key, whereas cancelNotificationType
	 * removes whichever slot is passed to it.
	 */
	void cancelMessageNotification(@NonNull String streamKey);

	void cancelAllMessageNotifications();

	void cancelNotificationType(@NonNull NotificationEmitter.Type type);

	void cancelAllNotifications();

	void updateNotificationAttributes();

	/**
	 * The only method here that returns a value, a Notification that is never null; the title may
	 * be null.
	 */
	@NonNull
	Notification createStatusNotification(@NonNull Context context, @Nullable String title, int statusBarIcon, int progress, boolean autocancel);
}
