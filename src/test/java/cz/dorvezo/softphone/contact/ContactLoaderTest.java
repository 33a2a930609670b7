/*
 * Checks ContactLoader against four address-book contacts that the @Before method adds for every
 * test. One test reads the sectioned list, with a header row opening each initial, then the
 * section index lookups and the phone-number filter; the other runs searches by part of a name and
 * by digits of a number. rows() flattens the loader into strings, so a single assertion compares
 * the whole list.
 */
package cz.dorvezo.softphone.contact;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cz.dorvezo.app.Application;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactLoaderTest {

    @Before
    public void contacts() {
        // Started before any contact is added; each test then builds its own loader over the four
        // contacts.
        Application.start();
        ContactsFragmentTest.addContact(ContactSource.ADDRESS_BOOK, "1", "Bob Berg", "+420603123456");
        ContactsFragmentTest.addContact(ContactSource.ADDRESS_BOOK, "2", "7 Eleven", "+420777000111");
        ContactsFragmentTest.addContact(ContactSource.ADDRESS_BOOK, "3", "alice", "+420224000111");
        ContactsFragmentTest.addContact(ContactSource.ADDRESS_BOOK, "4", "Bara");
    }

    private static List<String> rows(ContactLoader loader) {
        List<String> rows = new ArrayList<>();
        // Header rows come out bracketed, so a header "A" can never be taken for a contact named
        // "A".
        for (int i = 0; i < loader.getCount(); i++)
            rows.add(loader.isItemHeader(i) ? "[" + loader.getItem(i).text + "]" : loader.getItem(i).text);
        return rows;
    }

    @Test
    public void aHeaderOpensEachInitialAndWhatIsNoLetterGoesUnderHash() {
        ContactLoader loader = new ContactLoader(ContactFilter.ADDRESS_BOOK);
        assertEquals(List.of("[A]", "alice", "[B]", "Bara", "Bob Berg", "[#]", "7 Eleven"), rows(loader));
        assertArrayEquals(new Object[] {"A", "B", "#"}, loader.getSections());
        // Rows run [A]=0, alice=1, [B]=2, Bara=3, Bob Berg=4, so section 1 (B) starts at position
        // 2 and position 4 lies in section 1.
        assertEquals(2, loader.getPositionForSection(1));
        assertEquals(1, loader.getSectionForPosition(4));

        // Without contacts that have no number, "Bara" is not listed.
        loader.setContentFilter(ContactLoader.ContentFilter.HasPhoneNumber);
        assertEquals(List.of("[A]", "alice", "[B]", "Bob Berg", "[#]", "7 Eleven"), rows(loader));
    }

    @Test
    public void searchMatchesAPartOfTheNameOrTheNumbersDigitsWithoutHeadersUpToTheLimit() {
        ContactLoader loader = new ContactLoader(ContactFilter.ADDRESS_BOOK);
        loader.searchContacts("BER", 100);
        assertEquals(List.of("Bob Berg"), rows(loader));
        loader.searchContacts("603 12", 100);
        assertEquals(List.of("Bob Berg"), rows(loader));
        loader.searchContacts("a", 2);
        assertEquals(List.of("alice", "Bara"), rows(loader));
        loader.searchContacts("", 100);
        // Four contacts plus three headers make 7: an empty query lists everything, headers
        // included.
        assertEquals(7, loader.getCount());
    }
}
