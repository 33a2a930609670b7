/*
 * Turns taps on notification action buttons into softphone actions: declining an incoming call,
 * hanging up calls, asking to exit the app, replying to a message, and marking messages or missed
 * calls as read. onReceive ignores every action while Instance.preferences is null and otherwise
 * dispatches on the intent action to one of the private handlers. The handlers read their inputs
 * from intent extras (event id, stream keys, notification type, account id and the RemoteInput
 * reply text). They then act through the SDK instance, badge and message services and
 * SoftphoneNotificationHandler. A reply that cannot be sent is reported to the user as a separate
 * simple notification.
 */
package cz.dorvezo.softphone.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.RemoteInput;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Action names that the notification pending intents must carry to reach the matching branch
     * of onReceive; the EXTRA_ constants are the bundle keys the handlers read back.
     */
    public static final String ACTION_DECLINE_INCOMING_CALL = "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL";
    public static final String ACTION_HANG_UP_ONGOING_CALL = "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL";
    public static final String ACTION_MESSAGE_REPLY = "cz.dorvezo.gui.ACTION_MESSAGE_REPLY";
    public static final String ACTION_MESSAGE_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ";
    public static final String ACTION_MISSED_CALL_MARK_AS_READ = "cz.dorvezo.gui.ACTION_MISSED_CALL_MARK_AS_READ";
    /**
     * Key of the parcelable NotificationEmitter.Type naming the notification the action came from;
     * both the missed-call and the reply handlers read it.
     */
    public static final String EXTRA_NOTIFICATION_ID = "cz.dorvezo.gui.EXTRA_NOTIFICATION_ID";
    public static final String EXTRA_MESSAGE_REPLY_TEXT = "cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT";
    public static final String EXTRA_ACCOUNT_ID = "cz.dorvezo.gui.EXTRA_ACCOUNT_ID";
    public static final String ACTION_EXIT_APP_REQUEST = "cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST";
    public static final String ACTION_EXIT_APP_CONFIRMED = "cz.dorvezo.gui.ACTION_EXIT_APP_CONFIRMED";
    public static final String ACTION_EXIT_APP_CANCEL = "cz.dorvezo.gui.ACTION_EXIT_APP_CANCEL";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Instance.preferences == null) {
            return;
        }

        // The first three actions must match exactly, while the last three are matched with
        // contains, so an action string that embeds, for example, ACTION_MESSAGE_REPLY among other
        // text still goes to the reply handler.
        if (intent.getAction().equals(ACTION_DECLINE_INCOMING_CALL)) {
            // Reject the incoming call everywhere.
            final long eventId = intent.getLongExtra("eventId", -1);

            // -1 is the default returned when the intent has no "eventId" extra, and then nothing
            // is rejected; if no current call has that id, the Optional is empty and nothing
            // happens either.
            if (eventId != -1) {
                InstanceExt.Calls.Conferences.filterCallById(eventId).ifPresent(call -> {
                    Instance.Calls.rejectIncomingEverywhere(call, "Notification action click");
                });
            }
        } else if (intent.getAction().equals(ACTION_HANG_UP_ONGOING_CALL)) {
            // Every call in every conference is hung up, not just the one the notification was
            // about.
            InstanceExt.Calls.Conferences.forEachCall((id, call) -> {
                Instance.Calls.hangup(call, "Notification action click");
            });
        } else if (intent.getAction().equals(ACTION_EXIT_APP_REQUEST)) {
            handleExitRequest(context);
        } else if (intent.getAction().contains(ACTION_MESSAGE_REPLY)) {
            handleMessageReply(context, intent);
        } else if (intent.getAction().contains(ACTION_MESSAGE_MARK_AS_READ)) {
            handleMessageRead(intent);
        } else if (intent.getAction().contains(ACTION_MISSED_CALL_MARK_AS_READ)) {
            handleMissedCallRead(intent);
        }
    }

    /**
     * The notification shade is closed before the exit dialog starts so the dialog is not hidden
     * behind it. FLAG_ACTIVITY_NEW_TASK is needed because a receiver context is not an Activity,
     * and the dialog is kept out of the recents list.
     */
    private void handleExitRequest(Context context) {
        closeTray(context);
        final Intent exitIntent = new Intent(context, ExitDialogActivity.class);
        exitIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(exitIntent);
    }

    /**
     * Missed-call dismissal: a tap on the MissedCall summary type clears the whole calls badge,
     * while a single missed-call notification decrements only its account's calls badge, and only
     * when an account id extra is present. The notification is cancelled either way, and the group
     * summary is cancelled once nothing else is left in the group.
     */
    private void handleMissedCallRead(@NonNull final Intent intent) {
        final Bundle carrier = intent.getExtras();
        if (carrier == null) {
            return;
        }

        final NotificationManager notificationManager = (NotificationManager) AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
        Objects.requireNonNull(notificationManager);

        final SoftphoneNotificationHandler handler = Application.getService(SoftphoneNotificationHandler.class);

        final BadgeService badgeService = SDKServices.get(BadgeService.class);
        final NotificationEmitter.Type notificationType = carrier.getParcelable(EXTRA_NOTIFICATION_ID);
        if (notificationType == NotificationType.MissedCall) {
            final String badgeCallsChannel = new BadgeChannel.Calls().getAddress();
            badgeService.clearCount(badgeCallsChannel);
        } else {
            String accountId = carrier.getString(EXTRA_ACCOUNT_ID);
            if (accountId != null) {
                final String badgeAccountCallsChannel = new BadgeChannel.Calls(accountId).getAddress();
                badgeService.decrement(badgeAccountCallsChannel);
            }
        }
        handler.cancelNotificationType(notificationType);

        // Cancel summary if this was the last missed call
        final int remaining = (int) Arrays.stream(notificationManager.getActiveNotifications())
                .filter(sbn -> sbn.getId() != notificationType.getId())
                .filter(sbn -> Objects.equals(sbn.getNotification().getGroup(), SoftphoneNotificationHandler.MISSED_CALLS_GROUP_NAME))
                .count();
        // The just-cancelled notification may still be listed, so it is left out of the count: a
        // count of 1 means only the summary is left in the missed-calls group.
        if (remaining == 1) {
            // Example: the group holds the summary and two missed calls. Dismissing the first call
            // leaves remaining = 2 (summary plus one call), so the summary stays. Dismissing the
            // second leaves remaining = 1, so the summary is cancelled too.
            handler.cancelNotificationType(NotificationType.MissedCall);
        }
    }

    /**
     * Reads "streamKey" as a list of stream keys and marks every one of them read; a missing
     * extras bundle or a missing list makes this a no-op.
     */
    private void handleMessageRead(@NonNull final Intent intent) {
        final Bundle messageHashBundle = intent.getExtras();
        if (messageHashBundle == null) {
            return;
        }

        final ArrayList<String> streamKeys = messageHashBundle.getStringArrayList("streamKey");
        if (streamKeys == null) {
            return;
        }

        final MessageHandler messageHandler = Application.getService(MessageHandler.class);
        messageHandler.markMessagesRead(streamKeys);
    }

    /**
     * Two paths: with no inline reply text, the conversation is opened in HomeActivity. With reply
     * text, the stream is marked read, the text is posted as a new message and the outcome is
     * shown as a notification. Every early exit shows the generic send-failed notification.
     */
    private void handleMessageReply(@NonNull final Context context, @NonNull final Intent intent) {
        final SoftphoneNotificationHandler notificationHandler = Application.getService(SoftphoneNotificationHandler.class);

        final Bundle messageHashBundle = intent.getExtras();
        if (messageHashBundle == null) {
            notifyReplyFailed(context, notificationHandler);
            return;
        }

        final String streamKey = messageHashBundle.getString("streamKey");
        final NotificationEmitter.Type notificationType = messageHashBundle.getParcelable(EXTRA_NOTIFICATION_ID);
        if (streamKey == null || notificationType == null) {
            notifyReplyFailed(context, notificationHandler);
            return;
        }


        // RemoteInput results are null when the intent did not come from an inline reply field,
        // which sends the flow to the open-conversation path.
        final Bundle replyExtras = RemoteInput.getResultsFromIntent(intent);
        final CharSequence reply = replyExtras == null ? null : replyExtras.getCharSequence(EXTRA_MESSAGE_REPLY_TEXT);

        if (reply == null) {
            // The action string together with the "streamKey" extra tells HomeActivity which
            // conversation to show; NEW_TASK is required when starting an activity from a
            // receiver.
            final Intent messagePanelIntent = new Intent(context, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setAction("cz.dorvezo.softphone.MESSAGE")
                    .putExtra("streamKey", streamKey);

            context.startActivity(messagePanelIntent);
        } else {
            // The stream is marked read before it is loaded, so it ends up read even when the load
            // fails below.
            Application.getService(MessageHandler.class).markMessagesRead(streamKey);

            final EventStream stream = EventStream.load(streamKey);

            if (stream == null) {
                notifyReplyFailed(context, notificationHandler);
                return;
            }

            @SuppressWarnings("deprecation")
            final MessageEvent message = new MessageEvent();

            message.setStream(stream);
            message.setBody(reply.toString());
            // A result of 0 means the message was posted. Any other code is turned into a
            // user-facing text, and the message is saved as a draft so the typed reply is kept.
            final int postResult = Instance.Events.post(message);

            String notificationString = AndroidUtil.getResources().getString(R.string.message_sent);
            if (postResult != 0) {
                notificationString = MessageUtil.getMessageForPostResult(postResult);
                Instance.Events.saveDraft(message);
            }

            // The result is posted under the notification type the reply came from, not under
            // BroadcastFail.
            notificationHandler.showSimpleNotificationWithText(context, notificationType, notificationString, R.drawable.ic_message_black_24px);
        }
    }

    /**
     * Shown under the BroadcastFail type with the generic send-failed text whenever the reply
     * cannot even be attempted.
     */
    private void notifyReplyFailed(Context context, SoftphoneNotificationHandler handler) {
        handler.showSimpleNotificationWithText(
                context,
                NotificationType.BroadcastFail,
                AndroidUtil.getResources().getString(R.string.message_send_failed),
                R.drawable.ic_message_black_24px
        );
    }

    static public void closeTray(Context context) {
        // closing system dialogs is only possible until Android 11 (SDK 30)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            // The system broadcast collapses the notification shade and any open system dialogs.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
    }
}
