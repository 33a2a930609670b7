package cz.dorvezo.libsoftphone.data.push;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

/**
 * What tapping a pushed notification does: open the app at a path given as a URL command.
 */
public final class ActionRequest {
    @JNI private final String mAppPath;

    @JNI
    public ActionRequest(@Nullable String appPath) {
        mAppPath = appPath;
    }

    @Nullable
    public String getAppPath() {
        return mAppPath;
    }
}
