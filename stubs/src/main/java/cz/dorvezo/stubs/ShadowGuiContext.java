// Engine stand-in for the natives of cz.dorvezo.content.GuiContext (the engine's helpers for the
// app's settings object): file ids to paths, whether communication is allowed (no network, or
// Wi-Fi only by "networkUse" = "on" while not on Wi-Fi, refuses), URL parameter replacement, the
// user agent, the default country, supported audio files (by extension and first bytes), localized
// node texts, add-on start, DTMF commands (kept), event history backups (none can be restored), and
// the release-secret check, which always refuses.
//
// URL parameters: %account[name]% is the value "name" of the account XML given (empty when it has
// none); %name% is the static replacement of that name, else one of appId, userAgent, version,
// language, country; any other %...% is left as it is. Replaced values are URL-encoded.
//
// The shadow of a Preferences subclass extends ShadowPreferences, as Robolectric runs the
// Preferences natives on the shadow of the object they are called on.
package cz.dorvezo.stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(GuiContext.class)
public class ShadowGuiContext extends ShadowPreferences {
    private static final Pattern PARAMETER = Pattern.compile("%(account\\[([^\\]%]+)\\]|[A-Za-z0-9_]+)%");

    private static final List<String> dtmfCommands = new ArrayList<>();
    private static final List<String> initializedAddons = new ArrayList<>();

    /** The DTMF command texts executed so far, oldest first. */
    public static List<String> getDtmfCommands() {
        return Collections.unmodifiableList(dtmfCommands);
    }

    /** The add-on ids started so far. */
    public static List<String> getInitializedAddons() {
        return Collections.unmodifiableList(initializedAddons);
    }

    /** Files named by id live in the engine's folder {@code files/}; the layout is the extension. */
    @Implementation
    protected File pathFromId(String id, String layout) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        File dir = new File(Application.Path.data(), "files");
        dir.mkdirs();
        return new File(dir, TextUtils.isEmpty(layout) ? id : id + "." + layout);
    }

    /** No Wi-Fi restriction is set up for any account. */
    @Implementation
    protected boolean isCurrentWifiSSIDAllowed(String ssid) {
        return true;
    }

    @Implementation
    protected boolean isCommunicationAllowed(String number) {
        Network network = Instance.Network.get();
        if (network == null || network == Network.None) {
            return false;
        }
        String use = String.valueOf(peek("networkUse"));
        return !"on".equals(use) || network == Network.Wifi;
    }

    @Implementation
    protected static String replaceUrlParametersStatic(String source) {
        return replace(source, null, null);
    }

    @Implementation
    protected String replaceUrlParameters(String source, Xml parent, HashMap<String, String> staticReplacements) {
        return replace(source, parent, staticReplacements);
    }

    /** No number rewriting rule of the stand-in asks for the location. */
    @Implementation
    protected boolean rewriterRequiresLocation() {
        return false;
    }

    @Implementation
    protected String getUserAgent() {
        return userAgent();
    }

    /** The country of the SIM or network, else of the locale; upper case. */
    @Implementation
    protected static String getDefaultCountryIso2() {
        TelephonyManager telephony = (TelephonyManager) AndroidUtil.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if (TextUtils.isEmpty(country) && telephony != null) {
            country = telephony.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.ROOT);
    }

    /** The stand-in keeps no history backups, so none can be restored. */
    @Implementation
    protected boolean restoreEventHistory() {
        return false;
    }

    @Implementation
    protected String getEventHistoryBackupFilePath() {
        return new File(Application.Path.data(), "history.backup").getPath();
    }

    /**
     * The engine decodes the file by the format its extension names, so the file is supported only
     * when its first bytes are of that format (a text file named ".mp3" is not).
     */
    @Implementation
    protected boolean isSupportedAudioFile(File file) {
        if (file == null) {
            return false;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(file)) {
            if (dot < 0 || in.read(head) < 4) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        switch (name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
            case "wav": return starts(head, 0, "RIFF") && starts(head, 8, "WAVE");
            case "ogg":
            case "opus": return starts(head, 0, "OggS");
            case "mp3": return starts(head, 0, "ID3") || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0);
            case "aac": return (head[0] & 0xff) == 0xff && (head[1] & 0xf6) == 0xf0;
            case "m4a": return starts(head, 4, "ftyp");
            case "flac": return starts(head, 0, "fLaC");
            case "amr": return starts(head, 0, "#!AMR");
            default: return false;
        }
    }

    private static boolean starts(byte[] head, int offset, String magic) {
        return new String(head, offset, magic.length(), StandardCharsets.ISO_8859_1).equals(magic);
    }

    @Implementation
    protected boolean initializeAddon(String uri) {
        initializedAddons.add(uri);
        return true;
    }

    /**
     * The text of the child element of that name whose "lang" attribute is the current language,
     * else of the one without "lang", else of the first; null when there is none.
     */
    @Implementation
    protected String getLocalizedNodeText(Xml parent, String targetName) {
        if (parent == null || parent.getChildren() == null) {
            return null;
        }
        String language = Locale.getDefault().getLanguage();
        Xml plain = null;
        Xml first = null;
        for (Xml child : parent.getChildren()) {
            if (!targetName.equals(child.getName())) {
                continue;
            }
            String lang = child.getAttribute("lang");
            if (language.equals(lang)) {
                return child.getValue();
            }
            if (first == null) {
                first = child;
            }
            if (TextUtils.isEmpty(lang) && plain == null) {
                plain = child;
            }
        }
        Xml found = plain != null ? plain : first;
        return found == null ? null : found.getValue();
    }

    @Implementation
    protected void executeDtmfCommand(CallEvent event, String text) {
        dtmfCommands.add(text);
    }

    /** No release secret passes in the stand-in. */
    @Implementation
    protected static boolean releaseSecretMatches(String secret) {
        return false;
    }

    static String userAgent() {
        Context context = AndroidUtil.getApplicationContext();
        String version = "0";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null) {
                version = info.versionName;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label.toString().replace(' ', '_') + "/" + version
                + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") libsoftphone/" + GuiContext.getLibraryVersion();
    }

    private static String replace(String source, Xml account, Map<String, String> statics) {
        if (source == null) {
            return null;
        }
        Matcher m = PARAMETER.matcher(source);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value;
            if (m.group(2) != null) {
                String v = account == null ? null : account.getChildValue(m.group(2));
                value = v == null ? "" : v;
            } else {
                value = statics != null && statics.containsKey(m.group(1)) ? statics.get(m.group(1)) : global(m.group(1));
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : encode(value)));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static String global(String name) {
        Context context = AndroidUtil.getApplicationContext();
        switch (name) {
            case "appId": return context.getPackageName();
            case "userAgent": return userAgent();
            case "version": return GuiContext.getLibraryVersion();
            case "language": return Locale.getDefault().getLanguage();
            case "country": return getDefaultCountryIso2();
            default: return null;
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void resetGuiContext() {
        dtmfCommands.clear();
        initializedAddons.clear();
    }
}
