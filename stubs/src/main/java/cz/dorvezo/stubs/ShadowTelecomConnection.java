// Engine stand-in for cz.dorvezo.libsoftphone.telecom.Connection (the system's view of an engine call):
// what the user does in the system call UI (answer, reject, disconnect, hold) is applied to the call
// through CallRepository, as the engine does.
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.telecom.Connection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowConnection;

@Implements(Connection.class)
public class ShadowTelecomConnection extends ShadowConnection {
    @RealObject
    private Connection connection;

    private boolean incomingCallUiShown;

    /** Whether the system asked to show the incoming-call UI for this connection. */
    public boolean wasIncomingCallUiShown() {
        return incomingCallUiShown;
    }

    @Implementation
    protected void native_onHold() {
        CallRepository.setHeld(CallRepository.callOf(connection), true);
    }

    @Implementation
    protected void native_onUnhold() {
        CallRepository.setHeld(CallRepository.callOf(connection), false);
    }

    @Implementation
    protected void native_onAnswer() {
        CallRepository.answer(CallRepository.callOf(connection), Call.AnswerIntent.Auto);
    }

    @Implementation
    protected void native_onReject() {
        CallRepository.reject(CallRepository.callOf(connection), null);
    }

    @Implementation
    protected void native_onDisconnect() {
        CallRepository.hangup(CallRepository.callOf(connection));
    }

    @Implementation
    protected void native_onShowIncomingCallUi() {
        incomingCallUiShown = true;
    }
}
