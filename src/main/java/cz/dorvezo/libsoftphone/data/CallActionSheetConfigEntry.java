package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * One choice of a {@link CallActionSheetConfig}: the dial action and the text to show for it.
 */
public class CallActionSheetConfigEntry {
    public final DialAction action;
    private final String mLabel;

    @JNI
    public CallActionSheetConfigEntry(DialAction action, String label) {
        this.action = action;
        mLabel = label;
    }

    /**
     * The text to show; the action's id when the engine gave none.
     */
    public String getLabel() {
        return mLabel != null ? mLabel : action != null ? action.id : "";
    }
}
