// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Audio (the engine's call audio): DTMF keys go to
// the call that has the audio, the output route is chosen among the available ones (onAudioRouteChanged),
// and each microphone's mute flag is kept. setAvailableRoutes simulates plugging devices in and out.
package cz.dorvezo.stubs;

import android.content.Context;
import android.media.AudioManager;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Microphone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

@Implements(Instance.Audio.class)
public class ShadowInstanceAudio {
    private static final AudioRoute[] BUILT_IN = {AudioRoute.Receiver, AudioRoute.Speaker};

    private static AudioRoute[] available = BUILT_IN.clone();
    private static AudioRoute route = AudioRoute.Unselected;
    private static final Set<Microphone> muted = EnumSet.noneOf(Microphone.class);
    private static Character tone;

    @Resetter
    public static void reset() {
        available = BUILT_IN.clone();
        route = AudioRoute.Unselected;
        muted.clear();
        tone = null;
    }

    /**
     * Devices come or go: the observer gets the new routes (onAudioAvailableRoutesChanged) and, when
     * the chosen route went away, the route falls back to the system's choice (onAudioRouteChanged).
     */
    public static void setAvailableRoutes(AudioRoute... routes) {
        available = routes.clone();
        AudioRoute[] copy = routes.clone();
        Notify.observer(o -> o.onAudioAvailableRoutesChanged(copy));
        if (route != AudioRoute.Unselected && !Arrays.asList(available).contains(route)) {
            route = AudioRoute.Unselected;
            Notify.observer(o -> o.onAudioRouteChanged(AudioRoute.Unselected));
        }
    }

    /** The DTMF key sounding now, or null. */
    public static Character getPlayingDtmf() {
        return tone;
    }

    @Implementation
    protected static void dtmfOn(byte digit, boolean local) {
        tone = (char) digit;
        CallRepository.dtmf((char) digit);
    }

    @Implementation
    protected static void dtmfOff() {
        tone = null;
    }

    @Implementation
    protected static AudioRoute[] getAvailableCallAudioRoutes() {
        return available.clone();
    }

    @Implementation
    protected static AudioRoute getCallAudioRoute() {
        return route;
    }

    /** The chosen route; without a choice, a headset when plugged in, else the earpiece. */
    @Implementation
    protected static AudioRoute getCurrentHardwareAudioRoute() {
        if (route != AudioRoute.Unselected)
            return route;
        for (AudioRoute preferred : new AudioRoute[]{AudioRoute.BluetoothSCO, AudioRoute.Headset, AudioRoute.Receiver})
            if (Arrays.asList(available).contains(preferred))
                return preferred;
        return available.length > 0 ? available[0] : AudioRoute.Unselected;
    }

    /** A route that is not available is refused. */
    @Implementation
    protected static void setCallAudioRoute(AudioRoute outputDevice) {
        if (outputDevice == null || outputDevice == route)
            return;
        if (outputDevice != AudioRoute.Unselected && !Arrays.asList(available).contains(outputDevice))
            return;
        route = outputDevice;
        Notify.observer(o -> o.onAudioRouteChanged(outputDevice));
    }

    @Implementation
    protected static boolean isMuted(Microphone source) {
        return muted.contains(source);
    }

    @Implementation
    protected static void setMuted(Microphone source, boolean flag) {
        if (source == null)
            return;
        if (flag)
            muted.add(source);
        else
            muted.remove(source);
    }

    @Implementation
    protected static boolean isDeviceMuted() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        return audio != null && audio.isMicrophoneMute();
    }
}
