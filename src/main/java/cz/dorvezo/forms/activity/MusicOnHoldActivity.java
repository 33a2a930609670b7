/*
 * Lets the user turn music on hold on or off and choose an audio file for it. The flag and the
 * file's absolute path are stored in PreferencesStorage under keys named by GuiContext settings. A
 * picked Uri must pass an extension check first; it is then copied through FileStorageManager,
 * checked as audio and recorded as the new path. updatePicker re-reads both stored values to show
 * the file name and to dim and disable the picker while the flag is off. Whenever the flag is
 * found off, the stored file is deleted and its key emptied. Playback is stopped when the activity
 * pauses.
 */
package cz.dorvezo.forms.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.widget.FilePickerWidget;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.filestorage.FileStorage;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.widget.SwitchBar;

import java.io.File;
import java.util.Locale;
import java.util.stream.Stream;

public class MusicOnHoldActivity extends Activity {

    private final PreferencesStorage mStorage = new PreferencesStorage();

    /**
     * Static, so both key names are read once from GuiContext when the class is first loaded.
     */
    private static final String KEY_FILE = GuiContext.instance().musicOnHold.name;
    private static final String KEY_ENABLED = GuiContext.instance().musicOnHoldEnabled.name;

    private SwitchBar mSwitch;
    private FilePickerWidget mFilePicker;
    private View mFilePickerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.music_on_hold);
        ViewCompat.setElevation(findViewById(R.id.toolbar), Units.dp(2.0f));

        mSwitch = findViewById(R.id.switch_bar);
        // Saves the flag before updatePicker() reads it back. Saving "off" also empties the file
        // key, so the file is deleted before that, while its path is still known.
        mSwitch.setOnCheckedChangedListener(isChecked -> {
            if (!isChecked) clearFile();
            saveEnabled(isChecked);
            updatePicker();
        });

        // The picker is set up from a JSON dict, and "type" limits selection to audio MIME types.
        Json.Dict mohFileJson = new Json.Dict();
        mohFileJson.put("title", AndroidUtil.getResources().getString(R.string.select_moh_file));
        mohFileJson.put("description", AndroidUtil.getResources().getString(R.string.music_on_hold_file_desc));
        mohFileJson.put("type", "audio/*");
        mFilePicker = new FilePickerWidget(mohFileJson);

        mFilePickerView = mFilePicker.getView(this);
        ((LinearLayout)findViewById(R.id.content)).addView(mFilePickerView);

        mSwitch.setChecked(loadEnabled());

        mFilePicker.bindListener(new Widget.OnValueChangedListener() {
            @Override
            public void onValueChanged(Object value) {
                // The save and refresh are posted to the main handler, so they run after the
                // picker's callback has returned. A failed save shows a toast, but the picker is
                // refreshed either way.
                AndroidUtil.handler.post(() -> {
                    if (!saveFile((Uri) value))
                        ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.file_corrupted));
                    updatePicker();
                });
            }

            @Override
            public boolean onBeforeValueChanged(Object before, Object after) {
                // The picked Uri is checked before the change is applied. Names that are missing
                // or have no supported ending get a toast and false.
                return validateFile((Uri) after);
            }
        });

        updatePicker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        Instance.Playback.stop();
        super.onPause();
    }

    private void updatePicker() {
        // The disabled state is enforced on every refresh, not just when the switch changes, so a
        // leftover file is removed whenever the flag reads off.
        boolean enabled = loadEnabled();

        if (!enabled) {
            clearFile();
        }

        mFilePicker.showFileName(loadFile());
        // While disabled, the picker is shown at half opacity and stops taking clicks.
        mFilePickerView.setAlpha(enabled ? 1.0f : 0.5f);
        mFilePickerView.setClickable(enabled);
    }

    private boolean loadEnabled() {
        Boolean enabled = Types.toBool(mStorage.load(KEY_ENABLED));

        // A missing or non-boolean stored value counts as disabled.
        return enabled == null ? false : enabled.booleanValue();
    }

    private void saveEnabled(boolean enabled) {
        mStorage.save(KEY_ENABLED, enabled, null);
    }

    private File loadFile() {
        String path = Types.toString(mStorage.load(KEY_FILE));
        // A missing or empty path gives null, so the picker shows no file.
        return TextUtils.isEmpty(path) ? null : new File(path);
    }

    private boolean validateFile(Uri uri) {

        String fileName = FileUtil.getFileNameFromUri(this, uri);

        if (TextUtils.isEmpty(fileName)) {
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.cant_use_file));
            return false;
        }

        // Only the end of the name is checked, ignoring case.
        boolean isSupported = Stream.of("wav", "opus", "mp3", "ogg").anyMatch(fileName.toLowerCase(Locale.ROOT)::endsWith);

        // For example "Tune.MP3" lowercases to "tune.mp3" and passes, while "tune.flac" shows a
        // toast and is rejected.
        if (!isSupported)
            ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.ftype_not_supported));

        return isSupported;
    }

    boolean saveFile(Uri uri) {
        String fileName = FileUtil.getFileNameFromUri(this, uri);

        if (TextUtils.isEmpty(fileName))
            return false;

        FileStorage storage = FileStorageManager.getInstance();

        // save and getFile get the same name and arguments, so the lookup finds the copy that was
        // just written.
        storage.save(uri, fileName, 0, 2);

        File file = storage.getFile(fileName, 0, 2);
        // False here makes the caller show the file_corrupted toast.
        if (file == null)
            return false;

        // Music on hold file should be a supported audio file
        if (!GuiContext.instance().isSupportedAudioFile(file)) {
            // A copy that is not supported audio is removed rather than left in storage.
            if (file.exists()) {
                file.delete();
            }

            return false;
        }

        // Clear current moh file if we are choosing new
        if (!file.equals(loadFile())) {
            clearFile();
        }

        // Only the absolute path is stored; loadFile rebuilds the File from it.
        mStorage.save(KEY_FILE, file.getAbsolutePath(), null);

        return true;
    }

    private void clearFile() {
        // The file is deleted first, while the stored path can still locate it, and then the key
        // is set to null.
        File current = loadFile();

        if (current != null && current.exists())
            current.delete();

        mStorage.save(KEY_FILE, null, null);
    }
}
