package cz.dorvezo.libsoftphone.data;

/**
 * Snapshot of call encryption with one Stream for audio and one for video. Fields are plain public
 * members and nothing validates them.
 */
public final class SecurityStatus {

    public enum State {
        Unencrypted, KeyExchange, Encrypted
    }

    public enum KeyExchange {
        None, DTLS, SDES, ZRTP
    }

    /**
     * State of one media stream. The state, key exchange and cipher suite are reported separately,
     * so check each one.
     */
    public static final class Stream {
        public boolean active;

        public State state;

        public CipherSuite cipherSuite;

        public KeyExchange keyExchange;

        public ZRTP zrtp;
    }

    public static final class ZRTP {

        /**
         * Bit values for Cache.flags, and several can be set at once. For example 0x21 means Rs1
         * plus LocalSASVerified. Test a bit with (flags & Flags.Rs1) != 0.
         */
        public static class Flags {

            /**
             * First key from the shared secret cache available for verification
             */
            public static final int Rs1 = 0x1;

            /**
             * Second key from the shared secret cache available for verification
             */
            public static final int Rs2 = 0x2;

            /**
             * Aux secret from the shared secret cache available for verification
             */

            public static final int Aux = 0x4;

            /**
             * PBX secret from the shared secret cache available for verification
             */
            public static final int PBX = 0x8;

            /**
             * PBX enrollment accepted
             */
            public static final int PBXAccepted = 0x10;

            /**
             * Indicates that local side has accepted SAS verification
             */
            public static final int LocalSASVerified = 0x20;

            /**
             * Indicates that remote side has accepted SAS verification
             */
            public static final int RemoteSASVerified = 0x40;

        }

        public static final class Cache {
            /**
             * Indicates that cached secrets mismatch
             */
            public boolean mismatch;

            /**
             * Bitfield consisting of {@link Flags} constants
             */
            public int flags;
        }

        /**
         * Short authentication string
         */
        public String sas;

        /**
         * SAS obtained from the Confirm packet.
         */
        public String confirmInfoSas;

        public boolean confirmInfoValid;

        /**
         * SAS from a previous call with the same remote peer.
         */
        public String confirmInfoFromMitmSas;

        /**
         * true if there is a MITM and we are OK with that
         */
        public boolean mitm;

        public boolean confirmInfoFromMitmValid;

        /**
         * Remote ZRTP peer identifier.
         */
        public String remoteZid;

        /**
         * Data structure describing the state of the cached secrets
         */
        public Cache cache;

        /**
         * True if the call is routed via a PBX which supports enrollment
         */
        public boolean pbxEnrollment;
    }

    public static final class CipherSuite {
        public String name;

        public String description;
    }

    public Stream audio;

    public Stream video;
}
