/*
 * Drives picking an avatar photo. A dialog offers camera or gallery, the matching permission set
 * is requested, and once it is granted either the camera screen or a system content picker starts.
 * Both paths return through onActivityResult, which sends the chosen image to CropImageActivity.
 * When cropping returns, the cropped file is decoded into a bitmap, stored through setPhoto, and
 * the subclass refreshes its view in setAvatarPhotoUi. The codes REQUEST_CAMERA,
 * REQUEST_CODE_PHOTO and REQUEST_CROP_PHOTO keep the three results apart.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.quickdial.CropImageActivity;
import cz.dorvezo.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public abstract class CameraStoragePermissionActivity extends BasePermissionActivity {

    public static final int REQUEST_CROP_PHOTO = 2;
    public static final int REQUEST_CODE_PHOTO = 3;

    /**
     * The dialog uses the clicked index as the option id, so position 0 of this array must be the
     * camera entry and position 1 the gallery entry.
     */
    private String[] mOptions = AndroidUtil.getStringArray(R.array.pic_select_options);

    @Override
    protected void onPermissionGranted(Permission permission, int requestCode) {
        // Here requestCode is the option id stored by askPermission, not an activity request code.
        if (requestCode == OPTION_PHOTO_CAMERA)
            startCamera();
        else if (requestCode == OPTION_GALLERY) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // The pick result is handled by the REQUEST_CODE_PHOTO case in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CAMERA:
                if (resultCode == RESULT_OK) {
                    // The camera screen returns the path of the captured file. It is kept in
                    // mImageCaptureFile so the file can be deleted after a successful crop.
                    String photoPath = data.getStringExtra("_file_path");
                    mImageCaptureFile = new File(photoPath);
                    startCrop(Uri.fromFile(mImageCaptureFile));
                }
                break;

            case REQUEST_CROP_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Deletes the camera's original capture once the crop has succeeded. Only the
                    // camera path sets this field, but it is not cleared here, so a later gallery
                    // crop reaches this line with the old file.
                    if (mImageCaptureFile != null)
                        mImageCaptureFile.delete();

                    String photoPath = data.getStringExtra("_output_file_path");
                    if (!TextUtils.isEmpty(photoPath)) {
                        File imageFile = new File(photoPath);
                        try {
                            FileInputStream stream = new FileInputStream(imageFile);
                            final Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // If the file cannot be decoded, the current photo and its view stay
                            // unchanged.
                            if (bitmap == null)
                                break;
                            setPhoto(bitmap);
                            setAvatarPhotoUi();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;

            case REQUEST_CODE_PHOTO:
                // A cancelled picker may return no intent, so nothing is cropped in that case.
                if (data == null)
                    break;

                mImageUri = data.getData();

                if (mImageUri != null)
                    startCrop(mImageUri);
                
                break;
            default:
                break;
        }
    }

    protected abstract void setAvatarPhotoUi();

    protected void startCrop(@NonNull Uri uri) {
        Intent intent = new Intent(this, CropImageActivity.class);
        intent.setData(uri);
        // Passes the subclass's class from getOriginatorClass to the crop screen.
        intent.putExtra("extra_class", getOriginatorClass());
        startActivityForResult(intent, REQUEST_CROP_PHOTO);
    }

    protected void getAvatarPhoto() {
        final SpannableString[] spannableStrings = new SpannableString[mOptions.length];
        for (int i = 0; i < spannableStrings.length; i++) {
            spannableStrings[i] = Util.getFontSpannableString(mOptions[i]);
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, spannableStrings), (dialog1, which) -> {
                    // Only the camera and gallery indexes start a permission request; any other
                    // entry does nothing.
                    if (which == OPTION_PHOTO_CAMERA)
                        askCameraPermission(OPTION_PHOTO_CAMERA);
                    else if (which == OPTION_GALLERY)
                        askStoragePermission(OPTION_GALLERY);
                })
                .create();

        dialog.show();
    }

}
