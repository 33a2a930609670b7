package cz.dorvezo.libsoftphone.event;

/**
 * Keys of transient values attached to calls.
 */
public final class Transients
{
	/**
	 * Call rate.
	 */
	public static final String CALL_RATE = "callRate";

	/**
	 * Security information.
	 */
	public static final String SECURITY = "security";

	/**
	 * Security keys.
	 */
	public static final class Security
	{
		/**
		 * The audio stream security
		 * <p>type: {@link Transients.Security.Stream}
		 */
		public static final String AUDIO = "audio";

		/**
		 * The video stream security.
		 * <p>type: {@link Transients.Security.Stream}
		 */
		public static final String VIDEO = "video";

		/**
		 * Keys of the map stored under Security.AUDIO or Security.VIDEO, one map per media stream.
		 */
		public static final class Stream
		{
			/**
			 * Whether the stream security is active.
			 */
			public static final String ACTIVE = "active";

			/**
			 * Key exchange.
			 * <p>type: {@link Transients.Security.Stream.KeyExchange}
			 */
			public static final String KEY_EXCHANGE = "keyExchange";

			/**
			 * Cipher suite.
			 * <p>type: {@link Transients.Security.Stream.CipherSuite}
			 */
			public static final String CIPHER_SUITE = "cipherSuite";

			/**
			 * Stream state.
			 * <p>type: {@link Transients.Security.Stream.State}
			 */
			public static final String STATE = "state";

			/**
			 * ZRTP information.
			 * <p>type: {@link Transients.Security.Stream.ZRTP}
			 */
			public static final String ZRTP = "zrtp";

			/**
			 * Keys of the map stored under Stream.CIPHER_SUITE.
			 */
			public static final class CipherSuite
			{
				/**
				 * Name of the cipher suite to display.
				 * <p>type: string.
				 */
				public static final String NAME = "name";

				/**
				 * Description of the cipher suite.
				 * <p>type: string.
				 */
				public static final String DESCRIPTION = "description";
			}

			/**
			 * These are values of Stream.KEY_EXCHANGE, not keys. KeyExchange.ZRTP ("ZRTP") and the
			 * key Stream.ZRTP ("zrtp") differ only in case and must not be interchanged.
			 */
			public static final class KeyExchange
			{
				/**
				 * SDES key exchange.
				 */
				public static final String SDES = "SDES";

				/**
				 * ZRTP key exchange.
				 */
				public static final String ZRTP = "ZRTP";
			}

			/**
			 * These are values of Stream.STATE. State.KEY_EXCHANGE ("KeyExchange") and the key
			 * Stream.KEY_EXCHANGE ("keyExchange") differ only in the case of the first letter, so
			 * a case-insensitive comparison would mix them up.
			 */
			public static final class State
			{
				/**
				 * The stream is encrypted.
				 */
				public static final String ENCRYPTED = "Encrypted";

				/**
				 * The key exchange is in progress.
				 */
				public static final String KEY_EXCHANGE = "KeyExchange";

				/**
				 * The stream is not encrypted.
				 */
				public static final String UNENCRYPTED = "Unencrypted";
			}

			/**
			 * ZRTP keys.
			 */
			public static final class ZRTP
			{
				/**
				 * ZRTP cache state.
				 * <p>type: {@link Transients.Security.Stream.ZRTP.Cache}
				 */
				public static final String CACHE = "cache";

				/**
				 * Man-in-the-middle indication.
				 */
				public static final String MITM = "mitm";

				/**
				 * PBX enrollment state.
				 */
				public static final String PBX_ENROLLMENT = "pbxEnrollment";

				/**
				 * Remote ZID.
				 */
				public static final String REMOTE_ZID = "remoteZid";

				/**
				 * Short authentication string.
				 * <p>type: string
				 */
				public static final String SAS = "sas";

				/**
				 * Cache state keys.
				 */
				public static final class Cache
				{
					/**
					 * Cache mismatch.
					 */
					public static final String MISMATCH = "mismatch";
				}
			}
		}
	}
}
