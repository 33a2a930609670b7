// Engine stand-in for cz.dorvezo.libsoftphone.Instance.VoiceUnitMonitor (taps on the call audio): the
// subscribed callbacks are kept until cancelled; no audio flows, so they are never called.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.LocalAudioCallback;
import cz.dorvezo.libsoftphone.callback.RemoteAudioCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Instance.VoiceUnitMonitor.class)
public class ShadowInstanceVoiceUnitMonitor {
    static LocalAudioCallback local;
    static RemoteAudioCallback remote;

    @Resetter
    public static void reset() {
        local = null;
        remote = null;
    }

    @Implementation
    protected static void cancelCallLocalAudio() {
        local = null;
    }

    @Implementation
    protected static void cancelCallRemoteAudio() {
        remote = null;
    }

    @Implementation
    protected static void subscribeCallLocalAudio(LocalAudioCallback callback) {
        local = callback;
    }

    @Implementation
    protected static void subscribeCallRemoteAudio(RemoteAudioCallback callback) {
        remote = callback;
    }
}
