/*
 * Groups the optional features a host can give the native IPC mediator under one root type. A
 * single list can then hold them all, and NativeIPCMediator picks the first entry of each
 * sub-interface by instanceof.
 */
package cz.dorvezo.softphone.browser.ipc.mediator;

import android.net.Uri;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.browser.ipc.data.DevicePerformanceProfile;
import cz.dorvezo.softphone.contact.NativeContactsCallback;
import cz.dorvezo.softphone.contact.NativeContactsContract;

public interface IPCCapability {
    //region Capability Interfaces

    interface Conferencing extends IPCCapability {
        void onJoiningConference();

        void onLeavingConference();
    }

    interface ContactSelect extends IPCCapability {
        void onContactSelect(@NonNull NativeContactsContract contacts, @NonNull NativeContactsCallback callback);
    }

    interface UrlHandling extends IPCCapability {
        void onOpenURL(final Uri url);
    }

    interface DeviceInfo extends IPCCapability {
        /**
         * Required in practice: the Builder adds DefaultDeviceInfo when none is supplied.
         */
        DevicePerformanceProfile getPerformanceProfile();
    }

    //endregion
}
