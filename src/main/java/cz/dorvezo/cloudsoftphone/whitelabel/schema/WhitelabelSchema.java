package cz.dorvezo.cloudsoftphone.whitelabel.schema;

/**
 * Names of the values a white-label build may set as app resources of the same name.
 */
public final class WhitelabelSchema {
    /**
     * Integer added to the package's version code to give the white-label version code.
     */
    public static final String versionCodeOffset = "versionCodeOffset";

    private WhitelabelSchema() {
    }
}
