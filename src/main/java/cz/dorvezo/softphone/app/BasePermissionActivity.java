/*
 * Base activity that asks for grouped runtime permissions for camera or storage use and then
 * starts the in-app camera screen. A subclass calls askCameraPermission or askStoragePermission
 * with an option id. askPermission resets the grant counter, stores the option id as the request
 * code and starts the request with this activity as the listener. Each Granted callback raises the
 * counter. When the counter equals the number of permission strings in the current set,
 * onPermissionGranted gets the set and the option id. Only one request is tracked at a time,
 * because a new askPermission overwrites this state.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.camera.CameraActivity;

import java.io.File;

public abstract class BasePermissionActivity extends SoftphoneActivity implements Permission.OnResult {

    public static final int REQUEST_CAMERA = 1;
    public static final int OPTION_PHOTO_CAMERA = 0;
    public static final int OPTION_GALLERY = 1;
    public static final int OPTION_DOCUMENT = 2;
    public static final int OPTION_VIDEO_CAMERA = 3;

    private Permission mCurrentPermission;

    private Permission mPhotoCameraPermission = Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    private Permission mVideoCameraPermission = Permission.fromStrings(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    );

    private Permission mStoragePermission = Permission.fromStrings(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    protected File mImageCaptureFile;
    protected Uri mImageUri;
    protected Bitmap mPhoto;

    /**
     * These hold the option id of the pending request and how many of its permissions have
     * reported Granted so far. askPermission resets both.
     */
    private int mRequestCode, mGrantedPermissionCount;

    @Override
    public void onPermission(@NonNull String permission, @NonNull Permission.Status status) {
        // Statuses other than Granted are not counted, so a set completes only through Granted
        // callbacks.
        if (status != Permission.Status.Granted)
            return;

        mGrantedPermissionCount++;
        // askPermission must have run first, so that mCurrentPermission is set. Example: the video
        // set has four strings, so the fourth Granted callback calls onPermissionGranted with
        // OPTION_VIDEO_CAMERA.
        if (mGrantedPermissionCount == mCurrentPermission.getPermissionStrings().length)
            onPermissionGranted(mCurrentPermission, mRequestCode);
    }

    protected abstract void onPermissionGranted(Permission permission, int requestCode);

    protected abstract Class<? extends BasePermissionActivity> getOriginatorClass();

    protected void askCameraPermission(int optionId) {
        // Option ids other than photo camera and video camera send no request at all.
        if (optionId == OPTION_PHOTO_CAMERA)
            askPermission(mPhotoCameraPermission, optionId);
        else if (optionId == OPTION_VIDEO_CAMERA)
            askPermission(mVideoCameraPermission, optionId);
    }

    protected void askStoragePermission(int optionId) {
        askPermission(mStoragePermission, optionId);
    }

    protected void askPermission(Permission permission, int optionId) {
        mGrantedPermissionCount = 0;
        mRequestCode = optionId;
        mCurrentPermission = permission;
        mCurrentPermission.request(this);
    }

    protected void startCamera() {
        // Uses the fixed camera action value with REQUEST_CAMERA, so the result comes back under
        // that request code.
        startCamera(3, REQUEST_CAMERA);
    }

    protected void startCamera(int cameraAction, int requestCode) {
        startCamera(cameraAction, requestCode, null);
    }

    protected void startCamera(int cameraAction, int requestCode, Bundle bundle) {
        Intent photoCaptureIntent = new Intent(this, CameraActivity.class);
        photoCaptureIntent.putExtra("_camera_type", cameraAction);
        // Bundle entries are added after the camera type, so a bundle key "_camera_type" would
        // replace it.
        if (bundle != null)
            photoCaptureIntent.putExtras(bundle);
        startActivityForResult(photoCaptureIntent, requestCode);
    }

    protected void setPhoto(Bitmap photo) {
        // Recycles the previous bitmap before the new one is stored, to free its pixel memory.
        // Code that still holds the old bitmap must not draw it afterwards.
        if (mPhoto != null) {
            mPhoto.recycle();
            mPhoto = null;
            System.gc();
        }

        mPhoto = photo;
    }

}
