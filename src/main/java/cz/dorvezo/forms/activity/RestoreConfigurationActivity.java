/*
 * Restores the app configuration from an encrypted backup file. The file's Uri comes either from
 * the launching intent's data or from a content picker opened by tapping the path field. The name
 * must end with the backup extension, and the file is copied into cache through
 * FileStorageManager. A chain of dialogs follows: confirm, enter passphrase, decrypt and restore
 * via SoftphoneGuiContext. On success, the user's OK deletes the cached copy, finishes all
 * activities and kills the process. The cached copy is also deleted in onDestroy. Storage
 * permission is requested at creation, and any denial finishes the activity.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.callback.ConfigCallback;
import cz.dorvezo.libsoftphone.filestorage.FileStorageManager;
import cz.dorvezo.libsoftphone.filestorage.FileUtil;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.File;

public class RestoreConfigurationActivity extends Activity implements OnPermissionResult {
	/**
	 * Shows the absolute path of the cached copy; tapping it opens the file picker.
	 */
	private EditText mRestoreFilePath;
	/**
	 * Cached copy of the chosen backup; null until processUri succeeds.
	 */
	private File mRestoreConfigFile;
	/**
	 * Shown while decryption runs and cancelled in both callbacks or in onDestroy.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Covers read and write external storage together; onPermission finishes if either is denied.
	 */
	private final Permission mStoragePermission =
			Permission.fromStrings(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	private ActivityResultLauncher<String> mFilePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/*
		 * Make simple text title
		 */
		getIntent().putExtra("LABEL", "\"@restore_configuration\"");

		setContentView(R.layout.restore_configurations);
		mRestoreFilePath = findViewById(R.id.restore_path);
		mRestoreFilePath.setOnClickListener(view -> openFile());

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(getString(R.string.restoring_backup));
		mProgressDialog.setMessage(getString(R.string.please_wait));
		mProgressDialog.setIndeterminate(true);
		// The outcome arrives asynchronously in onPermission; the rest of onCreate continues
		// without waiting for it.
		mStoragePermission.request(this);

		// Registered during onCreate because AndroidX launchers must exist before the activity
		// starts.
		mFilePicker = registerForActivityResult(
				new ActivityResultContracts.GetContent(), this::onFileSelected);
		// When the activity was opened with a file, the restore prompt appears immediately.
		// Otherwise nothing happens until the user picks a file.
		processUri(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the cached backup whenever the activity ends, whether or not a restore happened.
		if (mRestoreConfigFile != null)
			mRestoreConfigFile.delete();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPermission(AggregatePermissionResult apr) {
		// Any single denial finishes the activity, even if the other storage permission was
		// granted.
		if (apr.anyDenied()) {
			finish();
		}
	}

	/**
	 * Processes the uri of the file, caches it and starts the restore
	 */
	private void processUri(Intent intent) {
		if (intent != null && intent.getData() != null) {
			Uri configFileUri = intent.getData();
			// True selects the message for a file the app received rather than one the user
			// picked.
			processUri(configFileUri, true);
		}

	}

	/**
	 * Processes the uri of the file, caches it and starts the restore
	 */
	@SuppressLint("SdCardPath")
	private void processUri(Uri configFileUri, boolean fileReceivedByShellApp) {
		String fileName = FileUtil.getFileNameFromUri(this, configFileUri);
		// An unresolvable name only shows a toast, and nothing is cached.
		if (TextUtils.isEmpty(fileName)) {
			ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.cant_use_file));
			return;
		}

		// A name without the suffix from backup_config_ext is rejected with a toast before any
		// copy is made.
		if (!fileName.endsWith(AndroidUtil.getResources().getString(R.string.backup_config_ext))) {
			//Only files with the backup extension are supported for the restore operation
			ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.ftype_not_supported));
			return;
		}


		// Starts the Application before FileStorageManager is used.
		if (!Application.isRunning()) {
			Application.start();
		}


		FileStorageManager.getInstance().saveToCache(configFileUri, fileName);

		// If no cached file is returned, the method stops silently: no toast, and the path field
		// is unchanged.
		mRestoreConfigFile = FileStorageManager.getInstance().getFile(fileName, 5, 2);
		if (mRestoreConfigFile == null)
			return;
		mRestoreFilePath.setText(mRestoreConfigFile.getAbsolutePath());
		processConfigurationFileRestore(mRestoreConfigFile.getAbsolutePath(), fileReceivedByShellApp);
	}

	/**
	 * Starts the configurations restore on received config file
	 */
	private void processConfigurationFileRestore(String filePath, boolean receivedByApp) {
		// Stored before the dialog because decryptConfigurations is later called with only the
		// password.
		SoftphoneGuiContext.instance().setRestoreFilePath(filePath);
		// The dialog is not cancelable, so the user must choose OK, which leads to the passphrase
		// prompt, or No, which just dismisses it.
		AlertDialog dialog;
		//Ask the user to confirm the restore of the configurations
		dialog = new AlertDialog.Builder(this).
				setTitle(R.string.restore_configuration).
				setMessage(receivedByApp ? R.string.app_received_config_msg : R.string.restore_config_msg).
				setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onUserConfirmedForConfigurationRestore()).
				setCancelable(false).
				setNegativeButton(android.R.string.no, null).create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	/**
	 * Asks for the passphrase once the user confirmed the restore
	 */
	private void onUserConfirmedForConfigurationRestore() {
		// Inflated without a parent because the dialog hosts the view.
		@SuppressLint("InflateParams")
		View passphraseView = getLayoutInflater().inflate(R.layout.config_passpharse, null);
		EditText passphrase = passphraseView.findViewById(R.id.passphrase_view);

		// The passphrase is read only when Continue is pressed; Cancel drops the restore with no
		// message.
		AlertDialog dialog = new AlertDialog.Builder(this).
				setTitle(R.string.restore_configuration).
				setView(passphraseView).
				setPositiveButton(R.string.continue_lbl, (dialogInterface, i) ->
						onUserProvidedPassphraseForRestoration(passphrase.getText().toString())
				).setCancelable(false).setNegativeButton(android.R.string.cancel, null).create();
		ViewUtil.setDialogShowListener(dialog);
		dialog.show();
	}

	private void openFile() {
		// Any MIME type is offered; processUri filters by file extension instead.
		mFilePicker.launch("*/*");
	}


	private void onFileSelected(Uri uri) {
		// Null when the user leaves the picker without choosing a file.
		if (uri == null) {
			return;
		}
		processUri(uri, false);
	}

	/**
	 * Deletes the backup file, finishes all activities and kills the process
	 */
	private void forceCloseApplication() {
		// Deletes the cached copy first because killing the process skips onDestroy. Notifications
		// are cancelled and activities finished before the kill, so the next launch starts in a
		// new process.
		mRestoreConfigFile.delete();
		SoftphoneApplication.instance().cancelAllNotifications();
		Activity.finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * @param password which user has provided to decrypt the configurations
	 */
	private void onUserProvidedPassphraseForRestoration(String password) {
		// An empty passphrase only shows a toast, and decryption is not attempted.
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(this, R.string.provide_valid_password, Toast.LENGTH_LONG).show();
			return;
		}
		// Shown before the asynchronous decryption and cancelled in each callback.
		mProgressDialog.show();
		SoftphoneGuiContext.instance().decryptConfigurations(password, new ConfigCallback() {
			@Override
			public void onSuccess() {
				// Decryption success alone is not enough: the restore step can still fail and then
				// shows a generic error dialog.
				boolean ret = SoftphoneGuiContext.instance().restoreDecryptedConfigurations();
				mProgressDialog.cancel();
				if (!ret) {
					AlertDialog dialog = new AlertDialog.Builder(RestoreConfigurationActivity.this).
							setTitle(R.string.error).
							setMessage(R.string.error_occurred_while).
							setPositiveButton(android.R.string.ok, null).create();
					ViewUtil.setDialogShowListener(dialog);
					dialog.show();
				} else {
					// Not cancelable, so OK is the only way out, and it closes the whole
					// application.
					AlertDialog dialog = new AlertDialog.Builder(RestoreConfigurationActivity.this).
							setTitle(R.string.success).
							setMessage(R.string.configuration_have_been_success).
							setPositiveButton(android.R.string.ok, (dialogInterface, i) -> forceCloseApplication()).
							setCancelable(false).
							create();
					ViewUtil.setDialogShowListener(dialog);
					dialog.show();
				}
			}

			@Override
			public void onFailure() {
				// Any failure is reported as a wrong passphrase; Continue reopens the passphrase
				// prompt, so retries have no limit.
				mProgressDialog.cancel();
				AlertDialog dialog = new AlertDialog.Builder(RestoreConfigurationActivity.this).
						setTitle(R.string.restore_configuration).
						setMessage(R.string.invalid_config_passphrase).
						setPositiveButton(R.string.continue_lbl, (dialogInterface, i) -> onUserConfirmedForConfigurationRestore()).
						setNegativeButton(android.R.string.cancel, null).
						create();
				ViewUtil.setDialogShowListener(dialog);
				dialog.show();
			}
		});
	}
}
