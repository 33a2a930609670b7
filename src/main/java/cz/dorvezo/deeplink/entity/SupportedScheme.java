package cz.dorvezo.deeplink.entity;

import android.net.Uri;

import java.util.Objects;
import java.util.Set;

/**
 * A URI scheme the app is registered for, with the use case the links of that scheme serve.
 */
public final class SupportedScheme {

	/**
	 * The use case of a scheme, named in res/xml/supported_schemes by its lower-case name.
	 */
	public enum Type {
		/** A number to call, e.g. {@code tel:123}. */
		Call,
		/** A link to a provisioning URL, {@code <scheme>:<url>}. */
		ProvLink,
		/** Cloud account credentials. */
		Provisioning,
		/** A URL command, {@code <scheme>:?_cmd=app%3A%2F%2F...}. */
		Command;

		/**
		 * @throws IllegalArgumentException when the value names no type.
		 */
		public static Type parse(String value) {
			if (value != null) {
				for (Type type : values()) {
					if (type.name().equalsIgnoreCase(value))
						return type;
				}
			}
			throw new IllegalArgumentException("Unknown scheme type " + value);
		}
	}

	private final Type mType;
	private final String mValue;

	public SupportedScheme(Type type, String value) {
		mType = type;
		mValue = value;
	}

	public Type getType() {
		return mType;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Picks the use case of a uri whose scheme is supported for several use cases, by the shape of
	 * the uri: a {@code _cmd} parameter makes a command, an embedded URL a provisioning link,
	 * credentials a cloud account and anything else that parses as a number a call.
	 *
	 * @param schemes the candidates, all with the uri's scheme.
	 * @return the candidate of the detected use case, or null when none fits.
	 */
	public static SupportedScheme tryDetectSupportedScheme(Set<SupportedScheme> schemes, Uri uri) {
		if (schemes == null || uri == null)
			return null;
		final String ssp = uri.getSchemeSpecificPart();
		final Type[] order;
		if (ssp != null && ssp.contains("_cmd="))
			order = new Type[]{Type.Command};
		else if (ssp != null && ssp.matches("(?i)[a-z][a-z0-9+.-]*://.*"))
			order = new Type[]{Type.ProvLink, Type.Provisioning};
		else if (ssp != null && ssp.startsWith("//"))
			order = new Type[]{Type.Provisioning, Type.Call, Type.ProvLink};
		else
			order = new Type[]{Type.Provisioning, Type.Call};

		for (Type type : order) {
			if (type == Type.Provisioning && CloudAccount.parse(uri) == null)
				continue;
			if (type == Type.Call && TelecomNumber.parse(uri) == null)
				continue;
			for (SupportedScheme scheme : schemes) {
				if (scheme.mType == type)
					return scheme;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SupportedScheme))
			return false;
		SupportedScheme other = (SupportedScheme) o;
		return mType == other.mType && Objects.equals(mValue, other.mValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mType, mValue);
	}

	@Override
	public String toString() {
		return mValue + " (" + mType + ")";
	}
}
