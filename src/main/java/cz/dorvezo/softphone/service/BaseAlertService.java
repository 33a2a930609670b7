/*
 * Base for started services that draw a floating view over other apps. onCreate prepares an
 * inflater, the window manager and one set of window layout params for subclasses to use.
 * Version-specific behaviour sits behind the static API strategy, which is picked once when the
 * class loads, and the static helpers forward permission checks and the permission prompt to it.
 */
package cz.dorvezo.softphone.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.WindowManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.app.CallOverlayPermissionActivity;

public class BaseAlertService extends Service
{
    /**
     * Android O and later get Api26, whose only change is the overlay window type; older releases
     * get the base Api23 behaviour.
     */
    protected static final Api23 API = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Api26() : new Api23();

    protected LayoutInflater mInflater;

    protected WindowManager mWindowManager;

    public static class Api23
    {
        public void setWindowType(WindowManager.LayoutParams params)
        {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        public boolean hasOverlayPermission()
        {
            return Settings.canDrawOverlays(AndroidUtil.getContext());
        }

        public void showOverlayPermissionDialog(BaseAlertService service)
        {
            if (CallOverlayPermissionActivity.shouldShowOverlayDialog())
            {
                final Intent intent = new Intent(AndroidUtil.getContext(), CallOverlayPermissionActivity.class);
                // A Service context has no activity task of its own, so starting an activity from
                // it needs FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
            }
        }
    }

    public static class Api26 extends Api23
    {
        @Override
        public void setWindowType(WindowManager.LayoutParams params)
        {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
    }

    protected WindowManager.LayoutParams mWindowParams;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mInflater = LayoutInflater.from(this);
        mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        // The type given here never takes effect, because the next line always overwrites it with
        // the type chosen by API. Width and flags come from the hooks below, so a subclass changes
        // them by overriding getAlertWidth or getAlertFlag.
        mWindowParams = new WindowManager.LayoutParams(
            getAlertWidth(),
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_PHONE,
            getAlertFlag(),
            PixelFormat.TRANSLUCENT);
        API.setWindowType(mWindowParams);
    }

    public static boolean hasOverlayPermission()
    {
        return API.hasOverlayPermission();
    }

    public static void showOverlayPermissionDialog(BaseAlertService service)
    {
        API.showOverlayPermissionDialog(service);
    }

    protected int getAlertFlag()
    {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    protected int getAlertWidth()
    {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
