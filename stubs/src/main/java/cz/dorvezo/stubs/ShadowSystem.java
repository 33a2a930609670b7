// Engine stand-in for cz.dorvezo.libsoftphone.Instance.System (the engine's media and installation
// facts): the audio and video codecs it offers, a dump of its settings, and the installation's unique
// id (made once, kept until the engine state is reset).
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CodecInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.UUID;

@Implements(Instance.System.class)
public class ShadowSystem {
    private static String uniqueId;

    @Implementation
    protected static CodecInfo[] getAudioCodecs() {
        return new CodecInfo[]{
                new CodecInfo("111", "Opus"),
                new CodecInfo("9", "G.722"),
                new CodecInfo("18", "G.729"),
                new CodecInfo("0", "PCMU (G.711u)"),
                new CodecInfo("8", "PCMA (G.711a)"),
                new CodecInfo("3", "GSM"),
        };
    }

    @Implementation
    protected static CodecInfo[] getVideoCodecs() {
        return new CodecInfo[]{
                new CodecInfo("96", "H.264"),
                new CodecInfo("97", "VP8"),
        };
    }

    /** The accounts and the cipher lists, one "name: value" a line. */
    @Implementation
    protected static String dumpSettings() {
        StringBuilder sb = new StringBuilder();
        sb.append("uniqueId: ").append(getUniqueId()).append('\n');
        sb.append("accounts: ").append(Instance.Registration.getAccountCount()).append('\n');
        for (String id : Instance.Registration.getAccounts()) {
            sb.append("account ").append(id).append(": ")
                    .append(Instance.Registration.getRegistrationState(id)).append('\n');
        }
        sb.append("defaultAccount: ").append(Instance.Registration.getDefaultAccountId()).append('\n');
        sb.append("tlsCipherSuites: ").append(ShadowTls.getAllCipherSuites()).append('\n');
        return sb.toString();
    }

    @Implementation
    protected static synchronized String getUniqueId() {
        if (uniqueId == null)
            uniqueId = UUID.randomUUID().toString().replace("-", "");
        return uniqueId;
    }

    @Resetter
    public static synchronized void reset() {
        uniqueId = null;
    }
}
