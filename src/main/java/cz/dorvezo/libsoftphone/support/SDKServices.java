/*
 * Keeps one process-wide ServiceManager of SDK services behind static methods. init registers
 * every implementation, then has the manager conclude registration and start them with the
 * application context. get looks services up by interface class, and terminate releases them. An
 * AtomicBoolean makes init and terminate act only on a real change of running state, so repeated
 * init calls do nothing until terminate runs, and terminate without a prior init does nothing.
 */
package cz.dorvezo.libsoftphone.support;

import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.badge.BadgeService;
import cz.dorvezo.libsoftphone.badge.BadgeServiceImpl;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.CallRedirectionManagerCallbacks;
import cz.dorvezo.libsoftphone.call.CallRedirectionManagerImpl;
import cz.dorvezo.libsoftphone.call.GSMCallsService;
import cz.dorvezo.libsoftphone.call.GSMCallsServiceImpl;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManager;
import cz.dorvezo.libsoftphone.internal.location.LocationStateManagerImpl;
import cz.dorvezo.libsoftphone.internal.sensors.SensorServiceImpl;
import cz.dorvezo.libsoftphone.internal.sensors.SensorsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsServiceImpl;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkService;
import cz.dorvezo.libsoftphone.internal.service.network.NetworkServiceImpl;
import cz.dorvezo.libsoftphone.support.service.LocaleService;
import cz.dorvezo.libsoftphone.support.service.LocaleServiceImpl;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SDKServices is a component that registers and manages all SDK's internal services.
 * An application/activity can use {@link SDKServices#get(Class)} to get an instance of the service.
 */
public class SDKServices {
    private final static Log LOG = new Log(SDKServices.class);

    /**
     * Holds all registered services and is shared by every static method, so lookups through get
     * depend on registerServices having run inside init.
     */
    private static final ServiceManager<Service> sServiceManager = new ServiceManager<>();
    private static final AtomicBoolean sRunning = new AtomicBoolean(false);

    private static void registerServices() {
        sServiceManager.register(LocationStateManager.class,        new LocationStateManagerImpl());
        sServiceManager.register(LocaleService.class,               new LocaleServiceImpl());
        sServiceManager.register(SensorsService.class,              new SensorServiceImpl());
        sServiceManager.register(BadgeService.class,                new BadgeServiceImpl());
        sServiceManager.register(DeviceCharacteristicsService.class,new DeviceCharacteristicsServiceImpl());

        // One CallRedirectionManagerImpl is registered under both of its interfaces, so a lookup
        // by either class returns the same object and both share its state.
        CallRedirectionManagerImpl callRedirectionManager = new CallRedirectionManagerImpl();
        sServiceManager.register(CallRedirectionManager.class,              callRedirectionManager);
        sServiceManager.register(CallRedirectionManagerCallbacks.class,     callRedirectionManager);

        sServiceManager.register(NetworkService.class,              new NetworkServiceImpl());

        // GSMCallsService is registered only on API level 23 (M) or later, and only when the
        // device reports GSM call capability; otherwise nothing is registered under that class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && TelecomUtil.deviceHasGSMCallsCapability()) {
            sServiceManager.register(GSMCallsService.class,     new GSMCallsServiceImpl());
        }
    }

    /**
     * Get the registered instance of the requested service.
     *
     * @param cls   The class of the service.
     * @return      The service instance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> cls) throws RuntimeException {
        LOG.debug("Getting SDK service " + cls.getSimpleName());
        // The unchecked cast holds because registerServices registers each implementation under an
        // interface it implements.
        return (T) sServiceManager.get(cls);
    }

    public static void init(Context context) {
        // getAndSet returns the previous flag, so only the call that flips it from false to true
        // registers and starts the services.
        if (sRunning.getAndSet(true))
            return;
        LOG.info("Registering SDK services");
        registerServices();
        LOG.info("Starting SDK services");
        // Passes the application context rather than the caller's context, so the context handed
        // to the services outlives any single activity.
        sServiceManager.concludeRegistrationAndStart(context.getApplicationContext());
    }

    public static void terminate() {
        // Only the call that flips the flag from true to false releases the services; init can
        // then run again.
        if (!sRunning.getAndSet(false))
            return;
        LOG.info("Terminating SDK services");
        sServiceManager.release();
    }

    /**
     * Common interface of the SDK services.
     */
    public interface Service extends ServiceManager.Service
    {
    }

}
