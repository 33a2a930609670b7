// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Contacts.Smart (the engine's smart-contact
// directory): canonize, the canonical form of a number (E.164 through libphonenumber when it parses,
// else the dialable characters); and the directory: the users of the service, known by canonical
// number, in memory. No directory service is configured in the stand-in, so smart contacts are off
// (isEnabled false) and an invitation starts no request (null), until other stand-ins or tests fill
// the directory through addSmartContact / setEnabled. Its invitation service is configured apart
// (setInvitationService); while both are on, invite sends one invitation a number (status SENT) and
// answers from the message loop with every invitation sent so far (the service's side for tests:
// invitations()).
package cz.dorvezo.stubs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.callback.InviteCallback;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@Implements(Instance.Contacts.Smart.class)
public class ShadowSmart {
    @Implementation
    protected static PeerAddress canonize(String number) {
        if (number == null)
            return null;
        StringBuilder dialable = new StringBuilder();
        for (char c : number.toCharArray())
            if ((c >= '0' && c <= '9') || c == '*' || c == '#' || (c == '+' && dialable.length() == 0))
                dialable.append(c);
        String region = Locale.getDefault().getCountry();
        if (region == null || region.length() != 2)
            region = "ZZ";
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            if (dialable.indexOf("*") < 0 && dialable.indexOf("#") < 0) {
                PhoneNumber parsed = util.parse(dialable.toString(), region.toUpperCase(Locale.ROOT));
                if (util.isValidNumber(parsed))
                    return new PeerAddress(util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164));
            }
        } catch (NumberParseException e) {
            // Not a phone number: the dialable characters are the canonical form.
        }
        return new PeerAddress(dialable.length() > 0 ? dialable.toString() : number.trim());
    }

    // ---------------------------------------------------------------------------------------------
    // The directory

    /** Canonical number → the smart contact (a contact dict, with "src" and "contactId"). */
    private static final Map<String, Json.Dict> directory = new LinkedHashMap<>();
    private static boolean enabled;

    private static String key(String number) {
        PeerAddress canonical = canonize(number);
        return canonical == null ? null : canonical.toString();
    }

    /** Adds a user of the service, found by its number, and tells the observer. */
    public static void addSmartContact(String number, Json.Dict contact) {
        String key = key(number);
        if (key == null || contact == null)
            return;
        synchronized (ShadowSmart.class) {
            directory.put(key, contact.clone());
        }
        Notify.observer(o -> o.onSmartContactsChanged());
    }

    /** Turns the smart-contact service on or off. */
    public static synchronized void setEnabled(boolean on) {
        enabled = on;
    }

    @Implementation
    protected static void ensureValidState() {
        // The directory is all in memory: always up to date.
    }

    @Implementation
    protected static Json.Dict find(String number) {
        String key = key(number);
        synchronized (ShadowSmart.class) {
            Json.Dict contact = key == null ? null : directory.get(key);
            return contact == null ? null : contact.clone();
        }
    }

    private static boolean invitationService;
    /** Every invitation sent: requestId, invitee, message, status. */
    private static final List<Json.Dict> invitations = new ArrayList<>();

    /** Configures the service's invitation service (isInvitationCreatedServiceConfigured), or not. */
    public static synchronized void setInvitationService(boolean on) {
        invitationService = on;
    }

    /** Copies of the invitations sent, oldest first. */
    public static synchronized List<Json.Dict> invitations() {
        List<Json.Dict> copies = new ArrayList<>();
        for (Json.Dict invitation : invitations)
            copies.add(invitation.clone());
        return copies;
    }

    /** Without the service nothing is sent and no callback comes (null). */
    @Implementation
    protected static Handle invite(String[] numbers, String message, InviteCallback callback) {
        Json.Array all = new Json.Array();
        String requestId;
        synchronized (ShadowSmart.class) {
            if (!enabled || !invitationService || numbers == null || numbers.length == 0)
                return null;
            requestId = "invite-" + (invitations.size() + 1);
            for (String number : numbers) {
                Json.Dict invitation = new Json.Dict();
                invitation.put("requestId", requestId);
                invitation.put("invitee", number);
                invitation.put("message", message);
                invitation.put("status", "SENT");
                invitations.add(invitation);
            }
            for (Json.Dict invitation : invitations)
                all.add(invitation.clone());
        }
        Notify.later(() -> callback.onInviteResponse(requestId, all));
        return ReflectionHelpers.callConstructor(Handle.class);
    }

    @Implementation
    protected static synchronized boolean isEnabled() {
        return enabled;
    }

    @Implementation
    protected static synchronized boolean isInvitationCreatedServiceConfigured() {
        return invitationService;
    }

    @Implementation
    protected static synchronized ContactId[] list() {
        List<ContactId> ids = new ArrayList<>();
        for (Json.Dict contact : directory.values()) {
            ContactId id = ContactId.from(contact);
            if (id != null)
                ids.add(id);
        }
        return ids.toArray(new ContactId[0]);
    }

    @Resetter
    public static synchronized void reset() {
        directory.clear();
        enabled = false;
        invitationService = false;
        invitations.clear();
    }
}
