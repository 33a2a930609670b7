package cz.dorvezo.libsoftphone.call;

import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.support.SDKServices;

import java.util.Objects;

/**
 * Places cellular (GSM) calls through the system. Registered only on devices that can make them.
 */
public interface GSMCallsService extends SDKServices.Service {

    void placeCall(GSMCall call);

    /**
     * Asked by the app's call redirection service for each outgoing call.
     *
     * @return true when the call was placed by this service asking to skip redirection, so the
     * redirection service must let it through unchanged
     */
    boolean checkInIgnoreRedirection(CallRedirectionService service, Uri uri);

    /**
     * A cellular call to place.
     */
    final class GSMCall {
        /** The number, as a tel: URI. */
        @NonNull
        public final Uri mUri;
        /** The SIM account to call with; null lets the system choose. */
        @Nullable
        public final PhoneAccountHandle mPhoneAccountHandle;
        /** Whether the app's own call redirection must let this call through. */
        public final boolean mIgnoreRedirection;

        private GSMCall(Builder builder) {
            mUri = builder.mUri;
            mPhoneAccountHandle = builder.mPhoneAccountHandle;
            mIgnoreRedirection = builder.mIgnoreRedirection;
        }

        @NonNull
        @Override
        public String toString() {
            return "GSMCall{uri=" + mUri + ", account=" + mPhoneAccountHandle
                    + ", ignoreRedirection=" + mIgnoreRedirection + "}";
        }

        public static final class Builder {
            private final Uri mUri;
            private PhoneAccountHandle mPhoneAccountHandle = null;
            private boolean mIgnoreRedirection = false;

            public Builder(@NonNull Uri uri) {
                mUri = Objects.requireNonNull(uri, "uri is null");
            }

            public Builder shouldIgnoreRedirection(boolean ignoreRedirection) {
                mIgnoreRedirection = ignoreRedirection;
                return this;
            }

            public Builder withAccount(@Nullable PhoneAccountHandle phoneAccountHandle) {
                mPhoneAccountHandle = phoneAccountHandle;
                return this;
            }

            public GSMCall build() {
                return new GSMCall(this);
            }
        }
    }
}
