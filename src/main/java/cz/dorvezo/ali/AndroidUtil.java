package cz.dorvezo.ali;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import cz.dorvezo.commons.ref.Eventual;
import cz.dorvezo.libsoftphone.InstanceExt;
import cz.dorvezo.libsoftphone.R;
import cz.dorvezo.libsoftphone.compat.ResourcesCompat;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.internal.service.device.DeviceCharacteristicsService;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.SDKServices;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.libsoftphone.translations.StringsHolder;
import cz.dorvezo.libsoftphone.translations.StringsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * This class contains various platform (Android) specific methods.
 * <p>
 * "handler" is handler to main thread.
 */
public class AndroidUtil extends Util {
    private static final Log LOG = new Log(AndroidUtil.class);
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static StringsLoader stringsLoader = new StringsHolder();
    private static Context sContext = null;

    @JNI
    public static boolean checkPermission(String permission) {
        return Permission.check(permission);
    }

    public static boolean checkPermission(Permission permission) {
        for(String name: permission.getPermissionStrings())
            if (!checkPermission(name)) {
                return false;
            }
        return true;
    }


    @JNI
    public static Application getApplication() {
        return (Application) getApplicationContext();
    }

    @JNI
    public static Context getApplicationContext() {
        return sContext.getApplicationContext();
    }

    public static String getText(String name) {
        Objects.requireNonNull(name, "name is null");
        return stringsLoader.getText(getCurrentLocales(), name);
    }

    public static String getQuantityText(String name, int i) {
        Objects.requireNonNull(name, "name is null");
        return stringsLoader.getQuantityText(getCurrentLocales(), name, i);
    }


    @JNI
    public static String getApplicationId() {
        return sContext.getPackageName();
    }

    /**
     * @return the release secret string from the application's resources
     */
    @JNI
    public static String getReleaseSecret() {
        return sContext.getString(R.string.release_secret);
    }

    public static Drawable getApplicationIconDrawable() {
        int iconId = sContext.getApplicationInfo().icon;
        return iconId == 0 ? null : getDrawable(iconId);
    }

    public static Icon getApplicationIcon() {
        return Icon.createWithResource(sContext, sContext.getApplicationInfo().icon);
    }

    @JNI
    public static String getApplicationName() {
        int labelId = sContext.getApplicationInfo().labelRes;
        return labelId == 0 ? null : getResources().getString(labelId);
    }

    @JNI
    public static String getApplicationVersion() {
        try {
            PackageManager packageManager = sContext.getPackageManager();
            return packageManager.getPackageInfo(sContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOG.fail(new Location().up(), "Can't find my own package: %s", e);
            return null;
        }
    }

    public static int getApplicationUid() {
        return sContext.getApplicationInfo().uid;
    }

    public static InputStream getAsset(File assetPath) {
        return getAsset(assetPath.getPath());
    }

    @JNI
    public static InputStream getAsset(String assetPath) {
        try {
            return sContext.getResources().getAssets().open(assetPath);
        } catch (FileNotFoundException e) {
            if(assetPath.equals("scripts/autoCall.lua") == false)
                LOG.warning(new Location().up(), "Asset not found: %s", assetPath);
        } catch (IOException e) {
            LOG.error(new Location().up(), "Failed to open asset: %s\n%s", assetPath, e);
        }
        return null;
    }

    /**
     * Loads a bitmap from resources.
     *
     * @param resId
     *            resource id of bitmap
     * @return Bitmap object
     * @throws Resources.NotFoundException
     *             If bitmap cannot be found, throw exception
     */
    public static Bitmap getBitmap(int resId) throws Resources.NotFoundException {
        Bitmap bitmap = BitmapFactory.decodeResource(sContext.getResources(), resId);
        if (bitmap != null) {
            return bitmap;
        }
        throw new Resources.NotFoundException(String.format(Locale.ROOT, "Invalid bitmap resource %x", resId));
    }

    /**
     * Loads a color from application's resources.
     *
     * @param resId
     *            resource id of color
     * @return color as an ARGB integer (same as what
     *         {@link android.graphics.Color#parseColor} would produce)
     * @throws Resources.NotFoundException
     *             if the given ID does not exist.
     */
    public static int getColor(int resId) throws Resources.NotFoundException {
        return ContextCompat.getColor(sContext, resId);
    }


    /**
     * Gets application's context object
     *
     * @return Context object
     */
    @JNI
    public static Context getContext() {
        return sContext;
    }

    /**
     * Loads dimension from application's resources.
     * <p>
     * Non-zero values below one pixel are rounded up to one pixel, other
     * values are rounded to the nearest integer.
     *
     * @param resId
     *            resource id of dimension
     * @return Resource dimension value in integer pixels.
     * @throws Resources.NotFoundException
     *             if the given ID does not exist.
     */
    public static int getDimension(int resId) throws Resources.NotFoundException {
        float dim = sContext.getResources().getDimension(resId);
        if (dim == 0) {
            return 0;
        }
        return (int) (dim < 1f?1:dim + 0.5);
    }

    public static AndroidMetrics getAndroidMetrics() {
        return new AndroidMetrics(getWindowManager(), getResources());
    }

    /**
     * Loads drawable from resources.
     *
     * @param resId resource id of drawable
     * @return Drawable object
     * @throws Resources.NotFoundException
     *             if the given ID does not exist.
     */
    public static Drawable getDrawable(int resId) throws Resources.NotFoundException {
        return sContext.getDrawable(resId);
    }

    public static Resources getResources() {
        return sContext.getResources();
    }

    /**
     * @throws Resources.NotFoundException if the given ID does not exist
     */
    public static String getString(int resId) throws Resources.NotFoundException {
        return getResources().getString(resId);
    }

    /**
     * @throws Resources.NotFoundException if the given ID does not exist
     */
    public static String[] getStringArray(int resId) throws Resources.NotFoundException {
        return getResources().getStringArray(resId);
    }

    /**
     * Returns the height of the screen in pixels.
     *
     * @return screen height in pixels
     */
    @JNI
    public static int getScreenHeight() {
        return getAndroidMetrics().getScreenHeight();
    }

    /**
     * Returns the width of the screen in pixels.
     *
     * @return screen width in pixels
     */
    @JNI
    public static int getScreenWidth() {
        return getAndroidMetrics().getScreenWidth();
    }

    /**
     * Returns the current locales from the resources
     * @return System locales
     */
    public static List<Locale> getCurrentLocales() {
        return ResourcesCompat.getInstance().getCurrentLocales(getResources());
    }


    public static <T> T getSystemService(Class<T> serviceClass) {
        return ContextCompat.getSystemService(getApplicationContext(),serviceClass);
    }

    /**
     * Returns reference to Android system service object.
     *
     * @param serviceName
     *            name of the system service
     * @return system service object
     * @see Context#getSystemService
     */
    @JNI
    public static Object getSystemService(String serviceName) {
        return sContext.getSystemService(serviceName);
    }

    /**
     * Returns reference to Android telephony manager object.
     *
     * @return telephony manager object
     */
    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns reference to Android telecom manager object.
     *
     * @return telecom manager object
     */
    public static TelecomManager getTelecomManager() {
        return (TelecomManager) sContext.getSystemService(Context.TELECOM_SERVICE);
    }


    /**
     * Retrieve a typed array associated with a particular resource ID.
     * @param resId the resource ID of the array
     * @return Returns a TypedArray holding an array of the array values.
     *         Be sure to call {@link TypedArray#recycle}
     *         when done with it.
     * @throws Resources.NotFoundException
     *             if the given ID does not exist.
     */
    public static TypedArray getTypedArray(int resId) throws Resources.NotFoundException {
        return sContext.getResources().obtainTypedArray(resId);
    }

    public static WindowManager getWindowManager() {
        return (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
    }

    public static boolean hasContext() {
        return sContext != null;
    }

    @JNI
    public static boolean isMainThread() {
        return Looper.getMainLooper()==Looper.myLooper();
    }


    /**
     * Executes the runnable on the given handler waiting for its completion.
     * If the given handler is the same as looper used in the calling thread
     * then the runnable is directly executed in the current thread.
     *
     * @param targetHandler the targeted handler
     * @param runnable to be executed on given handler
     *
     * @throws RuntimeException if the runnable throws RuntimeException
     */
    public static void rendezvous(Handler targetHandler, Runnable runnable) {

        // process this directly if we don't have a handler
        // or the handler is on the same looper as we are running
        if (targetHandler == null || Looper.myLooper() == targetHandler.getLooper()) {
            runnable.run();
            return;
        }

        final RendezvousRunnable rr = new RendezvousRunnable(runnable);
        synchronized (rr) {
            targetHandler.post(rr);
            boolean interrupted = false;
            while (!rr.mDone) {
                try {
                    rr.wait();
                } catch (InterruptedException ex) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

            if(rr.mException != null) {
                throw rr.mException;
            }
        }
    }

    /**
     * Same as {@link AndroidUtil#rendezvous(Handler, Runnable)} but it uses the
     * global AndroidUtil.handler.
     *
     * @param runnable to be executed on given handler
     * @throws RuntimeException if the runnable throws RuntimeException
     */
    public static void rendezvous(Runnable runnable) {
        rendezvous(handler, runnable);
    }

    public static void setContext(Context context) {
        sContext = context;
    }


    @JNI
    public static boolean isSystemManagedCallIntegrationEnabled() {
        if(!(checkPermission(Manifest.permission.READ_PHONE_STATE)))
            return false;
        return TelecomUtil.findSystemManagedPhoneAccountHandle(sContext).isPresent();
    }

    @JNI
    public static boolean isSelfManagedCallIntegrationEnabled() {
        if(!(checkPermission(Manifest.permission.READ_PHONE_STATE)))
            return false;
        return TelecomUtil.findSelfManagedPhoneAccountHandle(sContext).isPresent();
    }

    @JNI
    public static boolean isCallIntegrationEnabled() {
        if(!(checkPermission(Manifest.permission.READ_PHONE_STATE)))
            return false;
        return TelecomUtil.findApplicablePhoneAccountHandle(sContext).isPresent();
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null)
            return false;
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return true;
        else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            return true;
    return false;
    }

    public static CallEvent getCurrentIncomingCallEvent() {
        return InstanceExt.Calls.Conferences.filterCallByState(Call.State.IncomingRinging).orElse(null);
    }


    /**
     * @return A generic audio attribute to pass to ringer
     */
    @JNI
    public static AudioAttributes getRingtoneAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    }

    public static boolean areWeInForeground(Context context) {
        Objects.requireNonNull(context, "context is null");

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        if(tasks == null || tasks.size() == 0)
            return false;

        ActivityManager.RunningAppProcessInfo runningTaskInfo = tasks.get(0);
        if (runningTaskInfo == null)
            return false;

        return runningTaskInfo.processName != null &&
                runningTaskInfo.processName.equalsIgnoreCase(context.getPackageName()) &&
                runningTaskInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static boolean areWeInForeground() {
        if (sContext == null)
            return false;

        return areWeInForeground(sContext);
    }

    /**
     * Determines if the device is likely a tablet.
     * @return true if device is determined to be a tablet, otherwise false
     */
    @JNI
    public static boolean isLikelyTablet() {
        Eventual<DeviceCharacteristicsService.ResolvedDeviceType> deviceType = SDKServices.get(DeviceCharacteristicsService.class).resolveDeviceType();
        return deviceType.hasValue()
                && DeviceCharacteristicsService.UserSetDeviceType.fromResolvedDeviceType(deviceType.get()) == DeviceCharacteristicsService.UserSetDeviceType.Tablet;
    }

    /**
     * Runnable for use with rendezvous. Synchronized on the instance so that
     * 'wait' and 'notify' semantics can be used.
     *
     * The RuntimeException thrown by the runnable is saved so that the
     * rendezvous mechanism can re-throw it.
     *
     */
    protected static final class RendezvousRunnable implements Runnable {
        public final Runnable mRunnable;
        public RuntimeException mException = null;
        public boolean mDone = false;

        private RendezvousRunnable(Runnable runnable) {
            mRunnable = runnable;
        }

        @Override
        public void run() {
            synchronized (this) {
                try {
                    mRunnable.run();
                } catch (RuntimeException e) {
                    mException = e;
                }
                mDone = true;
                notifyAll();
            }
        }
    }

    @JNI
    public static String getLibraryVersion() {
        return "6.0.6-rc.3+git.2013.7f76bae";
    }

    @JNI
    public static int getBuildTimestamp() {
        return 2073157;
    }

    @JNI
    public static String getBuildCommitId() {
        return "7f76bae";
    }

    @JNI
    public static String getCIBuildNumber() {
        return "157712";
    }
}
