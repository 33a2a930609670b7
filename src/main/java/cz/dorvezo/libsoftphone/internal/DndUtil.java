/*
 * Answers Do Not Disturb questions for the call code: whether DND is on, whether the current
 * incoming call may ring through it, and whether the app has or can request notification policy
 * access. One strategy object is chosen at class load from the SDK level (Api28 on Android 9+,
 * Api23 on 6.0 to 8.1, Api21 below), and every public method forwards to it. The priority check
 * combines the current interruption filter and policy with the call-history lookup in
 * isRepeatCaller and with contact lookups.
 */
package cz.dorvezo.libsoftphone.internal;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.CallEventQuery;
import cz.dorvezo.libsoftphone.event.history.EventPaging;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;

/**
 * Helper for Do Not Disturb state and access, with an implementation per API level.
 */
public class DndUtil {
    private static final Log LOG = new Log(DndUtil.class);
    /**
     * Api21 is the base type; Api28 inherits all Api23 behaviour and changes only
     * canCheckPriorityNumberCalling.
     */
    private static final Api21 API = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28()
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Api23() : new Api21();

    public static boolean isDndOn() {
        return API.isDndOn();
    }

    private static boolean isPriorityCall(CallEvent callEvent) {
        return API.isPriorityCall(callEvent);
    }
    
    public static boolean hasDndAccess() {
        return API.hasDndAccess();
    }

    public static boolean canRequestDndAccess() {
        return API.canRequestDndAccess();
    }

    public static void requestDndAccess() {
        API.requestDndAccess();
    }

    //Convenience function
    public static boolean isPriorityNumberCalling() {
        // Uses whatever AndroidUtil reports as the current incoming call event, which may be null;
        // for null, the repeat-caller lookup is skipped.
        return isPriorityCall(AndroidUtil.getCurrentIncomingCallEvent());
    }

    // Checks whether the same remote user made an incoming call within the last 15 minutes
    private static boolean isRepeatCaller(CallEvent callEvent) {
        // Only incoming calls with at least one remote user qualify; the first remote user's
        // transport URI is the match pattern.
        if (callEvent.getDirection() != Event.Direction.INCOMING) return false;
        if (callEvent.getRemoteUserCount() == 0) return false;

        RemoteUser remoteUser = Objects.requireNonNull(callEvent.getRemoteUser());
        String transportUri = remoteUser.getTransportUri();
        // Window example: for a call stamped 10:30, newerThan is 10:15 and olderThan is the call's
        // own timestamp, so only incoming calls from the same URI in that quarter hour count.
        Instant instant = callEvent.getTimestamp().toDate().toInstant().minus(Duration.ofMinutes(15));
        Timestamp timestamp = Timestamp.fromMilliseconds(instant.toEpochMilli());
        CallEventQuery query = new CallEventQuery();
        query.directionMask = Event.Direction.INCOMING;
        query.remoteUserPattern = transportUri;
        query.olderThan = callEvent.getTimestamp();
        query.newerThan = timestamp;
        EventPaging eventPaging = new EventPaging();
        // Only one event is requested; the answer depends solely on totalCount being above zero.
        eventPaging.limit = 1;
        return Instance.Events.fetch(query, eventPaging).totalCount > 0;
    }



    private static class Api28 extends Api23 {
        @Override
        public boolean canCheckPriorityNumberCalling() {
            // On Android 9+ the priority check runs without requiring policy access, whereas in
            // Api23 it depends on hasDndAccess.
            return true;
        }
    }

    private static class Api23 extends Api21 {

        @Override
        public boolean isDndOn() {
            NotificationManager notificationManager = AndroidUtil.getContext().getSystemService(NotificationManager.class);
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            // Priority-only, alarms-only and total silence all count as DND on;
            // INTERRUPTION_FILTER_ALL or an unknown filter counts as off.
            return interruptionFilter == NotificationManager.INTERRUPTION_FILTER_PRIORITY || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALARMS || interruptionFilter == NotificationManager.INTERRUPTION_FILTER_NONE;
        }


        @Override
        public boolean isPriorityCall(CallEvent callEvent) {
            // On Api23 this resolves to hasDndAccess, so without policy access no call is treated
            // as priority.
            if(!canCheckPriorityNumberCalling()){
                LOG.info("Missing permission to check priority call");
                return false;
            }
            NotificationManager notificationManager = AndroidUtil.getContext().getSystemService(NotificationManager.class);
            int interruptionFilter = notificationManager.getCurrentInterruptionFilter();
            // Only the priority-only filter has exceptions to evaluate; every other filter returns
            // false here.
            if (interruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                return false;
            }
            NotificationManager.Policy notificationPolicy = notificationManager.getNotificationPolicy();
            // Repeat callers are checked first because they pass even when the calls category is
            // not allowed; if that check fails, the calls category and its sender setting decide.
            if ((notificationPolicy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_REPEAT_CALLERS) != 0) {
                if (callEvent != null && isRepeatCaller(callEvent)) {
                    return true;
                }
            }
            if ((notificationPolicy.priorityCategories & NotificationManager.Policy.PRIORITY_CATEGORY_CALLS) != 0) {

                // Any other sender value falls out of the switch to the final false.
                switch (notificationPolicy.priorityCallSenders) {
                    case NotificationManager.Policy.PRIORITY_SENDERS_ANY:
                        return true;
                    case NotificationManager.Policy.PRIORITY_SENDERS_CONTACTS:
                        return ContactsUtil.isInContacts(callEvent);
                    case NotificationManager.Policy.PRIORITY_SENDERS_STARRED:
                        return ContactsUtil.isFavouriteContact(callEvent);

                }
            }
            return false;
        }

        @Override
        public boolean hasDndAccess() {
            NotificationManager notificationManager = AndroidUtil.getContext().getSystemService(NotificationManager.class);
            return notificationManager.isNotificationPolicyAccessGranted();
        }

        @Override
        public boolean canRequestDndAccess() {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            // True only if some installed activity handles the policy access settings screen.
            return intent.resolveActivity(AndroidUtil.getContext().getPackageManager()) != null;
        }

        @Override
        public void requestDndAccess() {
            if (AndroidUtil.hasContext() && canRequestDndAccess()) {
                AndroidUtil.getContext().startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            }
        }

    }

    private static class Api21 {
        public boolean isDndOn() {
            try {
                // Reads the global zen_mode setting: 1, 2 or 3 count as on; any other value, or a
                // missing setting, gives false.
                int dndAccess = Settings.Global.getInt(AndroidUtil.getContext().getContentResolver(),
                        "zen_mode");

                return dndAccess == 1 || dndAccess ==2 || dndAccess == 3;

            } catch (Settings.SettingNotFoundException e) {

                e.printStackTrace();
            }
            return false;

        }

        
        /**
         * Below Android 6.0 no separate policy access is checked, so access is reported as granted
         * and can never be requested.
         */
        public boolean hasDndAccess() {
            return true;
        }

        
        public boolean canRequestDndAccess() {
            return false;
        }

        
        public boolean isPriorityCall(CallEvent callEvent) {
            return false;
        }

        
        public boolean canCheckPriorityNumberCalling() {
            return hasDndAccess();
        }


        
        public void requestDndAccess() {}
    }

}
