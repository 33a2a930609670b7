package cz.dorvezo.util;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;

/**
 * The runtime permission sets the app asks for. A set is empty on system versions where its
 * permissions are granted at install time, so it counts as granted there.
 */
public final class Permissions {

    /** Posting notifications; a runtime permission from Android 13. */
    public static final Permission NOTIFICATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Permission.fromStrings(Manifest.permission.POST_NOTIFICATIONS)
            : Permission.fromStrings();

    public static final Permission CAMERA = Permission.fromStrings(Manifest.permission.CAMERA);

    /** Reading the address book. */
    public static final Permission CONTACT = Permission.fromStrings(Manifest.permission.READ_CONTACTS);

    /** Precise and approximate location; the precise one comes first. */
    public static final Permission LOCATION = Permission.fromStrings(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION);

    public static final Permission MICROPHONE = Permission.fromStrings(Manifest.permission.RECORD_AUDIO);

    /** Phone state and placing calls, for the call integration. */
    public static final Permission PHONE = Permission.fromStrings(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE);

    /** Shared storage; from Android 13 the permission layer reports these as granted. */
    public static final Permission STORAGE = Permission.fromStrings(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    /** Connecting to Bluetooth headsets; a runtime permission from Android 12. */
    public static final Permission BLUETOOTH = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? Permission.fromStrings(Manifest.permission.BLUETOOTH_CONNECT)
            : Permission.fromStrings();

    private Permissions() {
    }

    /** True while the permission is not granted, so the "permission denied" snack applies. */
    public static boolean shouldShowPermissionDeniedSnack(String permission) {
        return !AndroidUtil.checkPermission(permission);
    }

    /**
     * Builds the indefinite snack bar that tells the user a permission is missing, with an action
     * that asks for it again (or opens the app settings when it was denied for good).
     */
    public static final class PermissionDeniedSnackBarBuilder {
        private final Context mContext;
        private final View mView;
        private CharSequence mMessage = "";
        @Nullable
        private CharSequence mActionText;
        @Nullable
        private Runnable mAction;
        @Nullable
        private Snackbar.Callback mCallback;

        public PermissionDeniedSnackBarBuilder(@NonNull Context context, @NonNull View view) {
            mContext = context;
            mView = view;
        }

        public PermissionDeniedSnackBarBuilder withMessage(@StringRes int message) {
            mMessage = mContext.getString(message);
            return this;
        }

        public PermissionDeniedSnackBarBuilder withAction(@Nullable CharSequence text, @Nullable Runnable action) {
            mActionText = text;
            mAction = action;
            return this;
        }

        /** Grant asks for the permission again; once denied for good, Settings opens the app settings. */
        public PermissionDeniedSnackBarBuilder withActionForPermission(@NonNull Permission permission, @NonNull OnPermissionResult result) {
            if (permission.checkCurrentStatus().isDeniedPermanently()) {
                return withAction(mContext.getString(R.string.settings), Util::showAppSettings);
            }
            return withAction(mContext.getString(R.string.grant), () -> permission.request(result));
        }

        public PermissionDeniedSnackBarBuilder withMessageAndActionForPermission(@NonNull Permission permission, @NonNull OnPermissionResult result) {
            mMessage = mContext.getString(R.string.permission_denied_message);
            return withActionForPermission(permission, result);
        }

        public PermissionDeniedSnackBarBuilder withCallback(@Nullable Snackbar.Callback callback) {
            mCallback = callback;
            return this;
        }

        @NonNull
        public Snackbar build() {
            final Snackbar snackbar = Snackbar.make(mView, mMessage, Snackbar.LENGTH_INDEFINITE);
            if (mActionText != null) {
                final Runnable action = mAction;
                snackbar.setAction(mActionText, v -> {
                    if (action != null) {
                        action.run();
                    }
                });
            }
            if (mCallback != null) {
                snackbar.addCallback(mCallback);
            }
            return snackbar;
        }

        @NonNull
        public Snackbar buildAndShow() {
            final Snackbar snackbar = build();
            snackbar.show();
            return snackbar;
        }
    }
}
