package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * What the engine asks the app to offer when an event needs a choice of dial action: the event
 * (a call or a message) and the entries to choose from, in the order to show them.
 */
public class CallActionSheetConfig {
    public final Event event;
    public final CallActionSheetConfigEntry[] entries;

    @JNI
    public CallActionSheetConfig(Event event, CallActionSheetConfigEntry[] entries) {
        this.event = event;
        this.entries = entries != null ? entries : new CallActionSheetConfigEntry[0];
    }
}
