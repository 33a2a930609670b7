package cz.dorvezo.commons.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.commons.ref.MutableEventual;

import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A {@link SharedPreferences} file opened on first need: once its context supplier yields a
 * context, the file is opened and the preferences handed out by {@link #key} become available.
 * Asking such a preference whether it is available (or for it) tries to open the file again, so
 * a container made before the app context is bound starts working as soon as it is.
 */
public final class SharedPreferencesContainer {
    private final Supplier<Context> mContext;
    private final String mName;
    private final MutableEventual<SharedPreferences> mPreferences = Eventual.create();

    SharedPreferencesContainer(Supplier<Context> context, String name) {
        mContext = context;
        mName = name;
    }

    /**
     * Opens the file unless it is open. A supplier that throws or gives null (no context bound
     * yet) leaves it closed until the next try.
     *
     * @return whether the file is open
     */
    public boolean open() {
        if (mPreferences.hasValue()) {
            return true;
        }
        final Context context;
        try {
            context = mContext.get();
        } catch (RuntimeException e) {
            return false;
        }
        if (context == null) {
            return false;
        }
        mPreferences.accept(context.getSharedPreferences(mName, Context.MODE_PRIVATE));
        return true;
    }

    /**
     * @param def the value {@link SharedPreference#get()} gives while none is stored
     * @return the preference, available once the file is open; each of its hasValue, get and
     *         onValue first tries to open the file
     */
    public Eventual<SharedPreference<String>> key(String name, String def) {
        final Eventual<SharedPreference<String>> key = new Eventual<SharedPreference<String>>() {
            @Override
            public boolean hasValue() {
                open();
                return super.hasValue();
            }

            @Override
            public SharedPreference<String> get() {
                open();
                return super.get();
            }

            @Override
            public void onValue(Consumer<SharedPreference<String>> callback) {
                open();
                super.onValue(callback);
            }
        };
        mPreferences.onValue(preferences -> key.accept(new SharedPreference<>(preferences, name, def)));
        open();
        return key;
    }
}
