package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the softphone's notifications.
 */
public final class NotificationFactory {
	private static final int FLAGS = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

	private NotificationFactory() {
	}

	/** Grouping of a notification: the group, its sort key within the group, and whether it is the group's summary. */
	public static final class GroupParams {
		@NonNull
		public final String group;
		@Nullable
		public final String sortKey;
		public final boolean summary;

		public GroupParams(@NonNull String group, @Nullable String sortKey, boolean summary) {
			this.group = group;
			this.sortKey = sortKey;
			this.summary = summary;
		}
	}

	/**
	 * @param number    count shown on the notification; negative for none
	 * @param sound     tone before Android O (from O on the channel's tone plays); null for none
	 * @param onGoing   the user cannot swipe it away
	 * @param alertOnlyOnce updating the notification does not alert again
	 * @param tag       category ("call" makes it a call notification); null for none
	 * @param color     accent colour; -1 for the default
	 * @param contactUri contact the notification is about, for the system's ranking; null for none
	 */
	@NonNull
	public static Notification buildNotificationFromArgumentList(
			@NonNull ChannelManager channelManager,
			@NonNull NotificationIntentFactory.Intents intents,
			@Nullable CharSequence title,
			@Nullable CharSequence text,
			@Nullable CharSequence ticker,
			@Nullable NotificationCompat.Style style,
			@Nullable List<NotificationCompat.Action> actions,
			int number,
			@Nullable Uri sound,
			@Nullable Bitmap largeIcon,
			@DrawableRes int smallIcon,
			boolean onGoing,
			boolean alertOnlyOnce,
			int priority,
			@Nullable String tag,
			@NonNull ChannelIntent channelIntent,
			int color,
			@Nullable GroupParams groupParams,
			@Nullable String contactUri) {
		final Context context = AndroidUtil.getContext();
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelManager.getChannelIdFor(channelIntent))
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setSmallIcon(smallIcon)
				.setOngoing(onGoing)
				.setOnlyAlertOnce(alertOnlyOnce)
				.setAutoCancel(!onGoing)
				.setPriority(priority);
		if (style != null) {
			builder.setStyle(style);
		}
		if (actions != null) {
			for (NotificationCompat.Action action : actions) {
				builder.addAction(action);
			}
		}
		if (number >= 0) {
			builder.setNumber(number);
		}
		if (sound != null) {
			builder.setSound(sound);
		}
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (tag != null) {
			builder.setCategory("call".equals(tag) ? NotificationCompat.CATEGORY_CALL : tag);
		}
		if (color != -1) {
			builder.setColor(color);
		}
		if (groupParams != null) {
			builder.setGroup(groupParams.group).setGroupSummary(groupParams.summary);
			if (groupParams.sortKey != null) {
				builder.setSortKey(groupParams.sortKey);
			}
		}
		if (contactUri != null) {
			builder.addPerson(contactUri);
		}
		if (intents.contentIntent != null) {
			builder.setContentIntent(PendingIntent.getActivity(context, requestCode(intents.contentIntent), intents.contentIntent, FLAGS));
		}
		if (intents.fullScreen != null) {
			builder.setFullScreenIntent(intents.fullScreen, true);
		}
		if (intents.delete != null) {
			builder.setDeleteIntent(PendingIntent.getBroadcast(context, requestCode(intents.delete), intents.delete, FLAGS));
		}
		return builder.build();
	}

	/**
	 * Pending intents that differ only in their extras are one and the same (FLAG_UPDATE_CURRENT
	 * would give every missed call the read intent of the last one), so the extras join the code.
	 */
	private static int requestCode(@NonNull android.content.Intent intent) {
		int code = intent.filterHashCode();
		final android.os.Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				code = 31 * code + java.util.Objects.hashCode(extras.get(key));
			}
		}
		return code;
	}

	/**
	 * The lines of a message in a notification: the text, then one line per attachment. With
	 * {@code multiline} false, the text and attachment count share one line.
	 */
	@NonNull
	public static List<String> buildContentStringForMessage(@Nullable String message, @Nullable List<?> attachments, boolean multiline) {
		final List<String> lines = new ArrayList<>();
		final String text = message == null ? "" : message;
		final int count = attachments == null ? 0 : attachments.size();
		if (count == 0) {
			lines.add(text);
		} else if (multiline) {
			if (!TextUtils.isEmpty(text)) {
				lines.add(text);
			}
			for (int i = 0; i < count; i++) {
				lines.add("\uD83D\uDCCE");
			}
		} else {
			lines.add(TextUtils.isEmpty(text) ? "\uD83D\uDCCE " + count : text + " \uD83D\uDCCE " + count);
		}
		return lines;
	}

	/** A notification with the app name as title whose tap opens the home screen. */
	@NonNull
	public static Notification buildNotificationPointingToHomeActivity(@NonNull Context context, @NonNull ChannelManager channelManager,
			@NonNull String message, @DrawableRes int iconResId) {
		final NotificationIntentFactory.Intents intents = new NotificationIntentFactory.Intents(
				NotificationIntentFactory.getIntentForActivity(context, HomeActivity.class, null), null, null);
		return buildNotificationFromArgumentList(channelManager, intents, AndroidUtil.getApplicationName(), message, message,
				new NotificationCompat.BigTextStyle().bigText(message), null, -1, null, null, iconResId,
				false, true, NotificationCompat.PRIORITY_DEFAULT, null, SoftphoneChannelIntent.Info, -1, null, null);
	}

	/**
	 * A progress notification (for example of a long transfer). A negative progress shows an
	 * indeterminate bar, 0..100 a determinate one.
	 */
	@NonNull
	public static Notification createStatusNotification(@NonNull Context context, @Nullable String title,
			@DrawableRes int statusBarIcon, int progress, boolean autocancel) {
		final ChannelManager channelManager = ChannelManager.create(context);
		return new NotificationCompat.Builder(context, channelManager.getChannelIdFor(SoftphoneChannelIntent.Info))
				.setContentTitle(title)
				.setSmallIcon(statusBarIcon)
				.setAutoCancel(autocancel)
				.setOngoing(!autocancel)
				.setProgress(100, Math.max(progress, 0), progress < 0)
				.build();
	}
}
