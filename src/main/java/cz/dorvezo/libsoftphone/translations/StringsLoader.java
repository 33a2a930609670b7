package cz.dorvezo.libsoftphone.translations;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Looks up texts by their resource name (for example {@code dorvezo_start_failed}) in the given
 * locales, most preferred first.
 */
public interface StringsLoader {
    /**
     * @return the text named {@code name}
     */
    String getText(List<Locale> locales, String name);

    /**
     * @return the plural form of the text named {@code name} for the quantity {@code n},
     *         unformatted
     */
    String getQuantityText(List<Locale> locales, String name, int n);

    /**
     * Forgets loaded texts, so the next lookups load them again, and calls the reset listeners.
     */
    void reset();

    /**
     * Registers a listener called on every {@link #reset()}.
     */
    void addOnResetListener(Runnable listener);

    /**
     * @return the locales the texts are available in
     */
    Set<Locale> getSupportedLocales();
}
