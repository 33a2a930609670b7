package cz.dorvezo.deeplink.entity;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * A number handed to the app by a link or a dial intent: either the number itself or the uri of
 * a contacts-provider entry that holds it.
 */
public final class TelecomNumber implements Parcelable {

	private final String mNumber;
	private final Uri mContactUri;

	private TelecomNumber(String number, Uri contactUri) {
		mNumber = number;
		mContactUri = contactUri;
	}

	/**
	 * Reads the number from a dial or view uri: {@code tel:123}, {@code <scheme>:123?dialAction=x},
	 * {@code <scheme>://123}, or a {@code content:} contact uri.
	 *
	 * @return null when the uri holds no number.
	 */
	public static TelecomNumber parse(Uri uri) {
		if (uri == null || uri.getScheme() == null)
			return null;
		if ("content".equalsIgnoreCase(uri.getScheme()))
			return new TelecomNumber(null, uri);

		String number = uri.getSchemeSpecificPart();
		if (number == null)
			return null;
		if (number.startsWith("//"))
			number = number.substring(2);
		int end = number.indexOf('?');
		if (end >= 0)
			number = number.substring(0, end);
		// tel: parameters (;phone-context=..., ;ext=...) are not part of what is dialled
		if ("tel".equalsIgnoreCase(uri.getScheme())) {
			end = number.indexOf(';');
			if (end >= 0)
				number = number.substring(0, end);
		}
		number = number.trim();
		if (TextUtils.isEmpty(number))
			return null;
		return new TelecomNumber(number, null);
	}

	/**
	 * @return the given number as it is (an empty number for an empty text), null for null.
	 */
	public static TelecomNumber parse(String number) {
		if (number == null)
			return null;
		return new TelecomNumber(number.trim(), null);
	}

	/**
	 * @return whether this refers to a contacts-provider entry rather than holding the number.
	 */
	public boolean isFromContacts() {
		return mContactUri != null;
	}

	/**
	 * @return the contacts-provider uri, null when this holds the number.
	 */
	public Uri getContactUri() {
		return mContactUri;
	}

	/**
	 * @return the number, or the contact uri when this refers to a contact.
	 */
	@Override
	public String toString() {
		return mNumber != null ? mNumber : String.valueOf(mContactUri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mNumber);
		dest.writeParcelable(mContactUri, flags);
	}

	public static final Creator<TelecomNumber> CREATOR = new Creator<TelecomNumber>() {
		@Override
		public TelecomNumber createFromParcel(Parcel source) {
			String number = source.readString();
			Uri contactUri = source.readParcelable(Uri.class.getClassLoader());
			return new TelecomNumber(number, contactUri);
		}

		@Override
		public TelecomNumber[] newArray(int size) {
			return new TelecomNumber[size];
		}
	};
}
