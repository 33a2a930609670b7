package cz.dorvezo.ali;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Miscellaneous utilities.
 */
public class Util
{
    /**
     * The Unicode bidirectional formatting characters: embeddings and overrides (U+202A to
     * U+202E), the LRM, RLM and ALM marks, and the isolates (U+2066 to U+2069).
     */
    private static final char[] sBidirectionalMarkers = {
        '\u202A',
        '\u202D',
        '\u202B',
        '\u202E',
        '\u202C',
        '\u200E',
        '\u200F',
        '\u061C',
        '\u2066',
        '\u2067',
        '\u2068',
        '\u2069',
    };

    public static String repeat(char c, int count)
    {
        // A new char array is all '\0', which is then replaced, e.g. repeat('-', 3) gives "---". A
        // negative count throws NegativeArraySizeException.
        return new String(new char[count]).replace('\0', c);
    }

    public static String repeat(String c, int count)
    {
        // A null or empty piece gives "" whatever the count.
        if (TextUtils.isEmpty(c))
            return "";
        return new String(new char[count]).replace("\0", c);
    }

    public static int gcd(int[] values)
    {
        // An empty array gives 0, and a single value is returned unchanged.
        if (values.length == 0)
            return 0;
        if (values.length == 1)
            return values[0];

        int result = gcd(values[0], values[1]);
        for (int i = 2; i < values.length; i++)
            result = gcd(result, values[i]);

        return result;
    }

    /**
     * Greatest common divisor (GCD), computed with the binary GCD algorithm.
     *
     * @param u A unsigned integer below 2^31.
     * @param v A unsigned integer below 2^31.
     * @return                         GCD of {@code u} and {@code v}
     */
    public static int gcd(int u, int v)
    {
        // Worked example: gcd(12, 18) becomes gcd(6, 9) doubled, then gcd(3, 9), gcd(3, 3) and
        // gcd(0, 3) = 3, so the result is 6.
        if (v == 0)
            return u;
        if (u == 0)
            return v;

        // Both even: factor out a common 2.
        if ((u & 1) == 0 && (v & 1) == 0)
            return gcd(u >> 1, v >> 1) << 1;

        if ((u & 1) == 0) // check if u is even
            return gcd(u >> 1, v);

        if ((v & 1) == 0) // check if v is even
            return gcd(u, v >> 1);

        // Both u and v are odd.
        if (u >= v)
            return gcd(u - v >> 1, v);

        // Subtraction binds tighter than the shift, so the difference of the two odd numbers,
        // which is even, is halved.
        return gcd(u, v - u >> 1);
    }

    /**
     * Determine if a string consists of a single bidirectional character.
     *
     * @param character The character to check.
     * @return          Whether the character is one of the bidirectional
     *                  characters.
     */
    public static boolean isBidirectionalCharacter(String character)
    {
        Objects.requireNonNull(character);
        if (character.length() == 0)
        {
            // Null throws NullPointerException and empty throws. A longer string, including a
            // surrogate pair, is simply false.
            throw new IllegalArgumentException("Empty string");
        }
        if (character.length() != 1)
            return false;

        return isBidirectionalCharacter(character.charAt(0));
    }

    public static boolean isBidirectionalCharacter(char character)
    {
        for (char marker : sBidirectionalMarkers)
        {
            if (character == marker)
                return true;
        }

        return false;
    }

    /**
     * Obtains starting bidirectional characters of a text.
     * <p>
     * The recognized characters are listed in sBidirectionalMarkers at
     * the top of the class.
     *
     * @param text The text to process.
     * @return     The starting characters. Empty string if none present.
     *             Null if text was null.
     */
    public static String getStartingBidirectionalMarkers(String text)
    {
        if (text == null)
            return null;

        StringBuilder buffer = new StringBuilder();
        // Trimming first drops leading whitespace and control characters up to U+0020. None of the
        // markers is in that range, so trim never removes a marker.
        text = text.trim();
        for (int c = 0; c < text.length(); c++)
        {
            char def = text.charAt(c);
            if (!isBidirectionalCharacter(def))
                break;

            buffer.append(def);
        }

        return buffer.toString();
    }

    /**
     * Obtains ending bidirectional characters of a text, in reverse order.
     * <p>
     * The recognized characters are listed in sBidirectionalMarkers at
     * the top of the class.
     *
     * @param text The text to process.
     * @return     The ending characters. Empty string if none present.
     *             Null if text was null.
     */
    public static String getEndingBidirectionalMarkers(String text)
    {
        if (text == null)
            return null;

        StringBuilder buffer = new StringBuilder();
        text = text.trim();
        // Collected from the end, so the result is reversed, e.g. a text ending in LRM then PDF
        // gives PDF then LRM.
        for (int c = text.length() - 1; c >= 0; c--)
        {
            char def = text.charAt(c);
            if (!isBidirectionalCharacter(def))
                break;

            buffer.append(def);
        }

        return buffer.toString();
    }

    /**
     * Load Java class by name without initializing it.
     *
     * @param name The Java path of the class.
     * @return     Class of the type or null if it cannot be loaded.
     */
    @JNI
    public static Class<?> loadClass(String name)
    {
        try
        {
            // initialize is false, so static initializers do not run here. Errors other than the
            // two caught ones propagate.
            return Class.forName(name, false, AndroidUtil.class.getClassLoader());
        }
        catch (ClassNotFoundException | NoClassDefFoundError ignored)
        {
        }
        return null;
    }
}
