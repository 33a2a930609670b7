package cz.dorvezo.softphone.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;

public class CheatSheet
{

    /**
     * Converted to pixels with the screen density. For example, density 2.0 gives 96 px, with any
     * fraction truncated by the cast.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Set up the {@link android.view.View.OnLongClickListener} called "cheat sheet" by default. The Toast will display the
     * contentDescription value of the view
     *
     * @param view - the view to set the long click listener to
     */
    public static void setup(final View view)
    {
        // With TalkBack on, no listener is set here and any existing long-click listener is kept.
        if (Utils.isTalkBackEnabled())
        {
            // don't set long click listener if talk back is enabled
            return;
        }
        view.setOnLongClickListener((View v) -> showCheatSheet(v, v.getContentDescription()));
    }

    /**
     * Set up the {@link android.view.View.OnLongClickListener} called "cheat sheet" by default.
     *
     * @param view       - the view to set the long click listener to
     * @param resourceId - the text resource used for your cheat sheet
     */
    public static void setup(final View view, final int resourceId)
    {
        if (Utils.isTalkBackEnabled())
        {
            // don't set long click listener if talk back is enabled
            return;
        }
        // The string is resolved on every long press, not once at setup.
        view.setOnLongClickListener((View v) -> showCheatSheet(v, view.getContext().getString(resourceId)));
    }

    /**
     * Set up the {@link android.view.View.OnLongClickListener} called "cheat sheet" by default. The text parameter is your cheat
     * sheet
     *
     * @param view - the view to set the long click listener to
     * @param text - the text you wish to display in your cheat sheet
     */
    public static void setup(final View view, final CharSequence text)
    {
        if (Utils.isTalkBackEnabled())
        {
            // don't set long click listener if talk back is enabled
            return;
        }
        view.setOnLongClickListener((View v) -> showCheatSheet(v, text));
    }

    /**
     * Removes the cheat sheet from the view. Sets the OnLongClickListener to null
     *
     * @param view - the view to remove the cheat sheet from
     */
    public static void remove(final View view)
    {
        view.setOnLongClickListener(null);
    }

    // Displays the cheat sheet toast next to the view
    private static boolean showCheatSheet(final View view, final CharSequence text)
    {
        // Returning false leaves the long click unconsumed, so nothing is shown for an empty or
        // null text.
        if (TextUtils.isEmpty(text))
        {
            return false;
        }

        int[] screenPos = new int[2]; // origin is device display
        Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // Horizontal centre of the view on screen. The x offset below is relative to the screen
        // centre because of CENTER_HORIZONTAL. For example, centre 300 on a 1080 px screen gives
        // -240.
        int referenceX = screenPos[0] + width / 2;

        final int screenWidth = AndroidUtil.getAndroidMetrics().getMetricsWidthPixels();
        final int estimatedToastHeight = (int)(ESTIMATED_TOAST_HEIGHT_DIPS * AndroidUtil.getAndroidMetrics().getScreenDensity());

        final Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // If the view's top is closer to the screen top than one toast height, there is no room
        // above, so the toast goes below the view.
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        // The y offsets subtract displayFrame.top because TOP gravity is measured from the visible
        // frame, not from the screen edge.
        if (showBelow)
        {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        }
        else
        {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, referenceX - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
        }

        cheatSheet.show();
        return true;
    }

}
