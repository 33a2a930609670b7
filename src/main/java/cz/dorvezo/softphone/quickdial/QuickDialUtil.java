/*
 * Static helpers for quick dial items. Photo files are resolved from an item's file id and
 * extension through SoftphoneGuiContext.pathFromId. Other helpers save, remove and delete, hand
 * out the shared storage, and read the edit-mode and last-layout settings. savePhoto writes a PNG
 * under a freshly generated file id and then merges portrait and portraitExt into the item with
 * the GUI attributes. deleteQuickDial removes that photo before removing the item from storage.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class QuickDialUtil {

    private static final Log LOG = new Log(QuickDialUtil.class);

    /**
     * @return FileInputStream of the item's photo, or null if there is none.
     */
    public static FileInputStream getPhotoFileInputStream(Context context, QuickDialItem item) {
        try {
            File photo = SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt());
            // A null path gives null, and a missing file is also turned into null by the catch
            // below.
            return photo == null ? null : new FileInputStream(photo);
        } catch (FileNotFoundException ex) {
            return null;
        }
    }

    /**
     * @return File from which photo can be read, null if the item has no file id.
     */
    public static File getPhotoFile(QuickDialItem item) {
        // The empty-id check comes first, so pathFromId is never called for items without a file
        // id.
        return TextUtils.isEmpty(item.getFileId()) ? null : SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt());
    }

    public static QuickDialItem getQuickDialItem(String qdItemId) {
        return QuickDialUtil.getStorage().getItem(qdItemId);
    }

    public static void savePhoto(Context context, Bitmap portrait, QuickDialItem quickDialItem) {
        // Each save gets a new id, and any earlier photo file is left in place here.
        String fileId = SoftphoneGuiContext.instance().generateFileId();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(SoftphoneGuiContext.instance().pathFromId(fileId, "png"));
            // PNG is lossless, so the quality value 100 has no effect on the output.
            portrait.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // Both attributes are merged only after the file has been written and closed; on
            // IOException the item keeps its old portrait and the error is logged.
            quickDialItem.mergeValue("portraitExt", "png", MergeableNodeAttributes.gui());
            quickDialItem.mergeValue("portrait", fileId, MergeableNodeAttributes.gui());
        } catch (IOException e) {
            LOG.error("Failed to save photo for contact %s: %s", fileId, e);
        }
    }

    public static void deleteQuickDial(QuickDialItem item) {
        // The photo is removed first, while the item still supplies its file id and extension.
        removePhoto(item);
        QuickDialUtil.getStorage().deleteItem(item.getId());
    }

    public static void removePhoto(QuickDialItem item) {
        // check if not imported item
        File photo = SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt());
        File importedPortrait = SoftphoneGuiContext.instance().
                pathFromId(item.getDownloadedPortrait(), item.getDownloadedPortraitExt());
        // When the item's photo resolves to the same absolute path as its downloaded portrait, the
        // file is shared with the import source and is kept.
        if (photo != null && importedPortrait != null && photo.getAbsolutePath().equals(importedPortrait.getAbsolutePath())) {
            return; // imported item will not remove original photo
        }
        if (photo != null && photo.exists()) {
            FileStorageManager.getInstance().delete(photo);
        }
    }

    public static File getDir() {
        // Private app directory named data, created by the platform if it does not exist.
        return AndroidUtil.getContext().getDir("data", Context.MODE_PRIVATE);
    }

    /**
     * migrate legacy QuickDial storage to the new one
     */
    public static void migrate(){
        QuickDialMigration.migrate(AndroidUtil.getContext());
    }

    public static void reset() {
        // Deletes QuickDial.xml from the app's private files directory if it is there.
        File quickDialFile = AndroidUtil.getContext().getFileStreamPath("QuickDial.xml");
        if (quickDialFile != null && quickDialFile.exists()) {
            quickDialFile.delete();
        }
    }

    public static int getIconSize(){
        return (int) AndroidUtil.getResources().getDimension(R.dimen.dimen_qd_icon);
    }

    public static QuickDialStorage getStorage(){
        return SoftphoneGuiContext.instance().getQuickDialStorage();
    }

    // returns true if QD items should be editable
    public static boolean showQuickDialEdit() {
        final String mode = getQDEditMode();
        // Only readOnly turns editing off, because getQDEditMode maps every unknown value to
        // editable.
        return mode.equals("editable");
    }

    // returns QDEditMode only if a valid value, filter unknown values aligning with
    // showQuickDialEdit()
    public static String getQDEditMode() {
        final String mode = SoftphoneGuiContext.instance().quickdialEditMode.get();
        switch (mode) {
            case "editable":
            case "readOnly":
                return mode;
            default:
                // Any other setting, for example "foo", is reported as editable.
                return "editable";
        }
    }

    public static int getLastUsedQDMode() {
        // Integer layout type stored in the GUI context, read and written through these two
        // methods.
        return SoftphoneGuiContext.instance().lastUsedQDMode.get();
    }

    public static void setLastUsedQDMode(int layoutType) {
        SoftphoneGuiContext.instance().lastUsedQDMode.set(layoutType);
    }
}
