/*
 * String constants for the keep-awake setting, with Value as a source-only annotation limiting a
 * String to these four.
 */
package cz.dorvezo.libsoftphone.key;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class KeepAwake {
    public static final String ALWAYS = "always";
    public static final String FOREGROUND = "foreground";
    public static final String NEVER = "never";
    public static final String AUTO = "";

    @StringDef({ALWAYS, FOREGROUND, NEVER, AUTO})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Value {}
}
