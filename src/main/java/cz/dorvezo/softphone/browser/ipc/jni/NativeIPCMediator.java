/*
 * Bridges a native IPC mediator and the Java side. The constructor hands the scope's manager use
 * case and badge address to native code, and receive and leaveConferencingRoom pass calls down to
 * it. The private @JNI methods are the entry points native code calls back. Each callback looks up
 * the first capability of the needed type in the scope's list, in list order. Outgoing messages go
 * to the sender given at construction.
 */
package cz.dorvezo.softphone.browser.ipc.jni;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.badge.NativeBadgeManager;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;
import cz.dorvezo.softphone.browser.ipc.data.ManagerUsecase;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability.Conferencing;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability.ContactSelect;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability.DeviceInfo;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCCapability.UrlHandling;
import cz.dorvezo.softphone.browser.ipc.mediator.IPCMediatorScope;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;

import java.util.List;
import java.util.function.Consumer;

public class NativeIPCMediator extends Pointer {
    /**
     * List order decides which capability of a given type is used, since each lookup takes the
     * first match.
     */
    private final List<IPCCapability> mIPCCapabilities;
    /**
     * Receives every message native code emits through send; IPCMediatorImpl passes its onSend
     * here.
     */
    private final Consumer<Json> mSender;

    public NativeIPCMediator(@NonNull IPCMediatorScope scope, @NonNull Consumer<Json> sender) {
        mIPCCapabilities = scope.getIPCCapabilities();
        mSender = sender;
        // Both fields are assigned before construct, so any callback made from it already sees
        // them; an absent badge address is passed to fromBadgeAddress as null.
        construct(scope.getManagerUsecase(), NativeBadgeManager.NativeBadgeAddress.fromBadgeAddress(scope.getBadgeAddress().orElse(null)));
    }

    @JNI
    public native void receive(Json message);

    @JNI
    public native void leaveConferencingRoom();

    @SuppressWarnings({"unused", "MethodMayBeStatic"}) // JNI
    @JNI
    private native void construct(
            @NonNull ManagerUsecase usecase,
            @Nullable NativeBadgeManager.NativeBadgeAddress nativeBadgeAddress);

    @SuppressWarnings({"unused", "MethodMayBeStatic"}) //JNI
    @JNI
    private DevicePerformanceProfile getPerformanceProfile() {
        // Takes the first DeviceInfo; get() throws NoSuchElementException when the list has none,
        // which the scope Builder avoids by adding DefaultDeviceInfo.
        return mIPCCapabilities.stream()
                .filter(DeviceInfo.class::isInstance)
                .map(DeviceInfo.class::cast)
                .findFirst()
                .get()
                .getPerformanceProfile();
    }

    @SuppressWarnings({"unused"}) //JNI
    @JNI
    private void onJoiningConference() {
        // With no Conferencing capability the notification is dropped; with several, only the
        // first is told.
        mIPCCapabilities.stream()
                .filter(Conferencing.class::isInstance)
                .map(Conferencing.class::cast)
                .findFirst()
                .ifPresent(Conferencing::onJoiningConference);
    }

    @SuppressWarnings({"unused"}) //JNI
    @JNI
    private void onLeavingConference() {
        // Same lookup as onJoiningConference, so the same capability hears both join and leave.
        mIPCCapabilities.stream()
                .filter(Conferencing.class::isInstance)
                .map(Conferencing.class::cast)
                .findFirst()
                .ifPresent(Conferencing::onLeavingConference);
    }

    @SuppressWarnings({"unused","MethodMayBeStatic"}) //JNI
    @JNI
    private void onOpenURL(String uri) {
        // The string from native code is parsed with Uri.parse only when a UrlHandling capability
        // exists; otherwise nothing happens.
        mIPCCapabilities.stream()
                .filter(UrlHandling.class::isInstance)
                .map(UrlHandling.class::cast)
                .findFirst()
                .ifPresent(e -> e.onOpenURL(Uri.parse(uri)));
    }

    @SuppressWarnings({"unused", "MethodMayBeStatic"}) //JNI
    @JNI
    private void onOpenContactPicker(
            @NonNull NativeContactsContract contacts,
            @NonNull NativeContactsCallback callback) {
        // Exactly one path answers the picker request: the first ContactSelect, or the fallback
        // below.
        mIPCCapabilities.stream()
                .filter(ContactSelect.class::isInstance)
                .map(ContactSelect.class::cast)
                .findFirst()
                .ifPresentOrElse(cs -> cs.onContactSelect(contacts, callback),
                        () -> {
                            // Without a picker, native code still gets a reply, an empty
                            // selection, after which try-with-resources closes the callback.
                            try (callback) {
                                callback.onContactsSelected(new StreamParty[0]);
                            }
                        });
    }

    @SuppressWarnings({"unused"}) // JNI
    @JNI
    private void send(Json message) {
        // Forwards unchanged; IPCMediatorImpl.onSend then drops null messages and those arriving
        // before the WebView interface exists.
        mSender.accept(message);
    }
}
