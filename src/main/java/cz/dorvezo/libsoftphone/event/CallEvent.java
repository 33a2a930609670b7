/*
 * Models one call-history entry on top of the generic event. The remote user at index 0 carries
 * the established time. Duration, video flags, recording state and transfer or forward targets
 * live in string attributes. The result is a bit set whose labels come from Result.toString, which
 * splits combined masks into parts. getAccountHint combines a preference with the number of
 * enabled accounts to decide whether the account name is shown.
 */
package cz.dorvezo.libsoftphone.event;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

/**
 * Call history event.
 */
public final class CallEvent extends Event {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int GSM = 0;
        int SIP = 1;
    }

    public static final class Result {

        @Retention(RetentionPolicy.SOURCE)
        public @interface Value {
        }

        @Retention(RetentionPolicy.SOURCE)
        public @interface Mask {
        }

        /**
         * Single-bit flags that can be OR-ed together; MISSED is 0x02 and REJECTED 0x04, so the
         * bit values do not follow declaration order.
         */
        public static final int
                UNKNOWN = 0x00,
                ACCEPTED = 0x01,
                REJECTED = 0x04,
                MISSED = 0x02,
                BUSY = 0x08,
                ANSWERED = 0x10,
                UNANSWERED = 0x20,
                CANCELED = 0x40,
                ERROR = 0x80,
                FORWARDED = 0x100,
                INITIATED = 0x200,
                ANSWERED_ELSEWHERE = 0x400,
                TRANSFERRED = 0x800;

        /**
         * An exact single flag returns its own localized label, and a value above ALL returns
         * "invalid(n)". Any other value is split into its set bits, each labelled by a recursive
         * call. Example: 0x11 is ACCEPTED|ANSWERED and gives "(accepted-label|answered-label)".
         */
        public static String toString(int result) {
            switch (result) {
                case UNKNOWN: return AndroidUtil.getText("dorvezo_call_result_unknown");
                case ACCEPTED: return AndroidUtil.getText("dorvezo_call_result_accepted");
                case REJECTED: return AndroidUtil.getText("dorvezo_call_result_rejected");
                case MISSED: return AndroidUtil.getText("dorvezo_call_result_missed");
                case BUSY: return AndroidUtil.getText("dorvezo_call_result_busy");
                case ANSWERED: return AndroidUtil.getText("dorvezo_call_result_answered");
                case UNANSWERED: return AndroidUtil.getText("dorvezo_call_result_unanswered");
                case CANCELED: return AndroidUtil.getText("dorvezo_call_result_canceled");
                case ERROR: return AndroidUtil.getText("dorvezo_call_result_error");
                case FORWARDED: return AndroidUtil.getText("dorvezo_call_result_forwarded");
                case INITIATED: return AndroidUtil.getText("dorvezo_call_result_initiated");
                case ANSWERED_ELSEWHERE: return AndroidUtil.getText("dorvezo_call_result_answered_elsewhere");
                case TRANSFERRED: return AndroidUtil.getText("dorvezo_call_result_transferred");
            }
            // ALL spans bits 0x1 to 0x800, which is 0xFFF or 4095, so for example 0x1000 is
            // reported as invalid.
            if (result > ALL) {
                return "invalid(" + result + ")";
            }
            ArrayList<String> parts = new ArrayList<>();
            // Checks bits 0x1 through 0x800 only. Each set bit recurses into the single-bit cases
            // above.
            for (int i = 1; i <= 0x800; i <<= 1) {
                // Example: 0x0A yields MISSED (0x2) and then BUSY (0x8), so labels come out in
                // ascending bit order.
                if ((result & i) > 0) {
                    parts.add(toString(i));
                }
            }
            return "(" + TextUtils.join("|", parts) + ")";
        }

        /**
         * A mask for all possible call results.
         */
        public static final int ALL = MISSED | REJECTED | ACCEPTED |BUSY | ANSWERED | UNANSWERED
                | ERROR | CANCELED | FORWARDED | INITIATED | ANSWERED_ELSEWHERE | TRANSFERRED;

        /**
         *  A mask for all possible results of an incoming call.
         */
        public static final int INCOMING = MISSED | REJECTED | ACCEPTED | FORWARDED;

        /**
         * A mask for all possible results of an outgoing call.
         */
        public static final int OUTGOING = INITIATED | ANSWERED | UNANSWERED | CANCELED | ERROR | BUSY;

        /**
         * A mask for all possible results of a successful call.
         */
        public static final int SUCCESSFUL = ANSWERED | ACCEPTED | INITIATED | ANSWERED_ELSEWHERE | TRANSFERRED;
    }

    /**
     * Keys under which call-specific values are stored as string attributes on the event; the
     * transfer target uses the short key "xfr".
     */
    public static final class Attributes extends Event.Attributes {

        public static final String
                CALL_RESULT = "callResult",
                CALL_DURATION = "callDuration",
                INCOMING_VIDEO = "incomingVideo",
                OUTGOING_VIDEO = "outgoingVideo",
                DIAL_ACTION = "dialAction",
                TRANSFERRED_TO = "xfr",
                FORWARDED_TO = "forwardedTo",
                RECORDING = "recording",
                RECORDING_PROTECTED = "recordingProtected",
                SMART = "smart";
    }

    /**
     * The native construct() sets up the underlying call event; the private Void constructor skips
     * this step.
     */
    public CallEvent() {
        construct();
    }

    public CallEvent(RemoteUser user) {
        this();
        addRemoteUser(user);
    }

    /**
     * The address is matched against the account through StreamParty before it becomes the remote
     * user, and the account is set only after that user has been added.
     */
    public CallEvent(String accountName, @NonNull String address) {
        this(new StreamParty(address).match(accountName).toRemoteUser());
        setAccount(accountName);
    }

    @JNI private CallEvent(Void dummy) { }
    @JNI private native void construct();

    /**
     * The establishment time is stored on the remote user at index 0 as its delivery time, not on
     * the event itself.
     */
    public Timestamp getTimeEstablished() {
        return getRemoteUser().getTimeDelivered();
    }

    public void setTimeEstablished(Timestamp timeEstablished) {
        getRemoteUser().setTimeDelivered(timeEstablished);
    }

    /**
     * Parses the string attribute; a missing or unparsable value reads as 0 instead of throwing,
     * while "12.5" gives 12.5.
     */
    public double getDuration()  {
        String duration = getAttribute(Attributes.CALL_DURATION);
        if (duration == null)
            return 0;
        try {
            return Double.valueOf(duration);
        }
        catch (NumberFormatException ex) {
            return 0;
        }
    }

    public void setDuration(double duration) {
        setAttribute(Attributes.CALL_DURATION, String.valueOf(duration));
    }

    public RemoteUser getRemoteUser() {
        return super.getRemoteUser(0);
    }

    public File getRecording() {
        return getFileAttribute(Attributes.RECORDING);
    }

    public boolean hasRecording() {
        return getAttribute(Attributes.RECORDING) != null;
    }

    /**
     * Protection counts only while a recording attribute exists; the flag is the presence of the
     * attribute, and its value is empty.
     */
    public boolean hasRecordingProtected() {
        return hasRecording() && getAttribute(Attributes.RECORDING_PROTECTED) != null;
    }

    /**
     * Setting true does nothing when there is no recording, while false always removes the flag.
     */
    public void setRecordingProtected(boolean value) {
        if (value) {
            if (hasRecording())
                setAttribute(Attributes.RECORDING_PROTECTED, "");
        }
        else {
            removeAttribute(Attributes.RECORDING_PROTECTED);
        }
    }

    /**
     * Updates the path of the recording file. The path is treated as expandable
     * when it starts with one of the expandable recording paths.
     * @param path The path to set.
     */
    public void updateRecordingFilePath(String path) {
        // Both forms returned by getExpandableRecordingPath (true and false) are tried as
        // prefixes, and path must be non-null because startsWith is called on it.
        updateRecordingFilePath(path, path.startsWith(FileStorageManager.getInstance().getExpandableRecordingPath(true)) ||
                path.startsWith(FileStorageManager.getInstance().getExpandableRecordingPath(false)));
    }

    @JNI private native  void updateRecordingFilePath(String path, boolean expandable);

    @JNI public native int getType();

    @JNI public native int getResult();

    @JNI public native void setResult(int result);

    @JNI public native void removeRecording();

    /**
     * Obtains account title for this call.
     * If none return an empty string.
     */
    public String getAccountHint() {
        // A null account gives an empty hint. Under "auto" the name is shown only when more than
        // one account is enabled, so two accounts show it and one hides it. Any unknown preference
        // value hides it.
        String accountName = getAccountName();
        if (accountName == null) {
            return "";
        }
        switch (Instance.preferences.showAccountTitleForActiveCalls.get()) {
            case "auto":
                if (Instance.Registration.getEnabledAccounts().length <= 1) {
                    return "";
                }
                return accountName;
            case "always":
                return accountName;
            case "never":
                return "";
            default:
                return "";
        }
    }

    /**
     * Stores whether the call is enabled to receive and to send video.
     * @param incomingVideo {@code true} if call is enabled to receive video stream.
     * @param outgoingVideo {@code true} if call is enabled to send video stream.
     */
    public void setVideoEnabled(boolean incomingVideo, boolean outgoingVideo) {
        // Both flags are written every time as "1" or "0", so each attribute is present after this
        // call whatever the values.
        setAttribute(Attributes.INCOMING_VIDEO, incomingVideo ? "1" : "0");
        setAttribute(Attributes.OUTGOING_VIDEO, outgoingVideo ? "1" : "0");
    }

    /**
     * Only event ids are compared, so two separate CallEvent objects with the same id count as the
     * same call.
     */
    public boolean isSameAs(@Nullable CallEvent callEvent) {
        if (callEvent == null){
            return false;
        }
        return callEvent.getEventId() == this.getEventId();
    }

    public boolean wasTransferred() {
        // The mask test succeeds even when TRANSFERRED is combined with other bits, for example
        // 0x810.
        return (getResult() & Result.TRANSFERRED) == Result.TRANSFERRED;
    }

    /**
     * Returns null unless the TRANSFERRED bit is set and a non-empty target URI was stored. The
     * URI is then matched against this call's account.
     */
    @Nullable
    public StreamParty getTransferredToParty() {
        if (!wasTransferred()) {
            return null;
        }
        String transferredToUri = getAttribute(Attributes.TRANSFERRED_TO);
        if (TextUtils.isEmpty(transferredToUri)) {
            return null;
        }
        return new StreamParty(transferredToUri)
                .match(getAccountName());
    }

    public boolean wasForwarded() {
        return (getResult() & Result.FORWARDED) == Result.FORWARDED;
    }

    /**
     * Follows the same rules as getTransferredToParty, using the FORWARDED bit and the
     * forwarded-to attribute.
     */
    @Nullable
    public StreamParty getForwardedToParty() {
        if (!wasForwarded()) {
            return null;
        }
        String forwardedToUri = getAttribute(Attributes.FORWARDED_TO);
        if (TextUtils.isEmpty(forwardedToUri)) {
            return null;
        }
        return new StreamParty(forwardedToUri)
                .match(getAccountName());
    }
}
