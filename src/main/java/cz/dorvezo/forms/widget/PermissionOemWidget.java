/*
 * A settings row with a grant button for one or more permissions named in JSON. Once every
 * permission is granted the row is hidden, unless showIfGranted is set. A click either runs a
 * runtime permission request or, when the permissions already hold or the overlay key applies on a
 * matching modified device, opens a settings screen. Before such a screen is started, a lifecycle
 * callback is registered once. On the next activity resume it schedules valueChanged, which
 * rechecks the permissions and hides or shows the row. The frame wrapper re-applies the button
 * text whenever the row or its window becomes visible.
 */
package cz.dorvezo.forms.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.internal.OEMUtil;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class PermissionOemWidget extends ButtonWidget {
	/**
	 * A special key, not a runtime permission. On a modified device matching the vendor check it
	 * is tested with canDrawOverlays and opens the vendor permission editor; elsewhere
	 * checkPermission skips it.
	 */
	public static final String XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS = "permission.draw_overlay_xiaomi";
	private static final Log LOG = Widget.createLog(PermissionOemWidget.class);
	/**
	 * Permission names in the order given in JSON; an empty list makes createView return null.
	 */
	private final List<String> mPermissions = new ArrayList<>();
	/**
	 * Stays null when createView returns early, and setupButton then does nothing.
	 */
	private Button mButton;
	private boolean mShowIfGranted;

	/**
	 * A one-shot callback: it removes itself on the first resume after being registered.
	 */
	private final Application.ActivityLifecycleCallbacks mLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityResumed(Activity activity) {

			// Re-check the permission state shortly after returning to the app.
			AndroidUtil.handler.postDelayed(() -> {
				// The value only serves to run valueChanged, which rechecks the permissions and
				// updates the button and visibility.
				valueChanged(new Object());
			}, 500);
			cz.dorvezo.app.Application.instance().unregisterActivityLifecycleCallbacks(this);
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		}

		@Override
		public void onActivityDestroyed(Activity activity) {

		}

		@Override
		public void onActivityPaused(Activity activity) {

		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		}

		@Override
		public void onActivityStarted(Activity activity) {

		}

		@Override
		public void onActivityStopped(Activity activity) {

		}
	};

	public PermissionOemWidget(Json.Dict dictionary) {
		super(dictionary);
		// The value may be one string or an array of strings, for example ["a","b"] adds a and b
		// in that order. Any other type is logged through LOG.fail, and the list stays empty.
		if (dictionary.containsKey(Attributes.PERMISSION)) {
			Json permission = dictionary.get(Attributes.PERMISSION);
			if (permission.isString()) {
				mPermissions.add(Types.getString(dictionary.get(Attributes.PERMISSION)));
			} else if (permission.isArray()) {
				List<String> permissions;
				permissions = new ArrayList<>();
				for (Json permissionJson : permission.asArray()) {
					String permissionName = Types.getString(permissionJson);
					permissions.add(permissionName);
				}
				mPermissions.addAll(permissions);
			} else {
				LOG.fail("Unsupported permission json %s", permission);
			}
		}

		// True only when the key is present and its value is boolean true.
		mShowIfGranted = dictionary != null && dictionary.containsKey(Attributes.SHOW_IF_GRANTED) && Types.getBool(dictionary.get(Attributes.SHOW_IF_GRANTED));
	}

	/**
	 * Visibility callbacks on this wrapper call setupButton each time the row or its window
	 * becomes visible.
	 */
	class FrameLayout extends android.widget.FrameLayout {

		public FrameLayout(Context context) {
			super(context);
		}

		@Override
		protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			if (visibility == View.VISIBLE) {
				setupButton();
			}
		}

		@Override
		protected void onWindowVisibilityChanged(int visibility) {
			super.onWindowVisibilityChanged(visibility);
			if (visibility == View.VISIBLE) {
				setupButton();
			}
		}
	}

	@Override
	protected View createView(cz.dorvezo.app.Activity context) {
		if (mPermissions.isEmpty()) {
			LOG.error("No permission provided");
			return null;
		}

		PermissionOemWidget.FrameLayout frameLayout = new PermissionOemWidget.FrameLayout(context);
		LinearLayout layout = createParentLayout(context);
		// Granted and not meant to be shown: a bare GONE layout is returned, no button is built,
		// and the frame is discarded.
		if (checkPermission() && !mShowIfGranted) {
			layout.setVisibility(View.GONE);
			return layout;
		}
		layout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout relativeLayout = new RelativeLayout(context);
		int dimension = AndroidUtil.getDimension(R.dimen.parent_layout_top_padding);
		relativeLayout.setPadding(0, dimension, 0, dimension);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		mButton = ViewUtil.API.createButton(context, R.attr.settingsPermissionButtonStyle);
		// The fixed id lets the title be placed LEFT_OF the button.
		mButton.setId(R.id.permission_widget_button);
		mButton.setText(AndroidUtil.getResources().getString(R.string.grant));
		mButton.setTag(this);
		mButton.setElevation(AndroidUtil.getDimension(R.dimen.permission_button_elevation));
		// The click decides between a request and the settings screen at click time; see
		// onButtonClick.
		mButton.setOnClickListener((v) -> onButtonClick());
		setupButton();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		layoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

		relativeLayout.addView(mButton, layoutParams);

		View titleView = createTitleView(context);
		if (titleView != null) {
			RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			// The title shares the button's baseline, with the title at the start and the button
			// at the end of the same row.
			titleLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE);
			titleLayoutParams.addRule(RelativeLayout.LEFT_OF, mButton.getId());
			relativeLayout.addView(titleView, titleLayoutParams);
		}

		layout.addView(relativeLayout);
		View descriptionView = createDescriptionView(context);
		if (descriptionView != null) {
			RelativeLayout.LayoutParams descriptionLayoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			descriptionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
			if (titleView != null) {
				descriptionLayoutParams.addRule(RelativeLayout.BELOW, titleView.getId());
			}
			layout.addView(descriptionView, descriptionLayoutParams);
		}
		frameLayout.addView(layout);

		// The frame is returned rather than the inner layout, so that its visibility callbacks
		// run.
		return frameLayout;
	}

	@Override
	protected void valueChanged(Object value) {
		super.valueChanged(value);
		setupButton();
		// The same hide rule as in createView. If the permissions are not granted or showIfGranted
		// is set, a created view is made visible again.
		if (checkPermission() && !mShowIfGranted) {
			showView(false);
		} else if (viewCreated()) {
			getView(null).setVisibility(View.VISIBLE);
		}

	}

	private void setupButton() {
		if (mPermissions.isEmpty() || mButton == null) {
			return;
		}
		// Always resets the label to the grant string, whatever the permission state.
		mButton.setText(R.string.grant);
	}

	private void onButtonClick() {
		// When everything is already granted, the button opens a settings screen instead of a
		// request.
		if (checkPermission()) {
			showManagePermissionScreen();
		} else {
			requestPermission();
		}
	}

	private void showManagePermissionScreen() {
		if (mPermissions.isEmpty()) {
			return;
		}
		Intent intent = null;
		// The vendor editor is tried only for the overlay key on a matching modified device;
		// otherwise intent stays null and the app details page is used.
		if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
			try {
				intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
				intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
			} catch (Exception ignore) {
			}
		}
		if (intent == null) {
			intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null));
		}
		launchActivityIntent(intent, null);
	}

	private void requestPermission() {
		if (mPermissions.isEmpty()) {
			return;
		}
		// On a matching modified device the overlay key goes to the vendor editor. If building
		// that intent throws, the app details page is used instead.
		if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
			Intent intent;
			try {
				intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
				intent.putExtra("extra_pkgname", AndroidUtil.getApplication().getPackageName());
			} catch (Exception ignore) {
				intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", AndroidUtil.getContext().getPackageName(), null));
			}
			launchActivityIntent(intent, null);
		} else {
			// All listed names are requested together; only an all-granted result triggers
			// valueChanged(true), and a denial leaves the row as it is.
			Permission permission = Permission.fromStrings(mPermissions);
			permission.request(result -> {
				if (result.allGranted()) {
					valueChanged(true);
				}
			});
		}
	}

	private void launchPermissionRequest(Intent intent, @StringRes int explanationMessageId) {
		String applicationName = AndroidUtil.getApplicationName();
		// The message resource is formatted with the application name as its argument.
		String explanationText = AndroidUtil.getResources().getString(explanationMessageId, applicationName);
		launchActivityIntent(intent, explanationText);
	}

	private void launchActivityIntent(Intent intent, String explanationText) {
		cz.dorvezo.app.Activity activity = cz.dorvezo.app.Activity.getLast();
		// Nothing is launched unless the last activity exists and is resumed; in that case the
		// click has no effect.
		if (activity != null && activity.isActivityResumed()) {

			// Registered before the launch, so the resume on return from the settings screen
			// triggers the recheck.
			registerAppLifecycleCallback();
			activity.startActivity(intent);

			if (explanationText != null) {
				ToastUtil.longToast(explanationText);
			}
		}
	}

	private boolean checkPermission() {
		// An empty list counts as granted. Other entries are checked as runtime permissions; the
		// overlay key counts as granted unless the device is modified.
		if (mPermissions.isEmpty()) {
			return true;
		}

		// On such a device the result rests only on the overlay permission, and other entries are
		// not checked. For example, [overlay key, CAMERA] returns canDrawOverlays alone.
		if (mPermissions.contains(XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS) && checkOEMMod("xiaomi")) {
			return Settings.canDrawOverlays(AndroidUtil.getApplicationContext());
		}
		for (String permissionName : mPermissions) {
			// Off such devices the overlay key is skipped, so a list holding only that key counts
			// as granted.
			if (!XIAOMI_PERMISSION_DRAW_OVER_OTHER_APPS.equals(permissionName)
					&& !Permission.check(permissionName)) {
				return false;
			}
		}
		return true;
	}

	private boolean checkOEMMod(String oem) {
		// Both conditions must hold: the vendor must match and the device must report
		// modifications.
		return OEMUtil.hasPlatformModOEM(oem) && OEMUtil.isDeviceWithModifications();
	}

	private void registerAppLifecycleCallback() {
		cz.dorvezo.app.Application.instance().registerActivityLifecycleCallbacks(mLifecycleCallback);
	}

	@Override
	public void refreshWidget() {
		setupButton();
		if (checkPermission() && !mShowIfGranted) {
			showView(false);
		}
	}

	public static class Attributes extends KeyedWidget.Attributes {
		/**
		 * JSON keys read by the constructor.
		 */
		public static final String PERMISSION = "permission";
		public static final String SHOW_IF_GRANTED = "showIfGranted";
	}
}
