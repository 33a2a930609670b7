/*
 * Checks that TelecomNumber.parse keeps only the dialable part of tel and sip links and marks a
 * contacts content link as coming from contacts, run under Robolectric so that Uri.parse works.
 */
package cz.dorvezo.deeplink.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelecomNumberTest {

    /**
     * Parses a link and returns its text form, or null when parse returns null, so the bare tel:
     * link can be checked with assertNull.
     */
    private static String number(String uri) {
        TelecomNumber number = TelecomNumber.parse(Uri.parse(uri));
        return number == null ? null : number.toString();
    }

    @Test
    public void theNumberIsTheLinkWithoutItsParameters() {
        assertEquals("+420603123456", number("tel:+420603123456;phone-context=example.com"));
        assertEquals("603123456", number("sip://603123456?dialAction=videoCall"));
        assertEquals("alice@example.com", number("sip:alice@example.com"));
        assertNull(number("tel:"));
        assertTrue(TelecomNumber.parse(Uri.parse("content://com.android.contacts/data/7")).isFromContacts());
    }
}
