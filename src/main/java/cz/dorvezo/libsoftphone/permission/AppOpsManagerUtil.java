/*
 * Calls AppOpsManager's check, note, start and finish operations for the calling app, passing
 * Process.myUid() and the context's package name in every case and choosing the overload the
 * running SDK level offers. The check, note and start wrappers turn the returned int into an
 * OpMode value, and any unrecognised mode becomes Unknown. The overloads that take only a Context
 * look up AppOpsManager themselves and then delegate to the explicit-manager versions. A
 * successful startOpNoThrow marks an op as running until finishOp is called with the same op
 * string.
 */
package cz.dorvezo.libsoftphone.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;

import cz.dorvezo.ali.APIUtil;

import java.util.Objects;

public final class AppOpsManagerUtil {
    private AppOpsManagerUtil() {
        // Utility class
    }

    public static OpMode checkOpNoThrow(Context context, AppOpsManager opsManager, String opString) {
        final int mode;
        // From Q the string-based check is named unsafeCheckOpNoThrow; older levels call
        // checkOpNoThrow with the same three arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = opsManager.unsafeCheckOpNoThrow(opString,
                    Process.myUid(), context.getPackageName());
        } else {
            mode = opsManager.checkOpNoThrow(opString, Process.myUid(), context.getPackageName());
        }

        return OpMode.fromAppOpsManagerConstant(mode);
    }

    public static OpMode noteOpNoThrow(Context context, AppOpsManager opsManager, String opString, String attributionTag) {
        final int mode;
        // From R the overload also takes the context's attribution tag and, as its last argument,
        // the caller's attributionTag string; below R both are dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mode = opsManager.noteOpNoThrow(opString, Process.myUid(), context.getPackageName(),
                    context.getAttributionTag(), attributionTag);
        } else {
            mode = opsManager.noteOpNoThrow(opString, Process.myUid(), context.getPackageName());
        }

        return OpMode.fromAppOpsManagerConstant(mode);
    }

    public static OpMode startOpNoThrow(Context context, AppOpsManager opsManager, String opString, String attributionTag) {
        final int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mode = opsManager.startOpNoThrow(opString, Process.myUid(), context.getPackageName(),
                    context.getAttributionTag(), attributionTag);
        } else {
            mode = opsManager.startOpNoThrow(opString, Process.myUid(), context.getPackageName());
        }

        return OpMode.fromAppOpsManagerConstant(mode);
    }

    public static void finishOp(Context context, AppOpsManager opsManager, String opString) {
        // On R and later finishOp passes the context's attribution tag, which is the same tag
        // startOpNoThrow passed for the same context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            opsManager.finishOp(opString, Process.myUid(), context.getPackageName(), context.getAttributionTag());
        } else {
            opsManager.finishOp(opString, Process.myUid(), context.getPackageName());
        }
    }

    // Context wrappers
    public static OpMode checkOpNoThrow(Context context, String opString) {
        // requireNonNull turns a missing AppOpsManager service into an immediate
        // NullPointerException rather than a failure inside the delegate.
        var opsManager = Objects.requireNonNull(ContextCompat.getSystemService(context, AppOpsManager.class));
        return checkOpNoThrow(context, opsManager, opString);
    }

    public static OpMode noteOpNoThrow(Context context, String opString, String attributionTag) {
        var opsManager = Objects.requireNonNull(ContextCompat.getSystemService(context, AppOpsManager.class));
        return noteOpNoThrow(context, opsManager, opString, attributionTag);
    }

    public static OpMode startOpNoThrow(Context context, String opString, String attributionTag) {
        var opsManager = Objects.requireNonNull(ContextCompat.getSystemService(context, AppOpsManager.class));
        return startOpNoThrow(context, opsManager, opString, attributionTag);
    }

    public static void finishOp(Context context, String opString) {
        var opsManager = Objects.requireNonNull(ContextCompat.getSystemService(context, AppOpsManager.class));
        finishOp(context, opsManager, opString);
    }

    public enum OpMode {
        Allowed(AppOpsManager.MODE_ALLOWED),
        Ignored(AppOpsManager.MODE_IGNORED),
        Errored(AppOpsManager.MODE_ERRORED),
        Default(AppOpsManager.MODE_DEFAULT),
        Foreground(APIUtil.ifAPIOrElse(Build.VERSION_CODES.Q, () -> AppOpsManager.MODE_FOREGROUND, AppOpsManager.MODE_FOREGROUND)), // ONLY EXIST ON ANDROID Q AND ABOVE

        Unknown(Integer.MIN_VALUE);

        private final int mValue;

        OpMode(int value) {
            this.mValue = value;
        }

        public int toAppOpsManagerConstant() {
            return this.mValue;
        }

        /**
         * Scans values() in declaration order and returns the first entry whose int matches:
         * MODE_IGNORED gives Ignored, while a value such as 99 that matches no entry gives
         * Unknown.
         */
        public static OpMode fromAppOpsManagerConstant(int opMode) {
            for (OpMode m : OpMode.values()) {
                if (m.mValue == opMode) {
                    return m;
                }
            }

            return Unknown;
        }
    }
}
