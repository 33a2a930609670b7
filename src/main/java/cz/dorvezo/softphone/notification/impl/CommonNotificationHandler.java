/*
 * Builds and shows the app's Android notifications for ringing and active calls, missed calls,
 * chat messages, meeting chat, voicemail and push alerts, and keeps the notification channels in
 * step with the message tone. Each show method assembles texts, actions and intents, often waits
 * for an avatar from the image loader, passes everything to
 * NotificationFactory.buildNotificationFromArgumentList and hands the result to the emitter under
 * a NotificationEmitter.Type, which is also the key used later for cancelling. onServiceCreated
 * must run before onServiceStarted, and both before any show call, because they create the
 * emitter, channel manager and image loader that every other method relies on. Per-conversation
 * and per-sender types are remembered in two maps so the cancel methods can find them. Push
 * messages carrying a notification request are routed through processNotificationRequest from
 * start until stop.
 */
package cz.dorvezo.softphone.notification.impl;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.O;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import cz.dorvezo.ali.APIUtil;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.filestorage.RecordingsMigrationWorker;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.data.push.DorvezoMessagingMessage;
import cz.dorvezo.libsoftphone.data.push.ActionRequest;
import cz.dorvezo.libsoftphone.data.push.CustomTextMessage;
import cz.dorvezo.libsoftphone.data.push.MessageVariant;
import cz.dorvezo.libsoftphone.data.push.NotificationRequest;
import cz.dorvezo.libsoftphone.data.push.NotificationRequestPriority;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.internal.ContactsUtil;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.ringtone.RingtoneHandler;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.NotificationActionsDispatcherActivity;
import cz.dorvezo.softphone.app.PushAlert;
import cz.dorvezo.softphone.browser.linkupmessaging.LinkupMessagingChannelIntent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.data.ChimeChatMessage;
import cz.dorvezo.softphone.chime.notification.ChimeNotificationHandler;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelFactory;
import cz.dorvezo.softphone.chime.notification.channel.ChimeChannelIntent;
import cz.dorvezo.softphone.chime.notification.channel.LinkupMessagingChannelFactory;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.softphone.message.data.NotificationGroup;
import cz.dorvezo.softphone.message.data.UnreadMessagesInfo;
import cz.dorvezo.softphone.notification.NotificationType;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.channel.ChannelInfo;
import cz.dorvezo.softphone.notification.channel.ChannelIntent;
import cz.dorvezo.softphone.notification.channel.ChannelManager;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelFactory;
import cz.dorvezo.softphone.notification.channel.impl.SoftphoneChannelIntent;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Types;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Runs as a runtime service of the application and implements both the meeting-chat and the
 * softphone notification handler contracts. All state below belongs to one service instance and is
 * set up between onServiceCreated and onServiceStarted.
 */
public class  CommonNotificationHandler extends ServiceManager.RuntimeService<Application.Service> implements
        ChimeNotificationHandler, SoftphoneNotificationHandler {

    private static final Log LOG = new Log(CommonNotificationHandler.class);


    /**
     * Turns a push request's app path into an Intent in processNotificationRequest. It is fetched
     * in onServiceCreated, so push handling depends on that step having run.
     */
    private UrlCommandService mUrlCommandService;
    /**
     * Resource URI for empty.wav inside this package, built in onServiceCreated from the package
     * name. The call-on-hold notification passes it as its sound, and nothing else in this class
     * uses it.
     */
    private Uri mDummySound;
    /**
     * Maps a meeting-chat sender account id to the dynamic type its grouped notification was shown
     * under. The meeting-chat show method clears and refills it on API 24 and above, and the
     * matching cancel-all method reads it. Below API 24 it stays empty.
     */
    private final HashMap<String, NotificationEmitter.Type> mChimeMessageNotificationGroupsTypes = new HashMap<>();
    /**
     * Maps a conversation stream key to the dynamic type of its per-conversation notification. It
     * is cleared and refilled on every message event on API 24 and above, so it only holds the
     * conversations of the latest unread snapshot. cancelMessageNotification relies on it to find
     * what to hide and to tell when the last conversation is gone.
     */
    private final HashMap<String, NotificationEmitter.Type> mMessageNotificationGroupsTypes = new HashMap<>();
    /**
     * Observers told about each emitted notification through the default emitter's onEmitted
     * callback. Because this is a HashSet, adding the same listener twice keeps one entry.
     * onServiceStopped clears it.
     */
    private final Set<NotificationListener> mListeners = new HashSet<>();
    /**
     * Loads avatars asynchronously. It is created in onServiceStarted, not onServiceCreated, so
     * call and message notifications need the service to be started.
     */
    private ImageLoader mImageLoader;
    /**
     * Pixel size read from the stream icon dimension. It is used for the generated default avatar
     * bitmaps drawn when no contact picture loads.
     */
    private int mNotificationIconSize;
    /**
     * Collects the disposables created at start, namely the context-created registration and the
     * push listener unregistration, so that one dispose call in onServiceStopped releases them
     * all.
     */
    private final DisposableHolder mDisposableHolder = new DisposableHolder();
    /**
     * Shows and hides notifications by type. Every show and cancel path in this class ends in a
     * call on this object.
     */
    private NotificationEmitter mEmitter;
    /**
     * Creates, looks up and edits notification channels. It is passed into every
     * NotificationFactory build call and is used directly for channel registration and edits on
     * API 26 and above.
     */
    private ChannelManager mChannelManager;

    //
    // Factories
    //

    @Nullable
    private Supplier<NotificationEmitter> mEmitterFactory;
    @Nullable
    private Supplier<ChannelManager> mChannelManagerFactory;
    @Nullable
    private Supplier<ImageLoader> mImageLoaderFactory;

    /**
     * Uses the injected supplier when one is set. Otherwise it builds the default emitter, whose
     * callback maps integer ids back to types through NotificationType.createFromId and hands each
     * emitted notification to every listener.
     */
    private NotificationEmitter createNotificationEmitter() {
        if (mEmitterFactory != null) {
            return mEmitterFactory.get();
        }

        return NotificationEmitter.create(this, new NotificationEmitter.Callback() {
            @Override
            public @NonNull NotificationEmitter.Type resolveType(int id) {
                return NotificationType.createFromId(id);
            }

            @Override
            public void onEmitted(@NonNull NotificationEmitter.Type type, @NonNull Notification notification) {
                // Every registered listener receives the same type and Notification object. With
                // no listeners registered, nothing happens.
                mListeners.stream().forEach(listener -> listener.onShown(type, notification));
            }
        });
    }

    private ChannelManager createChannelManager() {
        if (mChannelManagerFactory != null) {
            return mChannelManagerFactory.get();
        }

        return ChannelManager.create(this);
    }

    private ImageLoader createImageLoader() {
        if (mImageLoaderFactory != null) {
            return mImageLoaderFactory.get();
        }

        return ImageLoader.create(this);
    }

    /**
     * The setters only store the supplier and recreate nothing. The emitter and channel manager
     * suppliers must be set before onServiceCreated, and the image loader supplier before
     * onServiceStarted. A supplier set later is ignored, because the instance already built stays
     * in use.
     */
    public void setNotificationEmitterFactory(@NonNull Supplier<NotificationEmitter> factory) {
        mEmitterFactory = factory;
    }

    public void setChannelManagerFactory(@NonNull Supplier<ChannelManager> factory) {
        mChannelManagerFactory = factory;
    }

    public void setImageLoaderFactory(@NonNull Supplier<ImageLoader> factory) {
        mImageLoaderFactory = factory;
    }

    //
    // Creation
    //

    @MainThread
    @Override
    public void onServiceCreated() {
        // All four fields must be set before onServiceStarted, because that method immediately
        // calls hideAll on the emitter and edits channels through the manager.
        mUrlCommandService = getService(UrlCommandService.class);
        mEmitter = createNotificationEmitter();
        mChannelManager = createChannelManager();
        mDummySound = Uri.parse(String.format(Locale.ROOT, "android.resource://%s/empty.wav", getPackageName()));
    }

    //
    // Start
    //

    @Override
    public void onServiceStarted() {
        // Clears every notification the emitter tracks before anything new is posted during this
        // run.
        mEmitter.hideAll();

        // Channels exist only from API 26. Below that, sound and priority are set on each
        // notification instead. The two persistent ids are added before the editable channel set
        // is written.
        if (SDK_INT >= O) {
            mChannelManager.addPersistentChannel("SDKForegroundServiceRepository");
            mChannelManager.addPersistentChannel(RecordingsMigrationWorker.NOTIFICATION_CHANNEL_ID);
            registerNotificationChannels();
        }

        // Push handling is hooked in only once the application context exists. Both the
        // registration handle and a runnable that unregisters the push listener go into
        // mDisposableHolder, so onServiceStopped undoes both.
        mDisposableHolder.add(Application.instance()
                .registerOnContextCreatedListener(() -> {
                    Application.listeners.register(mOnPushMessageArrived);
                    mDisposableHolder.add(Disposable.fromRunnable(() -> Application.listeners.unregister(mOnPushMessageArrived)));
                }));

        // Created after the push hook. Nothing on the push path uses the image loader, but every
        // call and chat message notification does.
        mImageLoader = createImageLoader();
        mNotificationIconSize = AndroidUtil.getDimension(R.dimen.dimen_stream_icon);
    }

    @Override
    public void addListener(@NonNull NotificationListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeListener(@NonNull NotificationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Turns a push NotificationRequest into a general message notification. A High request
     * priority maps to PRIORITY_HIGH and anything else to PRIORITY_DEFAULT. On API 26 and above
     * the heads-up behaviour is also written to the channel by updateChannel before the
     * notification is built.
     */
    private void processNotificationRequest(@Nullable NotificationRequest notification) {
        if (notification == null) {
            return;
        }

        int priority = (notification.getPriority() == NotificationRequestPriority.High
                ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT);

        // The Optional chain goes from app path to Uri, then to URL command, then to Intent. If
        // the request has no action, or any step yields null, the chain is empty and null is
        // passed as the first intent.
        Intent action = notification.getAction()
                .map(ActionRequest::getAppPath)
                .map(Uri::parse)
                .map(UrlCommandService.URLCommand::fromUri)
                .map(mUrlCommandService::createIntentForCommand)
                .orElse(null);

        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(action, null, null);

        // Below API 26 the message tone is set on the notification itself. From API 26 on this
        // stays null and the channel's sound applies instead. A tone set to silent also gives null
        // here.
        Uri sound = null;
        if (SDK_INT < O) {
            sound = getMessageNotificationTone();
        }

        // Uses the push-messaging channel intent rather than SoftphoneChannelIntent.Message, so
        // push requests follow that channel's sound and heads-up settings.
        var channelIntent = LinkupMessagingChannelIntent.Message;
        // Wrapped in APIUtil.ifAPI with O, matching the @RequiresApi(O) on updateChannel. The edit
        // happens before the build, so the notification goes to the channel as just adjusted.
        APIUtil.ifAPI(O, () -> updateChannel(channelIntent, notification));

        // The positional arguments follow the order labelled in showMessageNotification: request
        // title and message, no content text, style or actions, number 0, the pre-O sound, no
        // large icon, not ongoing, alert only once, the mapped priority, no tag, count -1, and no
        // group or contact lookup.
        Notification messageNotification = NotificationFactory
                .buildNotificationFromArgumentList(
                        mChannelManager,
                        intents,
                        notification.getTitle().orElse(null),
                        notification.getMessage().orElse(null),
                        /* contentText */ null,
                        /* style */null,
                        /* actions */ null,
                        0,
                        sound,
                        null,
                        R.drawable.ic_notification_message,
                        false,
                        true,
                        priority,
                        null /* tag */,
                        channelIntent,
                        -1,
                        null,
                        /* contact uri */ null);

        // Every push request uses the fixed MessageGeneral type. This is the same type that
        // cancelMessageNotification and cancelAllMessageNotifications hide.
        showNotificationType(NotificationType.MessageGeneral, messageNotification);
    }

    @RequiresApi(O)
    private void updateChannel(@NonNull ChannelIntent intent, @NonNull NotificationRequest notificationRequest) {
        // Runs inside a channel edit. It reads the current channel for the intent and, unless the
        // channel is silent, passes the High-priority flag to headsUp. A silent channel is written
        // back unchanged, so a request never changes its heads-up setting.
        mChannelManager.edit(channelEditor -> {
            ChannelInfo channelInfo = mChannelManager.requireChannelFor(intent);
            if (!SoftphoneChannelFactory.Companion.isSilent(channelInfo)) {
                boolean isHighPriority = notificationRequest.getPriority() == NotificationRequestPriority.High;
                channelInfo = SoftphoneChannelFactory.Companion.headsUp(channelInfo, isHighPriority);
            }
            channelEditor.updateChannel(intent, channelInfo);
        });
    }

    @Override
    public void showRingingCallNotification(@NonNull CallEvent eventRinging) {
        // Only a call still in IncomingRinging gets this notification. The state is not checked
        // again when the avatar callback later builds it.
        if (Instance.Calls.getState(eventRinging) != Call.State.IncomingRinging) {
            return;
        }
        Context context = AndroidUtil.getContext();
        // The Diversion attribute, when present, becomes the name shown beside the description and
        // takes precedence over the account hint.
        final String remoteDisplayName = eventRinging.getAttribute("Diversion");
        int textRes = R.string.notification_call_incoming;
        if (Instance.Calls.offersIncomingVideo(eventRinging)) {
            textRes = R.string.notification_call_incoming_video;
        }
        final String descrText = AndroidUtil.getResources().getString(textRes);

        // The first match wins: the diversion value, then the account hint, then the bare
        // description. For example, with no diversion and the hint work, notification_bullet is
        // formatted with the incoming-call text and work.
        String bullet;
        if (!TextUtils.isEmpty(remoteDisplayName)) {
            bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, remoteDisplayName);
        } else if (!eventRinging.getAccountHint().isEmpty()) {
            bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, eventRinging.getAccountHint());
        } else {
            bullet = descrText;
        }

        // Copied to a final local because the avatar lambda can only capture effectively final
        // variables, and bullet is assigned in several branches.
        final String text = bullet;

        final long callId = eventRinging.getEventId();
        StreamParty party = eventRinging.getRemoteUser().toStreamParty();
        String transportUri = party.getCurrentTransportUri();

        // A video offer gets two answer buttons, with and without video, followed by dismiss,
        // giving three actions. Audio-only calls get answer and dismiss. Each action carries the
        // call's event id.
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
        if (Instance.Calls.offersIncomingVideo(eventRinging)) {
            actions.add(NotificationActionFactory.createAnswerVideoAction(context, callId));
            actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, callId));
        } else {
            actions.add(NotificationActionFactory.createAnswerAction(context, callId));
        }
        actions.add(NotificationActionFactory.createDismissAction(context, callId));

        // The event id also travels as the eventId extra on the content intent to CallActivity.
        final Bundle b = new Bundle();
        b.putLong("eventId", callId);

        // Full-screen intent for the ringing screen. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with request code 0 for the same intent, so an older one is not reused.
        // From API 31 a mutability flag is mandatory, and FLAG_IMMUTABLE provides it.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                AndroidUtil.getContext(),
                0,
                CallActivity.getCallActivityIntent(AndroidUtil.getContext()),
                android.app.PendingIntent.FLAG_CANCEL_CURRENT |
                        android.app.PendingIntent.FLAG_IMMUTABLE);

        // The intent slots hold the CallActivity content intent with the eventId extra, then the
        // full-screen intent; the third slot is empty.
        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                context, CallActivity.class, Intent.ACTION_MAIN).putExtras(b),
                        fullScreenIntent,
                        null);

        // The notification is built and shown only inside the avatar callback. It appears once
        // loading finishes, not when this method returns.
        mImageLoader.loadNotificationAvatar(party, false, avatarBitmap -> {
            Bitmap drawBitmap = avatarBitmap;
            // With no picture, a default bitmap is drawn from the transport URI at
            // mNotificationIconSize.
            if (avatarBitmap == null) {
                drawBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri,
                        party.getCurrentTransportUri(), mNotificationIconSize);
            }

            // A contact lookup URI is attached only when the party resolves to an address-book
            // contact. Any other source passes null.
            String lookupUri = null;
            if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
                lookupUri = ContactsUtil.getLookupUri(party.contactId.id);
            }

            // Built with the title from getCallNotificationTitle and the bullet as both message
            // and content text. It is ongoing, alerts once, has high priority and the tag call,
            // and goes to the incoming-call channel.
            var callNotification = NotificationFactory.buildNotificationFromArgumentList(
                    mChannelManager, intents,
                    NotificationIntentFactory.getCallNotificationTitle(eventRinging),
                    text,
                    text,
                    null,
                    actions,
                    0,
                    null,
                    drawBitmap,
                    R.drawable.ic_notification_call,
                    true,
                    true,
                    NotificationCompat.PRIORITY_HIGH,
                    "call",
                    SoftphoneChannelIntent.CallIncoming,
                    -1,
                    null,
                    lookupUri);

            showNotificationType(NotificationType.CallIncoming, callNotification);
        });
    }

    @Override
    public void showCallInProgressNotification(@NonNull CallEvent eventUserVisibleInConferenceInProgress, @NonNull Call.State state) {
        Context context = AndroidUtil.getContext();

        int iconRes = R.drawable.ic_notification_call;
        boolean ongoing;
        NotificationEmitter.Type type = NotificationType.CallInProgress;
        String callerName;
        StreamParty party = eventUserVisibleInConferenceInProgress.getRemoteUser().toStreamParty();
        String transportUri = party.getCurrentTransportUri();
        Bundle extraBundle = new Bundle();
        String tag = null;
        ChannelIntent channelIntent = SoftphoneChannelIntent.CallInProgress;

        ArrayList<NotificationCompat.Action> actions;
        String descrText;
        String bullet;
        int priority;
        String displayName = eventUserVisibleInConferenceInProgress.getAttribute("Diversion");

        switch (state) {
            // Outgoing call: not ongoing, default priority and a single hang-up action. The
            // diversion name is shown only when the account has the diversion header setting
            // enabled. Otherwise the account hint is used, and failing that the outgoing-call text
            // alone.
            case Trying:
                ongoing = false;
                descrText = context.getString(R.string.outgoing_call);
                if (!TextUtils.isEmpty(displayName) && AccountUtil.isAccountLevelDiversionHeaderEnabled(
                        eventUserVisibleInConferenceInProgress.getAccountId()
                )) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, displayName);
                } else if (!eventUserVisibleInConferenceInProgress.getAccountHint().isEmpty()) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, eventUserVisibleInConferenceInProgress.getAccountHint());
                } else {
                    bullet = descrText;
                }
                callerName = NotificationIntentFactory.getCallNotificationTitle(eventUserVisibleInConferenceInProgress);
                actions = new ArrayList<>();
                actions.add(NotificationActionFactory.createHangupAction(context, eventUserVisibleInConferenceInProgress.getEventId()));
                priority = NotificationCompat.PRIORITY_DEFAULT;
                break;
            // Repeats the text and action rules of showRingingCallNotification, but posts to the
            // CallInProgress channel under the CallIncoming type, ongoing, with high priority, the
            // tag call and the eventId extra. Here the Diversion name is used without the account
            // setting check.
            case IncomingRinging:
                int textRes = R.string.notification_call_incoming;
                if (Instance.Calls.offersIncomingVideo(eventUserVisibleInConferenceInProgress)) {
                    textRes = R.string.notification_call_incoming_video;
                }
                descrText = AndroidUtil.getResources().getString(textRes);

                if (!TextUtils.isEmpty(displayName)) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, displayName);
                } else if (!eventUserVisibleInConferenceInProgress.getAccountHint().isEmpty()) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, descrText, eventUserVisibleInConferenceInProgress.getAccountHint());
                } else {
                    bullet = descrText;
                }
                callerName = NotificationIntentFactory.getCallNotificationTitle(eventUserVisibleInConferenceInProgress);

                type = NotificationType.CallIncoming;
                ongoing = true;
                actions = new ArrayList<>();
                long callId = eventUserVisibleInConferenceInProgress.getEventId();
                extraBundle.putLong("eventId", callId);
                if (Instance.Calls.offersIncomingVideo(eventUserVisibleInConferenceInProgress)) {
                    actions.add(NotificationActionFactory.createAnswerVideoAction(context, callId));
                    actions.add(NotificationActionFactory.createAnswerNoVideoAction(context, callId));
                } else {
                    actions.add(NotificationActionFactory.createAnswerAction(context, callId));
                }

                actions.add(NotificationActionFactory.createDismissAction(context, callId));
                tag = "call";
                priority = NotificationCompat.PRIORITY_HIGH;
                break;
            // Established: ongoing, default priority and a hang-up action. bullet starts as the
            // progress text and is only wrapped when a name or hint exists, so no separate
            // description variable is needed.
            case Established:
                ongoing = true;

                bullet = context.getString(R.string.notification_call_progress);
                if (!TextUtils.isEmpty(displayName)) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, bullet, displayName);
                } else if (!eventUserVisibleInConferenceInProgress.getAccountHint().isEmpty()) {
                    bullet = AndroidUtil.getResources().getString(R.string.notification_bullet, bullet, eventUserVisibleInConferenceInProgress.getAccountHint());
                }

                callerName = NotificationIntentFactory.getCallNotificationTitle(eventUserVisibleInConferenceInProgress);
                actions = new ArrayList<>();
                actions.add(NotificationActionFactory.createHangupAction(context, eventUserVisibleInConferenceInProgress.getEventId()));

                priority = NotificationCompat.PRIORITY_DEFAULT;
                break;
            // States outside the three handled ones show nothing and leave any existing call
            // notification in place.
            default:
                return;
        }

        // extraBundle is empty except in the ringing case, where it carries eventId.
        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                context, CallActivity.class, Intent.ACTION_MAIN).putExtras(extraBundle),
                        null,
                        null);
        // The switch assigns these variables in branches, so they are not effectively final. These
        // copies let the avatar lambda capture them.
        final String bullet1 = bullet;
        final String callerName1 = callerName;
        final int iconRes1 = iconRes;
        final boolean ongoing1 = ongoing;
        final int priority1 = priority;
        final String tag1 = tag;
        final NotificationEmitter.Type type1 = type;
        // As on the ringing path, the notification is built only after the avatar arrives.
        mImageLoader.loadNotificationAvatar(party, false, avatarBitmap -> {
            Bitmap drawBitmap = avatarBitmap;
            if (avatarBitmap == null) {
                drawBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri, party.getCurrentTransportUri(), mNotificationIconSize);
            }

            String lookupUri = null;
            if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
                lookupUri = ContactsUtil.getLookupUri(party.contactId.id);
            }

            var callNotification = NotificationFactory.buildNotificationFromArgumentList(
                    mChannelManager, intents,
                    callerName1,
                    bullet1,
                    bullet1,
                    null,
                    actions,
                    0,
                    null,
                    drawBitmap,
                    iconRes1,
                    true,
                    ongoing1,
                    priority1,
                    tag1,
                    channelIntent,
                    -1,
                    null,
                    lookupUri);
            showNotificationType(type1, callNotification);
        });
    }

    @Override
    public void showMissedCallsNotification(@NonNull Context context, @NonNull List<CallEvent> callEvents) {
        // An empty list shows nothing and leaves existing missed-call notifications as they are.
        if (callEvents.isEmpty()) {
            return;
        }

        // GROUP SUMMARY

        NotificationEmitter.Type overviewNotificationType = NotificationType.MissedCall;
        // Summary intents: the content intent opens HomeActivity with the missed-call action. The
        // third slot holds a read-missed-call intent with no account id for the summary type.
        NotificationIntentFactory.Intents overviewIntents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                context, HomeActivity.class, "cz.dorvezo.softphone.MISSED_CALL"),
                        null,
                        NotificationActionFactory.createReadMissedCallIntent(
                                context, null, overviewNotificationType));

        // Group summary (third argument true) for the missed-calls group, with no sort key.
        NotificationFactory.GroupParams params =
                new NotificationFactory.GroupParams(MISSED_CALLS_GROUP_NAME, null, true);

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String text = null;

        // Android 6 and lower
        if (SDK_INT < Build.VERSION_CODES.N) {
            // Before API 24 there are no bundled child notifications, so the summary text carries
            // a count instead, taken from the calls badge. For example, a badge of 3 gives the
            // plural string for three missed calls. From API 24 the text stays null.
            BadgeChannel callsChannel = new BadgeChannel.Calls();
            int missedCalls = SDKServices.get(BadgeService.class).getBadgeCount(callsChannel.getAddress());
            text = context.getResources().getQuantityString(R.plurals.lbl_missed_calls, missedCalls, missedCalls);
        }

        // The summary uses an empty InboxStyle, the application name as both title and content
        // text, and number -1.
        Notification summaryMissedCallNotification =
                NotificationFactory.buildNotificationFromArgumentList(
                        mChannelManager,
                        overviewIntents,
                        AndroidUtil.getApplicationName(),
                        text,
                        AndroidUtil.getApplicationName(),
                        inboxStyle,
                        null,
                        -1,
                        null,
                        null,
                        R.drawable.ic_notification_call_missed,
                        /* onGoing */ false,
                        /* alertOnlyOnce */ true,
                        NotificationCompat.PRIORITY_DEFAULT,
                        null,
                        SoftphoneChannelIntent.CallMissed,
                        -1,
                        params,
                        null);

        // The summary is posted first under the fixed MissedCall type, whatever the number of
        // events.
        showNotificationType(NotificationType.MissedCall, summaryMissedCallNotification);

        // Android 6 and lower
        if (SDK_INT < Build.VERSION_CODES.N) {
            // Devices below API 24 get only the summary.
            return;
        }

        // GROUP CONTENT

        callEvents.stream().forEach(event -> {
            // One child notification is built per event, in list order. The party's address
            // becomes the child's title.
            String message = MessageUtil.getEventAddress(event);

            String transportUri = event.getRemoteUser().getTransportUri();
            // A null transport URI or account id throws NullPointerException here and stops the
            // forEach. Children for the remaining events are then not posted, although the summary
            // already was.
            Objects.requireNonNull(transportUri);

            StreamParty party = event.getRemoteUser().toStreamParty();

            // Each child gets a dynamic type keyed by its event id, so different missed calls keep
            // separate types, while the same event id always maps to the same type.
            NotificationEmitter.Type type = NotificationType.createDynamic(String.valueOf(event.getEventId()));
            String accountId = event.getAccountId();
            Objects.requireNonNull(accountId);

            NotificationIntentFactory.Intents intents =
                    new NotificationIntentFactory.Intents(
                            NotificationIntentFactory.getIntentForActivity(
                                    context, HomeActivity.class, "cz.dorvezo.softphone.MISSED_CALL"),
                            null,
                            NotificationActionFactory.createReadMissedCallIntent(context, accountId, type));

            // Child group parameters: not a summary, sorted by the event timestamp text.
            NotificationFactory.GroupParams p =
                    new NotificationFactory.GroupParams(MISSED_CALLS_GROUP_NAME, String.valueOf(event.getTimestamp().value), false);

            // Both buttons go through createReadMissedCallAction with the account and the child's
            // type, wrapping an activity launch. One calls back the transport URI; the other opens
            // the single conversation with the party.
            List<NotificationCompat.Action> actions = new ArrayList<>();
            actions.add(NotificationActionFactory.createReadMissedCallAction(
                    context,
                    context.getString(R.string.call_back),
                    accountId,
                    type,
                    new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(
                            NotificationIntentFactory.getCallBackIntent(context, transportUri))));

            actions.add(NotificationActionFactory.createReadMissedCallAction(
                    context,
                    context.getString(R.string.send_message),
                    accountId,
                    type,
                    new NotificationActionsDispatcherActivity.ActionIntent.ActivityIntent(
                            NotificationIntentFactory.getConversationIntent(
                                context, EventStream.getSingle(party, true).key))));

            // Each child is posted from its own avatar callback, once that load completes, so
            // children can appear after the summary.
            mImageLoader.loadNotificationAvatar(party, false, avatarBitmap -> {
                Bitmap drawBitmap = avatarBitmap;
                if (avatarBitmap == null) {
                    drawBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri, transportUri, mNotificationIconSize);
                }

                Notification notification =
                        NotificationFactory.buildNotificationFromArgumentList(
                                mChannelManager,
                                intents,
                                message,
                                context.getString(R.string.missed_call),
                                AndroidUtil.getApplicationName(),
                                null,
                                actions,
                                -1,
                                null,
                                drawBitmap,
                                R.drawable.ic_notification_call_missed,
                                /* onGoing */ false,
                                /* alertOnlyOnce */ true,
                                NotificationCompat.PRIORITY_DEFAULT,
                                null,
                                SoftphoneChannelIntent.CallMissed,
                                -1,
                                p,
                                /* contact uri */ null);

                showNotificationType(type, notification);
            });
        });
    }

    //
    // Messages
    //

    @Override
    public void showMessageEventNotification(
            @NonNull MessageEvent eventMostRecent,
            @NonNull UnreadMessagesInfo unreadInfo,
            @NonNull NotificationEmitter.Type type) {
        // The stream's notify attribute, read as a boolean that defaults to true, can switch
        // notifications off for that stream. In that case nothing is shown or cancelled.
        if (!Types.toBool(eventMostRecent.getStream().getAttribute("notify"), true)) {
            return;
        }

        final Context context = AndroidUtil.getContext();
        final String accountId = eventMostRecent.getAccountId();
        final NotificationCompat.InboxStyle summaryNotification = new NotificationCompat.InboxStyle();
        final StreamParty party = eventMostRecent.getRemoteUser(0).toStreamParty();
        final String transportUri = party.getCurrentTransportUri();
        boolean showContact = false;
        String title;
        String text;

        // The title and summary text depend on how the unread messages are spread. For example, 5
        // unread across 2 conversations gives the application name as title and
        // lbl_msg_conversation formatted with 5 and 2. Three unread in one conversation gives the
        // chat name and the plural for 3.
        boolean hasMultipleConversations = unreadInfo.getConversationCount() > 1;
        int unreadCount = unreadInfo.getUnreadMessageList().size();

        if (hasMultipleConversations) {
            showContact = true;
            title = AndroidUtil.getApplicationName();
            text = AndroidUtil.getResources().getString(
                    R.string.lbl_msg_conversation,
                    unreadCount,
                    unreadInfo.getConversationCount());
        } else {
            title = MessageUtil.getChatName(eventMostRecent.getStream());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // On API 23 and lower the application name is the title and each line names its sender
                showContact = true;
                title = AndroidUtil.getApplicationName();
            }
            text = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, unreadCount, unreadCount);
        }

        // The conversation intent is told whether exactly one conversation is unread. In that case
        // it later receives a streamKey extra.
        var factoryIntent = NotificationIntentFactory.getConversationIntent(context, unreadInfo.isOnlyOneConversationUnread());
        var factoryActions = new ArrayList<NotificationCompat.Action>();

        int priority = NotificationCompat.PRIORITY_DEFAULT;

        // MessageAutoHide notifications keep default priority and get no actions. Any other type
        // gets high priority and a mark-read action over the stream keys of every unread message,
        // duplicates included. It also gets either a reply to the single conversation or a view
        // action when several conversations are unread.
        if (type != NotificationType.MessageAutoHide) {
            priority = NotificationCompat.PRIORITY_HIGH;

            final ArrayList<String> streamKeysRequest = new ArrayList<>();
            for (MessageEvent event : unreadInfo.getUnreadMessageList()) {
                streamKeysRequest.add(event.getStreamKey());
            }

            factoryActions.add(NotificationActionFactory.createMarkReadAction(context, streamKeysRequest, type));
            if (unreadInfo.isOnlyOneConversationUnread()) {
                factoryIntent.putExtra("streamKey", eventMostRecent.getStreamKey());
                factoryActions.add(NotificationActionFactory.createReplyAction(context, factoryIntent, eventMostRecent.getStreamKey(), type));
            } else {
                factoryActions.add(NotificationActionFactory.createMessageViewAction(factoryIntent));
            }
        }

        boolean allowedToShowNotification = Types.toBool(eventMostRecent.getStream().getAttribute("vibrate"), true);

        //multiple content notification
        LinkedHashMap<String, NotificationGroup> allGroupNotification = new LinkedHashMap<>();
        // A single pass over the unread messages fills two things. On API 24 and above it builds a
        // per-stream NotificationGroup, kept in insertion order so groups follow first appearance.
        // It always adds the summary inbox lines.
        List<MessageEvent> message = unreadInfo.getUnreadMessageList();
        for (int i = 0; i < message.size(); i++) {
            MessageEvent currentEvent = message.get(i);
            List<MessageVariant.DorvezoAttachment> attachmentsVariant = null;
            // Attachments are copied into a list only when the message has some. Otherwise
            // attachmentsVariant stays null.
            if (currentEvent.getAttachmentCount() > 0) {
                //proceed attachment
                attachmentsVariant = new ArrayList<>();
                for (int x = 0; x < currentEvent.getAttachmentCount(); x++) {
                    MessageVariant.DorvezoAttachment attach = currentEvent.getAttachmentAt(x);
                    attachmentsVariant.add(attach);
                }
            }
            String currentMessage;
            // Per-conversation lines never name the sender (false), because each group already
            // belongs to one chat.
            if (SDK_INT >= Build.VERSION_CODES.N) {
                currentMessage = MessageUtil.getAbbreviatedMessage(currentEvent, false);
                final String streamKey = currentEvent.getStreamKey();
                final String contactName = MessageUtil.getChatName(currentEvent.getStream());
                // The first message of a stream creates its group, with the chat name as title and
                // the first content line as text. Later messages of that stream only increment the
                // group's count.
                if (!allGroupNotification.containsKey(streamKey)) {
                    final StreamParty localParty = currentEvent.getRemoteUser(0).toStreamParty();
                    NotificationCompat.InboxStyle currentStyle = new NotificationCompat.InboxStyle();
                    final NotificationGroup currentGroup = new NotificationGroup(currentStyle,
                            contactName,
                            NotificationFactory.buildContentStringForMessage(currentMessage, attachmentsVariant, true).get(0),
                            streamKey,
                            localParty);
                    allGroupNotification.put(streamKey, currentGroup);
                } else {
                    NotificationGroup currentGroup = allGroupNotification.get(streamKey);
                    currentGroup.incrementCount();
                }

                // The third argument is true when the whole unread list has more than one message,
                // not when this particular group does.
                final List<String> contentForInboxStyleGroup =
                        NotificationFactory.buildContentStringForMessage(currentMessage, attachmentsVariant, message.size() > 1);
                for (final String line : contentForInboxStyleGroup) {
                    allGroupNotification.get(streamKey).getStyle().addLine(line);
                }
            }
            // Summary lines use showContact, so they name the sender when several conversations
            // are mixed or on API 23 and below.
            final List<String> contentForInboxStyle =
                    NotificationFactory.buildContentStringForMessage(MessageUtil.getAbbreviatedMessage(currentEvent, showContact),
                            attachmentsVariant, message.size() > 1);
            for (final String line : contentForInboxStyle) {
                summaryNotification.addLine(line);
            }
        }

        if (SDK_INT >= Build.VERSION_CODES.N) {

            // Earlier conversation types are dropped first, so after this loop the map holds
            // exactly the streams in this unread snapshot. Notifications for streams that are no
            // longer present are not cancelled here.
            mMessageNotificationGroupsTypes.clear();
            for (Map.Entry<String, NotificationGroup> currentGroup : allGroupNotification.entrySet()) {
                NotificationGroup groupEntry = currentGroup.getValue();

                // Each conversation gets a dynamic type keyed by its stream key, and the same
                // stream key always yields the same type.
                NotificationEmitter.Type groupType =
                        NotificationType.createDynamic(groupEntry.getStreamKey());
                mMessageNotificationGroupsTypes.put(groupEntry.getStreamKey(), groupType);

                final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

                final NotificationIntentFactory.Intents groupIntents =
                        new NotificationIntentFactory.Intents(
                                NotificationIntentFactory.getConversationIntent(
                                        context, groupEntry.getStreamKey()), null, null);

                final ArrayList<String> streamKeysRequest = new ArrayList<>();
                streamKeysRequest.add(groupEntry.getStreamKey());

                // Child actions always include mark-read for this one stream and a reply, even for
                // MessageAutoHide. The priority, however, follows the value computed above.
                actions.add(NotificationActionFactory.createMarkReadAction(context, streamKeysRequest, groupType));
                actions.add(NotificationActionFactory.createReplyAction(context, groupIntents.contentIntent, groupEntry.getStreamKey(), groupType));

                // Children join the message group as non-summary members without a sort key.
                NotificationFactory.GroupParams groupParams =
                        new NotificationFactory.GroupParams(MESSAGE_GROUP_NAME, null, false);

                String lookupUri = null;
                StreamParty groupParty = groupEntry.getStreamParty();
                if (groupParty.contactId != null && groupParty.contactId.source == ContactSource.ADDRESS_BOOK) {
                    lookupUri = ContactsUtil.getLookupUri(groupParty.contactId.id);
                }
                int finalPriority = priority;
                String finalLookupUri = lookupUri;
                mImageLoader.loadNotificationAvatar(groupEntry.getStreamParty(), false, avatarBitmap -> {
                    Bitmap drawBitmap = avatarBitmap;
                    if (avatarBitmap == null) {
                        drawBitmap = AvatarDrawable.getDefaultNotificationBitmap(groupEntry.getStreamParty().displayName, groupEntry.getStreamParty().getCurrentTransportUri(), mNotificationIconSize);
                    }

                    // Goes through showMessageNotification so the account's preview mode can hide
                    // the sender or the content. The per-stream type is passed, but a preview mode
                    // of none replaces it.
                    showMessageNotification(accountId,
                            groupIntents,      //intents
                            groupEntry.getTitle(),           //title
                            groupEntry.getText(),            //message
                            groupEntry.getText(),            //contentText
                            groupEntry.getStyle(),           //style
                            actions,         //actions
                            -1,         //number
                            null,           //sound
                            groupType,
                            drawBitmap,     //largeIcon
                            R.drawable.ic_notification_message,  //smallIcon
                            false,      //ongoing
                            true,   //alertOnlyOnce
                            finalPriority,        //priority
                            null,        //contentIntent
                            "msg",        //tag
                            SoftphoneChannelIntent.Message,     //chanelIntent
                            -1,       //count
                            groupParams,        //groupParams
                            finalLookupUri); //lookupUri
                });
            }
        }

        // On API 24 and above a single unread conversation is fully covered by its child, so no
        // summary is posted. Below API 24, or with several conversations, the summary follows.
        if (SDK_INT >= Build.VERSION_CODES.N && unreadInfo.isOnlyOneConversationUnread()) {
            return;
        }

        summaryNotification.setSummaryText(text);
        // Below Android 8 the sound is set on the notification, later it comes from the channel
        String stringUri = Types.toString(eventMostRecent.getStream().getAttribute("notification"));
        // The per-stream sound comes from the notification attribute. It is used only below API 26
        // and only when set; otherwise it is null.
        Uri defaultChatUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || stringUri == null ? null : Uri.parse(stringUri);

        var iconRes = R.drawable.ic_notification_message;
        // count is the number of unread messages. The summary is a group summary (true) for the
        // message group.
        var count = unreadInfo.getUnreadMessageList().size();
        var groupParams = new NotificationFactory.GroupParams(MESSAGE_GROUP_NAME, null, true);

        String lookupUri = null;
        if (party.contactId != null && party.contactId.source == ContactSource.ADDRESS_BOOK) {
            lookupUri = ContactsUtil.getLookupUri(party.contactId.id);
        }

        NotificationIntentFactory.Intents intents = new NotificationIntentFactory.Intents(factoryIntent, null, null);
        final String finalLookupUri1 = lookupUri;
        String finalTitle = title;
        final String finalText = text;
        final int finalPriority1 = priority;
        // The summary's avatar is the remote party of the most recent event, even when several
        // conversations are summarised.
        mImageLoader.loadNotificationAvatar(party, false, avatarBitmap -> {

            Bitmap drawBitmap = avatarBitmap;
            if (avatarBitmap == null) {
                drawBitmap = AvatarDrawable.getDefaultNotificationBitmap(transportUri, party.getCurrentTransportUri(), mNotificationIconSize);
            }

            // The summary uses the caller's type and the actions built above.
            // showMessageNotification may trim that actions list in place.
            showMessageNotification(accountId,
                    intents,      //intents
                    finalTitle,           //title
                    finalText,            //message
                    finalText,            //contentText
                    summaryNotification,           //style
                    factoryActions,         //actions
                    -1,         //number
                    defaultChatUri,           //sound
                    type,
                    drawBitmap,     //largeIcon
                    iconRes,  //smallIcon
                    false,      //ongoing
                    true,   //alertOnlyOnce
                    finalPriority1,        //priority
                    null,        //contentIntent
                    "msg",        //tag
                    SoftphoneChannelIntent.Message,     //chanelIntent
                    count,       //count
                    groupParams,        //groupParams
                    finalLookupUri1); //lookupUri
        });
    }

    @Override
    public void showPushCallNotification(@NonNull String message) {
        showPushCallNotificationWithStyle(message, null);
    }

    @Override
    public void showPushCallNotificationWithStyle(@NonNull String message, @Nullable NotificationCompat.Style style) {
        // Push call texts open HomeActivity with no action, under the Push type on the push-call
        // channel.
        showNotificationPointingToHomeActivity(message,
                NotificationType.Push,
                SoftphoneChannelIntent.CallPush,
                null,
                style);
    }

    @Override
    public void tryShowNotificationForPushAlert(@NonNull PushAlert pushAlert) {
        // A selector that maps to no account drops the push. Without a selector, accountId stays
        // null and handling continues.
        String accountId = null;
        String selector = pushAlert.getSelector();
        if (selector != null) {
            accountId = Instance.Registration.getAccountIdForSelector(selector);
            if (accountId == null) {
                LOG.debug("Ignoring push notification, account with provided selector doesn't exist.");
                return;
            }
        }

        switch (pushAlert.getType()) {
            case CALL_MISSED:
                // Missed-call pushes are not shown here. The alert data is wrapped as a
                // pushMessage XML element and handed to the push handler, marked urgent only when
                // the priority equals 1.
                boolean urgent = pushAlert.getPriority() == 1;
                Instance.Notifications.Push.handle(Xml.toXml("pushMessage", pushAlert.getData()), urgent);
                break;

            case CALL_ANSWERED_ELSEWHERE:
                // Shown only when the selector resolved to an account that has the
                // answered-elsewhere setting enabled. A push without a selector therefore never
                // shows this notice.
                if (accountId != null && AccountUtil.isNotifyCallAnsweredElsewhereEnabled(accountId)) {
                    showNotificationPointingToHomeActivity(pushAlert.getMessage(),
                            NotificationType.CallIncomingAnsweredElsewhere,
                            SoftphoneChannelIntent.CallIncoming,
                            "cz.dorvezo.softphone.MISSED_CALL",
                            new NotificationCompat.BigTextStyle().bigText(pushAlert.getMessage()));
                }
                break;

            default:
                // Every other type becomes a push call notification with its message as big text.
                showPushCallNotificationWithStyle(pushAlert.getMessage(), new NotificationCompat.BigTextStyle().bigText(pushAlert.getMessage()));
                break;
        }
    }

    @Override
    public void showSimpleNotificationWithText(@NonNull Context context, @NonNull NotificationEmitter.Type type, @NonNull String message, int iconResId) {
        // Unlike the other show methods, this one builds through
        // buildNotificationPointingToHomeActivity with the caller's context and icon, and calls
        // the emitter directly.
        var notification = NotificationFactory.buildNotificationPointingToHomeActivity(
                context,
                mChannelManager,
                message,
                iconResId);

        mEmitter.show(type, notification);
    }

    /**
     * Shared builder for app-level notices. The title is the application name, and the message
     * doubles as content text. The app icon serves as both small and large icon. The notification
     * is not ongoing and may alert every time (alertOnlyOnce false), with priority 0, which equals
     * PRIORITY_DEFAULT, and no tag, group or count.
     */
    private void showNotificationPointingToHomeActivity(@NonNull String notificationMessage,
                                                        @NonNull NotificationEmitter.Type type,
                                                        @NonNull ChannelIntent channelIntent,
                                                        @Nullable String action,
                                                        @Nullable NotificationCompat.Style style) {

        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                AndroidUtil.getContext(), HomeActivity.class, action),
                        null,
                        null);

        int iconRes = R.drawable.icon_notification;

        Bitmap largeIcon = AndroidUtil.getBitmap(iconRes);

        var incomingCallNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                AndroidUtil.getApplicationName(),
                notificationMessage,
                notificationMessage,
                style,
                null,
                -1,
                null,
                largeIcon,
                iconRes,
                false,
                false,
                0,
                null,
                channelIntent,
                -1,
                null,
                null);

        showNotificationType(type, incomingCallNotification);
    }

    @Override
    public void showCallAnsweredElseWhereNotification(@NonNull CallEvent call) {
        // The setting is checked with a null account id, whereas the push path checks the account
        // resolved from the selector.
        if (AccountUtil.isNotifyCallAnsweredElsewhereEnabled(null)) {
            var party = call.getRemoteUser().toStreamParty();
            // Known contacts show their display name; all other parties show the transport URI.
            var displayName = party.contactId != null ? party.displayName : party.getCurrentTransportUri();
            var notificationText = AndroidUtil.getResources().getString(R.string.incoming_call_answered_elsewhere, displayName);
            showNotificationPointingToHomeActivity(notificationText,
                    NotificationType.CallIncomingAnsweredElsewhere,
                    SoftphoneChannelIntent.CallIncoming,
                    "cz.dorvezo.softphone.MISSED_CALL",
                    new NotificationCompat.BigTextStyle().bigText(notificationText));
        }

    }

    @Override
    public void updateVoicemailNotification(@NonNull AccountXml xml, @Nullable Voicemail.Record info) {
        // No record, or zero new messages, cancels the voicemail notification instead of showing
        // one.
        if (info == null || (info.newMessages == 0)) {
            cancelNotificationType(NotificationType.Voicemail);
            return;
        }
        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                AndroidUtil.getContext(), HomeActivity.class, null),
                        null,
                        null);

        // The account's title attribute, held in the variable named context, fills the first
        // placeholder, and the new and old counts fill the others. For example, 2 new and 5 old
        // format the string with the title, 2 and 5, and the count argument is 2.
        String context = xml.getString("title");
        String message = AndroidUtil.getResources().getString(R.string.voice_mail_notification, context, info.newMessages, info.oldMessages);
        int iconRes = R.drawable.ic_voicemail_black_36dp;

        var voiceMailNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                AndroidUtil.getApplicationName(),
                message,
                message,
                new NotificationCompat.BigTextStyle().bigText(message),
                null,
                 0,
                null,
                null,
                iconRes,
                false,
                true,
                NotificationCompat.PRIORITY_DEFAULT,
                null,
                SoftphoneChannelIntent.VoiceMail,
                info.newMessages,
                null,
                null);

        showNotificationType(NotificationType.Voicemail, voiceMailNotification);
    }

    @Override
    public void showCallOnHoldNotification() {
        // Opens CallActivity and is posted on the in-progress channel with high priority, using
        // the empty-sound URI from onServiceCreated as its sound.
        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                AndroidUtil.getContext(), CallActivity.class, Intent.ACTION_MAIN),
                        null,
                        null);

        final Bitmap bitmap = AndroidUtil.getBitmap(R.drawable.icon_notification);
        int iconRes = R.drawable.ic_notification_call;
        String text = AndroidUtil.getResources().getString(R.string.on_hold_automatically);

        var callPutOnHoldNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                AndroidUtil.getApplicationName(),
                text,
                text,
                null,
                null,
                0,
                mDummySound,
                bitmap,
                iconRes,
                false,
                false,
                NotificationCompat.PRIORITY_HIGH,
                null,
                SoftphoneChannelIntent.CallInProgress,
                -1,
                null,
                null);

        showNotificationType(NotificationType.CallPutOnHold, callPutOnHoldNotification);
    }

    /**
     * Applies the account's message preview mode before building. With none, the title and large
     * icon are dropped, the type becomes MessageGeneral and the content is hidden. With sender,
     * the title and avatar stay but the content is hidden. With full, or any other value, the
     * inputs pass through unchanged.
     */
    private void showMessageNotification(@NonNull String accountId,
                                         @NonNull NotificationIntentFactory.Intents intents,
                                         @Nullable String title,
                                         @Nullable String message,
                                         @Nullable String contentText,
                                         @Nullable NotificationCompat.Style style,
                                         @Nullable ArrayList<NotificationCompat.Action> actions,
                                         int number,
                                         @Nullable Uri sound,
                                         @NonNull NotificationEmitter.Type type,
                                         @Nullable Bitmap largeIcon,
                                         int smallIcon,
                                         boolean ongoing,
                                         boolean alertOnlyOnce,
                                         int priority,
                                         @Nullable PendingIntent contentIntent,
                                         @Nullable String tag,
                                         @Nullable ChannelIntent channelIntent,
                                         int count,
                                         @Nullable NotificationFactory.GroupParams groupParams,
                                         @Nullable String lookupUri) {
        String previewMode = AccountUtil.getMessagePreviewMode(accountId);
        boolean hideContent;
        switch (previewMode) {
            case "none":
                // Neither the sender nor the content is shown
                type = NotificationType.MessageGeneral;
                title = null;
                largeIcon = null;
                hideContent = true;
                break;
            case "sender":
                hideContent = true;
                break;
            case "full":
            default:
                //keep input value
                hideContent = false;
                break;
        }

        if (hideContent) {
            // When content is hidden, the message and the single inbox line both become the
            // messages-received text.
            message = AndroidUtil.getResources().getString(R.string.messages_received);
            NotificationCompat.InboxStyle messageStyle = new NotificationCompat.InboxStyle();
            messageStyle.addLine(AndroidUtil.getResources().getString(R.string.messages_received));
            style = messageStyle;

            //Keep original actions but remove actions that display actual text
            if (actions != null) {
                // The list is rebuilt in place, so the caller's list changes too. Actions are
                // matched by their action_type extra: mark_read is kept, a view action is kept or
                // else created from intents.contentIntent, and every other action is dropped. For
                // example, a mark-read plus an untagged reply becomes mark-read followed by a new
                // view action.
                NotificationCompat.Action markReadAction = null;
                NotificationCompat.Action viewConversationAction = null;
                for (NotificationCompat.Action ac : actions) {
                    String type_notif = ac.getExtras().getString("action_type");
                    if (type_notif == null) {
                        continue;
                    }
                    switch (type_notif) {
                        case "mark_read":
                            markReadAction = ac;
                            break;
                        case "view":
                            viewConversationAction = ac;
                            break;
                    }
                }
                actions.clear();
                if (markReadAction != null) {
                    actions.add(markReadAction);
                }
                if (viewConversationAction == null) {
                    viewConversationAction = NotificationActionFactory.createMessageViewAction(intents.contentIntent);
                }
                actions.add(viewConversationAction);
            }
        }

        var notification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,
                title,
                message,
                contentText,
                style,
                actions,
                number,
                sound,
                largeIcon,
                smallIcon,
                ongoing,
                alertOnlyOnce,
                priority,
                tag,
                channelIntent,
                count,
                groupParams,
                lookupUri);


        showNotificationType(type, notification);
    }

    @Override
    public void cancelMessageNotification(@NonNull String streamKey) {
        // Unknown stream keys do nothing. Otherwise the stream's notification is hidden. Once no
        // tracked conversation remains, the general and auto-hide message types are hidden as
        // well.
        NotificationEmitter.Type type = mMessageNotificationGroupsTypes.get(streamKey);
        if (type != null) {
            mMessageNotificationGroupsTypes.remove(streamKey);
            cancelNotificationType(type);
            if (mMessageNotificationGroupsTypes.isEmpty()) {
                cancelNotificationType(NotificationType.MessageGeneral);
                cancelNotificationType(NotificationType.MessageAutoHide);
            }
        }
    }

    @Override
    public void cancelAllMessageNotifications() {
        // Hides each tracked conversation plus the two fixed message types. The map itself is not
        // cleared, so later cancels by stream key still find these entries.
        for (NotificationEmitter.Type type : mMessageNotificationGroupsTypes.values()) {
            cancelNotificationType(type);
        }
        cancelNotificationType(NotificationType.MessageGeneral);
        cancelNotificationType(NotificationType.MessageAutoHide);
    }

    //
    // Stop
    //

    @Override
    public void onServiceStopped() {
        // Disposing unregisters both the push listener and the context-created callback.
        mDisposableHolder.dispose();

        mListeners.clear();

        // Only the CallInProgress type is hidden on stop. Missed-call, message and other
        // notifications stay visible.
        cancelRunningNotifications();
    }

    private void cancelRunningNotifications() {
        mEmitter.hide(NotificationType.CallInProgress);
    }

    @Override
    @NonNull
    public Notification createStatusNotification(
            @NonNull Context context, @Nullable String title,
            int statusBarIcon, int progress, boolean autocancel) {
        // Pure delegation: it neither shows anything nor touches the emitter.
        return NotificationFactory.createStatusNotification(context, title, statusBarIcon, progress, autocancel);
    }

    @Override
    public void showChimeChatMessageNotification(List<ChimeChatMessage> chatMessages, String message, NotificationEmitter.Type type) {
        Context context = AndroidUtil.getContext();
        final NotificationCompat.InboxStyle summaryNotification = new NotificationCompat.InboxStyle();

        NotificationIntentFactory.Intents intents =
                new NotificationIntentFactory.Intents(
                        NotificationIntentFactory.getIntentForActivity(
                                context, MeetingActivity.class, "cz.dorvezo.softphone.CHIME_MESSAGE"),
                        null,
                        null);

        String title;

        // Messages grouped by sender
        final Map<String, NotificationGroup> allGroupNotification = new LinkedHashMap<>();

        for (ChimeChatMessage chatMessage : chatMessages) {

            final String streamKey = chatMessage.getSenderAccountId();
            final String dispalyName = chatMessage.getDisplayName();
            // Each line is the content abbreviated with the sender's display name. It is added to
            // the sender's group and to the summary.
            final String content = MessageUtil.getAbbreviatedMessage(dispalyName, chatMessage.getContent());

            NotificationCompat.InboxStyle currentStyle;
            if (!allGroupNotification.containsKey(streamKey)) {
                currentStyle = new NotificationCompat.InboxStyle();
                final NotificationGroup currentGroup = new NotificationGroup(currentStyle,
                        dispalyName,
                        content,
                        streamKey,
                        null);
                allGroupNotification.put(streamKey, currentGroup);
            } else {
                NotificationGroup currentGroup = allGroupNotification.get(streamKey);
                currentGroup.incrementCount();
                currentStyle = currentGroup.getStyle();
            }
            currentStyle.addLine(content);

            //Fill summary too
            summaryNotification.addLine(content);
        }
        int messageLength = chatMessages.size();

        String summary = "";
        if (allGroupNotification.size() > 1) {
            title = message;
            summary = AndroidUtil.getResources().getString(R.string.chime_meeting_msg_conversation, messageLength, allGroupNotification.size());
        } else {
            String dispalyName = chatMessages.get(0).getDisplayName();
            title = dispalyName;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                // On API 23 and lower the application name is the title
                title = AndroidUtil.getApplicationName();
            }
            summary = AndroidUtil.getResources().getQuantityString(R.plurals.unread_messages_count, messageLength, messageLength);
        }
        if (SDK_INT >= Build.VERSION_CODES.N) {

            // As with chat messages, the previous sender types are dropped and rebuilt from this
            // batch.
            mChimeMessageNotificationGroupsTypes.clear();
            for (Map.Entry<String, NotificationGroup> currentGroup : allGroupNotification.entrySet()) {
                NotificationGroup groupEntry = currentGroup.getValue();

                NotificationEmitter.Type groupType =
                        NotificationType.createDynamic(groupEntry.getStreamKey());
                mChimeMessageNotificationGroupsTypes.put(groupEntry.getStreamKey(), groupType);

                final ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

                int iconRes = R.drawable.ic_notification_message;

                // The large icon is always a generated default bitmap from the name and the sender
                // id. No avatar loading happens here, so these notifications are shown
                // synchronously.
                final Bitmap largeIcon = AvatarDrawable.getDefaultNotificationBitmap(
                        groupEntry.getTitle(), groupEntry.getStreamKey(), mNotificationIconSize);

                NotificationFactory.GroupParams groupParams =
                        new NotificationFactory.GroupParams(ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), null, false);

                // Children get an empty action list, default priority and the meeting-chat message
                // channel. They are shown directly, without the preview-mode filtering applied to
                // chat messages.
                showNotificationType(groupType, NotificationFactory.buildNotificationFromArgumentList(
                        mChannelManager,
                        intents,
                        groupEntry.getTitle(),           //title
                        groupEntry.getText(),            //message
                        groupEntry.getText(),            //contentText
                        groupEntry.getStyle(),           //style
                        actions,         //actions
                        -1,         //number
                        null,           //sound
                        largeIcon,
                        iconRes,  //smallIcon
                        false,      //ongoing
                        true,   //alertOnlyOnce
                        NotificationCompat.PRIORITY_DEFAULT,        //priority
                        "msg",        //tag
                        ChimeChannelIntent.Message,        //chanelIntent
                        -1,       //count
                        groupParams,        //groupParams
                        null)); //lookupUri
            }
        }
        // A single sender on API 24 and above needs no summary. Otherwise the summary is posted
        // under the caller's type, with count set to the number of messages.
        if (SDK_INT >= Build.VERSION_CODES.N && allGroupNotification.size() == 1) {
            return;
        }

        summaryNotification.setSummaryText(summary);
        int iconRes = R.drawable.ic_notification_message;
        NotificationFactory.GroupParams groupParams = new NotificationFactory.GroupParams(ChimeNotificationHandler.Companion.getCHIME_MESSAGE_GROUP_NAME(), null, true);

        var finalNotification = NotificationFactory.buildNotificationFromArgumentList(
                mChannelManager,
                intents,      //intents
                title,           //title
                summary,            //message
                summary,            //contentText
                summaryNotification,           //style
                null,         //actions
                -1,         //number
                null,           //sound
                null,
                iconRes,  //smallIcon
                false,      //ongoing
                true,   //alertOnlyOnce
                NotificationCompat.PRIORITY_DEFAULT ,
                "msg",
                ChimeChannelIntent.Message,
                chatMessages.size(),
                groupParams,
                null); //lookupUri

        showNotificationType(type, finalNotification);
    }

    @Override
    public void cancelAllChimeMessageNotifications() {
        for (NotificationEmitter.Type type : mChimeMessageNotificationGroupsTypes.values()) {
            cancelNotificationType(type);
        }
        // Besides each tracked sender type, the fixed meeting-chat type is hidden. A
        // caller-supplied summary type is hidden only if it is that same type.
        cancelNotificationType(NotificationType.Chime);
    }

    /**
     * Most show paths pass through here to the emitter.
     */
    private void showNotificationType(@NonNull NotificationEmitter.Type type, @NonNull Notification notification) {
        mEmitter.show(type, notification);
    }

    @Override
    public void cancelNotificationType(@NonNull NotificationEmitter.Type type) {
        mEmitter.hide(type);
    }

    @Override
    public void cancelAllNotifications() {
        mEmitter.hideAll();
    }

    @Override
    public void updateNotificationAttributes() {
        // Before API 26 there are no channels to update. Tone changes then reach notifications
        // through the sound argument when each one is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        updateMessageNotificationAttributes();
    }

    @RequiresApi(O)
    private void updateMessageNotificationAttributes() {
        // Both message channels are rebuilt with the current tone. When the tone is silent (null),
        // both are also marked silent, which makes updateChannel leave them untouched for push
        // requests.
        mChannelManager.edit(channelEditor -> {
            var sound = getMessageNotificationTone();

            ChannelInfo softphoneInfo = SoftphoneChannelFactory.message(sound);
            ChannelInfo linkupInfo = LinkupMessagingChannelFactory.linkupMessage(sound);

            if (sound == null) {
                softphoneInfo = SoftphoneChannelFactory.Companion.silent(softphoneInfo);
                linkupInfo = SoftphoneChannelFactory.Companion.silent(linkupInfo);
            }

            channelEditor.updateChannel(SoftphoneChannelIntent.Message, softphoneInfo);
            channelEditor.updateChannel(LinkupMessagingChannelIntent.Message, linkupInfo);
        });
    }

    @Nullable
    private Uri getMessageNotificationTone() {
        // Uses the default account's text tone. A missing tone, or the resource default, gives the
        // system default notification sound. The resource silent gives null, and any other
        // resource is parsed as a URI.
        var defaultAccount = Instance.Registration.getDefaultAccountId();
        RingtoneItem messageTone = RingtoneHandler.getInstance().getCurrentTextTone(defaultAccount);
        if (messageTone == null || messageTone.getResource().equals("default")) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else if (messageTone.getResource().equals("silent")) {
            return null;
        }

        return Uri.parse(messageTone.getResource().toString());
    }

    @RequiresApi(O)
    private void registerNotificationChannels() {
        // Writes the initial set of nine channels. Both message channels start with a null sound;
        // updateMessageNotificationAttributes later sets their sound from the tone.
        mChannelManager.edit(channelEditor -> {
            //Basic channels
            channelEditor.updateChannel(SoftphoneChannelIntent.Message, SoftphoneChannelFactory.message(null));
            channelEditor.updateChannel(SoftphoneChannelIntent.Info, SoftphoneChannelFactory.info());
            channelEditor.updateChannel(SoftphoneChannelIntent.CallIncoming, SoftphoneChannelFactory.callIncoming());
            channelEditor.updateChannel(SoftphoneChannelIntent.CallInProgress, SoftphoneChannelFactory.callInProgress());
            channelEditor.updateChannel(SoftphoneChannelIntent.CallMissed, SoftphoneChannelFactory.callMissed());
            channelEditor.updateChannel(SoftphoneChannelIntent.CallPush, SoftphoneChannelFactory.callPush());
            channelEditor.updateChannel(SoftphoneChannelIntent.VoiceMail, SoftphoneChannelFactory.voiceMail());
            channelEditor.updateChannel(ChimeChannelIntent.Message, ChimeChannelFactory.chimeMessage());
            channelEditor.updateChannel(LinkupMessagingChannelIntent.Message, LinkupMessagingChannelFactory.linkupMessage(null));
        });
    }

    /**
     * Only custom text and Dorvezo messaging pushes carry a notification request. A missing
     * request is passed as null and ignored. Other push variants are ignored.
     */
    private final Listeners.OnPushMessageArrived mOnPushMessageArrived = pushVariant -> {
        if (pushVariant instanceof CustomTextMessage) {
            processNotificationRequest(((CustomTextMessage) pushVariant).getNotification());
        } else if (pushVariant instanceof DorvezoMessagingMessage) {
            processNotificationRequest(((DorvezoMessagingMessage) pushVariant).getNotification().orElse(null));
        }
    };

    /**
     * Marker annotation with no members. It is kept only in source and discarded by the compiler.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ActionType {}
}
