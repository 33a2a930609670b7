/*
 * A runtime service that loads the supported URI schemes from an XML resource once, when the
 * service is created, and answers lookups against them. onServiceCreated parses the resource, logs
 * the values, and fills both a flat list and a map grouped by scheme type. If parsing throws, the
 * failure is logged and both stay empty, so every lookup finds nothing. tryResolveUri matches a
 * Uri's scheme against the list; when several entries share that scheme string, it hands them to
 * SupportedScheme.tryDetectSupportedScheme. getDeeplinkIntent builds a VIEW intent for
 * RouterActivity that carries a Uri into the routing path.
 */
package cz.dorvezo.deeplink;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.internal.ServiceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeeplinkServiceImpl extends ServiceManager.RuntimeService<Application.Service> implements DeeplinkService {

	private static final Log LOG = new Log(DeeplinkServiceImpl.class);

	/**
	 * The flat list keeps resource order, which the findFirst lookups depend on.
	 */
	private final List<SupportedScheme> mSupportedSchemes;
	/**
	 * Filled once. It holds keys only for the types that actually occur in the resource.
	 */
	private final Map<SupportedScheme.Type, Set<SupportedScheme>> mMappedSupportedSchemes;

	public DeeplinkServiceImpl() {
		mSupportedSchemes = new ArrayList<>();
		mMappedSupportedSchemes = new HashMap<>();
	}

	@Override
	public void onServiceCreated() {
		try {
			List<SupportedScheme> parsedSchemes = parseSupportedSchemes(
					DeeplinkServiceImpl.this,
					R.xml.supported_schemes
			);

			StringBuilder builder = new StringBuilder();
			for (SupportedScheme scheme : parsedSchemes) {
				builder.append(scheme.getValue()).append(", ");
			}
			LOG.info("Router supports: %s", builder.toString());

			// Both collections are filled only after parsing has returned completely. A parse that
			// throws partway therefore adds nothing.
			mSupportedSchemes.addAll(parsedSchemes);
			mMappedSupportedSchemes.putAll(
					parsedSchemes
							.stream()
							.collect(Collectors.groupingBy(
									SupportedScheme::getType,
									Collectors.toSet()
							))
			);
		} catch (IllegalArgumentException e) {
			LOG.fail("Failed to parse supported schemes, reason: %s", e);
		}
	}

	@Override
	public Map<SupportedScheme.Type, Set<SupportedScheme>> getSupportedSchemes() {
		// A type missing from the resource gives null from this map's get, whereas
		// getSupportedSchemes(type) gives an empty set.
		return Collections.unmodifiableMap(mMappedSupportedSchemes);
	}

	@Override
	public Intent getDeeplinkIntent(final Uri uri) {
		return new Intent(DeeplinkServiceImpl.this, RouterActivity.class)
				.setAction(Intent.ACTION_VIEW)
				.setData(uri)
				.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
	}

	@Override
	public Set<SupportedScheme> getSupportedSchemes(final SupportedScheme.Type type) {
		// The result is rebuilt from the list on every call, so each call returns a new set.
		return mSupportedSchemes
				.stream()
				.filter(scheme -> scheme.getType() == type)
				.collect(Collectors.toSet());
	}

	@Override
	public SupportedScheme getAnySupportedScheme(final SupportedScheme.Type type) {
		// Returns the first scheme of that type in resource order, or null when none was parsed.
		return mSupportedSchemes
				.stream()
				.filter(scheme -> scheme.getType() == type)
				.findFirst()
				.orElse(null);
	}

	@Override
	public SupportedScheme tryResolveUri(final Uri uri) {
		// The match is exact and case-sensitive. Resource values are limited to lowercase
		// characters, so an uppercase scheme finds nothing. A Uri with no scheme also matches
		// nothing.
		Set<SupportedScheme> matchedSchemes = mSupportedSchemes
				.stream()
				.filter(supportedScheme -> supportedScheme.getValue().equals(uri.getScheme()))
				.collect(Collectors.toSet());

		SupportedScheme result;
		// No match returns null. Exactly one match is returned as is. Two entries with the same
		// value but different types go to tryDetectSupportedScheme, which decides between them or
		// returns null.
		switch (matchedSchemes.size()) {
			case 0:
				LOG.error("Can't find any supported scheme for uri : %s", uri);
				result = null;
				break;
			case 1:
				result = matchedSchemes
						.stream()
						.findFirst()
						.get();
				break;
			default:
				LOG.warning("Found equal schemes (%s) with different use cases, trying to detect actual one for uri : %s",
						uri.getScheme(), uri);

				result = SupportedScheme.tryDetectSupportedScheme(matchedSchemes, uri);
				if (result == null) {
					LOG.error("Can't detect uri use case due to scheme clash, scheme : %s; uri : %s",
							uri.getScheme(), uri);
				}
		}

		return result;
	}

	/**
	 * Walks the pull parser one event at a time. The schemes tag may appear at most once, but
	 * nothing requires it. Each scheme tag may carry only type and value attributes, and both must
	 * be present. Any other tag or attribute is rejected. Pull-parser and IO failures are rethrown
	 * as IllegalArgumentException, so callers have only one exception type to catch. The parser is
	 * closed in finally on every path.
	 */
	private static List<SupportedScheme> parseSupportedSchemes(
			final Context context,
			final int xmlResource
	) throws IllegalArgumentException {

		XmlResourceParser parser = null;
		try {
			parser = context.getResources().getXml(xmlResource);

			List<SupportedScheme> schemes = new ArrayList<>();
			boolean rootTag = false;
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					switch (parser.getName()) {
						case "schemes":
							if (rootTag) {
								throw new IllegalArgumentException("Multiple schemes tags");
							}
							rootTag = true;
							break;
						case "scheme":
							SupportedScheme.Type type = null;
							String value = null;

							for (int i = 0; i < parser.getAttributeCount(); i++) {
								switch (parser.getAttributeName(i)) {
									case "type":
										type = SupportedScheme.Type.parse(parser.getAttributeValue(i));
										break;
									case "value":
										value = parser.getAttributeValue(i);
										// The value may use only lowercase letters, digits, dot,
										// underscore and hyphen. For example, "my-app" passes but
										// "My+App" throws.
										if (!value.matches("([a-z0-9._-]+)")) {
											throw new IllegalArgumentException("Malformed value " + value);
										}

										break;
									default:
										throw new IllegalArgumentException(
												"Unexpected argument "
														+ parser.getAttributeName(i)
										);
								}
							}

							// This also fires when Type.parse yields null for a type string it
							// does not know.
							if (type == null) {
								throw new IllegalArgumentException("Missing type attribute");
							}

							if (value == null) {
								throw new IllegalArgumentException("Missing value attribute");
							}

							schemes.add(new SupportedScheme(type, value));
							break;
						default:
							throw new IllegalArgumentException("Unexpected tag " + parser.getName());
					}
				}
				// The parser is advanced after every event, including a start tag that was just
				// handled, so no event is read twice.
				parser.next();
			}

			return schemes;
		} catch (XmlPullParserException | IOException e) {
			throw new IllegalArgumentException(e);
		} finally {
			if (parser != null) {
				parser.close();
			}
		}
	}
}
