/*
 * Binds the media-error list item layout: a LinearLayout root holding the error, file-name and
 * file-size texts plus the preview and media-type images. The inflate overloads work as in the
 * dialog binding: inflate, then bind, which finds each child and returns a binding only when all
 * five are present.
 */
package cz.dorvezo.gui.softphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cz.dorvezo.gui.softphone.R;

/**
 * View binding of layout message_media_error_item.
 */
public final class MessageMediaErrorItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileSize;

  @NonNull
  public final ImageView mediaPreview;

  @NonNull
  public final ImageView mediaTypeIcon;

  private MessageMediaErrorItemBinding(@NonNull LinearLayout rootView, @NonNull TextView errorText, @NonNull TextView fileName, @NonNull TextView fileSize, @NonNull ImageView mediaPreview, @NonNull ImageView mediaTypeIcon) {
    this.rootView = rootView;
    this.errorText = errorText;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.mediaPreview = mediaPreview;
    this.mediaTypeIcon = mediaTypeIcon;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessageMediaErrorItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessageMediaErrorItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; the view is added to it below only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.message_media_error_item, parent, false);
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
  public static MessageMediaErrorItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, errorText through mediaTypeIcon; the first null breaks out with
    // id still set to that view's ID, so the exception names just that one even when later views
    // are missing too.
    missingId: {
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileSize;
      TextView fileSize = ViewBindings.findChildViewById(rootView, id);
      if (fileSize == null) {
        break missingId;
      }

      id = R.id.mediaPreview;
      ImageView mediaPreview = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreview == null) {
        break missingId;
      }

      id = R.id.mediaTypeIcon;
      ImageView mediaTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (mediaTypeIcon == null) {
        break missingId;
      }

      // Reached only when all five lookups succeeded; the root is cast to LinearLayout, so the
      // layout's root must be one.
      return new MessageMediaErrorItemBinding((LinearLayout) rootView, errorText, fileName, fileSize, mediaPreview, mediaTypeIcon);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resource name, so a missing preview, for example,
    // gives the name of mediaPreview.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
