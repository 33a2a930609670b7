package cz.dorvezo.softphone.notification.impl;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.NotificationBroadcastReceiver;
import cz.dorvezo.softphone.call.CallActivity;

import java.util.ArrayList;

/**
 * The buttons of the softphone's notifications. Call buttons carry the call's event id; message
 * buttons the stream keys and the notification type (so the receiver can remove it).
 */
public final class NotificationActionFactory {
	private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	private NotificationActionFactory() {
	}

	/** Request codes must differ between pending intents that differ only in their extras. */
	private static int requestCode(String action, long id) {
		return (action + id).hashCode();
	}

	private static PendingIntent broadcast(Context context, Intent intent, long id) {
		return PendingIntent.getBroadcast(context, requestCode(intent.getAction(), id), intent, FLAGS);
	}

	/** Tags the action with its kind in the "action_type" extra ("mark_read", "reply", "view"). */
	private static NotificationCompat.Action.Builder typed(NotificationCompat.Action.Builder builder, String actionType) {
		final Bundle extras = new Bundle();
		extras.putString("action_type", actionType);
		return builder.addExtras(extras);
	}

	private static Intent receiverIntent(Context context, String action) {
		return new Intent(context, NotificationBroadcastReceiver.class).setAction(action);
	}

	private static NotificationCompat.Action answer(Context context, long callId, boolean video, int titleRes) {
		final PendingIntent pi = PendingIntent.getActivity(context, requestCode("answer" + video + titleRes, callId),
				CallActivity.getIntentForAnswerCall(context, callId, video), FLAGS);
		return new NotificationCompat.Action.Builder(0, context.getString(titleRes), pi).build();
	}

	/** Answers with the media the call offers. */
	public static NotificationCompat.Action createAnswerAction(@NonNull Context context, long callId) {
		return answer(context, callId, false, R.string.answer);
	}

	public static NotificationCompat.Action createAnswerVideoAction(@NonNull Context context, long callId) {
		return answer(context, callId, true, R.string.answer_video);
	}

	public static NotificationCompat.Action createAnswerNoVideoAction(@NonNull Context context, long callId) {
		return answer(context, callId, false, R.string.answer_audio);
	}

	/** Rejects the incoming call everywhere. */
	public static NotificationCompat.Action createDismissAction(@NonNull Context context, long callId) {
		final Intent intent = receiverIntent(context, NotificationBroadcastReceiver.ACTION_DECLINE_INCOMING_CALL)
				.putExtra("eventId", callId);
		return new NotificationCompat.Action.Builder(0, context.getString(R.string.decline), broadcast(context, intent, callId)).build();
	}

	/** Hangs up the calls. */
	public static NotificationCompat.Action createHangupAction(@NonNull Context context, long callId) {
		final Intent intent = receiverIntent(context, NotificationBroadcastReceiver.ACTION_HANG_UP_ONGOING_CALL)
				.putExtra("eventId", callId);
		return new NotificationCompat.Action.Builder(0, context.getString(R.string.hang_up), broadcast(context, intent, callId)).build();
	}

	/** The broadcast that marks a missed call (or all, for the summary) read. */
	@NonNull
	public static Intent createReadMissedCallIntent(@NonNull Context context, @Nullable String accountId, @NonNull NotificationEmitter.Type type) {
		return receiverIntent(context, NotificationBroadcastReceiver.ACTION_MISSED_CALL_MARK_AS_READ)
				.putExtra(NotificationBroadcastReceiver.EXTRA_ACCOUNT_ID, accountId)
				.putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, type);
	}

	/** Marks the missed call read and then opens what the action names (call back, message). */
	public static NotificationCompat.Action createReadMissedCallAction(@NonNull Context context, @NonNull String title,
			@Nullable String accountId, @NonNull NotificationEmitter.Type type,
			@NonNull NotificationActionsDispatcherActivity.ActionIntent actionIntent) {
		final Intent intent = new Intent(context, NotificationActionsDispatcherActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(NotificationActionsDispatcherActivity.EXTRA_BROADCAST, createReadMissedCallIntent(context, accountId, type))
				.putExtra(NotificationActionsDispatcherActivity.EXTRA_ACTION, actionIntent);
		final PendingIntent pi = PendingIntent.getActivity(context, requestCode(title, type.getId()), intent, FLAGS);
		return new NotificationCompat.Action.Builder(0, title, pi).build();
	}

	/** Marks the conversations read. */
	public static NotificationCompat.Action createMarkReadAction(@NonNull Context context, @NonNull ArrayList<String> streamKeys, @NonNull NotificationEmitter.Type type) {
		final Intent intent = receiverIntent(context, NotificationBroadcastReceiver.ACTION_MESSAGE_MARK_AS_READ)
				.putStringArrayListExtra("streamKey", streamKeys)
				.putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, type);
		return typed(new NotificationCompat.Action.Builder(0, context.getString(R.string.mark_read), broadcast(context, intent, type.getId())), "mark_read").build();
	}

	/** Replies from the notification (text typed in the notification). */
	public static NotificationCompat.Action createReplyAction(@NonNull Context context, @NonNull Intent conversationIntent, @NonNull String streamKey, @NonNull NotificationEmitter.Type type) {
		final Intent intent = receiverIntent(context, NotificationBroadcastReceiver.ACTION_MESSAGE_REPLY)
				.putExtra("streamKey", streamKey)
				.putExtra(NotificationBroadcastReceiver.EXTRA_NOTIFICATION_ID, type);
		// The reply text is filled in by the system, so this pending intent must be mutable.
		final PendingIntent pi = PendingIntent.getBroadcast(context, requestCode(streamKey, type.getId()), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		final RemoteInput input = new RemoteInput.Builder(NotificationBroadcastReceiver.EXTRA_MESSAGE_REPLY_TEXT)
				.setLabel(context.getString(R.string.send_message))
				.build();
		return typed(new NotificationCompat.Action.Builder(0, context.getString(R.string.reply), pi), "reply")
				.addRemoteInput(input)
				.build();
	}

	/** Opens the conversation. */
	public static NotificationCompat.Action createMessageViewAction(@NonNull Intent conversationIntent) {
		final Context context = cz.dorvezo.ali.AndroidUtil.getContext();
		final PendingIntent pi = PendingIntent.getActivity(context, requestCode("view" + conversationIntent.getStringExtra("streamKey"), conversationIntent.filterHashCode()),
				conversationIntent, FLAGS);
		return typed(new NotificationCompat.Action.Builder(0, context.getString(R.string.view), pi), "view").build();
	}
}
