/*
 * Keeps a peer address whose resolved details (country data, E.164 form, regional prefix, display
 * text) come from native methods, while set() stores the input's leading and trailing
 * bidirectional markers on the Java side. getHumanReadable() then wraps the native display text in
 * those saved markers.
 */
package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Util;

import java.util.Objects;

/**
 * The PeerAddress which has useful read-only properties.
 */
public final class ResolvedPeerAddress extends PeerAddress
{
	private String mBidiStart;
	private String mBidiEnd;

	@JNI
	public ResolvedPeerAddress() { }

	public ResolvedPeerAddress(String address)
	{
		super(address);
	}

	@Override
	public void set(String address) {

		// A null result from either marker lookup becomes an empty string, so after set() the
		// concatenation in getHumanReadable never inserts the text "null".
		mBidiStart = Objects.requireNonNullElse(Util.getStartingBidirectionalMarkers(address), "");
		mBidiEnd = Objects.requireNonNullElse(Util.getEndingBidirectionalMarkers(address), "");

		setRaw(address);
	}

	public String getHumanReadable() {
		return mBidiStart + getHumanReadableRaw() + mBidiEnd;
	}

	@JNI public native String getCountryCode();

	@JNI public native String getCountryIso2();

	@JNI public native String getCountryOlympicCode();

	@JNI public native String getCountryTitle();

	@JNI public native String getE164();

	@JNI public native String getRegionalPrefix();

	@JNI private native String getHumanReadableRaw();

	@JNI public native boolean isCountryResolved();

    @JNI private native void setRaw(String s);

}
