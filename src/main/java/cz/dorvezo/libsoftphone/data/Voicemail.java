package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Voicemail box state, as reported by message-waiting notifications.
 */
public final class Voicemail {
    private Voicemail() {}

    /**
     * Message counts of one account's voicemail box.
     */
    public static final class Record {
        @JNI public boolean messagesWaiting;
        @JNI public int newMessages;
        @JNI public int oldMessages;

        @JNI
        public Record(boolean messagesWaiting, int newMessages, int oldMessages) {
            this.messagesWaiting = messagesWaiting;
            this.newMessages = newMessages;
            this.oldMessages = oldMessages;
        }
    }
}
