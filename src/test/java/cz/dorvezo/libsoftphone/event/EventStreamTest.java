/*
 * Tests an event stream's key-prefix checks, how its parties are found, removed and listed, and
 * how its attention attribute is read. Streams are built straight from a key string by reflection,
 * so no other setup is needed.
 */
package cz.dorvezo.libsoftphone.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class EventStreamTest {

    /**
     * Calls the constructor that takes only the stream key.
     */
    private static EventStream stream(String key) {
        return ReflectionHelpers.callConstructor(EventStream.class, ClassParameter.from(String.class, key));
    }

    @Test
    public void theKeyPrefixTellsHowTheStreamWasMade() {
        // A "gen:" prefix marks a generated stream, ":" a named one and "single:" a single-party
        // one. A key with none of these, such as "team", is none of the three.
        EventStream generated = stream("gen:42");
        assertTrue(generated.isGenerated());
        assertFalse(generated.isNamed());
        assertFalse(generated.isSingle());

        assertTrue(stream(":team").isNamed());
        assertTrue(stream("single:sip:bob@example.com").isSingle());

        EventStream other = stream("team");
        assertFalse(other.isGenerated() || other.isNamed() || other.isSingle());
    }

    @Test
    public void partyIsFoundByExactTransportUri() {
        EventStream stream = stream("gen:1");
        StreamParty bob = new StreamParty("sip:bob@example.com");
        // A party with an empty URI is added, yet looking up "" still returns null.
        stream.addStreamParty(new StreamParty(""));
        stream.addStreamParty(bob);

        assertSame(bob, stream.getStreamParty("sip:bob@example.com"));
        // Lookup is exact and case-sensitive, so "BOB" does not find bob.
        assertNull(stream.getStreamParty("sip:BOB@example.com"));
        assertNull(stream.getStreamParty(""));
    }

    @Test
    public void partyWithoutGenericUriIsNotRemoved() {
        EventStream stream = stream("gen:1");
        StreamParty withoutGeneric = new StreamParty("sip:bob@example.com");
        stream.addStreamParty(withoutGeneric);
        // removeStreamParty leaves a party with no generic URI in place, so the count stays at 1.
        stream.removeStreamParty(withoutGeneric);
        assertEquals(1, stream.getStreamPartyCount());

        StreamParty carol = new StreamParty("sip:carol@example.com");
        carol.genericUri = "carol";
        stream.addStreamParty(carol);
        // Carol has a generic URI, so she is removed, leaving bob at index 0.
        stream.removeStreamParty(carol);
        assertEquals(1, stream.getStreamPartyCount());
        assertSame(withoutGeneric, stream.getStreamParty(0));
    }

    @Test
    public void emptyAttentionCountsAsNone() {
        EventStream stream = stream("gen:1");
        // An empty value still counts as present but not as a need for attention. A non-empty
        // value such as "mention" does count.
        stream.setAttribute(EventStream.Attributes.ATTENTION, "");
        assertTrue(stream.hasAttribute(EventStream.Attributes.ATTENTION));
        assertFalse(stream.isAttentionNeeded());

        stream.setAttribute(EventStream.Attributes.ATTENTION, "mention");
        assertTrue(stream.isAttentionNeeded());
        // setAttentionFree removes the attribute rather than emptying it.
        stream.setAttentionFree();
        assertFalse(stream.hasAttribute(EventStream.Attributes.ATTENTION));
    }

    @Test
    public void streamPartiesAreACopyTakenAtCallTime() {
        EventStream stream = stream("gen:1");
        stream.addStreamParty(new StreamParty("sip:bob@example.com"));
        // The returned list is a snapshot: adding carol afterwards leaves its size at 1.
        java.util.List<StreamParty> parties = stream.getStreamParties();
        stream.addStreamParty(new StreamParty("sip:carol@example.com"));
        assertEquals(1, parties.size());
    }
}
