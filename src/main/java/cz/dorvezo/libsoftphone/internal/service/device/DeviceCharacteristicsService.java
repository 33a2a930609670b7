package cz.dorvezo.libsoftphone.internal.service.device;

import androidx.annotation.Nullable;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * Tells whether the device is a phone or a tablet: the user's choice if made, else judged by the
 * screen.
 */
public interface DeviceCharacteristicsService extends SDKServices.Service {

    /** The device type in effect. */
    enum ResolvedDeviceType {
        Phone,
        Tablet
    }

    /** The device type the user chose. */
    enum UserSetDeviceType {
        Phone,
        Tablet;

        public static UserSetDeviceType fromResolvedDeviceType(ResolvedDeviceType type) {
            switch (type) {
                case Tablet:
                    return Tablet;
                case Phone:
                default:
                    return Phone;
            }
        }

        ResolvedDeviceType toResolvedDeviceType() {
            return this == Tablet ? ResolvedDeviceType.Tablet : ResolvedDeviceType.Phone;
        }
    }

    /**
     * The device type in effect. The value is there once the service has been created; a later
     * user choice is seen by the next call.
     */
    Eventual<ResolvedDeviceType> resolveDeviceType();

    /** Stores the user's choice; null goes back to judging by the screen. */
    void setUserOverride(@Nullable UserSetDeviceType userSetDeviceType);
}
