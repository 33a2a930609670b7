// Engine stand-in for cz.dorvezo.app.Application.Path (the engine's folders): data, temp and cache.
// The engine keeps its data (preferences, accounts, history, the provisioning file it was given)
// in the app's private storage; the stand-in answers with folders of the app's context, made on
// first use.
package cz.dorvezo.stubs;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(Application.Path.class)
public class ShadowApplicationPath {

    /** The engine's data folder: {@code files/} of the app. */
    @Implementation
    protected static File data() {
        return folder(context().getFilesDir());
    }

    /** Files that live only as long as the process needs them. */
    @Implementation
    protected static File temp() {
        return folder(new File(context().getCacheDir(), "temp"));
    }

    @Implementation
    protected static File cache() {
        return folder(context().getCacheDir());
    }

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }

    private static File folder(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        return dir;
    }
}
