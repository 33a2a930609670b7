// Engine stand-in for cz.dorvezo.softphone.contact.NativeContactsCallback (the engine's answer channel of a
// web page's contact-picker request): onContactsSelected sends the page the answer to its request,
// {"id": n, "result": [{"uri": u, "displayName": d}, ...]}, one entry for each picked party (u is the
// party's address or cloud username, or its contact id when it has neither).
package cz.dorvezo.stubs;

import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;
import cz.dorvezo.softphone.contact.NativeContactsCallback;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.StringJoiner;

@Implements(NativeContactsCallback.class)
public class ShadowNativeContactsCallback extends ShadowPointer {
    private NativeIPCMediator mediator;
    private String id;

    /** The answer channel of the page's request {@code id} made through {@code mediator}. */
    static NativeContactsCallback create(NativeIPCMediator mediator, String id) {
        NativeContactsCallback callback = new NativeContactsCallback();
        ShadowNativeContactsCallback shadow = Shadow.extract(callback);
        shadow.mediator = mediator;
        shadow.id = id;
        return callback;
    }

    @Implementation
    public void onContactsSelected(StreamParty[] parties) {
        StringJoiner result = new StringJoiner(",", "[", "]");
        for (StreamParty party : parties) {
            String uri = party.getCurrentOriginalTransportUri();
            if (uri == null)
                uri = party.cloudUsername != null ? party.cloudUsername.cloudUsername
                        : party.contactId == null ? null : party.contactId.toString();
            result.add("{\"uri\":" + JSONObject.quote(uri) + ",\"displayName\":" + JSONObject.quote(party.displayName) + "}");
        }
        ShadowNativeIPCMediator.send(mediator, "{\"id\":" + id + ",\"result\":" + result + "}");
    }
}
