package cz.dorvezo.libsoftphone.internal;

/**
 * Kind of a media file, by the top-level type of its MIME type.
 */
public enum MediaType {
    IMAGE,
    VIDEO,
    AUDIO,
    TEXT,
    UNKNOWN;

    /**
     * @return the kind for "image/...", "video/...", "audio/..." and "text/..." (any letter case),
     *         UNKNOWN for any other or a null type
     */
    public static MediaType fromMimeType(String mimeType) {
        if (mimeType == null) {
            return UNKNOWN;
        }
        final int slash = mimeType.indexOf('/');
        final String type = (slash < 0 ? mimeType : mimeType.substring(0, slash)).trim().toLowerCase(java.util.Locale.ROOT);
        switch (type) {
            case "image":
                return IMAGE;
            case "video":
                return VIDEO;
            case "audio":
                return AUDIO;
            case "text":
                return TEXT;
            default:
                return UNKNOWN;
        }
    }
}
