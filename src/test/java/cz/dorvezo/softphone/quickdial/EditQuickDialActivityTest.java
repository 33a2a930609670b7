/*
 * Robolectric tests for the quick dial tile editor, driven from the home screen's Quick dial tab.
 * A test opens the editor from the intent the home screen started, fills its name and number
 * fields, taps toolbar actions by their titles or presses back, and checks the result code, the
 * stored items and the tiles on the tab. The contact picker, gallery, camera, preview and crop
 * screens are either answered with hand-made results through receiveResult or built as real
 * activities whose result is passed back to the screen that started them. Tab, tile and storage
 * helpers come from QuickDialFragmentTest.
 */
package cz.dorvezo.softphone.quickdial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.HomeActivityTest;
import cz.dorvezo.softphone.camera.CameraActivity;
import cz.dorvezo.softphone.camera.CameraActivityTest;
import cz.dorvezo.softphone.message.ShowMediaActivity;
import cz.dorvezo.softphone.message.data.Participant;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.stubs.ShadowContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EditQuickDialActivityTest {

    /** The editor that a tap on the tab's "+" opens. */
    private static EditQuickDialActivity openNew(HomeActivity home) {
        // The click only records a start intent on the home screen; open turns that intent into a
        // running editor.
        home.findViewById(R.id.action_button).performClick();
        return open(home);
    }

    private static EditQuickDialActivity open(HomeActivity home) {
        // Takes the next intent that the home screen started, so each open uses up one intent; an
        // earlier unrelated start would fail the class check.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditQuickDialActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the editor through create, start and resume, and the idle lets any work
        // posted during that run.
        EditQuickDialActivity editor = Robolectric.buildActivity(EditQuickDialActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return editor;
    }

    private static EditText name(EditQuickDialActivity editor) {
        return editor.findViewById(R.id.qd_title);
    }

    private static EditText number(EditQuickDialActivity editor) {
        return editor.findViewById(R.id.qd_number);
    }

    /**
     * Shorthand for the editor's own action toolbar.
     */
    private static void action(EditQuickDialActivity editor, int title) {
        action(editor, R.id.qd_action_toolbar, title);
    }

    /** Taps the toolbar action titled so. */
    private static void action(Activity editor, int toolbarId, int title) {
        Toolbar toolbar = editor.findViewById(toolbarId);
        // Each menu item's title is compared with the string resource; the first match is
        // performed with flags 0 and the looper idled so its effects are visible.
        for (int i = 0; i < toolbar.getMenu().size(); i++)
            if (editor.getString(title).contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
                toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(i).getItemId(), 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        // Fails the test when no item has that title.
        throw new AssertionError("No action " + editor.getString(title));
    }

    private static void back(EditQuickDialActivity editor) {
        // A full press: key down followed by key up, then an idle for the finish to be processed.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aNewTileWithNameAndNumberIsSavedAndShows() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = QuickDialFragmentTest.openTab();
        EditQuickDialActivity editor = openNew(home);
        name(editor).setText("Anna");
        number(editor).setText("201");
        action(editor, R.string.save);

        // Saving finishes the editor with RESULT_OK, the tab shows the new tile, and the number is
        // stored as the first item's URI.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(List.of("Anna"), QuickDialFragmentTest.tiles(home));
        assertEquals("201", QuickDialUtil.getStorage().getItem(0).getUri());
    }

    @Test
    public void anEmptyNameShowsTheFieldsErrorAndNothingIsSaved() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = QuickDialFragmentTest.openTab();
        EditQuickDialActivity editor = openNew(home);
        number(editor).setText("201");
        action(editor, R.string.save);

        // With the name empty, the editor stays open, only the name field shows the error and
        // nothing is stored.
        assertFalse(editor.isFinishing());
        assertEquals(editor.getString(R.string.invalid_name), String.valueOf(name(editor).getError()));
        assertNull(number(editor).getError());
        assertEquals(0, QuickDialUtil.getStorage().getItemCount());
    }

    @Test
    public void backWithBothFieldsEmptyDiscardsAndBackWithThemSaves() {
        HomeActivityTest.addAccount("Office");
        HomeActivity home = QuickDialFragmentTest.openTab();
        EditQuickDialActivity editor = openNew(home);
        // Back on an untouched editor finishes it with RESULT_CANCELED and stores nothing.
        back(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(0, QuickDialUtil.getStorage().getItemCount());

        editor = openNew(home);
        name(editor).setText("Anna");
        number(editor).setText("201");
        // Back with both fields filled saves just as the Save action does.
        back(editor);
        assertTrue(editor.isFinishing());
        assertEquals(List.of("Anna"), QuickDialFragmentTest.tiles(home));
    }

    @Test
    public void aPickedContactFillsTheFieldsWithTheChosenNumber() {
        HomeActivityTest.addAccount("Office");
        // The contact has two phone entries, mobile first and work second.
        ShadowContacts.put(ContactSource.WEB_SERVICE, Json.Dict.parse("{\"contactId\":\"7\",\"displayName\":\"Jana Novak\","
                + "\"contactEntries\":[{\"type\":\"tel\",\"value\":\"603123456\",\"label\":\"mobile\"},"
                + "{\"type\":\"tel\",\"value\":\"222333444\",\"label\":\"work\"}]}"));
        HomeActivity home = QuickDialFragmentTest.openTab();
        EditQuickDialActivity editor = openNew(home);
        action(editor, R.string.qd_import_contact);

        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals("cz.dorvezo.softphone.contact.ContactPickerActivity", pick.getComponent().getClassName());
        // The picker answers as Android delivers it: the participant list in its "picker_data" bundle.
        Contact jana = new Contact(Instance.Contacts.get(ContactSource.WEB_SERVICE, "7"));
        // The 1 given to Participant matches the second entry: the fields must end up with
        // 222333444, the work number, not the mobile one.
        ArrayList<Participant> picked = new ArrayList<>(List.of(new Participant(jana, 1)));
        Bundle data = new Bundle();
        data.putParcelableArrayList("extra_participant_list", picked);
        // The result is built as the picker returns it: the participant list sits under
        // "extra_participant_list" inside the "picker_data" bundle.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("picker_data", data));
        ShadowLooper.idleMainLooper();

        assertEquals("Jana Novak", name(editor).getText().toString());
        assertEquals("222333444", number(editor).getText().toString());
    }

    @Test
    public void aPhotoFromTheGalleryBecomesTheTilesPicture() throws IOException, InterruptedException {
        HomeActivityTest.addAccount("Office");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = QuickDialFragmentTest.openTab();
        EditQuickDialActivity editor = openNew(home);
        name(editor).setText("Anna");
        number(editor).setText("201");

        action(editor, R.string.qd_photo);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the photo choice dialog starts the gallery request; item 0 (used in the camera
        // test) takes a photo.
        choice.getListView().performItemClick(null, 1, 1); // Choose from gallery
        ShadowLooper.idleMainLooper();
        Intent gallery = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
        // A 40 by 30 picture is written as PNG into the cache directory and returned as the
        // gallery's file URI; the crop makes it square, so the saved photo is 30 by 30, the
        // shorter side.
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowLooper.idleMainLooper();

        // The crop step cuts the picture square and hands it back.
        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The real crop activity runs on the crop intent, and its own result code and intent are
        // passed back to the editor.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(editor).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        ShadowLooper.idleMainLooper();
        action(editor, R.string.save);

        QuickDialItem saved = QuickDialUtil.getStorage().getItem(0);
        File photo = QuickDialUtil.getPhotoFile(saved);
        assertNotNull(photo);
        Bitmap stored = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(30, stored.getWidth());
        assertEquals(30, stored.getHeight());
        // The tile shows it (loaded in the background).
        ContactCircleView tilePhoto = QuickDialFragmentTest.tile(home, "Anna").findViewById(R.id.photo);
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round until
        // the tile's bitmap is 30 wide; the loop also stops early if the drawable is not a
        // BitmapDrawable, and then the assertion below decides.
        for (int i = 0; i < 500 && tilePhoto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) tilePhoto.getDrawable()).getBitmap().getWidth() != 30; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(30, ((BitmapDrawable) tilePhoto.getDrawable()).getBitmap().getWidth());
    }

    /** The camera's preview step shows the capture alone; the action titled so hands its answer to the camera. */
    private static void preview(CameraActivity camera, int title) {
        // peek leaves the preview intent queued; the get below takes that same intent so that the
        // preview's result is paired with it.
        ShowMediaActivity preview = Robolectric.buildActivity(ShowMediaActivity.class,
                shadowOf(camera).peekNextStartedActivityForResult().intent).setup().get();
        // The pager holds exactly one page: the capture just taken.
        assertEquals(1, ((ViewPager) preview.findViewById(R.id.content)).getAdapter().getCount());
        action(preview, R.id.toolbar, title);
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent,
                shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void takePhotoGoesThroughItsPreviewAndHandsTheJpegToTheCropStep() throws IOException {
        HomeActivityTest.addAccount("Office");
        // Sets up the cameras the camera screen will find.
        CameraActivityTest.cameras();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditQuickDialActivity editor = openNew(QuickDialFragmentTest.openTab());
        action(editor, R.string.qd_photo);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Take photo
        ShadowLooper.idleMainLooper();

        Intent start = shadowOf(editor).getNextStartedActivityForResult().intent;
        CameraActivity camera = CameraActivityTest.open(start);
        CameraActivityTest.tap(camera, R.id.btn_capture);
        // Retake returns to the camera without finishing it; a second capture is then accepted
        // with Done.
        preview(camera, R.string.retake);
        assertFalse(camera.isFinishing());
        CameraActivityTest.tap(camera, R.id.btn_capture);
        preview(camera, R.string.done);
        // The camera's result goes back to the editor under the intent that started the camera.
        shadowOf(editor).receiveResult(start, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        ShadowLooper.idleMainLooper();

        Intent crop = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        // The crop intent's data URI points to a file whose first two bytes are read: 0xFF shifted
        // left by 8, OR 0xD8, gives 0xFFD8.
        byte[] jpeg = java.nio.file.Files.readAllBytes(new File(crop.getData().getPath()).toPath());
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);   // a JPEG's start of image
        // The handed-over picture must decode 1280 pixels wide.
        assertEquals(1280, BitmapFactory.decodeFile(crop.getData().getPath()).getWidth());
    }

    @Test
    public void deleteRemovesTheTile() {
        HomeActivityTest.addAccount("Office");
        QuickDialFragmentTest.store("Anna", "201");
        QuickDialFragmentTest.store("Boris", "202");
        HomeActivity home = QuickDialFragmentTest.openTab();
        // In edit mode a tap on a tile opens the editor for it instead of dialling.
        QuickDialFragmentTest.menu(home, home.getString(R.string.edit));
        QuickDialFragmentTest.tile(home, "Boris").performClick();
        // Idling past the double-tap timeout lets the single tap take effect before the editor is
        // opened.
        ShadowLooper.idleMainLooper(ViewConfiguration.getDoubleTapTimeout() + 100, TimeUnit.MILLISECONDS);
        EditQuickDialActivity editor = open(home);
        assertEquals("Boris", name(editor).getText().toString());

        action(editor, R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(editor.isFinishing());
        assertEquals(List.of("Anna"), QuickDialFragmentTest.tiles(home));
    }
}
