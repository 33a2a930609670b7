package cz.dorvezo.libsoftphone.event;

import cz.dorvezo.ali.JNI;

import java.util.Objects;

public class AttachmentInfo {
    /**
     * ID of the attachment. Together with the {@link #event} to which the
     * attachment belongs, it identifies the attachment.
     */
	@JNI
	public long id;

	/**
	 * Event to which the attachment belongs to.
	 */
	@JNI public Event event;

	/**
	 * Constructs a basic {@link AttachmentInfo} with {@link #id} and {@link #event}
	 * with empty values.
	 * @see #id for more details on the attachment identifier
	 */
	@JNI public AttachmentInfo() {}

	/**
	 * Two infos are equal when the attachment id and the owning event's id both match. The event
	 * objects themselves are not compared.
	 */
	@Override
	@JNI
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AttachmentInfo))
			return false;
		AttachmentInfo that = (AttachmentInfo) o;
		return id == that.id && event.getEventId() == that.event.getEventId();
	}

	/**
	 * Hashes the same two values that equals compares, so equal infos always get equal hashes.
	 */
	@Override
	@JNI
	public int hashCode() {
		return Objects.hash(event.getEventId(), id);
	}
}
