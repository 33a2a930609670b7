package android.view;

import android.app.Activity;

/**
 * Tap-jacking filter of the app's screens: touches that reach a window while another window
 * covers it are refused, so an overlay cannot trick the user into tapping a control below it.
 */
public interface ViewSecurityDelegate {

    /**
     * @return false when the event came through a window that another window fully or partly
     *         covered
     */
    default boolean isMotionEventSecure(Activity activity, MotionEvent event) {
        int obscured = MotionEvent.FLAG_WINDOW_IS_OBSCURED | MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED;
        return (event.getFlags() & obscured) == 0;
    }
}
