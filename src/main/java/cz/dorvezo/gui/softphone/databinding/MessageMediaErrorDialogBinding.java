/*
 * Binds the media-error dialog layout: a RecyclerView for the items and a title TextView under a
 * LinearLayout root. Both inflate overloads inflate the layout and pass its root to bind, which
 * resolves the children and builds the binding.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

/**
 * View binding of layout message_media_error_dialog.
 */
public final class MessageMediaErrorDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView dialogItems;

  @NonNull
  public final TextView dialogTitle;

  private MessageMediaErrorDialogBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView dialogItems, @NonNull TextView dialogTitle) {
    this.rootView = rootView;
    this.dialogItems = dialogItems;
    this.dialogTitle = dialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaErrorDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaErrorDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false even when a parent is given, so the parent only supplies
    // layout params; attaching is done by the explicit addView below, and only when asked for.
    View root = inflater.inflate(R.layout.message_media_error_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every child view below is required; the first one not found ends the lookup with an
   * exception naming its ID.
   */
  @NonNull
  public static MessageMediaErrorDialogBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup break out to the shared error path; id holds the
    // ID of the failed lookup because it is set right before each lookup.
    missingId: {
      id = R.id.dialogItems;
      RecyclerView dialogItems = ViewBindings.findChildViewById(rootView, id);
      if (dialogItems == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      return new MessageMediaErrorDialogBinding((LinearLayout) rootView, dialogItems, dialogTitle);
    }
    // getResourceName turns the numeric ID into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
