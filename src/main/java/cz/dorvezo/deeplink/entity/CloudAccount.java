package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Cloud account credentials carried by a provisioning link,
 * {@code <scheme>:user[:password]@domain} or {@code <scheme>://user[:password]@domain}.
 */
public final class CloudAccount {

	private final String mUsername;
	private final String mPassword;
	private final String mDomain;

	private CloudAccount(String username, String password, String domain) {
		mUsername = username;
		mPassword = password;
		mDomain = domain;
	}

	/**
	 * @return null when the uri holds no user name and domain.
	 */
	public static CloudAccount parse(Uri uri) {
		if (uri == null)
			return null;
		String ssp = uri.getSchemeSpecificPart();
		if (ssp == null)
			return null;
		if (ssp.startsWith("//"))
			ssp = ssp.substring(2);
		int end = ssp.indexOf('?');
		if (end >= 0)
			ssp = ssp.substring(0, end);
		if (ssp.endsWith("/"))
			ssp = ssp.substring(0, ssp.length() - 1);

		int at = ssp.lastIndexOf('@');
		if (at <= 0 || at == ssp.length() - 1)
			return null;
		String credentials = ssp.substring(0, at);
		String domain = ssp.substring(at + 1);
		int colon = credentials.indexOf(':');
		String username = colon >= 0 ? credentials.substring(0, colon) : credentials;
		String password = colon >= 0 ? credentials.substring(colon + 1) : null;
		if (TextUtils.isEmpty(username) || domain.contains("/"))
			return null;
		return new CloudAccount(username, password, domain);
	}

	/**
	 * @return a text for logs, without the password.
	 */
	public String toSafeString() {
		return mUsername + (mPassword != null ? ":***" : "") + "@" + mDomain;
	}
}
