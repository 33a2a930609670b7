// Engine stand-in for cz.dorvezo.libsoftphone.event.CallEvent (a call of the engine's history): its type,
// result and recording path kept in the shadow. The call's live state (ringing, held, ...) is in
// CallRepository.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.CallEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(CallEvent.class)
public class ShadowCallEvent extends ShadowEvent {
    int type = CallEvent.Type.SIP;
    int result = CallEvent.Result.UNKNOWN;

    @Override
    void copyTo(ShadowEvent copy) {
        ((ShadowCallEvent) copy).type = type;
        ((ShadowCallEvent) copy).result = result;
    }

    @Implementation
    protected void construct() {
        // The fields above are the new call's defaults.
    }

    /** The path is kept as given; an expandable one lies under the recordings folder. */
    @Implementation
    protected void updateRecordingFilePath(String path, boolean expandable) {
        setAttribute(CallEvent.Attributes.RECORDING, path);
    }

    @Implementation
    protected int getType() {
        return type;
    }

    @Implementation
    protected int getResult() {
        return result;
    }

    @Implementation
    protected void setResult(int result) {
        this.result = result;
        touch();
    }

    /** Deletes the recording file and forgets it, protected or not. */
    @Implementation
    protected void removeRecording() {
        File file = getFileAttribute(CallEvent.Attributes.RECORDING);
        if (file != null)
            file.delete();
        setAttribute(CallEvent.Attributes.RECORDING, null);
        setAttribute(CallEvent.Attributes.RECORDING_PROTECTED, null);
    }
}
