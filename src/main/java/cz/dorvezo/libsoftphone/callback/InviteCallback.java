package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

/**
 * Receives the answer of {@code Instance.Contacts.Smart.invite}.
 */
@JNI
public interface InviteCallback {
    /**
     * @param requestId      the invitation request
     * @param allInvitations every invitation the service knows of, including this one
     */
    @JNI
    void onInviteResponse(String requestId, Json.Array allInvitations);
}
