/*
 * Collects static helpers for the app's GUI layer on top of AndroidUtil. They size views from
 * display metrics, tint drawables, toggle addons and manifest components, write a contact through
 * one ContactsContract batch, build call names from event streams, read the themed EULA, handle
 * nonces and JWS payloads, and launch view or share intents. Most methods reach Android through
 * getContext, getApplicationContext and getResources, which this class inherits rather than
 * defines. ShareFileRequest is assembled with its nested Builder and consumed by shareFile, which
 * turns it into an ACTION_SEND intent wrapped in a chooser.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StyleRes;
import androidx.core.graphics.drawable.DrawableCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Location;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.theme.Theme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class Util extends AndroidUtil {

	/**
	 * Floor for the vertical dpi used when converting centimeters to pixels, so screens reporting
	 * a tiny ydpi still get usable row heights.
	 */
	private static final int MIN_DPI = 150;
	private static final Log LOG = new Log(Util.class);

	/**
	 * Creates a customized dialog title
	 *
	 * @param context Pass a Context to be used to create the TextView.
	 * @param title   String to display
	 * @return Returns a TextView formatted to be used as dialogs title
	 */
	public static TextView createDialogTitle(Context context, String title) {
		TextView titleView = ViewUtil.API.createTextView(context, R.attr.settingsTitleTextStyle);
		titleView.setBackgroundColor(Util.getColor(R.color.actionbar_background_color));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setTextColor(Color.WHITE);
		// Minimum width is two thirds of the screen width, e.g. 1080 px wide gives 720 px.
		titleView.setMinimumWidth(Util.getScreenWidth() * 2 / 3);
		titleView.setText(title);
		// Only top and bottom padding are replaced, so the horizontal padding from the style
		// attribute stays.
		int topBottomPadding = Units.dp(20);
		titleView.setPadding(titleView.getPaddingLeft(), topBottomPadding, titleView.getPaddingRight(), topBottomPadding);
		return titleView;
	}

	/**
	 * Gets hopefully nice row height that should look nice on most of devices
	 *
	 * @return height in pixels
	 */
	public static int getRowHeight() {
		// Starts from one centimeter in pixels and scales it down only on screens whose density is
		// below 1, e.g. ydpi 120 is clamped to 150, giving 59 px, and density 0.75 then yields 44
		// px.
		int pixHeight = getPixelsHeightByCentimeter(1);
		float density = AndroidUtil.getAndroidMetrics().getScreenDensity();
		if (density < 1) {
			return (int) (pixHeight * density);
		}
		return pixHeight;
	}

	/**
	 * Converts centimeters to inches (divide by 2.54) and multiplies by ydpi, truncating, e.g. 1
	 * cm at 400 ydpi gives 157 px; the clamp writes into the DisplayMetrics instance it received
	 * rather than a local copy.
	 */
	private static int getPixelsHeightByCentimeter(float cm) {
		DisplayMetrics dm = AndroidUtil.getAndroidMetrics().getDisplayMetrics();
		// clamp the reported vertical dpi to a minimum
		if (dm.ydpi < MIN_DPI)
			dm.ydpi = MIN_DPI;
		return (int) (cm / 2.54f * dm.ydpi);
	}

	/**
	 * Sets drawable color
	 *
	 * @param d     The drawable to be colored
	 * @param color the color to be used for coloring
	 */
	public static void setDrawableColor(Drawable d, int color) {
		// mutate() gives this drawable its own state so the filter does not spread to other
		// drawables loaded from the same resource; SRC_ATOP paints the color only where the
		// drawable is opaque, and null is ignored.
		if (d != null)
			d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	public static void showAppSettings() {
		Context ctx = getContext();
		// FLAG_ACTIVITY_NEW_TASK is needed because the context used here may not be an Activity.
		ctx.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setData(Uri.fromParts("package", ctx.getPackageName(), null)));
	}

	/**
	 * Matches the DialogInterface.OnClickListener signature so it can be passed as a method
	 * reference; both arguments are ignored.
	 */
	public static void showAppSettings(DialogInterface di, int which) {
		showAppSettings();
	}

	/**
	 * For each id, enables the first Addon whose id matches and is not yet enabled; unknown ids
	 * are skipped and a null list does nothing.
	 */
	public static void enableAddonsInList(List<String> addons) {
		if (addons == null)
			return;
		for (String addon : addons) {
			for (Addon value : Addon.values()) {
				if (Instance.Settings.isAddonEnabled(value))
					continue;
				if (addon.equals(Instance.Settings.getAddonId(value))) {
					Instance.Settings.setAddonEnabled(value, true);
					// Stops at the first match so one id enables at most one addon.
					break;
				}
			}
		}
	}

	public static boolean checkSystemFeature(String feature) {
		PackageManager pm = getContext().getPackageManager();
		return pm.hasSystemFeature(feature);
	}

	public static boolean isEmulator() {
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.startsWith("unknown")
				|| Build.MODEL.contains("google_sdk")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for x86")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
				|| "google_sdk".equals(Build.PRODUCT);
	}


	/**
	 * Finds a structured-name row whose display name equals firstName. If one exists, it updates
	 * that contact's custom-type phone rows; otherwise it inserts a new raw contact with the name
	 * and a custom phone. lastName is stored as the phone label, not as a name.
	 */
	public static void createCallThroughContact(String firstName, String lastName, String phone) {
		ContentResolver cr = getContext().getContentResolver();
		try (Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID},
				ContactsContract.CommonDataKinds.StructuredName.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " = ?",
				new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, firstName}, null)) {

			// The cursor is closed by try-with-resources on every path, including the exception
			// thrown below.
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();
			if (cursor != null && cursor.moveToFirst()) {
				int columnIndexContactId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
				// This RuntimeException is not caught below, so it reaches the caller.
				if (columnIndexContactId < 0)
					throw new RuntimeException("Contact id column not found!");

				String contactId = cursor.getString(columnIndexContactId);

				// The update only matches existing phone rows of TYPE_CUSTOM, so a contact without
				// one is left unchanged.
				ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
						.withSelection(ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND "
										+ ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ? AND "
										+ ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM,
								new String[]{contactId, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE})
						// operation for contact number
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, lastName)
						.build());
			} else {
				// No contact found!
				ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
						.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
						.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
						.build());

				// display and given names
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, firstName)
						.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
						.build());

				// operation for contact number
				ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
						.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
						.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, lastName)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
						.build());
			}

			// All operations are applied in one batch; RemoteException and
			// OperationApplicationException are only logged, and other exceptions propagate.
			cr.applyBatch(ContactsContract.AUTHORITY, ops);
			ops.clear();
		} catch (RemoteException | OperationApplicationException e) {
			LOG.error(e);
		}
	}


	/**
	 * Joins party display names with ", ", hiding the party marked "isMe" unless it is the only
	 * one. For example, [me, A, B] gives "A, B" and a lone [me] gives "me"; a null stream gives
	 * "".
	 */
	public static String getNameFromStream(EventStream stream) {
		StringBuilder buf = new StringBuilder();
		if (stream == null) {
			return buf.toString();
		}

		int partyCount = stream.getStreamPartyCount();
		for (int i = 0; i < partyCount; i++) {
			StreamParty party = stream.getStreamParty(i);
			// A party with no contactId triggers matching for the whole stream, once per such
			// party; the displayName already read from this party is still used.
			if (party.contactId == null) {
				Instance.Events.matchStreamParties(stream.key);
			}
			// hide myself
			if (partyCount <= 1 || !party.hasAttribute("isMe")) {
				if (buf.length() > 0) {
					buf.append(", ");
				}
				buf.append(party.displayName);
			}
		}
		return buf.toString();
	}

	public static String getUserName(RemoteUser user) {
		String userName = user.getDisplayName();
		// Falls back to the transport URI when the display name is null or empty.
		return TextUtils.isEmpty(userName) ? user.getTransportUri() : userName;
	}

	public static String getDomainFromUri(String uri) {
		if (uri == null)
			return null;

		String domain = Uri.parse(uri).getAuthority();
		if (TextUtils.isEmpty(domain))
			return uri;
		if (domain.startsWith("www."))
			return domain.substring(4);

		return domain;
	}


	/**
	 * Reads the theme's "eula" html resource and joins its lines with '\n', with no trailing
	 * newline. It returns null when the resource is missing, empty or unreadable. Decoding uses
	 * the platform default charset.
	 */
	public static String getEulaFromTheme() {
		InputStream inputStream = Theme.instance().open("eula", "html");
		if (inputStream == null)
			return null;

		StringBuilder eulaBuilder = new StringBuilder();
		String eulaLine = null;
		try (BufferedReader reader =
					 new BufferedReader(new InputStreamReader(inputStream))) {
			eulaLine = reader.readLine();
			// An empty resource yields null rather than an empty string.
			if (eulaLine == null) {
				return null;
			}
			while (eulaLine != null) {
				eulaBuilder.append(eulaLine);
				eulaLine = reader.readLine();
				// The separator is added only when another line follows, so the result never ends
				// with '\n'.
				if (eulaLine != null) {
					eulaBuilder.append('\n');
				}
			}
		} catch (IOException e) {
			LOG.error(e);
			return null;
		}
		return eulaBuilder.toString();
	}

	/**
	 * Both Bluetooth routes share one label; any other value logs a failure and returns the
	 * "unknown" string. A null route throws NullPointerException in the switch.
	 */
	public static String getAudioRouteName(AudioRoute route) {
		final int res;
		switch (route) {
			case Headset:
				res = R.string.headset;
				break;
			case BluetoothSCO:
			case BluetoothA2DP:
				res = R.string.bluetooth;
				break;
			case Speaker:
				res = R.string.speaker;
				break;
			case Receiver:
				res = R.string.receiver;
				break;
			default:
				res = R.string.unknown;
				LOG.fail("Unknown AudioRoute");
				break;
		}
		return getResources().getString(res);
	}

	/**
	 * Sets the color of the cursor in the EditText
	 * <p>
	 * getTextCursorDrawable is present only in the newer versions
	 * <p>
	 * Therefore:
	 * - on versions newer than Android P use existing method
	 * - on older versions tint the drawable from styles
	 *
	 * @param text         text element to restyle
	 * @param color        color to apply
	 * @param textCursorId id of the (custom) style
	 *                     -1 means keep the current style
	 */
	public static void setEditTextCursorColor(EditText text, int color, @StyleRes int textCursorId) {
		// On Android Q and later, the live cursor drawable of the view is tinted. Earlier versions
		// read textCursorDrawable from the given style and tint that drawable, and -1 skips this.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			DrawableCompat.setTint(text.getTextCursorDrawable(), color);
		else {
			if (textCursorId != -1) {
				final TypedArray attributes = text.getContext().getTheme().obtainStyledAttributes(textCursorId,
						new int[]{android.R.attr.textCursorDrawable});
				try {
					final Drawable cursor = attributes.getDrawable(0);
					DrawableCompat.setTint(cursor, color);
				} finally {
					// The TypedArray is recycled in finally so it is returned even if reading or
					// tinting throws.
					if (attributes != null)
						attributes.recycle();
				}
			}
		}
	}

	/**
	 * activity is a class name used with this app's package; the overloads all funnel into the
	 * ComponentName version.
	 */
	public static void enableComponent(String activity, boolean enabled) {
		enableComponent(new ComponentName(getApplicationContext(), activity), enabled);
	}

	public static void enableComponent(Class aClass, boolean enabled) {
		enableComponent(new ComponentName(getApplicationContext(), aClass), enabled);
	}

	public static void enableComponent(ComponentName componentName, boolean enabled) {
		PackageManager pm = getApplicationContext().getPackageManager();
		// DONT_KILL_APP applies the enabled state without stopping the running process.
		pm.setComponentEnabledSetting(componentName, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * Covers the whole text, from 0 to its length, with one span carrying the application's
	 * default font.
	 */
	public static SpannableString getFontSpannableString(final String text) {
		final Typeface faceObject = Application.instance().getDefaultFont();
		final SpannableString spanString = new SpannableString(text);
		SoftphoneTypefaceSpan typeSpan = new SoftphoneTypefaceSpan("", faceObject);
		spanString.setSpan(typeSpan, 0, spanString.length(), 0);
		return spanString;
	}

	public static List<SpannableString> toSpannableStrings(final Collection<String> items) {
		// The result keeps the collection's iteration order, one span string per item.
		return items.stream().map(Util::getFontSpannableString).collect(Collectors.toList());
	}

	public static List<SpannableString> toSpannableStrings(final String... items) {
		return toSpannableStrings(Arrays.asList(items));
	}

	/**
	 * Treats accessibility being on together with touch exploration as screen reader use; a
	 * missing manager counts as disabled.
	 */
	public static boolean isTalkBackEnabled() {
		final AccessibilityManager am = (AccessibilityManager) Util.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (am == null)
			return false;
		return am.isEnabled() && am.isTouchExplorationEnabled();
	}

	public static boolean isNightModeActive() {
		// Masks the night bits out of uiMode and compares them with UI_MODE_NIGHT_YES, so
		// "undefined" counts as not night.
		return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/**
	 * Returns 16 fresh random bytes (128 bits) from a new SecureRandom on each call.
	 */
	public static byte[] generateNonce() {
		final byte[] nonce = new byte[16];
		final SecureRandom rnd = new SecureRandom();
		rnd.nextBytes(nonce);
		return nonce;
	}

	/**
	 * Splits on literal dots and requires exactly three segments, returning only the middle
	 * segment decoded from Base64. For example, "h.p.s" decodes "p". Trailing empty segments are
	 * dropped by split, so "a.b.c." still counts as three.
	 */
	public static String decodeJws(final String jws) {
		if (jws == null)
			return null;

		final String[] parts = jws.split("\\.");
		if (parts.length != 3)
			return null;

		return new String(Base64.decode(parts[1], Base64.DEFAULT));
	}

	public static boolean areNoncesEqual(final byte[] nonce, final String nonceB64) {
		// Decodes the Base64 text and compares raw bytes, so a nonce from generateNonce matches
		// its own Base64 encoding.
		return Arrays.equals(nonce, Base64.decode(nonceB64, Base64.DEFAULT));
	}

	public static void openUrl(final Context context, final String url) {
		openUrl(context, Uri.parse(url));
	}

	public static void openUrl(final Context context, final Uri url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, url);
		// The intent is started only when some activity resolves it; otherwise a short error toast
		// is shown.
		if (isCallableIntent(intent)) {
			// setFlags replaces all flags with NEW_TASK, which a non-Activity context requires.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else
			Toast.makeText(context, context.getString(R.string.error_loading_app), Toast.LENGTH_SHORT).show();
	}

	public static boolean isCallableIntent(final Intent intent) {
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the same
		// set startActivity uses.
		return !getApplicationContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Holds the share parameters. Absent scalars come back as empty Optionals and absent lists as
	 * new empty lists, so readers never get null. The lists are kept by reference exactly as
	 * passed.
	 */
	public static class ShareFileRequest {
		private final String mTitle;
		private final String mMimeType;
		private final String mSubject;
		private final List<String> mEmails;
		private final List<Intent> mIntents;
		private final Uri mUri;
		private final String mExtra;

		public ShareFileRequest(
				final String thTitle,
				final String aMimeType,
				final String aSubject,
				final List<String> aEmails,
				final List<Intent> intents,
				final Uri thUri,
				final String anExtra) {

			mTitle = thTitle;
			mMimeType = aMimeType;
			mSubject = aSubject;
			mEmails = aEmails;
			mIntents = intents;
			mUri = thUri;
			mExtra = anExtra;
		}

		public Optional<String> getTitle() {
			return Optional.ofNullable(mTitle);
		}

		public Optional<String> getMimeType() {
			return Optional.ofNullable(mMimeType);
		}

		public Optional<String> getSubject() {
			return Optional.ofNullable(mSubject);
		}

		public List<String> getEmails() {
			return mEmails == null ? new ArrayList<>() : mEmails;
		}
		public String[] getEmailsArray() {
			return getEmails().toArray(new String[0]);
		}

		public List<Intent> getIntents() {
			return mIntents == null ? new ArrayList<>() : mIntents;
		}

		public Intent[] getIntentsArray() {
			return getIntents().toArray(new Intent[0]);
		}

		public Optional<Uri> getUri() {
			return Optional.ofNullable(mUri);
		}

		public Optional<String> getExtra() {
			return Optional.ofNullable(mExtra);
		}

		/**
		 * Fields left unset stay null, which the request's getters map to empty values; every
		 * build() call passes the same list references.
		 */
		public static class Builder {
			private String mTitle;
			private String mMimeType;
			private String mSubject;
			private List<String> mEmails;
			private List<Intent> mIntents;
			private Uri mUri;
			private String mExtra;

			public Builder setTitle(final String aTitle) {
				this.mTitle = aTitle;
				return this;
			}

			public Builder setMimeType(final String mMimeType) {
				this.mMimeType = mMimeType;
				return this;
			}

			public Builder setSubject(final String mSubject) {
				this.mSubject = mSubject;
				return this;
			}

			public Builder setEmails(final List<String> mEmails) {
				this.mEmails = mEmails;
				return this;
			}

			public Builder setIntents(final List<Intent> mIntents) {
				this.mIntents = mIntents;
				return this;
			}

			public Builder setUri(final Uri mUri) {
				this.mUri = mUri;
				return this;
			}

			public Builder setExtra(final String aExtra) {
				this.mExtra = aExtra;
				return this;
			}

			public ShareFileRequest build() {
				return new ShareFileRequest(mTitle, mMimeType, mSubject, mEmails, mIntents, mUri, mExtra);
			}
		}
	}

	/**
	 * Shares a file using the standard android interface
	 */
	public static void shareFile(final Activity context, final ShareFileRequest request) {
		// Builds ACTION_SEND in this order: type, emails, subject, stream, then text. It then
		// wraps the intent in ACTION_CHOOSER with an optional title and fixed initial choices.
		// Null arguments fail fast.
		Objects.requireNonNull(context, "activity is null");
		Objects.requireNonNull(request, "request is null");

		final Intent i = new Intent(Intent.ACTION_SEND);

		request.getMimeType().ifPresent(i::setType);

		final String[] mailsList = request.getEmailsArray();
		// EXTRA_EMAIL is added only when at least one address was given.
		if (mailsList.length > 0)
			i.putExtra(Intent.EXTRA_EMAIL, mailsList);

		request.getSubject().ifPresent(s -> i.putExtra(Intent.EXTRA_SUBJECT, s));

		request.getUri().ifPresent(uri -> {
			i.putExtra(Intent.EXTRA_STREAM, uri);
			// setFlags overwrites the intent's flags with the read grant, which is the only flag
			// the send intent carries.
			i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// Grant explicit read permissions to all matching applications to read the file
			final List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		});

		request.getExtra().ifPresent(extra -> i.putExtra(Intent.EXTRA_TEXT, extra.toString()));

		final Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);

		// Title
		request.getTitle().ifPresent(title -> chooserIntent.putExtra(Intent.EXTRA_TITLE, title));

		// Extra intents (fixed options)
		final Intent[] intentArray = request.getIntentsArray();
		if (intentArray.length > 0) {
			// These intents appear in the chooser as fixed options alongside the resolved targets.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
		}

		context.startActivity(chooserIntent);
	}

	public static boolean isWebViewAvailable() {
		return getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
	}

	/**
	 * Calendar days run from SUNDAY=1 to SATURDAY=7, and the modulo keeps results in 0..6. For
	 * example, a MONDAY start gives [2,3,4,5,6,0,1] and a SUNDAY start gives [1,2,3,4,5,6,0], so
	 * SATURDAY appears as 0.
	 */
	public static int[] getOrderedDaysOfWeek() {
		Calendar cal = Calendar.getInstance();
		int firstDayOfWeek = cal.getFirstDayOfWeek();
		int[] orderedDays = new int[7];
		for (int i = 0; i < 7; i++) {
			orderedDays[i] = (firstDayOfWeek + i) % 7;
		}
		return orderedDays;
	}

	public static int getApplicationVersionCode(Context context) {
		// The whitelabel offset defaults to 0 and is added to the package's versionCode, e.g.
		// offset 1000 with versionCode 42 gives 1042.
		int wlVersionCodeOffset = (Integer) WhitelabelUtil.getResValue(context, WhitelabelSchema.versionCodeOffset, 0);
		try {
			return wlVersionCodeOffset + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package cannot be found, the failure is logged and 0 is returned
			// without the offset.
			LOG.fail(new Location().up(),"Can't find my own package: %s", e);
		}
		return 0;
	}
}
