package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

/**
 * A push that carries an "alert" text, parsed from the push data: the alert type ("type"), the
 * account selector ("selector") and the push priority.
 */
public class PushAlert {
	public enum Type {
		CALL_MISSED,
		CALL_ANSWERED_ELSEWHERE,
		OTHER;

		/** The type named by the push's "type" value (case ignored); OTHER when absent or unknown. */
		@NonNull
		static Type from(@Nullable String value) {
			if (value != null) {
				final String v = value.trim().toUpperCase(Locale.ROOT).replace('-', '_');
				for (Type type : values()) {
					if (type.name().equals(v)) {
						return type;
					}
				}
			}
			return OTHER;
		}
	}

	private final String mMessage;
	private final Map<String, String> mData;
	private final int mPriority;

	public PushAlert(@NonNull String message, @NonNull Map<String, String> data, int priority) {
		mMessage = message;
		mData = data;
		mPriority = priority;
	}

	public PushAlert(@NonNull String message, @NonNull RemoteMessage remoteMessage) {
		this(message, remoteMessage.getData(), remoteMessage.getPriority());
	}

	@NonNull
	public String getMessage() {
		return mMessage;
	}

	/** The account selector, or null when the push names no account. */
	@Nullable
	public String getSelector() {
		return mData.get("selector");
	}

	@NonNull
	public Type getType() {
		return Type.from(mData.get("type"));
	}

	/** The push priority: {@link RemoteMessage#PRIORITY_HIGH} (1) is urgent. */
	public int getPriority() {
		return mPriority;
	}

	@NonNull
	public Map<String, String> getData() {
		return mData;
	}
}
