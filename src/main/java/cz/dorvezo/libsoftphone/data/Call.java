package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Types that describe a running call ({@code CallEvent}) as the engine sees it.
 */
public final class Call {
    private Call() {}

    /**
     * State of a call. Outgoing calls go Trying, Ringing, Established; incoming ones
     * IncomingTrying, IncomingRinging (or IncomingIgnored), Established. Every call ends in
     * Terminated, Busy or Error.
     */
    @JNI
    public enum State {
        Trying,
        Ringing,
        IncomingTrying,
        IncomingRinging,
        /**
         * Incoming call that the user chose to ignore; it keeps ringing remotely.
         */
        IncomingIgnored,
        Established,
        /**
         * Ended normally.
         */
        Terminated,
        /**
         * The remote side was busy or declined.
         */
        Busy,
        Error;

        /**
         * Tells whether the call ended without having been completed normally.
         */
        public static boolean isFailed(State state) {
            return state == Busy || state == Error;
        }
    }

    /**
     * Media the user wants in a call.
     */
    public static final class DesiredMedia {
        @JNI public final boolean incomingVideo;
        @JNI public final boolean outgoingVideo;

        @JNI
        public DesiredMedia(boolean incomingVideo, boolean outgoingVideo) {
            this.incomingVideo = incomingVideo;
            this.outgoingVideo = outgoingVideo;
        }

        public static DesiredMedia voiceOnly() {
            return new DesiredMedia(false, false);
        }
    }

    /**
     * How to answer an incoming call when the media are not given explicitly.
     */
    @JNI
    public enum AnswerIntent {
        /**
         * Video as the call and the settings allow.
         */
        Auto,
        VideoBothWays
    }

    /**
     * Which side holds the call.
     */
    public static final class HoldStates {
        /**
         * Held by this side.
         */
        @JNI public final boolean local;
        /**
         * Held by the remote side.
         */
        @JNI public final boolean remote;

        @JNI
        public HoldStates(boolean local, boolean remote) {
            this.local = local;
            this.remote = remote;
        }

        public boolean isLocallyOrRemotelyHeld() {
            return local || remote;
        }
    }

    /**
     * Media statistics of a call. No caller reads its contents.
     */
    public static final class Statistics {
        @JNI public Statistics() {}
    }

    /**
     * Whether the call is being recorded.
     */
    @JNI
    public enum RecordingStatus {
        NotRecording,
        Recording
    }

    /**
     * Media state of a call, reported by {@code onMediaStatusChanged}. No caller reads its contents.
     */
    public static final class MediaStatus {
        @JNI public MediaStatus() {}
    }
}
