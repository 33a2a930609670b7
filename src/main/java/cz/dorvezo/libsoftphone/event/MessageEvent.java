package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A message event.
 */
public final class MessageEvent extends Event
{
	/**
	 * Creates new object with default values.
	 */
	public MessageEvent()
	{
		// Allocates the native object this wrapper stands for. The private Void constructor skips
		// this so that an existing native object can be wrapped.
		construct();
	}

	/* used to create Java wrappers for existing native objects */
	@JNI
	private MessageEvent(Void dummy) { }

	/**
	 * Determine if the processing of this message started.
	 *
	 * @return {@code true} if this message just started its processing.
 	 */
	public boolean isInitial()
	{
		// UNKNOWN (0) also counts as initial, so an undefined result still reads as not yet
		// processed. Each getResult call goes through JNI.
		return getResult() == Result.INITIAL
			|| getResult() == Result.UNKNOWN;
	}

	/**
	 * Determine if the message is currently in the process of sending.
	 *
	 * @return {@code true} if the message is currently sending.
	 */
	public boolean isSending()
	{
		// These checks compare for equality, so a masked combination such as SENDING | SEND_FAILED
		// (6) matches none of isSending, isSent or isFailed.
		return getResult() == Result.SENDING;
	}

	/**
	 * Determine if the message was sent successfully.
	 *
	 * @return {@code true} if the message was sent successfully.
	 */
	public boolean isSent() { return getResult() == Result.SEND_SUCCESSFUL; }

	/**
	 * Determine if the message failed to be sent.
	 *
	 * @return {@code true} if the message failed to be sent.
	 */
	public boolean isFailed() { return getResult() == Result.SEND_FAILED; }

	/**
	 * Get the subject attribute.
	 *
	 * @return The subject or {@code null}.
	 */
	public String getSubject()
	{
		// Reads the attribute store inherited from Event under the key "subject". The other
		// getters here follow the same pattern, each with its own key.
		return getAttribute(Attributes.SUBJECT);
	}

	/**
	 * Set the subject attribute.
	 *
	 * @param subject The subject or {@code null}.
	 */
	public void setSubject(String subject)
	{
		// Uses the same key as getSubject, so changing Attributes.SUBJECT changes both sides at
		// once.
		setAttribute(Attributes.SUBJECT, subject);
	}

	/**
	 * Get the body attribute.
	 *
	 * <p>The body meaning depends on the current {@link #getSubtype} value.
	 *
	 * @return The body or {@code null}.
	 */
	public String getBody()
	{
		// The string is returned as stored. How it is read depends on getSubtype, for example IM,
		// SMS or MMS.
		return getAttribute(Attributes.BODY);
	}

	/**
	 * Set the body attribute.
	 *
	 * <p>The supported values depend on the current {@link #getSubtype} value.
	 *
	 * @param body The body or {@code null}.
	 */
	public void setBody(String body)
	{
		setAttribute(Attributes.BODY, body);
	}

	/**
	 * Get the preview-text attribute.
	 *
	 * <p>Preview text is a user-visible reduced plain text
	 * version of the message body.
	 *
	 * @return The preview text or {@code null}.
	 */
	public String getPreviewText()
	{
		// Preview text is stored apart from the body and is not derived from it here. A caller
		// that changes the body must set this as well.
		return getAttribute(Attributes.PREVIEW_TEXT);
	}

	/**
	 * Set the preview-text attribute.
	 *
	 * @param text The preview text or {@code null}.
	 */
	public void setPreviewText(String text)
	{
		setAttribute(Attributes.PREVIEW_TEXT, text);
	}

	/**
	 * Get the effective-content-type attribute.
	 *
	 * @return the name of the content type
	 */
	public String getEffectiveContentType()
	{
		// Returned as a plain string. Java does no parsing or validation of the content type.
		return getAttribute(Attributes.EFFECTIVE_CONTENT_TYPE);
	}

	/**
	 * Set the effective-content-type attribute.
	 *
	 * @param text The content type or {@code null}.
	 */
	public void setEffectiveContentType(String text)
	{
		setAttribute(Attributes.EFFECTIVE_CONTENT_TYPE, text);
	}

	/**
	 * Bound in native code. It is private, so only the public constructor reaches it.
	 */
	@JNI
	private native void construct();

	/**
	 * Get processing result. Recommended read-only.
	 *
	 * @return The processing result as a {@link Result.Value} or
	 * one or more {@link Result.Mask}ed values.
	 */
	@JNI
	public native int getResult();

	/**
	 * Get subtype.
	 *
	 * Report whether the event includes an instant message, a short message
	 * or a multimedia message.
	 *
	 * Recommended read-only.
	 *
	 * @return Value of {@link Subtype.Value}.
	 */
	@JNI
	public native int getSubtype();

	/**
	 * Set processing result.
	 *
	 * @param result The processing result
	 */
	@JNI
	public native void setResult(int result);

	/**
	 * {@link MessageEvent}::result values.
	 */
	public static final class Result
	{
		/**
		 * {@link MessageEvent}::result values.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Value
		{
		}

		/**
		 * {@link MessageEvent}::result masks.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Mask
		{
		}

		/**
		 * An undefined, invalid state.
		 */
		public static final int UNKNOWN = 0;

		/**
		 * The message has just been created/reported
		 * and no attempt at sending has been made yet.
		 */
		public static final int INITIAL = 1;

		/**
		 * The message is still being sent, no success/failure
		 * has been reported yet.
		 */
		public static final int SENDING = 2;

		/**
		 * The sending of the message has failed.
		 */
		public static final int SEND_FAILED = 4;

		/**
		 * The sending of the message has succeeded.
		 */
		public static final int SEND_SUCCESSFUL = 8;

		/**
		 * Mask covering all possible values of {@link MessageEvent}::result.
		 */
		public static final int ALL = INITIAL | SENDING | SEND_FAILED | SEND_SUCCESSFUL;

		/**
		 * Get corresponding string for a result value.
		 * @param value  one of {@link MessageEvent.Result.Value}
		 * @return corresponding string
		 */
		@JNI
		public static native String toString(@Value int value);
	}

	/**
	 * {@link MessageEvent} subtypes.
	 */
	public final static class Subtype
	{
		/**
		 * {@link MessageEvent} subtypes.
		 */
		@Retention(RetentionPolicy.SOURCE)
		public @interface Value
		{
		}


		/**
		 * Value to denote undefined or non-standard subtypes.
		 */
		public static final int UNKNOWN = 0;

		/**
		 * Instant message type.
		 */
		public static final int IM = 1;

		/**
		 * Short message type.
		 */
		public static final int SMS = 2;

		/**
		 * MMS message type
		 */
		public static final int MMS = 3;
	}

	/**
	 * MessageEvent attributes.
	 */
	public static class Attributes extends Event.Attributes
	{
		/**
		 * The optional body of a message.
		 *
		 * <p>type: string.
		 */
		public static final String BODY = "body";

		/**
		 * The optional subject line of a message.
		 *
		 * <p>type: string.
		 */
		public static final String SUBJECT = "subject";

		/**
		 * The preview text of a message.
		 */
		public static final String PREVIEW_TEXT = "previewText";

		/**
		 * The effective content type.
		 *
		 * <p>type: string.
		 */
		public static final String EFFECTIVE_CONTENT_TYPE = "effectiveContentType";

		/**
		 * Delete the sending message from the message database.
		 *
		 * <p>type: bool.
		 */
		public static final String MESSAGE_DELETE_SENDING = "msgDeleteSending";

		/**
		 * Delete the sending message attachment from the message database.
		 *
		 * <p>type: bool.
		 */
		public static final String MESSAGE_ATTACHMENT_DELETE_SENDING = "msgAttachmentDeleteSending";

		/**
		 * Message status which can change after a message was scheduled for sending.
		 */
		public static final String MESSAGE_RESULT = "messageResult";

		/**
		 * Message has been flagged for protection.
		 *
		 * <p>type: bool.
		 */
		public static final String MESSAGE_PROTECTED = "messageProtected";
	}
}
