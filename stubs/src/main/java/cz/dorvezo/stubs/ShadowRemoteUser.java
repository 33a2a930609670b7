// Engine stand-in for cz.dorvezo.libsoftphone.event.RemoteUser (the other party of a history event): its
// fields kept in the shadow, the conversion to and from StreamParty, and StreamParty.match (the party
// gets its generic URI and display name from its address, or the name, id and entry label of the
// contact (any source of the contacts stand-in) that has the address's canonical form; a party with
// only a contact id gets that contact's name).
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactKeyword;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(RemoteUser.class)
public class ShadowRemoteUser extends ShadowPointer {
    final Map<String, String> attributes = new LinkedHashMap<>();
    String buddyUri;
    ContactId contactId;
    String contactLabel;
    int deliveryStatus;
    String displayName;
    String externalId;
    String genericUri;
    String originalTransportUri;
    String quickDialRecordId;
    Timestamp timeDelivered;
    Timestamp timeRead;
    Timestamp timeSent;
    String transportUri;

    /** StreamParty.match: fills what the party's own address gives; returns the party. */
    static StreamParty match(StreamParty party) {
        String uri = party.getCurrentOriginalTransportUri();
        if (uri == null && party.cloudUsername != null)
            uri = party.cloudUsername.cloudUsername;
        if (party.genericUri == null)
            party.genericUri = uri;
        if (uri != null && party.contactId == null) {
            PeerAddress canonical = Instance.Contacts.Smart.canonize(uri);
            Json.Dict[] found = ShadowContacts.findByCanonicalUri(canonical == null ? uri : canonical.toString());
            if (found != null) {
                party.contactId = ContactId.from(found[0]);
                party.displayName = found[0].getString(ContactKeyword.DISPLAY_NAME).orElse(party.displayName);
                party.contactLabel = found[1].getString(ContactKeyword.LABEL).orElse(null);
            }
        }
        if (party.displayName == null && party.contactId != null) {
            Json.Dict contact = Instance.Contacts.get(party.contactId);
            if (contact != null)
                party.displayName = contact.getString(ContactKeyword.DISPLAY_NAME).orElse(null);
        }
        if (party.displayName == null)
            party.displayName = uri;
        return party;
    }

    /** StreamParty.toRemoteUser. */
    static RemoteUser fromParty(StreamParty party) {
        RemoteUser user = new RemoteUser();
        ShadowRemoteUser shadow = Shadow.extract(user);
        shadow.transportUri = party.getCurrentOriginalTransportUri();
        shadow.originalTransportUri = shadow.transportUri;
        shadow.genericUri = party.genericUri;
        shadow.displayName = party.displayName;
        shadow.contactId = party.contactId;
        shadow.contactLabel = party.contactLabel;
        shadow.externalId = party.externalId;
        shadow.quickDialRecordId = party.quickDialRecordId;
        shadow.buddyUri = party.buddyUri;
        if (party.attributes != null)
            shadow.attributes.putAll(party.attributes);
        return user;
    }

    /** A change to the user of a stored event makes the event dirty. */
    private void touch() {
        ShadowEvent.touchOwner(realPointer);
    }

    @Implementation
    protected void construct() {
        // The fields above are the new user's defaults.
    }

    @Implementation
    protected RemoteUser copyAsNew() {
        RemoteUser copy = new RemoteUser();
        ShadowRemoteUser shadow = Shadow.extract(copy);
        shadow.attributes.putAll(attributes);
        shadow.buddyUri = buddyUri;
        shadow.contactId = contactId;
        shadow.contactLabel = contactLabel;
        shadow.deliveryStatus = deliveryStatus;
        shadow.displayName = displayName;
        shadow.externalId = externalId;
        shadow.genericUri = genericUri;
        shadow.originalTransportUri = originalTransportUri;
        shadow.quickDialRecordId = quickDialRecordId;
        shadow.timeDelivered = timeDelivered;
        shadow.timeRead = timeRead;
        shadow.timeSent = timeSent;
        shadow.transportUri = transportUri;
        return copy;
    }

    @Implementation
    protected StreamParty toStreamParty() {
        StreamParty party = new StreamParty(transportUri);
        party.genericUri = genericUri;
        if (displayName != null)
            party.displayName = displayName;
        party.contactId = contactId;
        party.contactLabel = contactLabel;
        party.externalId = externalId;
        party.quickDialRecordId = quickDialRecordId;
        party.buddyUri = buddyUri;
        if (!attributes.isEmpty())
            party.attributes = new HashMap<>(attributes);
        return party;
    }

    @Implementation
    protected String getAttribute(String name) {
        return attributes.get(name);
    }

    @Implementation
    protected void setAttribute(String name, String value) {
        putOrRemove(attributes, name, value);
        touch();
    }

    @Implementation
    protected String getBuddyUri() {
        return buddyUri;
    }

    @Implementation
    protected void setBuddyUri(String buddyUri) {
        this.buddyUri = buddyUri;
        touch();
    }

    @Implementation
    protected ContactId getContactId() {
        return contactId;
    }

    @Implementation
    protected void setContactId(ContactId contactId) {
        this.contactId = contactId;
        touch();
    }

    @Implementation
    protected String getContactLabel() {
        return contactLabel;
    }

    @Implementation
    protected void setContactLabel(String contactLabel) {
        this.contactLabel = contactLabel;
        touch();
    }

    @Implementation
    protected int getDeliveryStatus() {
        return deliveryStatus;
    }

    @Implementation
    protected void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
        touch();
    }

    @Implementation
    protected String getDisplayName() {
        return displayName;
    }

    @Implementation
    protected void setDisplayName(String displayName) {
        this.displayName = displayName;
        touch();
    }

    @Implementation
    protected String getExternalId() {
        return externalId;
    }

    @Implementation
    protected void setExternalId(String externalId) {
        this.externalId = externalId;
        touch();
    }

    @Implementation
    protected String getGenericUri() {
        return genericUri;
    }

    @Implementation
    protected void setGenericUri(String genericUri) {
        this.genericUri = genericUri;
        touch();
    }

    @Implementation
    protected String getOriginalTransportUri() {
        return originalTransportUri;
    }

    @Implementation
    protected String getQuickDialRecordId() {
        return quickDialRecordId;
    }

    @Implementation
    protected void setQuickDialRecordId(String quickDialRecordId) {
        this.quickDialRecordId = quickDialRecordId;
        touch();
    }

    @Implementation
    protected Timestamp getTimeDelivered() {
        return timeDelivered;
    }

    @Implementation
    protected void setTimeDelivered(Timestamp timeDelivered) {
        this.timeDelivered = timeDelivered;
        touch();
    }

    @Implementation
    protected Timestamp getTimeRead() {
        return timeRead;
    }

    @Implementation
    protected void setTimeRead(Timestamp timeRead) {
        this.timeRead = timeRead;
        touch();
    }

    @Implementation
    protected Timestamp getTimeSent() {
        return timeSent;
    }

    @Implementation
    protected void setTimeSent(Timestamp timeSent) {
        this.timeSent = timeSent;
        touch();
    }

    @Implementation
    protected String getTransportUri() {
        return transportUri;
    }

    /** The first address set is also kept as the original one. */
    @Implementation
    protected void setTransportUri(String transportUri) {
        this.transportUri = transportUri;
        if (originalTransportUri == null)
            originalTransportUri = transportUri;
        touch();
    }
}
