/*
 * Decides whether to prompt the user to exempt the app from battery optimization, and launches the
 * matching system screens using intents inherited from the superclass. A counter in private shared
 * preferences delays the home screen prompt. Each qualifying check decrements the counter, and
 * only the check that finds it at zero returns true.
 */
package cz.dorvezo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

public class BatteryOptimizationUtil extends cz.dorvezo.libsoftphone.internal.BatteryOptimizationUtil {

	public static final String BATTERY_OPTIMIZATION_PREF_NAME = "BATTERY_OPTIMIZATION_PREF_NAME";
	public static final String BATTERY_OPTIMIZATION_COUNTER_PREF_KEY = "BATTERY_OPTIMIZATION_COUNTER_PREF_KEY";
	private static final int DEFAULT_COUNTER_VALUE = 3;


	public static void launchIgnoreFlow() {
		Activity activity = Activity.getLast();
		// Nothing is launched when there is no last activity.
		if (activity == null) {
			return;
		}

		Intent intent = getIgnoreIntent();

		// Nothing to launch without an action
		if (intent.getAction() == null) {
			return;
		}

		// Only this settings action gets the guidance toast, which is formatted with the
		// application name.
		if (intent.getAction().equals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")) {
			String appName = AndroidUtil.getApplicationName();
			ToastUtil.longToast(AndroidUtil.getResources().getString(R.string.wizard_battery_optimization_guide, appName));
		}

		activity.startActivity(intent);
	}

	public static void launchResetFlow() {
		Activity activity = Activity.getLast();
		if (activity == null) return;

		Intent intent = getManageIntent();
		// The intent is started only if some activity resolves it, because startActivity would
		// otherwise throw ActivityNotFoundException.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		}
	}

	/**
	 * This requires the wizard step to be listed and keepAwake mode to be set, either globally or
	 * on at least one account.
	 */
	public static boolean shouldShowBatteryOptimizationsDialog() {
		return Instance.preferences.initialWizardSteps.get().contains("IgnoreBatteryOptimization") &&
						("keepAwake".equals(GuiContext.instance().incomingCallsMode.get()) ||
								AccountUtil.isAnyAccountKeepAwake());
	}

	public static boolean isBatteryOptimizationsEnabled() {
		Context context = Application.instance();
		PowerManager powerManager = context.getSystemService(PowerManager.class);
		Intent intent = getIgnoreIntent();

		// Returns true only when the app is not yet exempt and the ignore intent resolves, so
		// there is a screen to send the user to.
		return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) &&
				intent.resolveActivity(context.getPackageManager()) != null;
	}

	public static boolean shouldShowDialogOnHomeScreen() {
		boolean shouldShow = false;
		// After initCounter the counter is 3. Checks that see 3, 2 and 1 return false and leave 2,
		// 1 and 0. The fourth check sees 0, returns true and leaves -1, after which getCounter()
		// >= 0 fails, so the dialog shows only once.
		if (shouldShowBatteryOptimizationsDialog() && getCounter() >= 0 && isBatteryOptimizationsEnabled()) {
			shouldShow = getCounter() == 0;
			decrementCounter();
		}

		return shouldShow;
	}

	public static void initCounter() {
		setCounter(DEFAULT_COUNTER_VALUE);
	}

	private static void setCounter(int count) {
		// apply() writes to disk asynchronously but updates the in-memory preferences at once, so
		// the next getCounter already sees the new value.
		getBatteryOptimizationPref().edit()
				.putInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, count)
				.apply();
	}

	private static void decrementCounter() {
		setCounter(getCounter() - 1);
	}

	private static int getCounter() {
		// When nothing has been stored yet, the count starts at DEFAULT_COUNTER_VALUE, so the
		// countdown works even without initCounter.
		return getBatteryOptimizationPref().getInt(BATTERY_OPTIMIZATION_COUNTER_PREF_KEY, DEFAULT_COUNTER_VALUE);
	}

	private static SharedPreferences getBatteryOptimizationPref() {
		return AndroidUtil.getContext().getSharedPreferences(BATTERY_OPTIMIZATION_PREF_NAME, Context.MODE_PRIVATE);
	}
}
