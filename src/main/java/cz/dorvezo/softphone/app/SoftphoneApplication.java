package cz.dorvezo.softphone.app;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.DeeplinkServiceImpl;
import cz.dorvezo.deeplink.RouterActivity;
import cz.dorvezo.deeplink.SoftphoneDeeplinkRouter;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.internal.ServiceManager;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.NativeCallLogProvider;
import cz.dorvezo.softphone.call.TogetherStateService;
import cz.dorvezo.softphone.message.handler.MessageHandler;
import cz.dorvezo.softphone.notification.SoftphoneNotificationHandler;
import cz.dorvezo.softphone.notification.impl.CommonNotificationHandler;
import cz.dorvezo.softphone.overlay.InCallOverlayManager;
import cz.dorvezo.softphone.push.FirebasePushHandler;
import cz.dorvezo.softphone.telecom.PhoneAccountServiceImpl;
import cz.dorvezo.softphone.tracking.TrackingNative;
import cz.dorvezo.softphone.util.RecordingPlayer;
import cz.dorvezo.telecom.PhoneAccountService;

/**
 * Application of the softphone apps: push through Firebase, the softphone's runtime services, and
 * the checks that run once the engine context exists. A flavour extends it with the engine's
 * {@link #createContext} and its own context.
 */
public abstract class SoftphoneApplication extends Application {
    private static final Log LOG = new Log(SoftphoneApplication.class);

    public static SoftphoneApplication instance() {
        return (SoftphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new RouterDispatcherSetter());
    }

    /**
     * The softphone's runtime services, after the base ones.
     */
    @Override
    public void registerServices(ServiceManager<Service> serviceManager) {
        super.registerServices(serviceManager);
        serviceManager.register(DeeplinkService.class, new DeeplinkServiceImpl());
        serviceManager.register(PhoneAccountService.class, new PhoneAccountServiceImpl());
        serviceManager.register(NativeCallLogProvider.class, new NativeCallLogProvider());
        serviceManager.register(TogetherStateService.class, new TogetherStateService());
        serviceManager.register(GuiCallHandler.class, new GuiCallHandler());
        serviceManager.register(InCallOverlayManager.class, new InCallOverlayManager());
        serviceManager.register(SoftphoneNotificationHandler.class, new CommonNotificationHandler());
        serviceManager.register(MessageHandler.class, new MessageHandler());
        serviceManager.register(RecordingPlayer.class, new RecordingPlayer());
        serviceManager.register(TrackingNative.class, new TrackingNative());
    }

    /**
     * Runs first in the flavour's onContextCreated, while the context is new.
     */
    @Override
    protected void onContextCreated() {
        checkAccounts();
    }

    /**
     * Logs the accounts the engine holds and says when there is none, in which case the home
     * screen asks for one.
     */
    @Override
    public void checkAccounts() {
        String[] accounts = Instance.Registration.getAccounts();
        if (accounts.length == 0) {
            LOG.info("No account yet");
            return;
        }
        for (String id : accounts) {
            AccountXml account = Instance.Registration.getAccount(id);
            if (account == null) {
                LOG.warning("Account %s is listed but cannot be read", id);
            } else {
                LOG.info("Account %s: %s", id, account.getString("title"));
            }
        }
    }

    @Override
    protected PushHandler createPushHandler() {
        return new FirebasePushHandler();
    }

    /**
     * A push that carries an alert text goes to the notification handler, whose rules decide by
     * the alert's type and account what it shows or hands to the engine.
     */
    @Override
    protected void processPushAlert(String message, RemoteMessage remoteMessage) {
        LOG.info("Push alert: %s", message);
        getService(SoftphoneNotificationHandler.class).tryShowNotificationForPushAlert(new PushAlert(message, remoteMessage));
    }

    /**
     * Nothing beyond the base screen is built here; the home screen builds its own tabs.
     */
    @Override
    public void initBaseUI(Activity activity) {
        LOG.debug("Base UI of %s", activity);
    }

    /**
     * Removes every notification the app shows.
     */
    public void cancelAllNotifications() {
        NotificationManagerCompat.from(this).cancelAll();
    }

    /**
     * Gives each RouterActivity the softphone's dispatcher while it is created, before it
     * dispatches the link it was started with.
     */
    private static final class RouterDispatcherSetter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull android.app.Activity activity, Bundle savedInstanceState) {
            if (activity instanceof RouterActivity) {
                ((RouterActivity) activity).setDispatcher(new SoftphoneDeeplinkRouter());
            }
        }

        @Override
        public void onActivityStarted(@NonNull android.app.Activity activity) {}

        @Override
        public void onActivityResumed(@NonNull android.app.Activity activity) {}

        @Override
        public void onActivityPaused(@NonNull android.app.Activity activity) {}

        @Override
        public void onActivityStopped(@NonNull android.app.Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(@NonNull android.app.Activity activity, @NonNull Bundle outState) {}

        @Override
        public void onActivityDestroyed(@NonNull android.app.Activity activity) {}
    }
}
