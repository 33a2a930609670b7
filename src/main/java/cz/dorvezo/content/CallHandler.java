package cz.dorvezo.content;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Places calls that the app decided on (for instance after the user picked an account) through
 * the engine.
 */
public class CallHandler {
    private static final Log LOG = new Log(CallHandler.class);

    /**
     * Posts the call from the given account, with the dial action in the event's transients.
     *
     * @return one of {@link Instance.Events.PostResult}
     */
    public int call(CallEvent call, String accountId, DialAction action) {
        call.setAccount(accountId);
        if (action != null) {
            call.transients.put("dialAction", action.id);
        }
        int result = Instance.Events.post(call);
        if (result != Instance.Events.PostResult.SUCCESS) {
            LOG.warning("Placing the call from %s failed: %d", accountId, result);
        }
        return result;
    }

    /**
     * The engine's choice of dial actions offered in the call action sheet for calling the remote
     * user from the account.
     *
     * @param includeGsm whether GSM dial actions are offered too
     * @param all        whether every action sheet button is included (incoming-call sheet)
     */
    @JNI
    public native CallActionSheetConfig callActionSheetConfig(String accountId, RemoteUser remoteUser,
                                                              boolean includeGsm, boolean all);
}
