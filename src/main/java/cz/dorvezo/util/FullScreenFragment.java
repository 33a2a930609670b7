/*
 * Shows one caller-supplied view in a full-screen dialog fragment. getFullScreen creates a single
 * fragment and hands back an interface whose two calls both act on it. show stores the view and
 * callback, then shows the fragment at once; onCreateView moves the view into a full-size frame,
 * onStart stretches the window and runs the callback, and onDestroyView detaches the view again.
 * If the system recreates the fragment, it has no view and dismisses itself in onCreate.
 */
package cz.dorvezo.util;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import cz.dorvezo.ali.Log;

/**
 * Shows a view (e.g. a web page's full-screen video) over the whole screen.
 */
public class FullScreenFragment extends DialogFragment {
    private static final Log LOG = new Log(FullScreenFragment.class);
    private static final String TAG = "FullScreenFragment";

    /**
     * A full-screen presenter of one view at a time.
     */
    public interface FullScreenInterface {
        /**
         * Shows the view over the whole screen of the owner (a fragment or an activity).
         *
         * @param onShown run once the view is on screen
         */
        void showFullScreen(View view, LifecycleOwner owner, @Nullable Runnable onShown);

        void closeFullScreen();
    }

    @Nullable
    private View mContent;
    @Nullable
    private Runnable mOnShown;

    public static FullScreenInterface getFullScreen() {
        // Both interface methods act on this same instance, so closeFullScreen dismisses whatever
        // showFullScreen displayed.
        FullScreenFragment fragment = new FullScreenFragment();
        return new FullScreenInterface() {
            @Override
            public void showFullScreen(View view, LifecycleOwner owner, @Nullable Runnable onShown) {
                fragment.show(view, owner, onShown);
            }

            @Override
            public void closeFullScreen() {
                fragment.close();
            }
        };
    }

    private void show(View view, LifecycleOwner owner, @Nullable Runnable onShown) {
        FragmentManager manager;
        // A fragment owner uses its child manager, so the dialog is tied to that fragment. An
        // owner that is neither a fragment nor an activity only logs a warning, and onShown never
        // runs.
        if (owner instanceof Fragment)
            manager = ((Fragment) owner).getChildFragmentManager();
        else if (owner instanceof FragmentActivity)
            manager = ((FragmentActivity) owner).getSupportFragmentManager();
        else {
            LOG.warning("Cannot show full screen for %s", owner);
            return;
        }
        // These must be set before showNow, because showNow commits at once and the lifecycle
        // callbacks that read them can run during that commit.
        mContent = view;
        mOnShown = onShown;
        showNow(manager, TAG);
    }

    private void close() {
        // A close before any show, or after a dismissal, does nothing.
        if (isAdded())
            dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // the shown view belongs to the page that created it, it is not restored
        if (mContent == null)
            dismissAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        if (mContent != null) {
            // A view can have only one parent, and addView throws while the page still holds it.
            if (mContent.getParent() instanceof ViewGroup)
                ((ViewGroup) mContent.getParent()).removeView(mContent);
            root.addView(mContent, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null)
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Cleared before running, so a later onStart, such as after returning from the background,
        // does not run it again.
        Runnable onShown = mOnShown;
        mOnShown = null;
        if (onShown != null)
            onShown.run();
    }

    @Override
    public void onDestroyView() {
        // Handing the view back detached lets the page add it to its own layout again.
        if (mContent != null && mContent.getParent() instanceof ViewGroup)
            ((ViewGroup) mContent.getParent()).removeView(mContent);
        mContent = null;
        super.onDestroyView();
    }
}
