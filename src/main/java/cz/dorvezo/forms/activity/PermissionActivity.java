/*
 * Shows one row per permission or system setting and lets the user grant it or reset it. onCreate
 * binds the rows and maps the runtime-permission rows to Permission objects in mPermissions. It
 * makes this activity the request listener of every row, and the reset listener of the battery,
 * DND and autostart rows. It then makes visible the rows whose permission the app's manifest
 * requests. onResume re-reads every state on each return, so changes made in system screens show
 * up. onPermissionRequested handles the special rows by identity before it falls back to a lookup
 * in the map.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.DndUtil;
import cz.dorvezo.libsoftphone.internal.XiaomiUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;

import java.util.HashMap;
import java.util.Map;

public class PermissionActivity extends Activity implements PermissionView.OnPermissionRequested, PermissionView.OnPermissionReset {
	/**
	 * Holds only the ordinary runtime permissions; the battery, DND, autostart and alarm rows are
	 * absent, so onResume refreshes them separately and onPermissionRequested matches them by
	 * identity.
	 */
	private final HashMap<PermissionView, Permission> mPermissions = new HashMap<>();
	private PermissionView mBatteryOptimization;
	private PermissionView mDnd;
	private PermissionView mXiaomiAutostart;

	private PermissionView mBluetoothView;
	private PermissionView mAlarmView;
	/**
	 * Its result callback is empty because onResume re-reads canScheduleExactAlarms when the
	 * settings screen returns.
	 */
	private ActivityResultLauncher<Intent> mAlarmPermissionLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.form_permission);

		mBatteryOptimization = findViewById(R.id.battery_optimization);
		mXiaomiAutostart = findViewById(R.id.xiaomi_autostart);
		mDnd = findViewById(R.id.dnd);

		PermissionView cameraView = findViewById(R.id.camera);
		PermissionView contactsView = findViewById(R.id.contacts);
		PermissionView locationView = findViewById(R.id.location);
		PermissionView microphoneView = findViewById(R.id.microphone);
		PermissionView phoneView = findViewById(R.id.phone);
		PermissionView storageView = findViewById(R.id.storage);
		PermissionView notification = findViewById(R.id.notification);
		mBluetoothView = findViewById(R.id.bluetooth);
		mAlarmView = findViewById(R.id.alarm);

		mPermissions.put(notification, Permissions.NOTIFICATION);
		mPermissions.put(cameraView, Permissions.CAMERA);
		mPermissions.put(contactsView, Permissions.CONTACT);
		mPermissions.put(locationView, Permissions.LOCATION);
		mPermissions.put(microphoneView, Permissions.MICROPHONE);
		mPermissions.put(phoneView, Permissions.PHONE);
		mPermissions.put(storageView, Permissions.STORAGE);

		// Android 12 extras
		mPermissions.put(mBluetoothView, Permissions.BLUETOOTH);

		// AndroidX requires launchers to be registered during creation, before the activity is
		// started, so this cannot move into the click handler.
		mAlarmPermissionLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {});

		// Only the battery, autostart and DND rows get a reset listener; the other rows never call
		// onPermissionReset.
		mBatteryOptimization.setOnPermissionRequested(this);
		mBatteryOptimization.setOnPermissionReset(this);
		mXiaomiAutostart.setOnPermissionRequested(this);
		mXiaomiAutostart.setOnPermissionReset(this);
		mDnd.setOnPermissionRequested(this);
		mDnd.setOnPermissionReset(this);
		mBluetoothView.setOnPermissionRequested(this);
		mAlarmView.setOnPermissionRequested(this);
		notification.setOnPermissionRequested(this);
		cameraView.setOnPermissionRequested(this);
		contactsView.setOnPermissionRequested(this);
		locationView.setOnPermissionRequested(this);
		microphoneView.setOnPermissionRequested(this);
		phoneView.setOnPermissionRequested(this);
		storageView.setOnPermissionRequested(this);

		try {
			// GET_PERMISSIONS makes requestedPermissions list the manifest's uses-permission
			// entries, which the loop below matches against the rows.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);

			// show only the views for permissions the manifest requests
			for (final String p: info.requestedPermissions) {
				// Notification is tested with contains before the switch because it is a
				// Permission object rather than one constant string usable as a case label.
				if (Permissions.NOTIFICATION.contains(p)) {
					notification.setVisibility(View.VISIBLE);
					continue;
				}

				switch (p) {
					case Manifest.permission.CAMERA:
						cameraView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.READ_CONTACTS:
						contactsView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.ACCESS_FINE_LOCATION:
						locationView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.RECORD_AUDIO:
						microphoneView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.CALL_PHONE:
						phoneView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.READ_EXTERNAL_STORAGE:
						// On Android 13 (TIRAMISU) and later the storage row stays hidden even if
						// the manifest requests READ_EXTERNAL_STORAGE.
						storageView.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ? View.VISIBLE : View.GONE);
						break;
					case Manifest.permission.ACCESS_NOTIFICATION_POLICY:
						mDnd.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.SCHEDULE_EXACT_ALARM:
						// The exact-alarm and Bluetooth-connect rows appear only from Android 12
						// (S), where these permissions exist.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
							mAlarmView.setVisibility(View.VISIBLE);
						break;
					case Manifest.permission.BLUETOOTH_CONNECT:
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
							mBluetoothView.setVisibility(View.VISIBLE);
						break;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, no manifest-driven row is made visible, but the
			// activity still opens.
			e.printStackTrace();
		}

		// The autostart row appears only when XiaomiUtil can supply an intent for the autostart
		// menu, the same test onPermissionRequested relies on.
		if (canStartAutoStartActivity())
			mXiaomiAutostart.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a permission granted in a system dialog or in app settings is
		// reflected as soon as the user comes back.
		for (final Map.Entry<PermissionView, Permission> view: mPermissions.entrySet())
			view.getKey().adjustForPermissionState(AndroidUtil.checkPermission(view.getValue()));
		final PowerManager powerManager = (PowerManager) AndroidUtil.getApplicationContext().getSystemService(Context.POWER_SERVICE);
		mBatteryOptimization.adjustForDialerOrBatteryOptimization(powerManager.isIgnoringBatteryOptimizations(AndroidUtil.getApplicationContext().getPackageName()));
		mDnd.adjustForDialerOrBatteryOptimization(DndUtil.hasDndAccess());
		// Below Android 12 this stays false, so the alarm row is marked not granted; onCreate
		// leaves it hidden there anyway.
		boolean hasAlarmPermission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

			final AlarmManager alarmManager = (AlarmManager) AndroidUtil.getSystemService(Context.ALARM_SERVICE);
			hasAlarmPermission = alarmManager.canScheduleExactAlarms();
		}
		mAlarmView.adjustForPermissionState(hasAlarmPermission);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button closes this screen; other items go to the superclass.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPermissionRequested(PermissionView target) {
		// Special rows are checked first. Below Android 12 an alarm tap falls through to the map
		// lookup, gets null and returns.
		if (target == mDnd) {
			DndUtil.requestDndAccess();
			return;
		}

		if (target == mBatteryOptimization) {
			BatteryOptimizationUtil.launchIgnoreFlow();
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && target == mAlarmView) {
			mAlarmPermissionLauncher.launch(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
					Uri.parse("package:" + AndroidUtil.getApplicationId())));
			return;
		}

		if (target == mXiaomiAutostart) {
			// If no autostart intent is available, ifPresent does nothing.
			XiaomiUtil.getIntentForAutostartMenu(this).ifPresent(this::startActivity);
			return;
		}

		// Null for any row not put in mPermissions in onCreate, and the tap is then ignored.
		final Permission permission = mPermissions.get(target);
		if (permission == null)
			return;

		// A permanently denied permission cannot be prompted again, so the app settings page is
		// opened instead. Otherwise a request is made with no callback, and the new state appears
		// at the next onResume.
		if (permission.checkCurrentStatus().isDeniedPermanently())
			Util.showAppSettings();
		else
			permission.request(null);
	}

	@Override
	public void onPermissionReset(PermissionView target) {
		// The two checks are independent ifs. A DND reset runs the same access flow as a DND
		// request.
		if (target == mBatteryOptimization)
			BatteryOptimizationUtil.launchResetFlow();
		if (target == mDnd)
			DndUtil.requestDndAccess();
	}

	/**
	 * True when XiaomiUtil returns an autostart-menu intent for this activity.
	 */
	private boolean canStartAutoStartActivity() {
		return XiaomiUtil.getIntentForAutostartMenu((this)).isPresent();
	}
}
