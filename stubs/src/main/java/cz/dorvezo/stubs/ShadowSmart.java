// Engine stand-in for cz.dorvezo.libsoftphone.Instance.Contacts.Smart (the engine's smart-contact
// directory): canonize, the canonical form of a number (E.164 through libphonenumber when it parses,
// else the dialable characters). The directory natives (find, list, invite, ...) are engine state and
// belong here too once written.
package cz.dorvezo.stubs;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Locale;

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
}
