// Engine stand-in for cz.dorvezo.libsoftphone.Instance, top level (the engine's start and stop):
// isValidJwtLicense (always refuses), init (keeps the licence XML, builds the preferences through the
// factory and sets Instance.preferences), deinitNative, setObserver (into Engine.observer). Also
// loadLibrary, which would load libsoftphone.so: the stand-in has no library to load, so it does the
// rest of the real method (context, Instance.library, SDK, SDK services) without System.loadLibrary.
// The engine-state shadows report to that observer through Notify.observer.
package cz.dorvezo.stubs;

import android.content.Context;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.Preferences;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.softphone.app.HomeActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

@Implements(Instance.class)
public class ShadowInstance {
    private static final Log LOG = new Log("libSoftphone");

    /** The licence XML that init was given. */
    static Xml license;

    /** The licence XML of the last init, or null. */
    public static Xml getLicense() {
        return license;
    }

    /**
     * Creates the preferences through the factory (a plain Preferences when there is none), lets
     * them override their defaults and makes them Instance.preferences. An exception of the factory
     * reaches the caller, as it does from the engine.
     */
    public static Preferences installPreferences(Preferences.Factory factory) {
        Preferences preferences = factory == null ? new Preferences() : factory.create();
        if (preferences == null)
            return null;
        ReflectionHelpers.callInstanceMethod(Preferences.class, preferences, "overrideDefaults");
        Instance.preferences = preferences;
        return preferences;
    }

    @Implementation
    protected static void loadLibrary(Context context) {
        if (!AndroidUtil.hasContext())
            AndroidUtil.setContext(context);
        if (Instance.library != null)
            return;
        Instance.library = "softphone";
        // Touches SDK, whose initialiser asks the engine for the build and the features.
        LOG.info("Loaded %s %d%s (stand-in)", SDK.cpuVersion, SDK.build, SDK.debug ? " (debug)" : "");
        SDKServices.init(context);
    }

    /** No licence passes in the stand-in. */
    @Implementation
    protected static boolean isValidJwtLicense(String jwt) {
        return false;
    }

    @Implementation
    protected static boolean init(Xml license, Preferences.Factory preferences) {
        ShadowInstance.license = license == null ? null : license.clone();
        ShadowInstanceState.respawn();
        return installPreferences(preferences) != null;
    }

    @Implementation
    protected static void deinitNative() {
        Instance.preferences = null;
        ShadowInstanceState.update(Instance.State.None);
        ShadowContacts.stopWatching();
    }

    @Implementation
    protected static void setObserver(Observer observer) {
        Engine.observer = observer;
    }

    /** Clears the whole engine state of the stand-in (this file and the state shadows it uses). */
    @Resetter
    public static void reset() {
        Engine.reset();
        license = null;
        Instance.preferences = null;
        Instance.library = null;
        ShadowInstanceState.reset();
        ShadowSettings.reset();
        ShadowStorageDialAction.reset();
        ShadowRegistration.reset();
        ShadowSystem.reset();
        ShadowNetwork.reset();
        ShadowCertificates.reset();
        ShadowPush.reset();
        ShadowInstanceLog.reset();
        ShadowDns.reset();
        ShadowContacts.reset();
        ShadowSmart.reset();
        ShadowNumberRewriting.reset();
        ShadowPreferences.reset();
        // The home screen asks for the first account once a process.
        ReflectionHelpers.setStaticField(HomeActivity.class, "sNewAccountDialogShown", false);
        forgetComponents();
    }

    /**
     * Each test is a new process: the lifecycle tracker, which lives as long as the process, forgets
     * the activities and services of the last one and the listeners registered with it (an exit
     * waiting for the last screen to close, say), and attaches to the next test's application. The
     * app's static listener registry forgets the last test's screens and services too, which were
     * never paused or stopped.
     */
    private static void forgetComponents() {
        for (Field field : Listeners.class.getDeclaredFields())
            if (!Modifier.isStatic(field.getModifiers()) && Collection.class.isAssignableFrom(field.getType()))
                ((Collection<?>) ReflectionHelpers.getField(Application.listeners, field.getName())).clear();
        if (!LifecycleTracker.getEventualInstance().hasValue())
            return;
        LifecycleTracker tracker = LifecycleTracker.getInstance();
        for (String list : new String[] {"mActivityList", "mServiceList"}) {
            Object components = ReflectionHelpers.getField(tracker, list);
            for (String state : new String[] {"mActive", "mInactive", "mBackground"})
                ((List<?>) ReflectionHelpers.getField(components, state)).clear();
        }
        Object activityList = ReflectionHelpers.getField(tracker, "mActivityList");
        Object serviceList = ReflectionHelpers.getField(tracker, "mServiceList");
        for (String name : new String[] {"mActivityLifecycleListeners", "mServiceLifecycleListeners", "mProcessLifecycleListeners"}) {
            Object listeners = ReflectionHelpers.getField(tracker, name);
            for (Field field : listeners.getClass().getDeclaredFields()) {
                if (!Collection.class.isAssignableFrom(field.getType()))
                    continue;
                Collection<?> set = ReflectionHelpers.getField(listeners, field.getName());
                set.removeIf(listener -> listener != activityList && listener != serviceList);
            }
        }
        ReflectionHelpers.setField(ReflectionHelpers.getField(tracker, "mActivityLifecycleListeners"), "mAttached", false);
    }
}
