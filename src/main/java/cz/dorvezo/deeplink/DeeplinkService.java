package cz.dorvezo.deeplink;

import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;

import java.util.Map;
import java.util.Set;

/**
 * Knows the URI schemes the app is registered for and builds the intents that route a deeplink
 * through the app.
 */
public interface DeeplinkService extends Application.Service {

	/**
	 * @return the supported schemes grouped by their use case.
	 */
	Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes();

	/**
	 * @return the supported schemes of the given use case, empty when there is none.
	 */
	Set<SupportedScheme> getSupportedSchemes(SupportedScheme.Type type);

	/**
	 * @return one supported scheme of the given use case, or null when there is none.
	 */
	SupportedScheme getAnySupportedScheme(SupportedScheme.Type type);

	/**
	 * @return an intent that lets the app's router handle the given deeplink.
	 */
	Intent getDeeplinkIntent(Uri uri);

	/**
	 * @return the supported scheme (with its use case) that the uri belongs to, or null when the
	 * scheme is not supported or its use case cannot be told.
	 */
	SupportedScheme tryResolveUri(Uri uri);
}
