/*
 * Sends the optional broadcast from the launching intent's extras, then starts the optional
 * action, then finishes, all within onCreate. The action travels as a Parcelable ActionIntent, so
 * a subclass decides how it is started; ActivityIntent wraps one Intent and starts it as an
 * activity.
 */
package cz.dorvezo.softphone.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;

/**
 * Trampoline of notification actions that must both send a broadcast (for example "mark the
 * missed call read") and open a screen: it sends {@link #EXTRA_BROADCAST}, starts the
 * {@link #EXTRA_ACTION} intent and closes.
 */
public class NotificationActionsDispatcherActivity extends Activity {
	private static final Log LOG = new Log(NotificationActionsDispatcherActivity.class);

	public static final String EXTRA_BROADCAST = "cz.dorvezo.softphone.EXTRA_BROADCAST";
	public static final String EXTRA_ACTION = "cz.dorvezo.softphone.EXTRA_ACTION";

	/** What the action opens. */
	public abstract static class ActionIntent implements Parcelable {
		abstract void dispatch(@NonNull Activity activity);

		/** Starts an activity. */
		public static final class ActivityIntent extends ActionIntent {
			private final Intent mIntent;

			public ActivityIntent(@NonNull Intent intent) {
				mIntent = intent;
			}

			@Override
			void dispatch(@NonNull Activity activity) {
				activity.startActivity(mIntent);
			}

			@Override
			public int describeContents() {
				return 0;
			}

			@Override
			public void writeToParcel(@NonNull Parcel dest, int flags) {
				// Writes only the wrapped Intent, so the CREATOR below must read exactly one
				// Parcelable back in the same order.
				dest.writeParcelable(mIntent, flags);
			}

			public static final Creator<ActivityIntent> CREATOR = new Creator<ActivityIntent>() {
				@Override
				public ActivityIntent createFromParcel(Parcel in) {
					// Reads with Intent's class loader so the Intent parcel can be rebuilt.
					return new ActivityIntent(in.readParcelable(Intent.class.getClassLoader()));
				}

				@Override
				public ActivityIntent[] newArray(int size) {
					return new ActivityIntent[size];
				}
			};
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final Intent broadcast = intent.getParcelableExtra(EXTRA_BROADCAST);
		if (broadcast != null) {
			// Sent before the action is dispatched, and sent even when no action extra is present.
			sendBroadcast(broadcast);
		}
		final ActionIntent action = intent.getParcelableExtra(EXTRA_ACTION);
		if (action != null) {
			try {
				action.dispatch(this);
			} catch (RuntimeException e) {
				LOG.warning("Cannot dispatch notification action: %s", e);
			}
		}
		finish();
	}
}
