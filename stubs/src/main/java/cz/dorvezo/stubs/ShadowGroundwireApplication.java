// Engine stand-in for the native createContext(Xml) of
// cz.dorvezo.softphone.aliengroundwire.app.GroundwireApplication (the engine's start for the
// Groundwire flavour). What the engine does there, in order: builds the flavour's preferences object
// (GroundwireContext, through its no-argument constructor), lets it override its defaults, makes it
// Instance.preferences, reads the key salt from it, applies the provisioning XML it was given, and
// asks the context for the app's interfaces (softphone app interface, URL command processor, the
// Office 365 and Google contact source bridges), which it keeps. Last, when the address book is one of
// the contact sources, it starts reading it (ShadowContacts; nothing without the contacts permission).
//
// Provisioning XML read here (any root element name):
//   <provisioning>
//     <prefs><incomingCallsMode>keepAwake</incomingCallsMode> ...</prefs>   one element a preference
//     <account><title>..</title><username>..</username><host>..</host> ...</account>   saved, any number
//   </provisioning>
// A preference name the engine does not know is skipped with a warning.
//
// The shadow of an Application subclass must extend Robolectric's ShadowApplication, as Robolectric
// runs android.app.Application's shadow methods on the shadow of the object they are called on.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.aliengroundwire.app.GroundwireApplication;
import cz.dorvezo.softphone.aliengroundwire.content.GroundwireContext;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@Implements(GroundwireApplication.class)
public class ShadowGroundwireApplication extends ShadowApplication {
    private static final Log LOG = new Log("libSoftphone");

    private static Xml provisioning;
    /** The application and the context of the last start; see resetContext. */
    private static Application startedApplication;
    private static GuiContext startedContext;
    private static String keySalt;
    private static final List<Object> appInterfaces = new ArrayList<>();
    private static final List<String> provisionedAccounts = new ArrayList<>();

    /** A copy of the provisioning XML that createContext was given, or null. */
    public static Xml getProvisioning() {
        return provisioning;
    }

    /** The key salt the context gave the engine (the application id). */
    public static String getKeySalt() {
        return keySalt;
    }

    /** The interfaces the engine got from the context, in the order it asked for them. */
    public static List<Object> getAppInterfaces() {
        return Collections.unmodifiableList(appInterfaces);
    }

    /** Ids of the accounts that provisioning saved. */
    public static List<String> getProvisionedAccounts() {
        return Collections.unmodifiableList(provisionedAccounts);
    }

    @Implementation
    public void createContext(Xml xml) {
        provisioning = xml == null ? null : xml.clone();

        GroundwireContext context = new GroundwireContext();
        ReflectionHelpers.callInstanceMethod(Preferences.class, context, "overrideDefaults");
        Instance.preferences = context;
        startedApplication = (Application) AndroidUtil.getApplicationContext();
        startedContext = context;
        keySalt = ReflectionHelpers.callInstanceMethod(GuiContext.class, context, "getKeySalt");

        if (xml != null) {
            applyProvisioning(context, xml);
        }

        appInterfaces.clear();
        appInterfaces.add(context.createSoftphoneAppInterface());
        appInterfaces.add(context.createUrlCommandProcessorJavaAppInterface());
        appInterfaces.add(context.createOffice365ContactSourceAppInterface());
        appInterfaces.add(context.createGoogleContactSourceAppInterface());
        LOG.info("Context %s created%s", context.getClass().getSimpleName(),
                xml == null ? " without provisioning" : " with provisioning");
        if (Arrays.asList(Instance.Contacts.getSources()).contains(ContactSource.ADDRESS_BOOK))
            Instance.Contacts.ensureValidState(ContactSource.ADDRESS_BOOK);
    }

    /** Also a provisioning link's XML (ShadowSoftphoneGuiContext.processUrl). */
    static void applyProvisioning(SoftphoneGuiContext context, Xml xml) {
        Xml[] children = xml.getChildren();
        if (children == null) {
            return;
        }
        for (Xml child : children) {
            if ("prefs".equals(child.getName())) {
                Xml[] prefs = child.getChildren();
                for (Xml pref : prefs == null ? new Xml[0] : prefs) {
                    setPreference(context, pref.getName(), pref.getValue());
                }
            } else if ("account".equals(child.getName())) {
                String id = Instance.Registration.saveAccount(new AccountXml(child.clone()));
                if (id != null) {
                    provisionedAccounts.add(id);
                }
            }
        }
    }

    static void setPreference(Preferences context, String name, String value) {
        try {
            ReflectionHelpers.callInstanceMethod(Preferences.class, context, "setValue",
                    ClassParameter.from(String.class, name), ClassParameter.from(Object.class, value));
        } catch (Preferences.NoSuchKeyException e) {
            LOG.warning("Provisioning: unknown preference %s skipped", name);
        }
    }

    /**
     * Also takes the application and the context of the last start off Application.listeners,
     * where the start registered them: each test is a new process, and the next one must not tell
     * the old program about engine events.
     */
    @Resetter
    public static void resetContext() {
        if (startedApplication != null) {
            Application.listeners.unregister(startedApplication);
            startedApplication = null;
        }
        if (startedContext != null) {
            Application.listeners.unregister(startedContext);
            startedContext = null;
        }
        provisioning = null;
        keySalt = null;
        appInterfaces.clear();
        provisionedAccounts.clear();
        Instance.preferences = null;
    }
}
