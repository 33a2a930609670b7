// Engine stand-in for the natives of cz.dorvezo.softphone.content.SoftphoneGuiContext (the engine's
// side of the softphone's settings object): file ids, configuration backups, URL commands, the
// in-app purchase check result, outgoing call handling and single sign-on.
//
// Backups: encryptConfigurations writes the file given: a hash of the password, then the chosen items
// as plain XML (Backup); decryptConfigurations reads the file that setRestoreFilePath named and
// succeeds when the password matches and the items can be read. restoreDecryptedConfigurations, once
// after a successful decryption, puts those items back (Backup.restore). The stand-in holds no URL command handler (handleUrlCommand
// answers false) and no sign-on server (no token: expired). A provisioning link (processUrl) is
// read from the URL it names (http, https or file) and applied as createContext applies its
// provisioning XML (ShadowGroundwireApplication); it answers false when that cannot be read.
//
// The shadow of a Preferences subclass extends ShadowGuiContext (and so ShadowPreferences), as
// Robolectric runs the natives of the superclasses on the shadow of the object they are called on.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.Handle;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.sso.TokenChangeCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@Implements(SoftphoneGuiContext.class)
public class ShadowSoftphoneGuiContext extends ShadowGuiContext {
    private static final Log LOG = new Log("libSoftphone");
    private static final String BACKUP_HEADER = "softphone-backup 1";

    private static final List<Boolean> iabCheckResults = new ArrayList<>();
    private static final List<String> urls = new ArrayList<>();
    private static final List<TokenChangeCallback> tokenCallbacks = new ArrayList<>();
    private static String restoreFilePath;
    /** The items of the backup that decryptConfigurations read; null when none was. */
    private static Xml decrypted;
    private static int outgoingCallHandlingResets;

    /** What the app reported to onIabCheckResult, oldest first. */
    public static List<Boolean> getIabCheckResults() {
        return Collections.unmodifiableList(iabCheckResults);
    }

    /** URLs given to handleUrlCommand and processUrl, oldest first. */
    public static List<String> getUrls() {
        return Collections.unmodifiableList(urls);
    }

    public static int getOutgoingCallHandlingResets() {
        return outgoingCallHandlingResets;
    }

    @Implementation
    protected void onIabCheckResult(boolean success) {
        iabCheckResults.add(success);
    }

    @Implementation
    protected boolean handleUrlCommand(String url) {
        urls.add(url);
        return false;
    }

    @Implementation
    protected String generateFileId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Implementation
    protected void encryptConfigurations(String password, File file, BackupItem[] items, ConfigCallback callback) {
        String text = BACKUP_HEADER + '\n' + hash(password) + '\n' + Backup.write(items == null ? new BackupItem[0] : items);
        try {
            Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            callback.onFailure();
            return;
        }
        callback.onSuccess();
    }

    @Implementation
    protected void decryptConfigurations(String password, ConfigCallback callback) {
        decrypted = null;
        try {
            String[] parts = restoreFilePath == null ? null
                    : new String(Files.readAllBytes(new File(restoreFilePath).toPath()), StandardCharsets.UTF_8).split("\n", 3);
            if (parts != null && parts.length == 3 && BACKUP_HEADER.equals(parts[0]) && hash(password).equals(parts[1]))
                decrypted = Xml.parse(parts[2]);
        } catch (IOException | RuntimeException e) {
            decrypted = null;
        }
        if (decrypted != null) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    @Implementation
    protected void setRestoreFilePath(String filePath) {
        restoreFilePath = filePath;
    }

    @Implementation
    protected boolean restoreDecryptedConfigurations() {
        Xml backup = decrypted;
        decrypted = null;
        if (backup == null)
            return false;
        Backup.restore(backup);
        return true;
    }

    @Implementation
    protected boolean processUrl(String url, boolean parsedQrURL) {
        urls.add(url);
        Xml xml;
        try (InputStream in = new URL(url).openStream()) {
            xml = Xml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            LOG.warning("Provisioning from %s failed: %s", url, e);
            return false;
        }
        if (xml == null) {
            LOG.warning("Provisioning from %s is no XML", url);
            return false;
        }
        ShadowGroundwireApplication.applyProvisioning(SoftphoneGuiContext.instance(), xml);
        return true;
    }

    @Implementation
    protected void resetOutgoingCallHandling() {
        outgoingCallHandlingResets++;
    }

    /** There is no sign-on server: no token is ever requested. */
    @Implementation
    protected void requestSsoToken() {
    }

    @Implementation
    protected boolean isSsoTokenExpired() {
        return true;
    }

    /** Kept; no token change ever comes. */
    @Implementation
    protected Handle addSsoTokenChangeCallback(TokenChangeCallback callback) {
        tokenCallbacks.add(callback);
        return ReflectionHelpers.callConstructor(Handle.class);
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Resetter
    public static void resetSoftphoneGuiContext() {
        iabCheckResults.clear();
        urls.clear();
        tokenCallbacks.clear();
        restoreFilePath = null;
        decrypted = null;
        outgoingCallHandlingResets = 0;
    }
}
