package cz.dorvezo.libsoftphone.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

/**
 * How a number is dialled or a message sent (voice call, video call, text, one of the choice
 * sheets, ...), identified by its id. An id may carry a scope in front of the base action id,
 * which is why callers match ids with {@code endsWith}.
 */
public final class DialAction implements Parcelable {
    public static final DialAction VOICE_CALL = new DialAction("voiceCall");
    public static final DialAction VIDEO_CALL = new DialAction("videoCall");
    /**
     * Lets the engine choose the call type (e.g. for the voicemail number).
     */
    public static final DialAction AUTO_CALL = new DialAction("autoCall");
    public static final DialAction TEXT = new DialAction("text");
    public static final DialAction SHOW_OPTIONS = new DialAction("showOptions");
    public static final DialAction SHOW_GSM_OPTIONS = new DialAction("showGsmOptions");
    public static final DialAction SHOW_CUSTOM_OPTIONS = new DialAction("showCustomOptions");

    /**
     * The predefined actions with the names of their label texts.
     */
    private static final DialAction[] KNOWN = {
            VOICE_CALL, VIDEO_CALL, AUTO_CALL, TEXT, SHOW_OPTIONS, SHOW_GSM_OPTIONS, SHOW_CUSTOM_OPTIONS
    };
    private static final String[] LABELS = {
            "dorvezo_dial_action_voice_call", "dorvezo_dial_action_video_call", "dorvezo_dial_action_auto_call",
            "dorvezo_dial_action_text", "dorvezo_dial_action_show_options", "dorvezo_dial_action_show_gsm_options",
            "dorvezo_dial_action_show_custom_options"
    };

    @JNI
    public final String id;

    @JNI
    private DialAction(String id) {
        this.id = id;
    }

    /**
     * Returns the action with the given id: the predefined constant when the id is one, a new
     * action otherwise, and null for a null id.
     */
    public static DialAction from(String id) {
        if (id == null)
            return null;
        for (DialAction known : KNOWN) {
            if (known.id.equals(id))
                return known;
        }
        return new DialAction(id);
    }

    /**
     * Tells whether the action is missing or has an empty id.
     */
    public static boolean isEmpty(DialAction action) {
        return action == null || TextUtils.isEmpty(action.id);
    }

    /**
     * Text naming the action for the user: the label of the predefined action that the id ends
     * with, or the id itself for other actions.
     */
    public String getLabel() {
        for (int i = 0; i < KNOWN.length; ++i) {
            if (id.endsWith(KNOWN[i].id))
                return AndroidUtil.getText(LABELS[i]);
        }
        return id;
    }

    @Override
    public String toString() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DialAction && TextUtils.equals(id, ((DialAction) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<DialAction> CREATOR = new Creator<DialAction>() {
        @Override
        public DialAction createFromParcel(Parcel source) {
            return from(source.readString());
        }

        @Override
        public DialAction[] newArray(int size) {
            return new DialAction[size];
        }
    };
}
