/*
 * Immutable value pairing an AudioRouteManagerApiBase with its ApiType for AudioRouteManager. Both
 * parts must be non-null at construction, equals compares them with any APIHolder through its
 * getters, and hashCode combines both so equal holders hash alike.
 */
package cz.dorvezo.libsoftphone.internal.voiceunit;

final class AutoValue_AudioRouteManager_APIHolder extends AudioRouteManager.APIHolder {

    private final AudioRouteManagerApiBase API;
    private final AudioRouteManagerApiFactory.ApiType APIType;

    AutoValue_AudioRouteManager_APIHolder(
            AudioRouteManagerApiBase API,
            AudioRouteManagerApiFactory.ApiType APIType) {
        // API is checked first, so passing two nulls reports "Null API".
        if (API == null) {
            throw new NullPointerException("Null API");
        }
        this.API = API;
        if (APIType == null) {
            throw new NullPointerException("Null APIType");
        }
        this.APIType = APIType;
    }

    @Override
    AudioRouteManagerApiBase getAPI() {
        return API;
    }

    @Override
    AudioRouteManagerApiFactory.ApiType getAPIType() {
        return APIType;
    }

    @Override
    public String toString() {
        return "APIHolder{"
                + "API=" + API + ", "
                + "APIType=" + APIType
                + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Equality is by contents and accepts any APIHolder, not only this class.
        if (o instanceof AudioRouteManager.APIHolder) {
            AudioRouteManager.APIHolder that = (AudioRouteManager.APIHolder) o;
            return this.API.equals(that.getAPI())
                    && this.APIType.equals(that.getAPIType());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field in turn, multiplies by 1000003 and XORs in that field's
        // hash.
        int h$ = 1;
        h$ *= 1000003;
        h$ ^= API.hashCode();
        h$ *= 1000003;
        h$ ^= APIType.hashCode();
        return h$;
    }

}
