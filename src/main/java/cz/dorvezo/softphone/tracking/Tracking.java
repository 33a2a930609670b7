package cz.dorvezo.softphone.tracking;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Usage-tracking records.
 */
public final class Tracking {
    private Tracking() {
    }

    /**
     * One record: its type, its name and named details in the order they were added.
     */
    public static final class Data {
        private final TrackingType mType;
        private final String mName;
        private final Map<String, String> mDetails = new LinkedHashMap<>();

        public Data(@NonNull TrackingType type, @NonNull String name) {
            mType = type;
            mName = name;
        }

        /**
         * Adds or replaces a detail; returns this record for chaining.
         */
        public Data addDetail(@NonNull String key, String value) {
            mDetails.put(key, value);
            return this;
        }

        public TrackingType getType() {
            return mType;
        }

        public String getName() {
            return mName;
        }

        public Map<String, String> getDetails() {
            return Collections.unmodifiableMap(mDetails);
        }

        @NonNull
        @Override
        public String toString() {
            return mType + " " + mName + " " + mDetails;
        }
    }
}
