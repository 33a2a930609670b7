// Engine stand-in for cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator (the engine's end of a web
// page's message bridge): construct, receive, leaveConferencingRoom. A plain stand-in: it keeps the use
// case and every message the page sent, and answers a page's request {"id": n, "method": m, ...} the way
// the engine would, through the mediator's callbacks into Java, with {"id": n, "result": ...} sent back
// to the page (or {"id": n, "error": "unknown method"}):
//   getPerformanceProfile → the DeviceInfo capability's profile ("High" / "Mid");
//   joinConference / leaveConference → onJoiningConference / onLeavingConference, result true;
//   openURL {"url": u} → onOpenURL(u), result true;
//   openContactPicker {"allowMultipleSelection", "maxNumberOfContactsToPick", "allowedContactSources": [..],
//   "shouldReturnUri", "shouldReturnCloudUsername", "defaultSelection": [uri, ..]} → onOpenContactPicker with
//   these options and an answer channel (ShadowNativeContactsCallback) that sends the picked parties.
// leaveConferencingRoom() asks the page to leave ({"method": "leaveConference"}) and reports the
// conference left (onLeavingConference).
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.badge.NativeBadgeManager;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.jni.NativeIPCMediator;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(NativeIPCMediator.class)
public class ShadowNativeIPCMediator extends ShadowPointer {
    private static final List<NativeIPCMediator> mediators = new ArrayList<>();

    @RealObject
    private NativeIPCMediator real;

    private ManagerUsecase usecase;
    private final List<String> received = new ArrayList<>();

    /** The mediators the engine was given, oldest first. */
    public static List<NativeIPCMediator> getMediators() {
        return Collections.unmodifiableList(mediators);
    }

    /** The use case the mediator was built for. */
    public static ManagerUsecase getUsecase(NativeIPCMediator mediator) {
        return ((ShadowNativeIPCMediator) Shadow.extract(mediator)).usecase;
    }

    /** The messages the page sent to the mediator, as JSON text, oldest first. */
    public static List<String> getReceived(NativeIPCMediator mediator) {
        return Collections.unmodifiableList(((ShadowNativeIPCMediator) Shadow.extract(mediator)).received);
    }

    @Implementation
    protected void construct(ManagerUsecase usecase, NativeBadgeManager.NativeBadgeAddress nativeBadgeAddress) {
        this.usecase = usecase;
        mediators.add(real);
    }

    @Implementation
    protected void receive(Json message) {
        if (message == null)
            return;
        received.add(message.toString(false));
        Json.Dict request = message.isDict() ? message.asDict() : null;
        if (request == null || request.get("id") == null)
            return;
        String id = request.get("id").toString(false);
        Json method = request.get("method");
        Object result;
        switch (method == null ? "" : method.asString("")) {
            case "getPerformanceProfile":
                DevicePerformanceProfile profile = ReflectionHelpers.callInstanceMethod(real, "getPerformanceProfile");
                result = JSONObject.quote(profile.name());
                break;
            case "joinConference":
                ReflectionHelpers.callInstanceMethod(real, "onJoiningConference");
                result = true;
                break;
            case "leaveConference":
                ReflectionHelpers.callInstanceMethod(real, "onLeavingConference");
                result = true;
                break;
            case "openURL":
                Json url = request.get("url");
                ReflectionHelpers.callInstanceMethod(real, "onOpenURL", ClassParameter.from(String.class, url == null ? "" : url.asString("")));
                result = true;
                break;
            case "openContactPicker":
                ReflectionHelpers.callInstanceMethod(real, "onOpenContactPicker",
                        ClassParameter.from(NativeContactsContract.class, contract(request)),
                        ClassParameter.from(NativeContactsCallback.class, ShadowNativeContactsCallback.create(real, id)));
                return;
            default:
                send("{\"id\":" + id + ",\"error\":\"unknown method\"}");
                return;
        }
        send("{\"id\":" + id + ",\"result\":" + result + "}");
    }

    @Implementation
    protected void leaveConferencingRoom() {
        send("{\"method\":\"leaveConference\"}");
        ReflectionHelpers.callInstanceMethod(real, "onLeavingConference");
    }

    private void send(String json) {
        send(real, json);
    }

    static void send(NativeIPCMediator mediator, String json) {
        ReflectionHelpers.callInstanceMethod(mediator, "send", ClassParameter.from(Json.class, Json.parse(json)));
    }

    /** The page's contact-picker options, as the engine hands them to the app. */
    private static NativeContactsContract contract(Json.Dict request) {
        NativeContactsContract contract = new NativeContactsContract();
        contract.allowMultipleSelection = option(request, "allowMultipleSelection").asBool(false);
        contract.maxNumberOfContactsToPick = option(request, "maxNumberOfContactsToPick").asInt(1);
        contract.shouldReturnUri = option(request, "shouldReturnUri").asBool(false);
        contract.shouldReturnCloudUsername = option(request, "shouldReturnCloudUsername").asBool(false);
        contract.allowedContactSourcesArray = strings(option(request, "allowedContactSources"));
        contract.defaultSelection = Arrays.stream(strings(option(request, "defaultSelection")))
                .map(uri -> new StreamParty(uri).match(null)).toArray(StreamParty[]::new);
        return contract;
    }

    private static Json option(Json.Dict request, String name) {
        Json value = request.get(name);
        return value == null ? new Json() : value;
    }

    private static String[] strings(Json array) {
        return array.isArray() ? array.asArray().stream().map(item -> item.asString("")).toArray(String[]::new) : new String[0];
    }

    @Resetter
    public static void reset() {
        mediators.clear();
    }
}
