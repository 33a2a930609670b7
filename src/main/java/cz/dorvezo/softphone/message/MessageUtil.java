package cz.dorvezo.softphone.message;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.EventStreamActivity;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.event.DeliveryStatus;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;

/**
 * Messaging helpers: which accounts can message, the activation state of hosted messaging,
 * conversation names, message texts and status icons.
 */
public final class MessageUtil {

    private static final Log LOG = new Log(MessageUtil.class);

    /** Values of the GuiContext key messageActivationState; empty means no activation agent. */
    static final String ACTIVATION_ACTIVE = "active";
    static final String ACTIVATION_INACTIVE = "inactive";
    static final String ACTIVATION_AGENT_BUSY = "agentBusy";
    static final String ACTIVATION_DISABLED = "disabled";

    /** Form that lists the people of a conversation. */
    static final String PEOPLE_FORM = "people";

    /** Longest text of a notification line. */
    private static final int ABBREVIATED_LENGTH = 100;

    /** Told the account picked in the account dialog. */
    public interface OnAccountSelected {
        void onAccountSelected(String accountId);
    }

    private MessageUtil() {
    }

    // ---- accounts

    /** The ids of the enabled accounts the engine reports ready for messaging, in account order. */
    public static String[] getAccountIdsReadyForMessaging() {
        List<String> ready = new ArrayList<>();
        String[] accounts = Instance.Registration.getEnabledAccounts();
        if (accounts != null) {
            for (String id : accounts) {
                if (Instance.Registration.readyForMessaging(id))
                    ready.add(id);
            }
        }
        return ready.toArray(new String[0]);
    }

    /** The default account when it is ready for messaging, else the first ready one; null when none is. */
    @Nullable
    public static String getDefaultMessagingAccountId() {
        String[] ready = getAccountIdsReadyForMessaging();
        String defaultId = Instance.Registration.getDefaultAccountId();
        for (String id : ready) {
            if (id.equals(defaultId))
                return id;
        }
        return ready.length > 0 ? ready[0] : null;
    }

    public static boolean isReadyForMessaging() {
        return getAccountIdsReadyForMessaging().length > 0;
    }

    /** The SMS tab shows when some account can message. */
    public static boolean shouldShowSmsTab() {
        return isReadyForMessaging();
    }

    /** Group chats are made through an account that is ready for messaging. */
    public static boolean isGroupChatSupported() {
        return isReadyForMessaging();
    }

    /**
     * A dialog listing the accounts ready for messaging; picking one tells the listener and closes
     * it. The selected account, if given, is checked.
     */
    public static Dialog getMessagingAccountSelectionDialog(@NonNull OnAccountSelected listener, @NonNull Activity activity,
                                                            @NonNull LayoutInflater inflater, @Nullable String selectedAccountId) {
        final String[] ids = getAccountIdsReadyForMessaging();
        final String[] names = new String[ids.length];
        int checked = -1;
        for (int i = 0; i < ids.length; i++) {
            names[i] = Instance.Registration.getAccount(ids[i]).getString("title");
            if (TextUtils.isEmpty(names[i]))
                names[i] = ids[i];
            if (ids[i].equals(selectedAccountId))
                checked = i;
        }
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.select_messaging_account)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onAccountSelected(ids[which]);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }

    // ---- activation of hosted messaging

    private static String getActivationState() {
        String state = GuiContext.instance().messageActivationState.get();
        return state == null ? "" : state;
    }

    @Nullable
    public static String getActivationPageUrl() {
        return GuiContext.instance().messageActivationPageUrl.get();
    }

    public static boolean isActivationAgentAvailable() {
        return !getActivationState().isEmpty();
    }

    public static boolean isActivationStateActive() {
        return ACTIVATION_ACTIVE.equals(getActivationState());
    }

    public static boolean isActivationStateInActive() {
        return ACTIVATION_INACTIVE.equals(getActivationState());
    }

    public static boolean isActivationStateAgentBusy() {
        return ACTIVATION_AGENT_BUSY.equals(getActivationState());
    }

    public static boolean isActivationStateDisabled() {
        return ACTIVATION_DISABLED.equals(getActivationState());
    }

    /**
     * The activation button without an activation page: while the agent is busy it cancels (back
     * to inactive); otherwise the state is only read again by the caller.
     */
    public static void activationButtonClicked() {
        if (isActivationStateAgentBusy())
            GuiContext.instance().messageActivationState.set(ACTIVATION_INACTIVE);
    }

    // ---- streams

    public static boolean isGroup(@Nullable EventStream stream) {
        return stream != null && stream.isGroupStream();
    }

    /** A stream with more than one party. */
    public static boolean isMultiUser(@Nullable EventStream stream) {
        return stream != null && stream.getStreamPartyCount() > 1;
    }

    /**
     * The stream's name attribute for groups; otherwise the parties' names (or readable numbers)
     * joined by commas.
     */
    public static String getChatName(@Nullable EventStream stream) {
        if (stream == null)
            return "";
        String name = stream.getAttribute(EventStream.Attributes.NAME);
        if (!TextUtils.isEmpty(name))
            return name;
        List<String> names = new ArrayList<>();
        for (StreamParty party : stream.getStreamParties()) {
            names.add(getPartyName(party));
        }
        return TextUtils.join(", ", names);
    }

    private static String getPartyName(StreamParty party) {
        if (!TextUtils.isEmpty(party.displayName) && !party.displayName.equals(party.getCurrentTransportUri()))
            return party.displayName;
        return new ResolvedPeerAddress(party.getCurrentTransportUri()).getHumanReadable();
    }

    /** Whether the party has admin rights in its group. */
    public static boolean isAdminOfGroup(@Nullable StreamParty party) {
        return party != null && party.getRights() != null && party.getRights().isAdmin();
    }

    /** Opens the people form of the stream. */
    public static void showPeopleOption(String streamKey) {
        Intent intent = new Intent(AndroidUtil.getContext(), EventStreamActivity.class)
                .putExtra(EventStreamActivity.EXTRA_STREAM_KEY, streamKey)
                .putExtra(FormActivity.EXTRA_FORM_NAME, PEOPLE_FORM)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidUtil.getContext().startActivity(intent);
    }

    // ---- messages

    /** The message body, or its preview text when there is no body; never null. */
    public static String getMessageText(@Nullable MessageEvent event) {
        if (event == null)
            return "";
        String body = event.getBody();
        if (TextUtils.isEmpty(body))
            body = event.getPreviewText();
        return body == null ? "" : body;
    }

    /** A message the engine generated itself: it has no direction. */
    public static boolean isSystemMessage(@Nullable MessageEvent event) {
        return event != null && event.getDirection() == Event.Direction.UNSPECIFIED;
    }

    /** An incoming message newer than the time its stream was last seen. */
    public static boolean isMessageUnread(@Nullable MessageEvent event) {
        if (event == null || event.getDirection() != Event.Direction.INCOMING)
            return false;
        EventStream stream = event.getStream();
        Timestamp lastSeen = stream == null ? null : stream.getLastSeenTimestamp();
        return lastSeen == null || event.getTimestamp().toMilliseconds() > lastSeen.toMilliseconds();
    }

    /**
     * The DeliveryStatus of a sent message: ERROR when sending failed, PENDING while it sends,
     * else the lowest status among its recipients (a group message is read when all read it).
     */
    public static int getMessageStatus(@NonNull MessageEvent event) {
        if (event.isFailed())
            return DeliveryStatus.ERROR;
        if (event.isSending() || event.isInitial())
            return DeliveryStatus.PENDING;
        int count = event.getRemoteUserCount();
        int status = count > 0 ? Integer.MAX_VALUE : DeliveryStatus.SENT;
        for (int i = 0; i < count; i++) {
            RemoteUser user = event.getRemoteUser(i);
            if (user != null)
                status = Math.min(status, user.getDeliveryStatus());
        }
        if (status == Integer.MAX_VALUE || status == DeliveryStatus.UNSPECIFIED)
            status = DeliveryStatus.SENT;
        return status;
    }

    /**
     * Shows the icon of a DeliveryStatus: read in the read colour, any other in the unread colour;
     * no status hides it.
     */
    public static void setMessageStatusIcon(@NonNull ImageView view, int status, int unreadColor, int readColor) {
        int icon;
        switch (status) {
            case DeliveryStatus.PENDING: icon = R.drawable.ic_message_status_pending; break;
            case DeliveryStatus.SENT: icon = R.drawable.ic_message_status_sent; break;
            case DeliveryStatus.DELIVERED: icon = R.drawable.ic_message_status_delivered; break;
            case DeliveryStatus.READ: icon = R.drawable.ic_message_status_read; break;
            case DeliveryStatus.ERROR: icon = R.drawable.ic_message_status_error; break;
            default:
                view.setVisibility(View.GONE);
                return;
        }
        view.setImageResource(icon);
        view.setImageTintList(status == DeliveryStatus.ERROR ? null
                : ColorStateList.valueOf(status == DeliveryStatus.READ ? readColor : unreadColor));
        view.setVisibility(View.VISIBLE);
    }

    /** A delete of the whole message was sent to the server and is not confirmed yet. */
    public static boolean remoteDeleteStarted(@Nullable MessageEvent event) {
        return event != null && event.hasAttribute(MessageEvent.Attributes.MESSAGE_DELETE_SENDING);
    }

    /** A delete of one of the message's attachments was sent to the server and is not confirmed yet. */
    public static boolean remoteAttachmentDeleteStarted(@Nullable MessageEvent event) {
        return event != null && event.hasAttribute(MessageEvent.Attributes.MESSAGE_ATTACHMENT_DELETE_SENDING);
    }

    /** The text shown for the engine's post result (0 = sent). */
    public static String getMessageForPostResult(int result) {
        return AndroidUtil.getResources().getString(result == 0 ? R.string.message_sent : R.string.message_send_failed);
    }

    /**
     * One notification line: "name: text" when the sender is shown, the text alone otherwise;
     * "attachment" for a message with only attachments. Long texts are cut with an ellipsis.
     */
    public static String getAbbreviatedMessage(@NonNull MessageEvent event, boolean showContact) {
        String text = getMessageText(event);
        if (text.isEmpty() && event.getAttachmentCount() > 0)
            text = AndroidUtil.getResources().getString(R.string.message_attachment);
        String name = null;
        if (showContact && event.getRemoteUserCount() > 0) {
            RemoteUser user = event.getRemoteUser(0);
            name = getUserName(user);
        }
        return getAbbreviatedMessage(name, text);
    }

    public static String getAbbreviatedMessage(@Nullable String name, @Nullable String content) {
        String text = content == null ? "" : content.replace('\n', ' ').trim();
        if (text.length() > ABBREVIATED_LENGTH)
            text = text.substring(0, ABBREVIATED_LENGTH - 1) + "\u2026";
        return TextUtils.isEmpty(name) ? text : name + ": " + text;
    }

    /** The name of the event's first remote user, or the readable number when it has no name. */
    public static String getEventAddress(@NonNull Event event) {
        return event.getRemoteUserCount() > 0 ? getUserName(event.getRemoteUser(0)) : "";
    }

    private static String getUserName(@Nullable RemoteUser user) {
        if (user == null)
            return "";
        String name = user.getDisplayName();
        if (!TextUtils.isEmpty(name))
            return name;
        return new ResolvedPeerAddress(user.getTransportUri()).getHumanReadable();
    }
}
