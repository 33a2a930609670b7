package cz.dorvezo.softphone.tracking;

import androidx.annotation.Nullable;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * Runtime service receiving usage-tracking records. This build has no tracking back end, so a
 * record is written to the log.
 */
public class TrackingNative extends ServiceManager.RuntimeService<Application.Service> implements Application.Service {
    private static final Log LOG = new Log(TrackingNative.class);

    @Override
    public void onServiceCreated() {
    }

    public void submitData(Tracking.Data data) {
        LOG.info("Tracking: %s", data);
    }

    /**
     * Snackbar callbacks that record how a "permission denied" snack was shown and closed.
     */
    public static final class Factory {
        private Factory() {
        }

        /**
         * Records "permissionSnack" events (action "shown", then "dismissed" with the reason) for
         * the permission name; a null tracker records nothing.
         */
        public static Snackbar.Callback permissionSnack(@Nullable TrackingNative tracking, String permission) {
            return new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar sb) {
                    submit(tracking, permission, "shown", -1);
                }

                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    submit(tracking, permission, "dismissed", event);
                }
            };
        }

        /**
         * The same for a permission request of one or more permissions (comma-separated).
         */
        public static Snackbar.Callback permissionSnack(@Nullable TrackingNative tracking, Permission permission) {
            return permissionSnack(tracking,
                    permission == null ? "" : String.join(",", permission.getPermissionStrings()));
        }

        private static void submit(@Nullable TrackingNative tracking, String permission, String action, int event) {
            if (tracking == null)
                return;
            Tracking.Data data = new Tracking.Data(TrackingType.Event, "permissionSnack")
                    .addDetail("permission", permission)
                    .addDetail("action", action);
            if (event >= 0)
                data.addDetail("dismissEvent", String.valueOf(event));
            tracking.submitData(data);
        }
    }
}
