// Engine stand-in for cz.dorvezo.libsoftphone.data.ResolvedPeerAddress (the engine's phone-number and
// SIP-address analysis): all 9 natives, with libphonenumber doing the parsing and formatting. Numbers
// without a '+' (or a leading 00) are read in the region of the default locale.
package cz.dorvezo.stubs;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import cz.dorvezo.ali.Util;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

@Implements(ResolvedPeerAddress.class)
public class ShadowResolvedPeerAddress {
    private static final String UNKNOWN_REGION = "ZZ";

    /** IOC (olympic) codes that differ from ISO 3166 alpha-3, by ISO alpha-2. */
    private static final Map<String, String> IOC = new HashMap<>();

    static {
        String[] pairs = {
                "AE", "UAE", "AG", "ANT", "AO", "ANG", "AS", "ASA", "AW", "ARU", "BB", "BAR", "BD", "BAN",
                "BF", "BUR", "BG", "BUL", "BH", "BRN", "BM", "BER", "BN", "BRU", "BS", "BAH", "BT", "BHU",
                "BW", "BOT", "BZ", "BIZ", "CG", "CGO", "CH", "SUI", "CL", "CHI", "CR", "CRC", "DE", "GER",
                "DK", "DEN", "DZ", "ALG", "FJ", "FIJ", "GD", "GRN", "GM", "GAM", "GN", "GUI", "GQ", "GEQ",
                "GR", "GRE", "GT", "GUA", "GW", "GBS", "HN", "HON", "HR", "CRO", "HT", "HAI", "ID", "INA",
                "IR", "IRI", "KH", "CAM", "KN", "SKN", "KW", "KUW", "KY", "CAY", "LK", "SRI", "LS", "LES",
                "LV", "LAT", "LY", "LBA", "MC", "MON", "MG", "MAD", "MM", "MYA", "MN", "MGL", "MR", "MTN",
                "MU", "MRI", "MW", "MAW", "MY", "MAS", "NE", "NIG", "NG", "NGR", "NI", "NCA", "NL", "NED",
                "NP", "NEP", "OM", "OMA", "PH", "PHI", "PR", "PUR", "PS", "PLE", "PT", "POR", "PY", "PAR",
                "SA", "KSA", "SB", "SOL", "SC", "SEY", "SD", "SUD", "SI", "SLO", "SV", "ESA", "TD", "CHA",
                "TO", "TGA", "TW", "TPE", "TZ", "TAN", "UY", "URU", "VC", "VIN", "VG", "IVB", "VI", "ISV",
                "VN", "VIE", "VU", "VAN", "WS", "SAM", "ZA", "RSA", "ZM", "ZAM", "ZW", "ZIM",
        };
        for (int i = 0; i < pairs.length; i += 2)
            IOC.put(pairs[i], pairs[i + 1]);
    }

    private String text = "";
    private boolean international;
    private PhoneNumber number;
    private String region;

    private static PhoneNumberUtil util() {
        return PhoneNumberUtil.getInstance();
    }

    private static String defaultRegion() {
        String country = Locale.getDefault().getCountry();
        return country == null || country.length() != 2 ? UNKNOWN_REGION : country.toUpperCase(Locale.ROOT);
    }

    private static String withoutBidiMarkers(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ++i)
            if (!Util.isBidirectionalCharacter(s.charAt(i)))
                sb.append(s.charAt(i));
        return sb.toString().trim();
    }

    private static String withoutScheme(String s) {
        String lower = s.toLowerCase(Locale.ROOT);
        for (String scheme : new String[] {"sip:", "sips:", "tel:"})
            if (lower.startsWith(scheme))
                return s.substring(scheme.length());
        return s;
    }

    /** The dialable part: the user part of a URI without parameters, when it is a number. */
    private static String dialable(String address) {
        String user = withoutScheme(address);
        int at = user.indexOf('@');
        if (at >= 0)
            user = user.substring(0, at);
        int semicolon = user.indexOf(';');
        if (semicolon >= 0)
            user = user.substring(0, semicolon);
        boolean digit = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < user.length(); ++i) {
            char c = user.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = true;
                sb.append(c);
            } else if (c == '+' && sb.length() == 0 || c == '*' || c == '#') {
                sb.append(c);
            } else if (" -./()\u00a0".indexOf(c) < 0) {
                return null;
            }
        }
        return digit ? sb.toString() : null;
    }

    @Implementation
    protected void setRaw(String s) {
        text = s == null ? "" : withoutBidiMarkers(s);
        number = null;
        region = null;
        String digits = international(dialable(text));
        international = digits != null && digits.startsWith("+");
        if (digits == null || digits.indexOf('*') >= 0 || digits.indexOf('#') >= 0)
            return;
        String home = defaultRegion();
        try {
            number = util().parseAndKeepRawInput(digits, international ? UNKNOWN_REGION : home);
        } catch (NumberParseException e) {
            return;
        }
        if (international || number.getCountryCodeSource() != PhoneNumber.CountryCodeSource.FROM_DEFAULT_COUNTRY) {
            international = true;
            String r = util().getRegionCodeForNumber(number);
            if (r == null)
                r = util().getRegionCodeForCountryCode(number.getCountryCode());
            region = UNKNOWN_REGION.equals(r) ? null : r;
        } else if (util().isValidNumberForRegion(number, home)) {
            region = home;
        }
    }

    /** A leading "00" (the international prefix of most regions) is read as '+'. */
    private static String international(String digits) {
        return digits != null && digits.startsWith("00") ? "+" + digits.substring(2) : digits;
    }

    @Implementation
    protected String getHumanReadableRaw() {
        String digits = international(dialable(text));
        if (digits == null)
            return withoutScheme(text);
        if (number != null && util().isValidNumber(number))
            return util().format(number, international
                    ? PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL
                    : PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        AsYouTypeFormatter formatter = util().getAsYouTypeFormatter(defaultRegion());
        String result = digits;
        for (int i = 0; i < digits.length(); ++i)
            result = formatter.inputDigit(digits.charAt(i));
        return result;
    }

    @Implementation
    protected String getCountryCode() {
        return number == null || region == null ? null : String.valueOf(number.getCountryCode());
    }

    @Implementation
    protected String getCountryIso2() {
        return region;
    }

    @Implementation
    protected String getCountryOlympicCode() {
        if (region == null)
            return null;
        String ioc = IOC.get(region);
        if (ioc != null)
            return ioc;
        try {
            String iso3 = new Locale("", region).getISO3Country();
            return iso3.isEmpty() ? null : iso3;
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Implementation
    protected String getCountryTitle() {
        if (region == null)
            return null;
        String title = new Locale("", region).getDisplayCountry();
        return title.isEmpty() ? region : title;
    }

    @Implementation
    protected String getE164() {
        return number == null ? null : util().format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    @Implementation
    protected String getRegionalPrefix() {
        if (number == null)
            return null;
        String national = util().getNationalSignificantNumber(number);
        int length = util().getLengthOfNationalDestinationCode(number);
        return length > 0 && length <= national.length() ? national.substring(0, length) : "";
    }

    @Implementation
    protected boolean isCountryResolved() {
        return region != null;
    }
}
