/*
 * Collects what to back up, a file name and a password, checks them, and has SoftphoneGuiContext
 * encrypt the chosen items into a cache file that is then offered through a share request. Storage
 * permissions are requested in onCreate, and the screen closes if any is refused. onBackupClicked
 * checks the input and hands over to doBackup, which builds the file name and the item list and
 * passes a callback. The progress dialog is shown for the whole operation and cancelled in both
 * callback paths and in onDestroy. An input filter strips path separators, so the typed name
 * always stays a single file name.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.data.BackupItem;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class provide the pre-requisites for backing the configurations
 */
public class BackupConfigurationActivity extends Activity implements OnPermissionResult {
    /* Configuration switches */
    private SwitchCompat mAppConfigSwitch, mQdConfigSwitch, mHistoryConfigSwitch;
    /**
     * The file name is typed without an extension, and the password is typed twice for comparison.
     */
    private EditText mFilePathView, mPasswordView, mConfirmPasswordView;

    private ProgressDialog mProgressDialog;
    /**
     * Both permissions are requested together in onCreate, and the combined result goes to
     * onPermission.
     */
    private final Permission mStoragePermission = Permission.fromStrings("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_configurations);
        mAppConfigSwitch = findViewById(R.id.app_config_switch);
        mQdConfigSwitch = findViewById(R.id.qd_config_switch);
        mHistoryConfigSwitch = findViewById(R.id.history_config_switch);
        mFilePathView = findViewById(R.id.backup_path);
        mPasswordView = findViewById(R.id.password);
        mConfirmPasswordView = findViewById(R.id.confirm_password);

        // The array is one longer than the current filters; they are copied first and mInputFilter
        // is appended, so filters already set on the field keep applying.
        InputFilter[] newFilters = new InputFilter[mFilePathView.getFilters().length + 1];
        System.arraycopy(mFilePathView.getFilters(), 0, newFilters, 0, mFilePathView.getFilters().length);
        newFilters[newFilters.length - 1] = mInputFilter;
        mFilePathView.setFilters(newFilters);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(getString(R.string.preparing_backup));
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);
        // The button background is built in code from the action bar colour and the backup button
        // colour.
        findViewById(R.id.backup).setBackground(
                DrawableUtil.getItemDrawable(
                        AndroidUtil.getColor(R.color.actionbar_background_color),
                        AndroidUtil.getColor(R.color.backup_btn_color),
                        Units.dp(6.0f)
                ));
        // Requested on every creation; onPermission closes the screen unless all are granted.
        mStoragePermission.request(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The isShowing check leaves alone a dialog that was never shown.
        super.onDestroy();

        // Check whether progress dialog is showing, if it is then cancel it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    @Override
    public void onPermission(AggregatePermissionResult result) {
        if (!result.allGranted()) {
            // A single refused permission closes the screen; when all are granted nothing more
            // happens here.
            finish();
        }
    }

    /**
     * Do actual backup of user configurations
     */
    private void doBackup() {
        mProgressDialog.show();
        // The typed name gets a dot and the extension from resources appended; Locale.ROOT keeps
        // the formatting independent of the device locale.
        final String fileName = String.format(Locale.ROOT, "%s.%s", mFilePathView.getText(), AndroidUtil.getResources().getString(R.string.backup_config_ext));
        // The output goes into a file created by FileStorageManager's createCacheFile, not into a
        // path the user picks.
        final File path = FileStorageManager.getInstance().createCacheFile(fileName);
        List<BackupItem> backupItems = new ArrayList<>();
        // Preparing the list of backup item that are selected by user.
        if (mAppConfigSwitch.isChecked()) {
            backupItems.add(BackupItem.AppConfiguration);
        }
        if (mQdConfigSwitch.isChecked()) {
            backupItems.add(BackupItem.QuickDial);
        }
        if (mHistoryConfigSwitch.isChecked()) {
            backupItems.add(BackupItem.EventHistory);
        }
        // The outcome comes back through ConfigCallback; until then the progress dialog stays up.
        SoftphoneGuiContext.instance().encryptConfigurations(mPasswordView.getText().toString(),
                path,
                backupItems.toArray(new BackupItem[0]),
                new ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        mProgressDialog.cancel();
                        // Fields are cleared only on success; after a failure the user's input
                        // stays for a retry.
                        clearAllFields();
                        // The MIME type for the share request is read from the activity's
                        // meta-data.
                        String mimeType = getMetaData().getString("cz.dorvezo.manifest.backup_config_mime_type");
                        Uri uri = FileStorageManager.getInstance().getUri(path);
                        // If no Uri can be made for the file, nothing is shared, and the file is
                        // still marked for deletion.
                        if (uri != null) {
                            Util.ShareFileRequest shareFileRequest = new Util.ShareFileRequest.Builder().
                                    setUri(uri).setTitle(getString(R.string.share_backup)).
                                    setMimeType(mimeType).setSubject(fileName).build();
                            Util.shareFile(BackupConfigurationActivity.this, shareFileRequest);
                        }
                        // deleteOnExit removes the file only when the process ends, not now, so
                        // the share target can still read it.
                        path.deleteOnExit();
                    }

                    @Override
                    public void onFailure() {
                        mProgressDialog.cancel();
                        // Only a toast reports the failure; the entered fields are kept.
                        Toast.makeText(getApplicationContext(), R.string.error_backing_settings, Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void onBackupClicked(View view) {
        // Check all the pre-requisites for backup.
        if (TextUtils.isEmpty(mFilePathView.getText())) {
            Toast.makeText(this, R.string.provide_valid_backup, Toast.LENGTH_LONG).show();
            return;
        }
        if (!mAppConfigSwitch.isChecked() && !mQdConfigSwitch.isChecked() && !mHistoryConfigSwitch.isChecked()) {
            Toast.makeText(this, R.string.select_atleast_one_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(mPasswordView.getText())) {
            Toast.makeText(this, R.string.provide_valid_password, Toast.LENGTH_LONG).show();
            return;
        }

        if (!mPasswordView.getText().toString().equals(mConfirmPasswordView.getText().toString())) {
            Toast.makeText(this, R.string.pwd_confirmpwd_dont_match, Toast.LENGTH_LONG).show();
            return;
        }

        doBackup();
    }

    /**
     * Clears all the fields those were selected/provided by user.
     */
    private void clearAllFields() {
        mFilePathView.setText("");
        mPasswordView.setText("");
        mConfirmPasswordView.setText("");
    }

    /**
     * The lambda ignores the positions and filters only the inserted text. Example: pasting a/b\c
     * leaves abc in the field.
     */
    InputFilter mInputFilter = (source, start, end, dest, dstart, dend) -> filterSource(source);

    /**
     * Filter out the unwanted characters to narrow down the path.
     *
     * @param source character sequence that are typed by user
     * @return transformed/filtered character sequence that will be set in the {@link EditText}
     */
    private CharSequence filterSource(CharSequence source) {
        // Returning null tells the framework to accept the input unchanged.
        if (source == null) return null;
        return source.toString()
                .replace("/", "")
                .replace("\\", "");
    }
}
