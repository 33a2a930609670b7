package cz.dorvezo.softphone.app;

import android.net.Uri;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen with an avatar photo the user can set: from the camera or the gallery (through the crop
 * step), plus whatever choices the subclass adds to {@link #getAvatarPhotoCallbacks()}.
 */
public abstract class AvatarManipActivity extends CameraStoragePermissionActivity {

    /**
     * Called after a new photo was set by the camera, gallery or crop path.
     */
    protected abstract void onCreateAvatarSuccess();

    /**
     * Called when the user closed the photo choice without choosing.
     */
    protected abstract void onCreateAvatarCancelled();

    /**
     * Shows the photo choices; each runs its callback.
     */
    protected void createAvatarPhoto() {
        final List<Pair<String, Runnable>> callbacks = getAvatarPhotoCallbacks();
        final String[] labels = new String[callbacks.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = callbacks.get(i).first;

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setItems(labels, (d, which) -> callbacks.get(which).second.run())
                .setOnCancelListener(d -> onCreateAvatarCancelled())
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Uses an existing image: it goes through the crop step.
     */
    protected void createAvatarPhoto(@NonNull Uri uri) {
        startCrop(uri);
    }

    /**
     * The choices of {@link #createAvatarPhoto()}: camera and gallery. Subclasses add theirs to
     * the returned (modifiable) list.
     */
    protected List<Pair<String, Runnable>> getAvatarPhotoCallbacks() {
        final String[] options = AndroidUtil.getResources().getStringArray(R.array.pic_select_options);
        final List<Pair<String, Runnable>> callbacks = new ArrayList<>();
        callbacks.add(new Pair<>(options[OPTION_PHOTO_CAMERA], () -> askCameraPermission(OPTION_PHOTO_CAMERA)));
        callbacks.add(new Pair<>(options[OPTION_GALLERY], () -> askStoragePermission(OPTION_GALLERY)));
        return callbacks;
    }

    protected boolean hasPhoto() {
        return mPhoto != null;
    }

    @Override
    protected void setAvatarPhotoUi() {
        onCreateAvatarSuccess();
    }

    @Override
    protected Class<? extends BasePermissionActivity> getOriginatorClass() {
        return getClass();
    }
}
