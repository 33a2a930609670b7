/*
 * Shows the current call's video in a floating overlay window built on InCallOverlayService, and
 * opens the full-screen video call screen from it. Each start request refreshes the view from the
 * controlled call or, when there is none, stops the service.
 */
package cz.dorvezo.softphone.service;

import android.content.Intent;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.StreamAvailability;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.call.widget.VideoView;

public class VideoService extends InCallOverlayService
{
    private static final Log LOG = new Log(VideoService.class);

    private VideoView mVideoView;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        CallEvent call = null;
        // Without preferences the call handler is not consulted, so call stays null and the
        // service stops.
        if (Instance.preferences != null)
        {
            call = Application.getService(GuiCallHandler.class).getControlledCall();
        }

        if (call == null)
        {
            LOG.debug("No call available, stopping.");
            // The stop is posted to AndroidUtil.handler rather than called inline, and
            // super.onStartCommand below still runs for this request.
            AndroidUtil.handler.post(this::stopSelf);
        }
        else
        {
            // The view exists only after getView has inflated it; before that the refresh is
            // skipped.
            if (mVideoView != null)
            {
                StreamAvailability availability = Instance.Calls.isVideoAvailable(call);
                mVideoView.setOutgoingViewVisibility(availability.outgoing ? View.VISIBLE : View.GONE);
                mVideoView.setIncomingCall(call);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected View getView()
    {
        // Inflated once and cached, so every later call returns the same VideoView.
        if (mVideoView == null)
        {
            mVideoView = (VideoView)mInflater.inflate(R.layout.video_view, null);
        }
        return mVideoView;
    }

    @Override
    protected void startCallActivity()
    {
        CallActivity.startCallActivityAndSwitchToFullVideoScreen(this);
    }

    @Override
    public void onDestroy()
    {
        if (mVideoView != null)
        {
            mVideoView.destroy();
        }

        super.onDestroy();
    }
}
