package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.view.View;

import cz.dorvezo.ali.Log;

/**
 * A window over other apps during a call (needs the overlay permission; without it the
 * permission screen is offered and nothing is shown). Tapping the window opens the call screen.
 */
public abstract class InCallOverlayService extends BaseAlertService
{
    private static final Log LOG = new Log(InCallOverlayService.class);

    private View mShownView;

    /** The content of the window; created on first use. */
    protected abstract View getView();

    /** Opens the call screen for the window's call. */
    protected abstract void startCallActivity();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!hasOverlayPermission())
        {
            showOverlayPermissionDialog(this);
            return START_NOT_STICKY;
        }
        if (mShownView == null)
        {
            final View view = getView();
            view.setOnClickListener(v -> startCallActivity());
            try
            {
                mWindowManager.addView(view, mWindowParams);
                mShownView = view;
            }
            catch (RuntimeException e)
            {
                LOG.warning("Cannot show the call overlay: %s", e);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (mShownView != null)
        {
            mWindowManager.removeView(mShownView);
            mShownView = null;
        }
        super.onDestroy();
    }
}
