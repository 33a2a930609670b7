package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * A class that represents a remote party.
 */
public final class RemoteUser extends Pointer
{
	/**
	 * Initializes a new instance of the class
	 */
	public RemoteUser()
	{
		// Allocates a fresh native object. The private Void constructor does not, so wrappers for
		// existing native objects never reach this call. Every accessor below is native and works
		// on that backing object, not on Java fields.
		construct();
	}

	/**
	 * To construct JAVA objects using constructors for already existing C++ objects.
	 */
	@JNI
	private RemoteUser(Void dummy) { }

	/**
	 * Remove attribute of passed name from the attributes.
	 * @param name  attribute name
	 */
	public void removeAttribute(String name)
	{
		// Removal is only expressed as a null value passed to the native setter. Any change in how
		// setAttribute treats null also changes this method.
		setAttribute(name, null);
	}

	/**
	 * Bound through JNI and private, so only the public constructor reaches it.
	 */
	@JNI
	private native void construct();

	/**
	 * Copy as a new object.
	 *
	 * @return The copy.
	 */
	@JNI
	public native RemoteUser copyAsNew();

	/**
	 * Get an attribute.
	 *
	 * @param name Name of the attribute to get.
	 * @return value of the attribute
	 */
	@JNI
	public native String getAttribute(String name);

	/**
	 * Get URI of the buddy in the buddy list.
	 *
	 * @return The buddy URI.
	 */
	@JNI
	public native String getBuddyUri();

	/**
	 * Get the ID of the associated contact.
	 *
	 * @return The contact ID.
	 */
	@JNI
	public native ContactId getContactId();

	/**
	 * Get the label of the associated contact.
	 *
	 * @return The contact label.
	 */
	@JNI
	public native String getContactLabel();

	/**
	 * Get the delivery status.
	 *
	 * @return The delivery status.
	 */
	@JNI
	public native int getDeliveryStatus();

	/**
	 * Gets the display name of the remote user.
	 *
	 * @return The display name of the user.
	 */
	@JNI
	public native String getDisplayName();

	/**
	 * Holds the optional external ID of the remote end.
	 *
	 * @return The external ID
	 */
	@JNI
	public native String getExternalId();

	/**
	 * Holds a URI independent of transport.
	 * See also {@link #getTransportUri}.
	 *
	 * @return The generic uri
	 */
	@JNI
	public native String getGenericUri();

	/**
	 * Get the original transport URI.
	 * See also {@link #getTransportUri}.
	 *
	 * @return The original URI.
	 */
	@JNI
	public native String getOriginalTransportUri();

	/**
	 * Get the quick dial record id.
	 *
	 * @return The quick dial record id.
	 */
	@JNI
	public native String getQuickDialRecordId();

	/**
	 * Returns the time at which the message was delivered.
	 *
	 * @return The delivered {@link Timestamp}.
	 */
	@JNI
	public native Timestamp getTimeDelivered();

	/**
	 * Returns the time at which the message was read.
	 *
	 * @return The read {@link Timestamp}.
	 */
	@JNI
	public native Timestamp getTimeRead();

	/**
	 * Returns the time at which the message was sent.
	 *
	 * @return The sent {@link Timestamp}
	 */
	@JNI
	public native Timestamp getTimeSent();

	/**
	 * Holds the transport identification URI of the remote end.
	 *
	 * @return The transport identification URI.
	 */
	@JNI
	public native String getTransportUri();

	/**
	 * Sets an attribute.
	 *
	 * @param name  Name of the attribute to set.
	 * @param value Value of the attribute to set.
	 */
	@JNI
	public native void setAttribute(String name, String value);

	/**
	 * Sets the buddy URI.
	 *
	 * @param buddyUri The buddy uri.
	 */
	@JNI
	public native void setBuddyUri(String buddyUri);

	/**
	 * Sets the contact id.
	 *
	 * @param contactId of the associated contact.
	 */
	@JNI
	public native void setContactId(ContactId contactId);

	/**
	 * Sets the label of the associated contact.
	 *
	 * @param contactLabel label of the contact.
	 */
	@JNI
	public native void setContactLabel(String contactLabel);

	/**
	 * Set the delivery status.
	 *
	 * @param deliveryStatus The delivery status.
	 */
	@JNI
	public native void setDeliveryStatus(int deliveryStatus);

	/**
	 * Sets display name.
	 *
	 * @param displayName The display name.
	 */
	@JNI
	public native void setDisplayName(String displayName);

	/**
	 * Sets the external ID.
	 *
	 * @param externalId The external ID.
	 */
	@JNI
	public native void setExternalId(String externalId);

	/**
	 * Sets the generic URI.
	 *
	 * @param genericUri The generic URI.
	 */
	@JNI
	public native void setGenericUri(String genericUri);

	/**
	 * Sets the quick dial record id.
	 *
	 * @param quickDialRecordId The quick dial record id.
	 */
	@JNI
	public native void setQuickDialRecordId(String quickDialRecordId);

	/**
	 * Sets the time at which the message was delivered.
	 *
	 * @param timeDelivered A {@link Timestamp}
	 */
	@JNI
	public native void setTimeDelivered(Timestamp timeDelivered);

	/**
	 * Sets the time at which the message was read.
	 *
	 * @param timeRead A {@link Timestamp}
	 */
	@JNI
	public native void setTimeRead(Timestamp timeRead);

	/**
	 * Sets the time at which the message was sent.
	 *
	 * @param timeSent A {@link Timestamp}
	 */
	@JNI
	public native void setTimeSent(Timestamp timeSent);

	/**
	 * Sets the transport URI of the remote end.
	 *
	 * @param transportUri The transport URI.
	 */
	@JNI
	public native void setTransportUri(String transportUri);

	/**
	 * Converts to {@link StreamParty}
	 *
	 * @return A {@link StreamParty}.
	 */
	@JNI
	public native StreamParty toStreamParty();

	/**
	 * Class containing various attributes that can be attached to a remote user.
	 */
	public static class Attributes
	{
	}
}
