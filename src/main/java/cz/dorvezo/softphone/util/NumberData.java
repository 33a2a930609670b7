/*
 * Pairs a country flag drawable for a phone number with the time the entry was created, by
 * resolving the number's country.
 */
package cz.dorvezo.softphone.util;

import android.graphics.drawable.Drawable;

import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.reflect.Resourceflector;

import java.util.Locale;

public class NumberData {
    public static final long TO_LOAD_NUMBER_VALUE = 30000;

    public Drawable flag;
    public long time;

    public NumberData(final Drawable flag, long time) {
        this.flag = flag;
        this.time = time;
    }

    public static NumberData forNumber(String number) {
        ResolvedPeerAddress resolved = new ResolvedPeerAddress(number);
        String countryOlympicCode = resolved.getCountryOlympicCode();

        Drawable flag = null;
        if(countryOlympicCode != null) {
            final String dynamicResourceName = String.format(Locale.ROOT, "@flag_%s", countryOlympicCode);
            flag = Resourceflector.getDrawable(dynamicResourceName);
        }
        return new NumberData(flag, System.currentTimeMillis());
    }
}
