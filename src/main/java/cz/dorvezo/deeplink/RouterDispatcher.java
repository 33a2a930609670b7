package cz.dorvezo.deeplink;

import android.content.Context;
import android.net.Uri;

import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.libsoftphone.data.DialAction;

/**
 * An interface to act upon uri which Router is resolved to.
 * <p>
 * In general, we have some {@link TelecomNumber}, {@link CloudAccount} or {@link UrlCommandService.URLCommand}
 * or some other things after Router would be subclassed by outer class and have to choose the way
 * to dispatch underlying entities. These entities might be listened, prompted to user,
 * saved to prefs etc. at the specific implementation.
 * <p>
 */
public interface RouterDispatcher {

	void onPhoneNumber(Context context, TelecomNumber tn, DialAction dialAction);

	void onCloudAccount(Context context, CloudAccount csc);

	void onCommand(Context context, UrlCommandService.URLCommand command);

	void onProvisioning(Context context, Uri uri, boolean isSecure);

	void onMalformedInput(Context context, Uri uri);

	void onExternalUrl(Context context, Uri uri);
}
