// Engine stand-in for cz.dorvezo.libsoftphone.SDK's natives (what the engine build reports about
// itself): getBuild, getCpuVersion, isDebug, getFeatures. The stand-in reports a release build with
// every feature of the SDK, so the app offers everything it has; what needs a server or a purchase
// is refused elsewhere (no licence passes, add-ons are off until enabled).
package cz.dorvezo.stubs;

import android.os.Build;

import cz.dorvezo.libsoftphone.SDK;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SDK.class)
public class ShadowSDK {
    /** Build number of the stand-in engine. */
    public static final int BUILD = 2406;

    @Implementation
    protected static int getBuild() {
        return BUILD;
    }

    /** The CPU architecture the engine was built for: the device's first ABI. */
    @Implementation
    protected static String getCpuVersion() {
        String[] abis = Build.SUPPORTED_ABIS;
        return abis != null && abis.length > 0 && abis[0] != null ? abis[0] : "arm64-v8a";
    }

    @Implementation
    protected static boolean isDebug() {
        return false;
    }

    @Implementation
    protected static SDK.Feature[] getFeatures() {
        return SDK.Feature.values();
    }
}
