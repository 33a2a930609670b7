package cz.dorvezo.softphone.notification.impl;

import android.app.Notification;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import cz.dorvezo.ali.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Posts and removes notifications by {@link Type}: each type is one notification id, so showing a
 * type again replaces its notification.
 */
public class NotificationEmitter {
	private static final Log LOG = new Log(NotificationEmitter.class);

	/** Resolves unparcelled ids back to types; set by the latest emitter created. */
	private static volatile Callback sResolver;

	/** A notification slot. Types are equal when their ids are equal. */
	public static class Type implements Parcelable {
		private final int mId;
		private final String mName;

		public Type(int id, @NonNull String name) {
			mId = id;
			mName = name;
		}

		public int getId() {
			return mId;
		}

		@NonNull
		public String getName() {
			return mName;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Type && ((Type) o).mId == mId;
		}

		@Override
		public int hashCode() {
			return mId;
		}

		@NonNull
		@Override
		public String toString() {
			return mName + "(" + mId + ")";
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(@NonNull Parcel dest, int flags) {
			dest.writeInt(mId);
			dest.writeString(mName);
		}

		public static final Creator<Type> CREATOR = new Creator<Type>() {
			@Override
			public Type createFromParcel(Parcel in) {
				final int id = in.readInt();
				final String name = in.readString();
				final Callback resolver = sResolver;
				// The resolver gives back the shared constant, so callers may compare with ==.
				return resolver != null ? resolver.resolveType(id) : new Type(id, name);
			}

			@Override
			public Type[] newArray(int size) {
				return new Type[size];
			}
		};
	}

	public interface Callback {
		@NonNull
		Type resolveType(int id);

		void onEmitted(@NonNull Type type, @NonNull Notification notification);
	}

	private final NotificationManagerCompat mManager;
	@Nullable
	private final Callback mCallback;
	private final Set<Type> mShown = Collections.synchronizedSet(new LinkedHashSet<>());

	protected NotificationEmitter(@NonNull Context context, @Nullable Callback callback) {
		mManager = NotificationManagerCompat.from(context);
		mCallback = callback;
	}

	@NonNull
	public static NotificationEmitter create(@NonNull Context context, @Nullable Callback callback) {
		if (callback != null) {
			sResolver = callback;
		}
		return new NotificationEmitter(context, callback);
	}

	public void show(@NonNull Type type, @NonNull Notification notification) {
		try {
			mManager.notify(type.getId(), notification);
		} catch (SecurityException e) {
			// Without POST_NOTIFICATIONS the notification is dropped.
			LOG.warning("Cannot show notification %s: %s", type, e);
			return;
		}
		mShown.add(type);
		if (mCallback != null) {
			mCallback.onEmitted(type, notification);
		}
	}

	public void hide(@NonNull Type type) {
		mManager.cancel(type.getId());
		mShown.remove(type);
	}

	/** Removes every notification of the app, also those shown before this emitter existed. */
	public void hideAll() {
		mManager.cancelAll();
		mShown.clear();
	}

	public boolean isShown(@NonNull Type type) {
		return mShown.contains(type);
	}
}
