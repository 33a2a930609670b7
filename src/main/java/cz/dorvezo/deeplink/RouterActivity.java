/*
 * A short-lived activity that takes dial and view intents, turns their data Uri into an entity,
 * and hands it to the RouterDispatcher set through setDispatcher. It finishes itself in onCreate
 * right after routing. Dial-type actions go straight to phone-number parsing. VIEW intents are
 * first unwrapped if they are http(s) links, then routed by the scheme type that DeeplinkService
 * resolves. Each dispatch helper either calls one dispatcher callback or reports onMalformedInput.
 * The dispatcher must be set before an intent is routed, because mDispatcher is called without a
 * null check.
 */
package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.text.TextUtils;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ParsingUtil;
import cz.dorvezo.util.ToastUtil;

import java.util.List;
import java.util.Objects;

public class RouterActivity extends Activity {
	protected static final String ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
	protected static final String ACTION_CALL_SOFTPHONE = "cz.dorvezo.softphone.ACTION_CALL";

	protected static final String EXTRA_INTENT_PROCESSED = "cz.dorvezo.softphone.INTENT_PROCESSED";
	private static final Log LOG = new Log(RouterActivity.class);

	private DeeplinkService mDeeplinkService;

	/**
	 * Must be set before onCreate routes the launching intent.
	 */
	protected RouterDispatcher mDispatcher;

	public RouterActivity() {}

	public void setDispatcher(final RouterDispatcher dispatcher) {
		mDispatcher = dispatcher;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The service is fetched before routing because parseViewUri depends on it.
		mDeeplinkService = getService(DeeplinkService.class);
		Intent intent = getIntent();
		if (intent != null) {
			onNewIntent(intent);
		}
		// The activity finishes whatever the routing outcome was.
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The extra marks an intent as already routed. The same Intent object arriving again, for
		// example from getIntent after recreation, is therefore not dispatched twice.
		if (intent.getBooleanExtra(EXTRA_INTENT_PROCESSED, false)) {
			return;
		}
		intent.putExtra(EXTRA_INTENT_PROCESSED, true);

		// A null action becomes "" and falls to the default branch.
		switch (Objects.toString(intent.getAction(), "")) {
			case Intent.ACTION_DIAL:
			case Intent.ACTION_CALL:
			case ACTION_CALL_PRIVILEGED:
			case ACTION_CALL_SOFTPHONE:
				onDial(intent);
				break;

			case Intent.ACTION_VIEW:
				onView(intent);
				break;

			default:
				LOG.warning("Router received unsupported intent " + Objects.toString(intent.getAction(), ""));
				break;
		}
	}

	/**
	 * Returns null when the data is missing or has no scheme-specific part. Callers then stop
	 * silently, without any dispatcher callback.
	 */
	protected Uri sanitizeUri(final Uri rawUri) {
		if (rawUri == null)
			return null;

		if (rawUri.getSchemeSpecificPart() == null)
			return null;

		return ParsingUtil.convertToRFC2396(rawUri);
	}

	protected void onView(final Intent intent) {
		Uri uri = sanitizeUri(intent.getData());
		if (uri == null) return;

		// A Uri whose scheme equals the package name is treated as a phone number.
		if (Objects.equals(uri.getScheme(), getApplicationContext().getPackageName())) {
			dispatchPhoneNumber(uri);
			return; // the app's own scheme is no supported scheme: parseViewUri would refuse it
		}
		else {
			if (Objects.equals(uri.getScheme(), "http") ||
					Objects.equals(uri.getScheme(), "https")) {
				// An http(s) link of the form <host>/<encoded scheme>/<authority> is
				// unwrapped into <scheme>://<authority>
				final List<String> segments = uri.getPathSegments();
				if (segments.size() != 2) {
					mDispatcher.onMalformedInput(this, uri);
					return;
				}

				final String action = Uri.decode(segments.get(0));
				final String schemeSpecific = segments.get(1);

				final Uri.Builder builder = new Uri.Builder().scheme(action);
				builder.encodedAuthority(schemeSpecific);
				uri = builder.build();
			}
		}
		// Non-http(s) URIs reach here unchanged.
		parseViewUri(uri);
	}

	protected void onDial(final Intent intent) {
		Uri uri = sanitizeUri(intent.getData());
		if (uri == null) return;

		dispatchPhoneNumber(uri);
	}

	private void dispatchPhoneNumber(final Uri uri) {
		// A phone number that cannot be parsed is reported as malformed. The dial action is
		// optional and may be passed on as null.
		final TelecomNumber tn = TelecomNumber.parse(uri);
		if (tn == null) {
			mDispatcher.onMalformedInput(this, uri);
			return;
		}

		final DialAction dialAction = parseDialAction(uri);

		if (dialAction == null) {
			LOG.info("Router dispatching phoneNumber: %s", tn.toString());
		} else {
			LOG.info("Router dispatching phoneNumber: %s, dialAction: %s", tn.toString(), dialAction.toString());
		}

		mDispatcher.onPhoneNumber(this, tn, dialAction);
	}

	private void dispatchCSC(final Uri uri) {
		final CloudAccount csc = CloudAccount.parse(uri);
		if (csc == null) {
			mDispatcher.onMalformedInput(this, uri);
			return;
		}

		LOG.info("Router dispatching csc: %s", csc.toSafeString());
		mDispatcher.onCloudAccount(this, csc);
	}

	private void dispatchProvisioning(final Uri uri) {
		// a scheme ending with "s" marks a secure provisioning link
		final boolean isSecure = uri.getScheme().endsWith("s");

		final Uri provisioningUri = sanitizeUri(Uri.parse(uri.getSchemeSpecificPart()));
		if (provisioningUri == null) {
			mDispatcher.onMalformedInput(this, uri);
			return;
		}

		LOG.info("Router dispatching provisioning: %s", uri.toString());
		mDispatcher.onProvisioning(this, provisioningUri, isSecure);
	}

	private void dispatchCommand(final Uri uri) {
		final UrlCommandService.URLCommand com = tryParseUrlCommand(uri);
		// A Uri that is not a recognised URL command is opened as an external URL instead.
		if (com != null) {
			LOG.info("Router dispatching command: %s", uri.toString());
			mDispatcher.onCommand(this, com);
		} else {
			LOG.info("Router dispatching external url: %s", uri.toString());
			mDispatcher.onExternalUrl(this, uri);
		}
	}

	private UrlCommandService.URLCommand tryParseUrlCommand(final Uri uri) {
		try {
			return UrlCommandService.URLCommand.fromUri(uri);
		} catch (Exception e) {
			LOG.warning("Failed to handle URL %s, %s", uri, e);
			return null;
		}
	}

	/**
	 * Tries three sources in order. First is an explicit dialAction query parameter. Next, if the
	 * app is provisioned, the GUI context's default. Last, VOICE_CALL for call-type intents.
	 * Otherwise the result is null.
	 */
	protected DialAction parseDialAction(final Uri uri) {
		try {
			final UrlQuerySanitizer parser = new UrlQuerySanitizer(uri.getSchemeSpecificPart());

			DialAction dialAction = parser.hasParameter("dialAction") ? DialAction.from(parser.getValue("dialAction")) : null;
			// An absent or empty parameter falls through to the defaults.
			if (!DialAction.isEmpty(dialAction)) {
				return dialAction;
			}

			if (isProvisioned()) {
				// make sure GuiContext is initialized
				ensureAppRunning();

				// This is read only after ensureAppRunning has started the app.
				final String defaultDialActionDesc = SoftphoneGuiContext.instance().defaultUriDialAction.get();
				if (!TextUtils.isEmpty(defaultDialActionDesc)) {
					return DialAction.from(defaultDialActionDesc);
				}
			}

			// This reads getIntent(), the intent that started the activity, which is not
			// necessarily the one being routed.
			final String action = getIntent().getAction();
			boolean isLegacyCallIntent = Intent.ACTION_CALL.equals(action) || ACTION_CALL_PRIVILEGED.equals(action);
			boolean isSoftPrivateCallIntent = ACTION_CALL_SOFTPHONE.equals(action);
			if (isLegacyCallIntent || isSoftPrivateCallIntent) {
				return DialAction.VOICE_CALL;
			}

		} catch (Throwable e) {
			LOG.warning("Dial action parsing failed, reason: %s", e.toString());
		}

		return null;
	}

	protected void parseViewUri(final Uri uri) {
		SupportedScheme scheme = mDeeplinkService.tryResolveUri(uri);

		// An unresolved scheme only shows a long toast; no dispatcher callback runs.
		if (scheme == null) {
			ToastUtil.longToast(R.string.link_uri_operation_error);
			return;
		}

		switch (scheme.getType()) {
			case Call:
				dispatchPhoneNumber(uri);
				break;
			case ProvLink:
				dispatchProvisioning(uri);
				break;
			// The Provisioning type is parsed as a CloudAccount, while ProvLink goes through the
			// provisioning path.
			case Provisioning:
				dispatchCSC(uri);
				break;
			case Command:
				dispatchCommand(uri);
				break;
		}
	}

	protected void ensureAppRunning() {
		if (!Application.isRunning()) {
			Application.start();
		}
	}

	private boolean isProvisioned() {
		return Application.instance().isProvisioned();
	}

}
