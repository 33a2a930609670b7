// Engine stand-in for cz.dorvezo.content.CallHandler.callActionSheetConfig (the engine's choice of
// dial actions for the call action sheet), and for the engine's side of a call posted with a
// "show options" dial action: instead of placing the call, the engine asks the app to present the
// sheet (NativeGuiAndroidSoftphoneAppInterface.presentDialActionSheet) with the call event and the
// actions allowed; the app posts the same event again with the chosen action.
//
// What is allowed: nothing for a missing or disabled account or a remote user without an address;
// a GSM account (the phone's own line) allows a voice call only; a SIP account allows a voice and a
// video call, and with `all` (every button of the sheet) also a text message. The stand-in has no
// GSM dial actions of its own, so includeGsm adds none.
package cz.dorvezo.stubs;

import android.text.TextUtils;

import cz.dorvezo.content.CallHandler;
import cz.dorvezo.content.NativeGuiAndroidSoftphoneAppInterface;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.ali.Json;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(CallHandler.class)
public class ShadowCallHandler {

    @Implementation
    protected CallActionSheetConfig callActionSheetConfig(String accountId, RemoteUser remoteUser,
                                                         boolean includeGsm, boolean all) {
        CallEvent event = new CallEvent();
        event.setAccount(accountId);
        if (remoteUser != null)
            event.addRemoteUser(remoteUser);
        return new CallActionSheetConfig(event, entries(allowed(accountId, remoteUser, all)));
    }

    /** The dial actions that the account and the remote user allow, in the order of the sheet. */
    static List<DialAction> allowed(String accountId, RemoteUser remoteUser, boolean all) {
        List<DialAction> actions = new ArrayList<>();
        AccountXml account = TextUtils.isEmpty(accountId) ? null : Instance.Registration.getAccount(accountId);
        if (account == null || !ShadowAccountXml.isEnabled(account)
                || remoteUser == null || TextUtils.isEmpty(remoteUser.getTransportUri()))
            return actions;
        actions.add(DialAction.VOICE_CALL);
        if (account.getType() == AccountType.GSM)
            return actions;
        actions.add(DialAction.VIDEO_CALL);
        if (all)
            actions.add(DialAction.TEXT);
        return actions;
    }

    private static CallActionSheetConfigEntry[] entries(List<DialAction> actions) {
        CallActionSheetConfigEntry[] entries = new CallActionSheetConfigEntry[actions.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = new CallActionSheetConfigEntry(actions.get(i), actions.get(i).getLabel());
        return entries;
    }

    /**
     * Instance.Events.post of a call whose dial action (for the account's scope: "gsm" or "") asks
     * for a choice: the engine presents the sheet from its message loop and the event stays new, to
     * be posted again with the chosen action. Returns the post result, or -1 when the call goes on.
     */
    static int askForChoice(CallEvent call, String accountId) {
        Json value = call.transients.get(Event.Transients.DIAL_ACTION);
        if (value == null || TextUtils.isEmpty(accountId))
            return -1;
        String id = null;
        if (value.isString()) {
            id = value.asString();
        } else if (value.isDict()) {
            AccountXml account = Instance.Registration.getAccount(accountId);
            Json scoped = account != null && account.getType() == AccountType.GSM ? value.asDict().get("gsm") : null;
            if (scoped == null)
                scoped = value.asDict().get("");
            id = scoped != null && scoped.isString() ? scoped.asString() : null;
        }
        if (id == null || !(id.endsWith(DialAction.SHOW_OPTIONS.id) || id.endsWith(DialAction.SHOW_CUSTOM_OPTIONS.id)))
            return -1;
        List<DialAction> actions = allowed(accountId, call.getRemoteUser(), false);
        if (actions.isEmpty())
            return Instance.Events.PostResult.UNSUPPORTED_BY_ACCOUNT;
        call.setAccount(accountId);
        CallActionSheetConfig config = new CallActionSheetConfig(call, entries(actions));
        Notify.later(() -> {
            for (Object appInterface : ShadowGroundwireApplication.getAppInterfaces())
                if (appInterface instanceof NativeGuiAndroidSoftphoneAppInterface)
                    ((NativeGuiAndroidSoftphoneAppInterface) appInterface).presentDialActionSheet(config);
        });
        return Instance.Events.PostResult.SUCCESS;
    }
}
