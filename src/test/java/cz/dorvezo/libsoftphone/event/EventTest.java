/*
 * Tests how an event's storage state changes across saving and editing, how attribute removal
 * works, and how an event attachment reports its kind, validity and whether its content file
 * exists.
 */
package cz.dorvezo.libsoftphone.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class EventTest {

    @Test
    public void storageChecksFollowTheEventThroughSaving() {
        CallEvent call = new CallEvent(new StreamParty("sip:bob@example.com").toRemoteUser());
        // A fresh call is new and not stored until save() runs.
        assertTrue(call.isNew());
        assertFalse(call.isStored());

        call.save();
        assertTrue(call.isStored());
        assertFalse(call.isNew());

        // Changing any attribute after saving makes the event dirty, and a dirty event no longer
        // counts as stored.
        call.setAttribute(Event.Attributes.GUI, "keypad");
        assertTrue(call.isDirty());
        assertFalse(call.isStored());
    }

    @Test
    public void removingAnAttributeMakesItAbsent() {
        MessageEvent message = new MessageEvent();
        message.setAttribute(Event.Attributes.ACCOUNT_NAME, "work");
        assertEquals("work", message.getAccountName());
        message.removeAttribute(Event.Attributes.ACCOUNT_NAME);
        assertFalse(message.hasAttribute(Event.Attributes.ACCOUNT_NAME));
    }

    @Test
    public void attachmentIsFoundById() {
        MessageEvent message = new MessageEvent();
        EventAttachment attachment = new EventAttachment("image/png", "photo.png");
        assertFalse(message.hasAttachment(attachment.getId()));

        message.addAttachment(attachment);
        assertTrue(message.hasAttachment(attachment.getId()));
        // Lookup matches the attachment's own id only, so id + 1 is not found.
        assertFalse(message.hasAttachment(attachment.getId() + 1));
    }

    @Test
    public void attachmentKindComesFromTheContentTypePrefix() {
        // The kind comes from the content type's prefix, "image/" or "video/". A null type is
        // neither.
        assertTrue(new EventAttachment("image/png", "a.png").isImage());
        assertTrue(new EventAttachment("video/mp4", "a.mp4").isVideo());
        assertFalse(new EventAttachment("text/plain", "a.txt").isImage());
        assertFalse(new EventAttachment(null, "a.bin").isVideo());
    }

    @Test
    public void invalidOrUntypedContentIsNotValid() {
        EventAttachment attachment = new EventAttachment("image/png", "a.png");
        assertTrue(attachment.isContentValid());
        // Marking the status INVALID makes the content invalid even though it has a type. A null
        // content type is invalid from the start.
        attachment.setStatus(EventAttachment.Status.INVALID);
        assertFalse(attachment.isContentValid());
        assertFalse(new EventAttachment(null, "a.png").isContentValid());
    }

    @Test
    public void contentIsAvailableOnlyOnceItsFileExists() throws IOException {
        EventAttachment attachment = new EventAttachment("image/png", "available.png");
        // getContent names the file after the attachment's name but does not create it. The
        // content therefore stays unavailable until the file exists on disk.
        File content = attachment.getContent();
        assertEquals("available.png", content.getName());
        assertFalse(attachment.isContentAvailable());

        assertTrue(content.createNewFile());
        assertTrue(attachment.isContentAvailable());
    }
}
