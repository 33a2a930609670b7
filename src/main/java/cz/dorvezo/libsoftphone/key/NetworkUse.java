/*
 * String constants for network use, with Value as a source-only annotation limiting a String to
 * these three.
 */
package cz.dorvezo.libsoftphone.key;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class NetworkUse {
    /**
     * The stored strings differ from the constant names (PREFER_WIFI is "off"), so compare against
     * the constants, not the names.
     */
    public static final String PREFER_WIFI = "off";
    public static final String WIFI_ONLY = "on";
    public static final String PREFER_3G = "prefer3G";

    @StringDef({PREFER_WIFI, WIFI_ONLY,PREFER_3G})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Value {}
}
