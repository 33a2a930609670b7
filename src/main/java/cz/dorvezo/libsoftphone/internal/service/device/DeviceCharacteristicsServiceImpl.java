/*
 * Resolves the device type from the stored user choice, or from the screen when none is stored,
 * reading the preferences afresh on every resolve. resolveDeviceType hands out a value only after
 * onServiceCreated has set mCreated; before that the Eventual it returns is left without a value.
 */
package cz.dorvezo.libsoftphone.internal.service.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.commons.ref.MutableEventual;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.support.SDKServices;

/**
 * The user's choice is kept in shared preferences. Without it, a smallest screen width of 600 dp or
 * more makes a tablet.
 */
public class DeviceCharacteristicsServiceImpl extends ServiceManager.RuntimeService<SDKServices.Service> implements DeviceCharacteristicsService {
    private static final Log LOG = new Log(DeviceCharacteristicsServiceImpl.class);

    static final String PREFERENCES_NAME = "DeviceCharacteristics";
    static final String KEY_USER_DEVICE_TYPE = "userDeviceType";
    /** Smallest width, in dp, from which a screen counts as a tablet's. */
    static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * Volatile because resolveDeviceType may run on another thread than onServiceCreated; it is
     * set once and never cleared.
     */
    private volatile boolean mCreated = false;

    @Override
    public void onServiceCreated() {
        mCreated = true;
        LOG.info("Device type: %s", resolve());
    }

    @Override
    public Eventual<ResolvedDeviceType> resolveDeviceType() {
        // Before creation the result is returned without accept, and this method never fills it in
        // later.
        MutableEventual<ResolvedDeviceType> result = Eventual.create();
        if (mCreated) {
            result.accept(resolve());
        }
        return result;
    }

    @Override
    public void setUserOverride(@Nullable UserSetDeviceType userSetDeviceType) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (userSetDeviceType == null) {
            editor.remove(KEY_USER_DEVICE_TYPE);
        } else {
            // Stored by the enum constant's name and read back with valueOf in getUserOverride, so
            // renaming a constant makes earlier stored values unknown and ignored.
            editor.putString(KEY_USER_DEVICE_TYPE, userSetDeviceType.name());
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next resolve already sees the choice.
        editor.apply();
        LOG.info("User device type set to %s", userSetDeviceType);
    }

    private ResolvedDeviceType resolve() {
        UserSetDeviceType userSet = getUserOverride();
        if (userSet != null) {
            return userSet.toResolvedDeviceType();
        }
        Configuration configuration = getResources().getConfiguration();
        // smallestScreenWidthDp is the smaller of width and height, so rotating does not change
        // the result: 600 gives Tablet, 411 gives Phone.
        return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP
                ? ResolvedDeviceType.Tablet : ResolvedDeviceType.Phone;
    }

    @Nullable
    private UserSetDeviceType getUserOverride() {
        String value = getPreferences().getString(KEY_USER_DEVICE_TYPE, null);
        if (value == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive: a stored "tablet" throws and is treated as no choice.
            return UserSetDeviceType.valueOf(value);
        } catch (IllegalArgumentException e) {
            LOG.error("Ignoring unknown stored device type %s", value);
            return null;
        }
    }

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
