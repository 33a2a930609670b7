package cz.dorvezo.util

import java.security.MessageDigest

/**
 * The SHA-1 digest of the UTF-8 bytes of [input], as 40 lowercase hex digits.
 */
fun digestSHA1ToHex(input: String): String =
    MessageDigest.getInstance("SHA-1")
        .digest(input.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

/**
 * The SHA-1 digest of this string, see [digestSHA1ToHex].
 */
@JvmName("digestSHA1ToHexOf")
fun String.digestSHA1ToHex(): String = digestSHA1ToHex(this)
