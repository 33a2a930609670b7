/*
 * Base application class that boots the softphone runtime and owns process-wide state. onCreate
 * binds the context and registers and starts services. start() later loads the native library,
 * reads provisioning XML and calls createContext and the abstract hooks in a fixed order, marking
 * the app running before the late listeners fire. Push messages wait in a static list and are
 * drained once the app is running. Static listener sets for cache flushes, termination and task
 * removal are notified from memory trimming, task removal and the Termination classes, which
 * either exit the process or restart it.
 */
package cz.dorvezo.app;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.RemoteMessage;
import com.jakewharton.processphoenix.ProcessPhoenix;

import cz.dorvezo.adc.SendSipLogToADCService;
import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.browser.GuiUrlCommandServiceImpl;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.commons.ref.Lazy;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.data.RingtoneItem;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.ListenerHolder;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.location.LocationStateListener;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManager;
import cz.dorvezo.libsoftphone.internal.location.LocationUseCase;
import cz.dorvezo.libsoftphone.internal.util.StandbyBucketUtil;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.PermissionCallback;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.support.TerminateTask;
import cz.dorvezo.libsoftphone.support.lifecycle.LifecycleTracker;
import cz.dorvezo.network.NetworkService;
import cz.dorvezo.network.NetworkServiceImpl;
import cz.dorvezo.notification.LocationNotificationHelper;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.ringtone.CallRingingTones;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.theme.res.ResourcesProvider;
import cz.dorvezo.util.CampaignUtil;
import cz.dorvezo.util.TroubleshootingSetting;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements the network-change and location-state callbacks so it can re-register pushes and keep
 * the location notification in step with the location manager.
 */
public abstract class Application extends android.app.Application implements Listeners.OnNetworkChangeDetected,
        LocationStateListener {

    public interface OnTerminated {
        void onTerminated();
    }

    public interface OnTaskRemoved {
        void onTaskRemoved();
    }

    public interface OnFlushCache {
        void onFlushCache();
    }

    public interface TerminationIntent {
        /**
         * Terminates current app process and starts a new one. Used to completely reset state of app.
         */
        final class Restart implements TerminationIntent {

            /**
             * Activity intent to open after the restart. When it is null, Termination.Restart uses
             * the ProcessPhoenix call without an intent.
             */
            public final Intent mCustomLauncher;

            /**
             * @param customLauncher Intent of the {@link Activity} to launch after app restart.
             */
            public Restart(Intent customLauncher){
                mCustomLauncher = customLauncher;
            }
        }

        /**
         * Finishes all activities and then calls {@link System#exit(int)}.
         */
        final class Exit implements TerminationIntent {}
    }

    protected enum FontFace {
        LIGHT, REGULAR, MEDIUM
    }

    /**
     * isRemoteProcess looks for this marker in the process name, and any process whose name
     * contains it counts as remote.
     */
    public static final String REMOTE_PROCESS = ":remote.";

    public static final Log LOG = new Log(Application.class);

    public static final Properties PROPERTIES = new Properties();

    /**
     * Both sets hold listeners weakly through a WeakHashMap, so an entry disappears once nothing
     * else references it. Callers must keep their own reference for as long as they want
     * callbacks.
     */
    public static final Set<OnFlushCache> onFlushCache = Collections.newSetFromMap(new WeakHashMap<>());
    public static final Set<OnTerminated> onTerminated = Collections.newSetFromMap(new WeakHashMap<>());
    public static final ListenerHolder<OnTaskRemoved> onTaskRemoved = new ListenerHolder<>();

    /**
     * Shared SDK observer. onStart hands it to Instance.setObserver, and fragments register
     * themselves with it.
     */
    public final static Listeners listeners = new Listeners() {
        private final CallRingingTones callRingingTones = new CallRingingTones(this);

        @Nullable
        @Override
        public Object getRingtone(CallEvent event) {
            // Returns null rather than a resource when no ringtone item matches the call event.
            RingtoneItem ringtone = callRingingTones.findRingtone(event);
            return ringtone != null ? ringtone.getResource() : null;
        }

        @Override
        public void onPermissionRequested(String permission, PermissionCallback callback) {
            Activity activity = Activity.getLast();
            // The request reaches the default handling only when the most recent activity allows
            // SDK-driven prompts. Otherwise nothing is done with the callback here.
            if (activity.shouldAskPermissionFromSdk())
                super.onPermissionRequested(permission, callback);
        }
    };

    @NonNull
    private final ServiceManager<Service> mServiceManager = new ServiceManager<>();

    /**
     * Volatile so a config set on one thread is seen by readers on another thread without locking.
     */
    private volatile CallActionSheetConfig mCurrentActionSheetConfig;
    private boolean mTablet;

    @JNI
    protected Application() {
        //Android default ctor
    }

    /**
     * Goes through instance(), so it throws IllegalStateException until a context has been bound.
     */
    public static <T extends Service> T getService(@NonNull Class<T> className) throws RuntimeException {
        return Application.instance().getServiceManager().get(className);
    }

    /**
     * Pushes received before or during startup wait here until handlePushes drains them.
     */
    private static final List<RemoteMessage> sPushes = new LinkedList<>();

    /**
     * Weakly held like the other listener sets. Entries run at the end of onStart, or at once if
     * registered while already running.
     */
    public final Set<Runnable> mOnContextCreatedListeners = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());

    /**
     * Built on first use, so the base context is attached before its resources are wrapped by
     * ResourcesProvider with the shared strings loader.
     */
    private final Lazy<Resources> mResources = Lazy.of(() -> ResourcesProvider.create(getBaseContext().getResources(), AndroidUtil.stringsLoader));

    private boolean mIsStandbyBucketLoggingEnabled = false;

    @Override
    public Resources getResources() {
        return mResources.get();
    }

    @Override
    public AssetManager getAssets() {
        // Going through getResources makes assets come from the wrapped Resources instead of the
        // base context.
        return getResources().getAssets();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Binding here lets instance() succeed as early as attachBaseContext. onCreate binds the
        // same object again.
        AndroidUtil.setContext(this);
    }

    public CallActionSheetConfig getCurrentActionSheetConfig() {
        return mCurrentActionSheetConfig;
    }

    /**
     * Double-checked lazy creation. The unlocked read is the fast path, and the second read under
     * the lock stops two threads from both calling createPushHandler.
     */
    private final AtomicReference<Object> mPushHandlerCached = new AtomicReference<>();
    public PushHandler getPushHandler(){
        Object ref = mPushHandlerCached.get();
        if (ref == null) {
            synchronized (mPushHandlerCached) {
                ref = mPushHandlerCached.get();
                if (ref == null) {
                    ref = createPushHandler();
                    mPushHandlerCached.set(ref);
                }
            }
        }
        return (PushHandler) ref;
    }

    /**
     * Same double-checked caching as the push handler. If loadMetaData returned null, nothing
     * would be cached and it would run again on the next call.
     */
    private final AtomicReference<Object> mMetaDataCached = new AtomicReference<>();
    public Bundle getMetaData(){
        Object ref = mMetaDataCached.get();
        if (ref == null) {
            synchronized (mMetaDataCached) {
                ref = mMetaDataCached.get();
                if (ref == null) {
                    ref = loadMetaData();
                    mMetaDataCached.set(ref);
                }
            }
        }
        return (Bundle) ref;
    }

    public void setCurrentActionSheetConfig(CallActionSheetConfig currentActionSheetConfig) {
        mCurrentActionSheetConfig = currentActionSheetConfig;
    }

    public static Application instance() {
        // Throws rather than returning null, so code used before attachBaseContext fails at once.
        if (!AndroidUtil.hasContext()) {
            throw new IllegalStateException("AndroidUtil context not bound.");
        }
        return (Application) AndroidUtil.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startPeriodicStandbyBucketLogger();
        LOG.info("Creating...");

        Api33CannotDeliverBroadcastExceptionHandler.attachToThread();

        AndroidUtil.setContext(this);
        // Every service has to be registered before concludeRegistrationAndStart. That is why
        // subclasses add theirs by overriding registerServices rather than registering them later.
        registerServices(mServiceManager);
        mServiceManager.concludeRegistrationAndStart(this);
        // The suffix has to be set before any WebView is created in this process, so it is done in
        // onCreate.
        if(Util.isWebViewAvailable()){
            setWebViewDataDirSuffix();
        }
    }

    public Disposable registerOnContextCreatedListener(Runnable r) {
        // When the app is already running, the listener runs at once and is still stored. The
        // returned Disposable removes it again.
        if(mRunning){
            r.run();
        }
        mOnContextCreatedListeners.add(r);
        return Disposable.fromRunnable(() -> mOnContextCreatedListeners.remove(r));
    }

    private void emitOnContextCreated() {
        for (Runnable listener : mOnContextCreatedListeners) {
            listener.run();
        }
    }

    /**
     * Set true in onStart once the context and observer exist, and set false only by
     * Termination.Restart. isRunning reads it through instance().
     */
    private boolean mRunning = false;

    protected void onStart() {
        // onStart may run only once while running. startInstance checks isRunning first to avoid
        // this exception.
        if (isRunning())
            throw new IllegalStateException("The application has already started");

        // Provisioning is looked up in three places in order: the theme, then provisioning.xml in
        // the assets, then provisioning.xml in the data directory. The first stream found wins.
        InputStream provisioningStream = Theme.instance().open(null, "provisioning", new String[]{"xml"});
        if(provisioningStream == null) {
            // A missing asset is expected and silent. Other read errors are logged, and the lookup
            // falls through to the data directory.
            try {
                provisioningStream = getAssets().open("provisioning.xml");
            }
            catch(final FileNotFoundException ignored) {
            }
            catch(final IOException e) {
                LOG.fail("Failed to read provisioning.xml from assets: %s", e);
            }
        }
        if(provisioningStream == null) {
            try {
                provisioningStream = new FileInputStream(new File(Path.data(), "provisioning.xml"));
            }
            catch(final FileNotFoundException ignored) {
            }
        }

        // xml stays null when no file was found or parsing failed, and createContext still runs
        // with that null.
        Xml xml = null;
        if(provisioningStream != null) {
            xml = Xml.parse(provisioningStream);
            if(xml == null)
                LOG.fail("Failed to parse provisioning XML");
        }

        createContext(xml);

        // The observer is installed before mRunning becomes true, so any code that sees isRunning
        // as true finds the SDK wired. The hooks after this point can rely on isRunning.
        listeners.register(this);
        Instance.setObserver(listeners);
        mRunning = true;

        onContextCreated();

        GuiContext.instance().onInitialized();
        // Push and account registration come after the GUI context has been initialized.
        getPushHandler().register();
        Instance.Registration.updateAll();

        if(Util.isWebViewAvailable()){
            // Remote WebView debugging follows the GuiContext setting at each start.
            WebView.setWebContentsDebuggingEnabled(GuiContext.instance().remoteDebugWebview.get());
        }

        // Listeners registered before this point fire here. Listeners registered later run
        // immediately inside registerOnContextCreatedListener.
        emitOnContextCreated();

        SDKServices.get(LocationStateManager.class).setListener(this);
    }

    protected abstract void onContextCreated();

    protected abstract void processPushAlert(String message, RemoteMessage remoteMessage);

    public abstract void checkAccounts();
    public abstract void createContext(Xml inputXml);
    protected abstract PushHandler createPushHandler();

    public boolean doResetIfNeeded(Context context) {
        // The hooks from here on return fixed defaults, and subclasses override the ones they
        // need.
        return false;
    }

    @Nullable
    public TroubleshootingSetting getTroubleshootingSetting() {
        return null;
    }
    
    public boolean isProviderListAvailable() {
        return true;
    }

    public boolean isProvisioned() {
        return true;
    }

    public boolean isZrtpEnabled() {
        return false;
    }

    public boolean isTestBuild() {
        return false;
    }

    public boolean isTestProvisioning() {
        return false;
    }

    public abstract void initBaseUI(Activity activity);

    public void updateNotificationChannel(){}
    public void migrateQuickDial(){}

    public static void start() {
        // ProcessPhoenix uses a separate helper process to relaunch the app after a restart, and
        // the app must not start there.
        if(ProcessPhoenix.isPhoenixProcess(AndroidUtil.getApplicationContext())) {
            return;
        }

        LifecycleTracker.init(instance());
        instance().startInstance();
    }

    public static void terminate(TerminationIntent terminationIntent){
        Termination.fromIntent(terminationIntent).execute();
    }

    private void startInstance() {
        // Without provisioning nothing is loaded, and queued pushes stay in sPushes.
        if (!isProvisioned()) {
            LOG.warning("Cannot start application without provisioning!");
            return;
        }

        //When app is killed by OS, push can be received while only remote process is running.
        //Application.start() is called from remote process Application.onCreate
        //We don't want to start full application instance, all API are blocked anyway
        //However, for android P + it's necesary to start Main process as well because for
        //WebView is used and only one process can access directory with data
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isRemoteProcess() && !isRunning()) {
            // On Android P and newer, a remote process that gets a push starts fully here. The
            // isRunning check below then skips a second onStart, which would otherwise throw. The
            // SDK check runs first, which keeps isRemoteProcess from being reached below P.
            loadLibrary();
            onStart();
        }

        // loadLibrary returns at once when Instance.library is already non-null.
        loadLibrary();
        if (!isRunning())
            onStart();
        // Queued pushes are processed only once the start steps above have run.
        handlePushes();
    }

    public static void startBaseUI(Activity baseActivity) {
        // Starts the app on demand, so a base activity can call this whatever the current state.
        if (!isRunning())
            start();
        instance().initBaseUI(baseActivity);
    }

    @Override
    public void onTrimMemory(final int level) {
        // Only these four levels trigger cache flushing and Glide trimming. Levels such as
        // TRIM_MEMORY_UI_HIDDEN or TRIM_MEMORY_BACKGROUND only reach the superclass.
        if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
                level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                level == ComponentCallbacks2.TRIM_MEMORY_MODERATE ||
                level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            trimMemory();
            Glide.get(this).onTrimMemory(level);
        }
        super.onTrimMemory(level);
    }

    /**
     * Can be called to free some memory.
     */
    public void trimMemory() {
        flushCaches();
    }

    private void flushCaches() {
        LOG.info("Flushing caches");
        // Iterating the weak set reaches only the listeners that are still referenced elsewhere.
        for (OnFlushCache listener : onFlushCache) {
            listener.onFlushCache();
        }
    }

    public static boolean isRunning()
    {
        // Throws like instance() when no context is bound, so it cannot be called before
        // attachBaseContext.
        return instance().mRunning;
    }

    /**
     * @return <code>true</code> if the app is running in a remote process
     */
    protected boolean isRemoteProcess() {
        // Application.getProcessName is an API 28 method, so this needs Android P or newer.
        return getProcessName().contains(REMOTE_PROCESS);
    }

    public static void handlePush(RemoteMessage remoteMessage) {
        // A push is dropped only when the app is neither running nor provisioned. Otherwise it is
        // queued and start() is called, and start() drains the queue through startInstance.
        AndroidUtil.rendezvous(() -> {
            if (!isRunning()) {
                if (!instance().isProvisioned()) {
                    LOG.warning("Ignoring push notification, application is not provisioned!");
                    return;
                }
            }
            LOG.info("Push notification %H queued for handling", remoteMessage.getData());
            sPushes.add(remoteMessage);
            start();
        });
    }

    /**
     * Each message is handled on its own, so an exception is logged and the loop moves on. The
     * list is cleared afterwards, which means failed pushes are not retried.
     */
    protected void handlePushes() {
        for(final RemoteMessage remoteMessage: sPushes) {
            try {
                Map<String, String> data = remoteMessage.getData();
                LOG.info("Handling push notification %H", data);

                // Messages with an alert key go to the subclass. All others are turned into a
                // pushData XML element and passed to the native push handler, flagged as urgent
                // when the FCM priority is high.
                String pushAlert = data.get("alert");
                if(pushAlert != null) {
                    processPushAlert(pushAlert, remoteMessage);
                } else {
                    Instance.Notifications.Push.handle(Xml.toXml("pushData", remoteMessage.getData()), remoteMessage.getPriority() == RemoteMessage.PRIORITY_HIGH);
                }
            }
            catch(final Throwable e) {
                LOG.warning("Push handling failed: %s", e);
            }
        }
        sPushes.clear();
    }

    private void startPeriodicStandbyBucketLogger() {
        // The flag stops repeated calls from starting a second logging loop.
        if(mIsStandbyBucketLoggingEnabled){
            return;
        }
        mIsStandbyBucketLoggingEnabled = true;
        // The Handler binds to the calling thread's looper, here the thread that runs onCreate.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // post again in 10 minutes
                StandbyBucketUtil.logLast10Minutes(Application.this);
                // The same Runnable reposts itself every 600000 ms (10 minutes), so logging
                // continues for the life of the process. Nothing here removes it.
                handler.postDelayed(this, 10 * 60 * 1000);
            }
        });
    }

    private void setWebViewDataDirSuffix(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
            return;
        String processName = getProcessName();
        // The main process keeps the default directory. Other processes get the process name as a
        // suffix with colons replaced, so pkg:remote.x becomes pkg-remote.x, because WebView data
        // directories cannot be shared between processes.
        if(!getPackageName().equals(processName)){
            WebView.setDataDirectorySuffix(processName.replace(":", "-"));
        }
    }

    /**
     * Native accessors for the app's data, temp and cache directories. onStart uses data() to find
     * the fallback provisioning.xml.
     */
    public static class Path {
        @JNI
        public static native File data();

        @JNI
        public static native File temp();

        @JNI
        public static native File cache();
    }

    public static void loadLibrary() {
        // A non-null Instance.library marks the library as loaded, so onLibraryLoaded runs only on
        // the call that actually loads it.
        if (Instance.library != null)
            return;

        Application application = instance();

        Instance.loadLibrary(application);
        application.onLibraryLoaded();
    }

    public Typeface getDefaultFont() {
        return getFont(FontFace.REGULAR);
    }

    public Typeface getLightFont() {
        return getFont(FontFace.LIGHT);
    }

    public Typeface getMediumFont() {
        return getFont(FontFace.MEDIUM);
    }

    /**
     * REGULAR has no case of its own and falls to the default sans-serif family.
     */
    public Typeface getFont(FontFace face) {
        
            switch (face) {
                case LIGHT:
                    return Typeface.create("sans-serif-light", Typeface.NORMAL);
                case MEDIUM:
                    return Typeface.create("sans-serif-medium", Typeface.NORMAL);
                default:
                    return Typeface.create("sans-serif", Typeface.NORMAL);
            }
    }
    
    /**
     * Called right after the native library is loaded. Subclasses that override this should call
     * super to keep the referrer fetch.
     */
    protected void onLibraryLoaded() {
        CampaignUtil.fetchReferrerInfo();
    }
    
    /**
     * Returns an empty Bundle instead of null when the package has no meta-data or cannot be
     * found, so getMetaData callers get a non-null value from this implementation.
     */
    protected Bundle loadMetaData(){
        ApplicationInfo ai;
        try {
            ai = getPackageManager()
                    .getApplicationInfo(
                            getPackageName(),
                            PackageManager.GET_META_DATA);
            if(ai.metaData != null) {
                return ai.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.fail(new Location().up(), e);
        }
        
        return new Bundle();
    }

    /**
     * when the network is changed we try immediately re-register the push
     */
    @Override
    public void onNetworkChangeDetected(Network network) {
        // Any network other than None triggers re-registration, including a switch between two
        // connected networks.
        if(network != Network.None) {
            getPushHandler().register();
        }
    }

    /**
     * Listeners are told first. Then caches are flushed and Glide's memory cache is cleared.
     */
    public void onTaskRemoved() {
        onTaskRemoved.apply(OnTaskRemoved::onTaskRemoved);
        flushCaches();
        Glide.get(this).clearMemory();
    }

    public ServiceManager<Service> getServiceManager() {
        return mServiceManager;
    }

    public interface Service extends ServiceManager.Service {

    }

    /**
     * Overriding this method will allow registering your own {@link Service}.
     */
    public void registerServices(ServiceManager<Service> serviceManager) {
        // Overrides should call super, or these three default services are never registered.
        serviceManager.register(UrlCommandService.class, new GuiUrlCommandServiceImpl());
        serviceManager.register(SendSipLogToADCService.class, new SendSipLogToADCService());
        serviceManager.register(NetworkService.class, new NetworkServiceImpl());
    }

    /**
     * Called when one of the app's internal services {@link LocationStateManager} gets enabled
     */
    @Override
    public void onLocationStateChanged(@NonNull Set<LocationUseCase> locationUseCases) {
        LocationNotificationHelper.updateNotification(this, locationUseCases);
    }

    /**
     * Called when all of the app's internal services {@link LocationStateManager} gets disabled
     */
    @Override
    public void onLocationStateRemoved() {
        LocationNotificationHelper.removeNotification(this);
    }

    /**
     * Maps a TerminationIntent to a TerminateTask. The shared flow is execute, then onTerminated,
     * which notifies listeners and hands terminate to Activity.finishAll.
     */
    private abstract static class Termination extends TerminateTask {
        static class Exit extends Termination {

            @Override
            public void execute() {
                // Each activity is finished and removed from recents before the shared termination
                // flow begins.
                Activity.forEach(android.app.Activity::finishAndRemoveTask);
                super.execute();
            }

            @Override
            void terminate() {
                // Exit code 0 ends the process immediately.
                System.exit(0);
            }
        }

        static class Restart extends Termination {

            private final TerminationIntent.Restart mIntent;

            Restart(TerminationIntent.Restart intent){
                mIntent = intent;
            }

            @Override
            void terminate(){
                // State tied to this process is released before the rebirth: the SDK observer, the
                // three static listener sets, the running flag and the native instance.
                listeners.unregister(instance());
                onFlushCache.clear();
                onTerminated.clear();
                onTaskRemoved.clear();
                instance().mRunning = false;
                Instance.deinit();

                // A custom launcher intent picks the activity shown after the restart. Otherwise
                // ProcessPhoenix relaunches with its default.
                if(mIntent.mCustomLauncher != null) {
                    ProcessPhoenix.triggerRebirth(Application.instance().getApplicationContext(), mIntent.mCustomLauncher);
                } else {
                    ProcessPhoenix.triggerRebirth(Application.instance().getApplicationContext());
                }
            }
        }

        static Termination fromIntent(TerminationIntent terminationIntent){
            if(terminationIntent instanceof TerminationIntent.Exit){
                return new Exit();
            } else if(terminationIntent instanceof TerminationIntent.Restart){
                return new Restart((TerminationIntent.Restart) terminationIntent);
            } else {
                // Only Exit and Restart are known. Any other implementation throws here, and so
                // does null, because null instanceof is false for both checks.
                throw new IllegalArgumentException("Unknown termination intent");
            }
        }

        @Override
        public void execute() {
            if(Application.isRunning()) {
                super.execute();
            } else {
                // If the application is not running, there is no need to wait for launching activities to launch
                onTerminated();
            }
        }

        @Override
        public void cancel() {
            // Cancelling is only possible while the application is running
            if(Application.isRunning()) {
                super.cancel();
            }
        }

        @Override
        protected void onTerminated() {
            // Termination listeners are notified before the activities are finished, and terminate
            // runs through Activity.finishAll.
            Application.onTerminated.stream().forEach(OnTerminated::onTerminated);
            Activity.finishAll(this::terminate);
        }

        abstract void terminate();

    }
}
