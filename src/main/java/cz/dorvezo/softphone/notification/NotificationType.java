package cz.dorvezo.softphone.notification;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.notification.impl.NotificationEmitter;

/**
 * The notification slots of the softphone. Fixed slots have small ids; a dynamic slot (one per
 * conversation or missed call) takes its id from the hash of its key, kept above the fixed range.
 */
public final class NotificationType {
	public static final NotificationEmitter.Type CallIncoming = new NotificationEmitter.Type(1, "CallIncoming");
	public static final NotificationEmitter.Type CallInProgress = new NotificationEmitter.Type(2, "CallInProgress");
	public static final NotificationEmitter.Type CallIncomingAnsweredElsewhere = new NotificationEmitter.Type(3, "CallIncomingAnsweredElsewhere");
	public static final NotificationEmitter.Type CallPutOnHold = new NotificationEmitter.Type(4, "CallPutOnHold");
	public static final NotificationEmitter.Type MissedCall = new NotificationEmitter.Type(5, "MissedCall");
	public static final NotificationEmitter.Type MessageGeneral = new NotificationEmitter.Type(6, "MessageGeneral");
	public static final NotificationEmitter.Type MessageAutoHide = new NotificationEmitter.Type(7, "MessageAutoHide");
	public static final NotificationEmitter.Type Voicemail = new NotificationEmitter.Type(8, "Voicemail");
	public static final NotificationEmitter.Type Push = new NotificationEmitter.Type(9, "Push");
	public static final NotificationEmitter.Type BroadcastFail = new NotificationEmitter.Type(10, "BroadcastFail");
	public static final NotificationEmitter.Type Chime = new NotificationEmitter.Type(11, "Chime");

	private static final NotificationEmitter.Type[] FIXED = {
			CallIncoming, CallInProgress, CallIncomingAnsweredElsewhere, CallPutOnHold, MissedCall,
			MessageGeneral, MessageAutoHide, Voicemail, Push, BroadcastFail, Chime
	};

	/** Ids up to this value belong to fixed slots. */
	private static final int MAX_FIXED_ID = 1000;

	private NotificationType() {
	}

	/** A slot for the given key (a stream key or an event id); the same key gives the same slot. */
	@NonNull
	public static NotificationEmitter.Type createDynamic(@NonNull String key) {
		return new NotificationEmitter.Type(dynamicId(key), "Dynamic:" + key);
	}

	/** The fixed slot with this id, or a dynamic slot carrying it. */
	@NonNull
	public static NotificationEmitter.Type createFromId(int id) {
		for (NotificationEmitter.Type type : FIXED) {
			if (type.getId() == id) {
				return type;
			}
		}
		return new NotificationEmitter.Type(id, "Dynamic");
	}

	private static int dynamicId(String key) {
		// Folds the hash into [MAX_FIXED_ID + 1, Integer.MAX_VALUE].
		final int h = key.hashCode() & Integer.MAX_VALUE;
		return h <= MAX_FIXED_ID ? h + MAX_FIXED_ID + 1 : h;
	}
}
