package cz.dorvezo.util

/**
 * Checks of MIME type strings.
 */
object MIMEUtil {
    private const val TOKEN = "[A-Za-z0-9!#$&^_.+-]+"
    private val MIME_TYPE = Regex("^(\\*|$TOKEN)/(\\*|$TOKEN)$")

    /**
     * True for "type/subtype" where either part may be the wildcard "*" (such as "image/png" or
     * a wildcard subtype of image); false for file extensions such as ".pdf", parameters, blanks.
     */
    @JvmStatic
    fun isValidMimeType(mimeType: String?): Boolean =
        mimeType != null && MIME_TYPE.matches(mimeType)
}
