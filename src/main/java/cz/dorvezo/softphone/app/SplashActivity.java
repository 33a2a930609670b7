package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;

/**
 * Waiting screen while the app is being provisioned (from a provisioning link): a progress
 * indicator until the engine runs with its preferences, then the home screen.
 */
public class SplashActivity extends AppCompatActivity {
	/** How often the state is checked, in milliseconds. */
	private static final long CHECK_PERIOD = 500;

	private final Runnable mCheck = this::checkReady;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final FrameLayout root = new FrameLayout(this);
		root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkReady();
	}

	@Override
	protected void onPause() {
		AndroidUtil.handler.removeCallbacks(mCheck);
		super.onPause();
	}

	private void checkReady() {
		if (Application.isRunning() && Instance.preferences != null) {
			startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		} else {
			AndroidUtil.handler.postDelayed(mCheck, CHECK_PERIOD);
		}
	}
}
