package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.CloudUsername;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Objects;

/**
 * A class representing one member of a conversation.
 */
public class StreamParty
{
	/**
	 * Match type: buddies.
	 *
	 * <p>type: string
	 */
	public static final String BUDDIES = "buddies";

	/**
	 * Match type: contacts.
	 *
	 * <p>type: string
	 */
	public static final String CONTACTS = "contacts";

	/**
	 * Match type: display name.
	 *
	 * <p>type: string.
	 */
	public static final String DISPLAY_NAME = "displayName";

	/**
	 * Match type: quick dial.
	 *
	 * <p>type: string
	 */
	public static final String QUICK_DIAL = "qd";

	/**
	 * Match type: smart contacts.
	 *
	 * <p>type: string
	 */
	public static final String SMART_CONTACTS = "smartContacts";

	/**
	 * Match type: undefined.
	 *
	 * <p>type: string
	 */
	public static final String UNDEFINED = "undefined";

	/**
	 * Holds a URI independent of transport.
	 * <p>type: string
	 */
	@JNI public String genericUri = null;

	/**
	 * @param currentTransportUri current Transport URI of the given stream party
	 */
	public StreamParty(String currentTransportUri)
	{
		this.currentTransportUri = currentTransportUri;
		// The display name starts as the transport URI. So a party built from a non-null URI has a
		// non-null DISPLAY_NAME match result.
		displayName = currentTransportUri;
	}

	/**
	 * @param cloudUsername cloud username to be turned into stream party
	 */
	public StreamParty(CloudUsername cloudUsername)
	{
		this.cloudUsername = cloudUsername;
		// A null cloudUsername leaves both fields null. Otherwise the display name is the username
		// string.
		displayName = cloudUsername != null ? cloudUsername.cloudUsername : null;
	}

	@JNI
	public StreamParty() { }

	// Compares the two match types based on their position in the match order.
	// If one is undefined or has no result, it selects the other one.
	// Otherwise it selects the one earlier in the match order.
	private String resolveMatchPriority(String matchA, String matchB)
	{
		// If both are undefined, we can immediately return undefined for this match
		if (matchA.equals(UNDEFINED) && matchB.equals(UNDEFINED)) return UNDEFINED;

		// A lower index means higher precedence. A match type that is not in this array keeps a
		// null order below.
		String[] matchOrder = getMatchOrder();

		Integer orderA = null, orderB = null;

		// Find the match order for the two match types
		for (int i = 0; i < matchOrder.length; i++)
		{
			// record the order of the match if it's not found yet
			if (orderA == null && matchA.equals(matchOrder[i]))
				orderA = i;

			// record the order of the match if it's not found yet
			if (orderB == null && matchB.equals(matchOrder[i]))
				orderB = i;
		}

		// Results are fetched for both sides before the orders are compared. For SMART_CONTACTS,
		// this runs a smart-contact lookup each time.
		Object matchResultA = getMatchResult(matchA);
		Object matchResultB = getMatchResult(matchB);

		// UNDEFINED has no case in getMatchResult, so its result is always null. It is returned
		// only from this branch.
		if ((orderA == null && orderB == null) || (matchResultA == null && matchResultB == null))
		{
			return UNDEFINED;
		}

		// At this point we have at least one defined type of match
		if (orderA == null) return matchB;
		// A is checked first. If A lacks an order or a result, B is returned without B's own order
		// or result being checked.
		if (matchResultA == null) return matchB;
		if (orderB == null) return matchA;
		if (matchResultB == null) return matchA;

		// At this point we know both matches are defined and supported, so the tie breaking rule:
		// if they're of the same order 'matchB' is preferred over the 'matchA'.
		return orderA >= orderB ? matchB : matchA;
	}

	// Returns the value backing the given match type, or null if there is no result for the match
	private Object getMatchResult(String match)
	{
		switch (match)
		{
			case DISPLAY_NAME:
			{
				return this.displayName;
			}
			case BUDDIES:
			{
				return this.buddyUri;
			}
			case CONTACTS:
			{
				return this.contactId;
			}
			case SMART_CONTACTS:
			{
				// A smart-contact match needs a current transport URI that the lookup finds. The
				// result is then contactId, which may still be null.
				return getCurrentTransportUri() != null && Instance.Contacts.Smart.find(getCurrentTransportUri()) != null
					? this.contactId
					: null;
			}
			case QUICK_DIAL:
			{
				return this.quickDialRecordId;
			}
			default:
			{
				return null;
			}
		}
	}

	/**
	 * Determine which method of matching applies
	 * to the StreamParty for the given remote uri.
	 * @param uri  URI to look for
	 * @return the resolved match type
	 */
	public String resolveContactPriority(String uri)
	{
		// The StreamParty returned by match is not used. The priority below is read from this
		// object's own fields.
		match(uri);
		// Only these three types compete here. DISPLAY_NAME and BUDDIES never decide the contact
		// priority.
		String[] matches = new String[] {CONTACTS, SMART_CONTACTS, QUICK_DIAL};

		// Example: with only quickDialRecordId set, the CONTACTS and SMART_CONTACTS steps stay
		// UNDEFINED. The last step then yields QUICK_DIAL, provided QUICK_DIAL is in the match
		// order.
		String lowestMatch = UNDEFINED;
		for (String match : matches)
		{
			lowestMatch = resolveMatchPriority(lowestMatch, match);
		}

		return lowestMatch;
	}

	/**
	 * Get the current transport URI.
	 * @return URI or null
	 */
	@JNI
	public native String getCurrentTransportUri();

	/** @return the transport URI as set, before any normalisation; null if none */
	public String getCurrentOriginalTransportUri() { return currentTransportUri; }

	public void setCurrentTransportUri(String uri) { currentTransportUri = uri; }

	/**
	 * Compare if StreamParty representation refer the same object.
	 *
	 * @param obj  StreamParty to be compared with
	 * @return {@code true} if they do, {@code false} otherwise.
	 */
	@Override
	@JNI
	public boolean equals(Object obj)
	{
		// Identity is genericUri alone. Two parties whose genericUri is null are equal whatever
		// their other fields.
		if (obj instanceof StreamParty)
		{
			StreamParty streamParty = (StreamParty) obj;
			return Objects.equals(streamParty.genericUri, this.genericUri);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Computes hash code of the object by using genericUri
	 *
	 * @return hash code
	 */
	@Override
	@JNI
	public int hashCode()
	{
		// Must stay in step with equals. A null genericUri hashes to 0, matching the
		// null-equals-null rule.
		return this.genericUri == null ? 0 : this.genericUri.hashCode();
	}

	/**
	 * Finds a {@link StreamParty} matching the given URI.
	 *
	 * @param sipURI  of the new {@link StreamParty}
	 * @return derived StreamParty
	 */
	@JNI
	public native StreamParty match(String sipURI);

	/**
	 * Convert a {@link StreamParty} to a {@link RemoteUser}.
	 *
	 * @return Created remote user.
	 */
	@JNI
	public native RemoteUser toRemoteUser();


	/**
	 * Get a list of match types in their order of precedence.
	 * @return String array of match types
	 */
	@JNI
	private static native String[] getMatchOrder();

	/**
	 * Get an attribute.
	 * @param name Name of the attribute to get.
	 * @return value
	 */
	public String getAttribute(String name)
	{
		// The map stays null until the first setAttribute unless assigned directly, so null means
		// no attributes.
		if (attributes == null) return null;

		return attributes.get(name);
	}

	/**
	 * Checks if the attribute is present.
	 * @param name of the attribute to get
	 * @return true if the attribute is present for this stream party
	 */
	public boolean hasAttribute(String name)
	{
		// A name stored with a null value counts as absent, since HashMap.get returns null for it
		// too.
		return getAttribute(name) != null;
	}

	/**
	 * Sets an attribute.
	 * @param name Name of the attribute to set.
	 * @param value Value of the attribute to set.
	 */
	public void setAttribute(String name, String value)
	{
		if (attributes == null) attributes = new HashMap<>();
		attributes.put(name, value);
	}

	/**
	 * Get the rights of this StreamParty.
	 * @return Rights, or null if not set.
	 */
	public Rights getRights()
	{
		String flags = getAttribute(Attributes.RIGHTS);
		if (flags == null)
			return null;
		// The flags are stored in decimal, so "5" is Admin | Read. A non-numeric string makes
		// parseInt throw NumberFormatException.
		return new Rights(Integer.parseInt(flags));
	}

	/**
	 * Set the rights of this StreamParty.
	 * @param rights rights to be stored
	 */
	public void setRights(Rights rights)
	{
		// Write | Read is stored as "6". A null rights argument throws NullPointerException.
		setAttribute(Attributes.RIGHTS, String.valueOf(rights.mFlags));
	}

	/**
	 * The media identification URI currently used.
	 */
	@JNI private String currentTransportUri = null;

	/**
	 * Display name of the party.
	 * <p>type: string.
	 */
	@JNI public String displayName = null;

	/**
	 * If the StreamParty comes from a contact, refers to its label.
	 * <p>type: text.
	 */
	@JNI public String contactLabel = null;

	/**
	 * The ID of the associated contact.
	 */
	@JNI public ContactId contactId;

	/**
	 * The optional external ID.
	 * <p>type: string
	 */
	@JNI public String externalId = null;

	/**
	 * QuickDial record id.
	 */
	@JNI public String quickDialRecordId = null;

	/**
	 * The buddy uri of the origin of this streamparty.
	 */
	@JNI public String buddyUri = null;

	/**
	 * cloudUsername of a streamparty.
	 */
	@JNI public CloudUsername cloudUsername = null;

	/**
	 * Attributes of this stream party.
	 */
	@JNI public HashMap<String, String> attributes;

	/**
	 * Set of match types of a {@link StreamParty}.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Match
	{
	}

	/**
	 * Class containing various attributes that
	 * can be attached to a stream party.
	 */
	public static final class Attributes
	{
		/**
		 * Attribute names.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Value
		{
		}

		/**
		 * An attribute carrying the rights of this party.
		 * <p>type: number (use Rights Flags).
		 */
		public static final String RIGHTS = "rights";


		/**
		 * An attribute carrying the color index of the party.
		 * <p>type: int
		 */
		public static final String COLOR_INDEX = "colorIndex";

		/**
		 * An attribute that indicates whether the streamparty concerns local user.
		 * <p>type: boolean
		 */
		public static final String IS_ME = "isMe";
	}

	/**
	 * Class representing the access rights to a channel.
	 */
	public static final class Rights
	{
		/**
		 * Constructs default object.
		 * Use the setter functions to set desired flags
		 */
		public Rights() { }

		/**
		 * Constructs new rights object with the given flags already set.
		 * @param flags  flags to be set, combination of {@link Flags.Value}
		 */
		public Rights(int flags)
		{
			// Flags are taken as given. Bits outside Admin, Write and Read are kept, and the
			// checks ignore them.
			mFlags = flags;
		}

		private int mFlags;

		/**
		 * The possible rights to a channel.
		 */
		public static final class Flags
		{
			/**
			 * The possible rights to a channel.
			 */
			@Retention(RetentionPolicy.SOURCE)
			public @interface Value { }

			/**
			 * Admin rights to a channel.
			 */
			public static final int Admin = 0x01;

			/**
			 * Write rights to a channel.
			 */
			public static final int Write = 0x02;

			/**
			 * Read rights to a channel.
			 */
			public static final int Read = 0x04;
		}

		/**
		 * Returns true if Admin scope is set, false otherwise.
		 * @return true if Admin scope is set, false otherwise
		 */
		public boolean isAdmin()
		{
			return (mFlags & Flags.Admin) == Flags.Admin;
		}

		/**
		 * Returns true if Write scope is set, false otherwise.
		 * @return true if Write scope is set, false otherwise
		 */
		public boolean canWrite()
		{
			return (mFlags & Flags.Write) == Flags.Write;
		}

		/**
		 * Returns true if Read scope is set, false otherwise.
		 * @return true if Read scope is set, false otherwise
		 */
		public boolean canRead()
		{
			return (mFlags & Flags.Read) == Flags.Read;
		}

		/**
		 * Sets Admin scope flag.
		 * @param admin  true to set scope, false to unset
		 * @return this object
		 */
		public Rights setAdmin(boolean admin)
		{
			if (admin)
			{
				mFlags |= Flags.Admin;
			}
			else
			{
				// Clears only this bit: 7 with Admin cleared becomes 6, and Write and Read are
				// kept.
				mFlags &= ~Flags.Admin;
			}

			return this;
		}

		/**
		 * Sets Write scope flag.
		 * @param write  true to set scope, false to unset
		 * @return this object
		 */
		public Rights setCanWrite(boolean write)
		{
			if (write)
			{
				mFlags |= Flags.Write;
			}
			else
			{
				mFlags &= ~Flags.Write;
			}

			return this;
		}

		/**
		 * Sets Read scope flag.
		 * @param read  true to set scope, false to unset
		 * @return this object
		 */
		public Rights setCanRead(boolean read)
		{
			if (read)
			{
				mFlags |= Flags.Read;
			}
			else
			{
				mFlags &= ~Flags.Read;
			}

			return this;
		}
	}
}
