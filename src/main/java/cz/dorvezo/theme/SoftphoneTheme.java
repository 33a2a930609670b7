/*
 * Theme subclass that also calls ThemeUtil.getThemePath for its side effects after the base load.
 * It reports every logged exception to Firebase in addition to the base handling.
 */
package cz.dorvezo.theme;

import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.tracking.firebase.FirebaseTracking;

import java.util.Locale;

public class SoftphoneTheme extends Theme
{
    private static final Log LOG = Theme.createLog(SoftphoneTheme.class);

    @Override
    protected synchronized void load()
    {
        super.load();

        // Result is unused; called only for its side effects.
        ThemeUtil.getThemePath();
    }

    @Override
    public void logException(String format, Object... args)
    {
        super.logException(format, args);

        // Also report to Firebase
        new FirebaseTracking().recordException(new Throwable(LOG.tag + String.format(Locale.ROOT, format, args)));
    }
}
