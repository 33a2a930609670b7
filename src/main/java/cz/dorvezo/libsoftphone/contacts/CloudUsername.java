/*
 * A cloud username and network ID pair that can be passed as a Parcelable, shared with native code
 * and read from a JSON dictionary. Parceling writes the username and then the network ID, and the
 * creator reads them back in that same order. Equality and hashing use both fields.
 */
package cz.dorvezo.libsoftphone.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;

import java.util.Objects;

/** Represents a pair of cloud username and network ID.
 */
public class CloudUsername implements Parcelable {

    /** The identifier of the user registered on the CU network.
     */
    @JNI
    public String cloudUsername;

    /** CU network ID.
     */
    @JNI
    public String networkId;

    @JNI
    public CloudUsername(String cloudUsername, String networkId) {
            this.cloudUsername = cloudUsername;
            this.networkId = networkId;
    }

    @JNI
    @Override
    public String toString() {
        // Example: username "alice" on network "n1" gives "[alice:n1]".
        return String.format("[%s:%s]", cloudUsername, networkId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cloudUsername);
        dest.writeString(networkId);
    }

    public static final Parcelable.Creator<CloudUsername> CREATOR = new Parcelable.Creator<CloudUsername>() {
        public CloudUsername createFromParcel(Parcel in) {
            // Both strings must be non-null in the parcel, or requireNonNull throws
            // NullPointerException while reading.
            return new CloudUsername(Objects.requireNonNull(in.readString()),
                    Objects.requireNonNull(in.readString()));
        }

        public CloudUsername[] newArray(int size) {
            return new CloudUsername[size];
        }
    };

    @JNI
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CloudUsername)) return false;
        CloudUsername that = (CloudUsername) o;
        // Compares the fields by calling equals on them, so this instance's fields must be
        // non-null here.
        return cloudUsername.equals(that.cloudUsername) && networkId.equals(that.networkId);
    }

    @JNI
    @Override
    public int hashCode() {
        return Objects.hash(cloudUsername, networkId);
    }

    /**
     * Returns null instead of throwing when the dict is null, when either key is missing, or when
     * either value's asString yields null.
     */
    public static CloudUsername from(Json.Dict json) {
        if (json == null) return null;
        Json cloudUsernameJson = json.get(ContactKeyword.CLOUD_USER_NAME);
        Json networkIdJson = json.get(ContactKeyword.NETWORK_ID);
        if (cloudUsernameJson == null || networkIdJson == null) return null;

        String cloudUsername = cloudUsernameJson.asString();
        String networkId = networkIdJson.asString();
        if (cloudUsername == null || networkId == null) return null;
        return new CloudUsername(cloudUsername, networkId);
    }

}
