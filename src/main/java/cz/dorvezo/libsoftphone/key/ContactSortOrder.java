/*
 * String constants for contact name ordering, with Value as a source-only annotation limiting a
 * String to these two.
 */
package cz.dorvezo.libsoftphone.key;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class ContactSortOrder {
    public static final String FIRST_LAST = "firstLast";
    public static final String LAST_FIRST = "lastFirst";

    @StringDef({FIRST_LAST, LAST_FIRST})
	@Retention(RetentionPolicy.SOURCE)
	public @interface Value {}
}
