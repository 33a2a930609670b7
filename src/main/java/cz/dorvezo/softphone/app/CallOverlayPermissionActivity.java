package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Sends the user to the system screen that grants "draw over other apps", once per process: if
 * the user comes back without granting it, the screen is not offered again.
 */
public class CallOverlayPermissionActivity extends AppCompatActivity {
	private static final Log LOG = new Log(CallOverlayPermissionActivity.class);

	private static volatile boolean sAsked;

	/** True when the permission is missing and the user has not been asked yet. */
	public static boolean shouldShowOverlayDialog() {
		return !sAsked && !Settings.canDrawOverlays(AndroidUtil.getContext());
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sAsked = true;
		final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				Uri.parse("package:" + getPackageName()));
		try {
			startActivity(intent);
		} catch (RuntimeException e) {
			LOG.warning("Cannot open the overlay permission screen: %s", e);
		}
		finish();
	}
}
