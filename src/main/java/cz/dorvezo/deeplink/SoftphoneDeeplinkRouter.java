/*
 * A dispatcher that acts on routed entities by starting app screens or handing off to services.
 * Phone numbers go to HomeActivity, provisioning links start SplashActivity and pass the Uri to
 * SoftphoneGuiContext, commands go to UrlCommandService, and external URLs open through
 * Util.openUrl. Malformed input is only logged at debug level, and cloud accounts are ignored.
 */
package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.app.SplashActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.Util;

public class SoftphoneDeeplinkRouter implements RouterDispatcher {

	private static final Log LOG = new Log(SoftphoneDeeplinkRouter.class);

	@Override
	public void onCommand(final Context context, final UrlCommandService.URLCommand command) {
		// the app's URL commands (the settings pages) are handled by UrlCommandService
		Application.getService(UrlCommandService.class).tryHandleCommand(context, command);
	}

	@Override
	public void onPhoneNumber(final Context context, final TelecomNumber tn, DialAction dialAction) {
		ensureAppRunning();

		// The action and the extra share one key string. The array holds the number at index 0 and
		// the dial action, possibly null, at index 1.
		context.startActivity(
				new Intent(context, HomeActivity.class)
						.setAction("cz.dorvezo.softphone.ROUTER_PHONE")
						.putExtra("cz.dorvezo.softphone.ROUTER_PHONE", new Parcelable[]{tn, dialAction})
		);
	}

	@Override
	public void onExternalUrl(final Context context, final Uri uri) {
		Util.openUrl(context, uri);
	}

	@Override
	public void onCloudAccount(final Context context, final CloudAccount csc) {
		// nothing yet
	}

	@Override
	public void onProvisioning(final Context context, final Uri uri, boolean isSecure) {
		Intent splashIntent = new Intent(context, SplashActivity.class);
		// NEW_TASK is required because the splash screen is started from the application context
		// from AndroidUtil, not from the context that was passed in. CLEAR_TOP brings an existing
		// splash instance to the top.
		splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_NO_ANIMATION |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		Context androidContext = AndroidUtil.getContext();
		androidContext.startActivity(splashIntent);

		// The app is started before processUrl because that call goes through the GUI context
		// instance.
		ensureAppRunning();

		SoftphoneGuiContext.instance().processUrl(uri.toString(), isSecure);
	}

	@Override
	public void onMalformedInput(final Context context, final Uri uri) {
		LOG.debug("Malformed router link: " + uri.toString());
	}

	protected void ensureAppRunning() {
		if (!Application.isRunning())
			Application.start();
	}


}
