/*
 * View binding for the fragment_browser layout, whose root view is itself a BrowserView; it binds
 * no child views and only exposes that root.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.browser.BrowserView;

import java.util.Objects;

/**
 *
 * Use the {@link #inflate} methods to include (and optionally bind)
 * it into an activity layout.
 *
 * @see ViewBinding
 */
public final class FragmentBrowserBinding implements ViewBinding {
  @NonNull
  private final BrowserView rootView;

  /**
   * Private: instances come only from inflate or bind.
   */
  private FragmentBrowserBinding(@NonNull BrowserView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public BrowserView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBrowserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, then added by hand when asked, so parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_browser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBrowserBinding bind(@NonNull View rootView) {
    Objects.requireNonNull(rootView, "rootView");

    // The cast throws ClassCastException if the root view is not a BrowserView.
    return new FragmentBrowserBinding((BrowserView) rootView);
  }
}
