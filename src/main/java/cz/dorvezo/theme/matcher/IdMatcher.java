/*
 * Resolves a resource ID name from theme JSON once, at construction, and matches views whose getId
 * equals it.
 */
package cz.dorvezo.theme.matcher;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.reflect.Resourceflector;
import cz.dorvezo.theme.Theme;

/**
 * A {@link Matcher} which compares ID of the view.
 */
public final class IdMatcher implements Matcher {
    private static final Log LOG = Theme.createLog(IdMatcher.class);

    private final int mId;

    public IdMatcher(@NonNull Json json) {
        String string = json.asString();
        if (TextUtils.isEmpty(string)) {
            LOG.error("Invalid string value");
            // An empty or unknown name falls back to 0, which is the value match then compares
            // against.
            mId = 0;
            return;
        }
        Integer id = Resourceflector.getId(string);
        if (id == null) {
            LOG.error("Unknown ID \u201c%s\u201d", string);
            mId = 0;
            return;
        }
        mId = id;
    }

    @Override
    public boolean match(@NonNull View view) {
        // Plain int equality against the ID resolved in the constructor.
        return view.getId() == mId;
    }
}
