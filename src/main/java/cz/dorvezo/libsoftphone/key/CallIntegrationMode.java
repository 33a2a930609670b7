/*
 * String constants for the call integration setting, with Value as a source-only annotation
 * limiting a String to these three.
 */
package cz.dorvezo.libsoftphone.key;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class CallIntegrationMode {
    public static final String OFF = "off";
    public static final String BEST_EFFORT = "bestEffort";
    public static final String MANAGED = "managed";

    @StringDef({OFF, BEST_EFFORT, MANAGED})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Value {}
}
