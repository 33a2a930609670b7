/*
 * Base activity that offers static queries over the tracked activity list, such as the last or an
 * active activity, waiting for one to become active and finishing all, plus per-instance lifecycle
 * plumbing. onCreate injects dependencies, either starts the application or only loads its library
 * depending on meta data, finishes early when preferences are absent, applies a secure window
 * flag, registers the instance with application listener hubs, replays the launch intent and puts
 * NFC into reader mode. Meta data is merged across alias targets and cached until an intent for
 * another component arrives. Disposables handed to the disposeWhen methods are released in
 * onPause, onStop or onDestroy, and onDestroy also undoes the listener registrations.
 */
package cz.dorvezo.app;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewSecurityDelegate;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.DisposableHolder;
import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.injector.Injector;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ActivityList;
import cz.dorvezo.libsoftphone.support.lifecycle.list.ComponentList;
import cz.dorvezo.libsoftphone.support.lifecycle.listeners.LifecycleListeners;
import cz.dorvezo.theme.ThemedActivity;

import java.util.function.Consumer;

public abstract class Activity extends ThemedActivity implements ViewSecurityDelegate {
    public static final String ACTION_MAIN = "android.intent.action.MAIN";
    public static final String ACTION_VIEW = "android.intent.action.VIEW";

    public static final String ALIAS_HOME = "cz.dorvezo.HomeAlias";

    /** Meta data key telling whether the application should be started by this activity. */
    public static final String META_START_APP = "cz.dorvezo.app.start";

    private static final Log LOG = new Log(Activity.class);

    /**
     * Each holder is disposed by its matching lifecycle callback: destroy, stop and pause.
     */
    private final DisposableHolder mOnDestroyDisposer = new DisposableHolder();
    private final DisposableHolder mOnStopDisposer = new DisposableHolder();
    private final DisposableHolder mOnPauseDisposer = new DisposableHolder();

    /**
     * Cached merged meta data; null means getMetaData must rebuild it.
     */
    private Bundle mMetaData;

    public static Eventual<ActivityList> getActivityList() {
        // Lifecycle-tracker-backed list, wrapped in an Eventual and mapped from the tracker
        // instance.
        return LifecycleTracker.getEventualInstance()
                .map(LifecycleTracker::getActivityList);
    }

    /** Returns top-most activity if any. */
    public static Activity getLast() {
        return getActivityList().map(list -> list.getLast(Activity.class)).get();
    }

    /** Returns top-most activity of given type if any. */
    public static <T extends Activity> T getLast(Class<T> type) {
        return getActivityList().map(list -> list.getLast(type)).get();
    }

    /** Returns whether any activity is currently foreground or not. */
    public static boolean isAnyActive() {
        return getActivityList().map(ComponentList::isAnyActive).get();
    }

    /** Returns first foreground activity of given type if any. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T getActive(Class<T> type) {
        // Filters the active activities by type and returns the first match in the list's order;
        // the unchecked cast to T is backed by the isInstance filter.
        return (T) getActivityList().get().getActive().stream()
                .filter(type::isInstance)
                .map(Activity.class::cast)
                .findFirst()
                .orElse(null);
    }

    /** Waits until any activity of given type is foreground and call given {@code onActive}. */
    public static <T extends Activity> Disposable awaitActive(Class<T> type, Consumer<T> onActive) {
        // Fast path: when a matching activity is already active, the callback runs synchronously
        // and the returned disposable does nothing.
        T foundInstance = getActive(type);

        if (foundInstance != null) {
            onActive.accept(foundInstance);
            return Disposable.fromRunnable(() -> { });
        }

        LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance();

        // Every resume triggers a fresh lookup by type, because the resumed activity may be of
        // another type; the listener removes itself after the first match.
        LifecycleListeners.OnActivityResumed listener = new LifecycleListeners.OnActivityResumed() {
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                T instance = getActive(type);

                if (instance != null) {
                    onActive.accept(instance);
                    lifecycleTracker.unregisterLifecycleListener(this);
                }
            }
        };

        lifecycleTracker.registerLifecycleListener(listener);

        // Disposing cancels the wait by removing the listener.
        return Disposable.fromRunnable(() -> lifecycleTracker.unregisterLifecycleListener(listener));
    }

    /** Waits until any activity is foreground and call given {@code onActive}. */
    public static Disposable awaitAnyActive(Consumer<Activity> onActive) {
        // Unlike awaitActive there is no type filter: the first active activity in the list is
        // used.
        Activity activity = (Activity) getActivityList().get().getActive().stream().findFirst().orElse(null);

        if (activity != null) {
            onActive.accept(activity);
            return Disposable.fromRunnable(() -> { });
        }

        LifecycleTracker lifecycleTracker = LifecycleTracker.getInstance();

        LifecycleListeners.OnActivityResumed listener = new LifecycleListeners.OnActivityResumed() {
            @Override
            public void onActivityResumed(android.app.Activity activity) {
                // The first resume of any activity fires the callback, then the listener removes
                // itself.
                onActive.accept((Activity) activity);
                lifecycleTracker.unregisterLifecycleListener(this);
            }
        };

        lifecycleTracker.registerLifecycleListener(listener);

        return Disposable.fromRunnable(() -> lifecycleTracker.unregisterLifecycleListener(listener));
    }

    public static boolean isAnyRunning() {
        // Running means the tracked activity list is not empty.
        return ! getActivityList().map(ComponentList::isEmpty).get();
    }

    /**
     * Finishes all running activities.
     */
    public static void finishAll() {
        getActivityList().onValue(ActivityList::finishAll);
    }

    public static void finishAll(Runnable onComplete) {
        // With nothing running, no destroy event would come, so onComplete runs at once.
        if (! isAnyRunning()) {
            onComplete.run();
            return;
        }

        // Runs onComplete once the last running activity gets destroyed.
        LifecycleTracker.getEventualInstance().onValue(lifecycleTracker -> {
            lifecycleTracker.registerLifecycleListener(new LifecycleListeners.OnActivityDestroyed() {
                @Override
                public void onActivityDestroyed(android.app.Activity activity) {
                    // Each destroy event checks the whole list, so onComplete waits until the last
                    // activity is gone.
                    if (isAnyRunning()) return;

                    onComplete.run();

                    lifecycleTracker.unregisterLifecycleListener(this);
                }
            });
        });

        // Finishing is requested after the destroy listener, so the final destruction can be
        // observed.
        finishAll();
    }

    public static void forEach(ActivityList.Action block) {
        getActivityList().onValue(list -> list.forEach(block));
    }

    /**
     * Delegates to Application.getService.
     */
    protected static <T extends Application.Service> T getService(Class<T> cls) throws RuntimeException {
        return Application.getService(cls);
    }

    public Bundle getMetaData() {
        // Built once and cached; onNewIntent clears the cache when the intent targets another
        // component.
        if (mMetaData == null) {
            mMetaData = new Bundle();

            // Merge meta data of this component and of the activities it aliases.
            for (ComponentName component = getComponentName(); component != null; ) {
                try {
                    ActivityInfo info = getPackageManager()
                            .getActivityInfo(component, PackageManager.GET_META_DATA);

                    if (info.metaData != null) {
                        // Values gathered so far are written over the newly read bundle, so the
                        // first component in the alias chain wins: if the alias sets the start
                        // flag false and its target sets it true, the result is false.
                        info.metaData.putAll(mMetaData);
                        mMetaData = info.metaData;
                    }

                    if (info.targetActivity != null) {
                        // Follows an alias to its target activity; the loop ends at a component
                        // with no target.
                        component = new ComponentName(this, info.targetActivity);
                    } else {
                        component = null;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A failed lookup is logged and ends the chain, keeping whatever was merged so
                    // far.
                    LOG.error(new Location().up(), e);
                    component = null;
                }
            }
        }

        return mMetaData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Injection happens before anything else so later steps can use injected members.
        Injector.instance().inject(this);

        if (!Application.isRunning()) {
            // Unless this activity's meta data sets the start flag to false (default true), the
            // whole application is started; otherwise only its library is loaded.
            if (getMetaData().getBoolean(META_START_APP, true)) {
                Application.start();
            } else {
                Application.loadLibrary();
            }
        }

        super.onCreate(savedInstanceState);

        // Without preferences the library did not start, so there is nothing to show.
        if (getMetaData().getBoolean(META_START_APP, true)
                && Application.isRunning()
                && Instance.preferences == null) {
            LOG.error("Can't proceed as device is not supported or library is not loaded, finishing.");
            finish();
            // Returning here skips listener registration, the intent replay and NFC setup.
            return;
        }

        // Stop the app from being visible in the Recents screen when
        // confidential user info is shown on screen. This can be done by
        // marking the app with FLAG_SECURE.
        if (Instance.preferences != null && GuiContext.instance().blurScreenWhenInactive.get()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        if (this instanceof Listeners.Any) {
            // Registrations made here are undone in onDestroy.
            Application.listeners.register((Listeners.Any) this);
        }

        if (this instanceof Application.OnFlushCache) {
            Application.onFlushCache.add((Application.OnFlushCache) this);
        }

        // The launch intent is routed through onNewIntent via a post, so first and later intents
        // share one handling path.
        AndroidUtil.handler.post(() -> onNewIntent(getIntent()));

        // Put the NFC adapter into reader mode for NFC-A tags without
        // platform sounds and without any callback.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);

        if (adapter != null && adapter.isEnabled()) {
            int flags = NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS |
                    NfcAdapter.FLAG_READER_NFC_A;

            adapter.enableReaderMode(this, null, flags, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Destroy-scoped disposables are released before listeners are unregistered and before the
        // superclass runs.
        mOnDestroyDisposer.dispose();

        if (this instanceof Listeners.Any) {
            Application.listeners.unregister((Listeners.Any) this);
        }

        if (this instanceof Application.OnFlushCache) {
            Application.onFlushCache.remove(this);
        }

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mOnStopDisposer.dispose();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mOnPauseDisposer.dispose();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);

        // Reset meta data when the intent targets a different component.
        ComponentName component = intent.getComponent();

        // Clears the cache so the next getMetaData call rebuilds it for the new component.
        if (! component.equals(getComponentName())) {
            mMetaData = null;
        }

        super.onNewIntent(intent);
    }

    @Override
    public String toString() {
        return getClass().getCanonicalName();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission result goes to the Permission helper first, then to the superclass.
        Permission.onRequestPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Events that isMotionEventSecure rejects are reported as handled without reaching the
        // views; only accepted events are dispatched.
        return !isMotionEventSecure(this, event)
                || super.dispatchTouchEvent(event);
    }

    public boolean isActivityCreated() {
        // Every state past INITIALIZED counts, including DESTROYED.
        return getLifecycle().getCurrentState() != Lifecycle.State.INITIALIZED;
    }

    public boolean isActivityStarted() {
        var currentState = getLifecycle().getCurrentState();

        // RESUMED also counts as started.
        return currentState == Lifecycle.State.STARTED
                || currentState == Lifecycle.State.RESUMED;
    }

    public boolean isActivityResumed() {
        return getLifecycle().getCurrentState() == Lifecycle.State.RESUMED;
    }

    public boolean isActivityDestroyed() {
        return getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    protected void showWhenLocked() {
        int flags = WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        boolean isLocked = getSystemService(KeyguardManager.class).isKeyguardLocked();

        // Screen-on and keep-on flags are always added; the window shows over the lock screen only
        // while the keyguard is locked and the unlock requirement setting is off.
        if (isLocked && !GuiContext.instance().requireUnlock.get()) {
            flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }

        getWindow().addFlags(flags);
    }

    /**
     * Sticky immersive mode hides the status and navigation bars and lays content out beneath
     * them.
     */
    protected void startImmersiveMode() {
        // Enable immersive mode
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The disposable is released when onDestroy runs; the stopped and paused variants work the
     * same way with onStop and onPause.
     */
    protected void disposeWhenDestroyed(Disposable disposable) {
        mOnDestroyDisposer.add(disposable);
    }

    protected void disposeWhenStopped(Disposable disposable) {
        mOnStopDisposer.add(disposable);
    }

    protected void disposeWhenPaused(Disposable disposable) {
        mOnPauseDisposer.add(disposable);
    }

    /**
     * Default is true; subclasses may override it to return false.
     */
    public boolean shouldAskPermissionFromSdk() {
        return true;
    }
}
