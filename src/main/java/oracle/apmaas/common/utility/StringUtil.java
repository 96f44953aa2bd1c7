/*
 * Provides null-tolerant emptiness checks and a lower-case hex codec for byte arrays. The decoder
 * reads back exactly the bytes that toHexString encoded, and it accepts hex letters in either
 * case.
 */
package oracle.apmaas.common.utility;

/**
 * String helpers shared by the agent and its probes.
 */
public final class StringUtil {
    /**
     * These are the digits for nibble values 0 to 15, indexed directly by the nibble.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static String toHexString(byte[] bytes) {
        // Each byte takes two characters, so an empty array gives an empty string and a null array
        // throws NullPointerException.
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift keeps the sign, so the mask is needed: for 0xA5 (-91), -91 >> 4 is -6, and
            // -6 & 0xf is 10, which gives 'a'.
            text[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            text[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(text);
    }

    /**
     * @throws IllegalArgumentException when the text has an odd length or a character that is not
     *         a hex digit
     */
    public static byte[] fromHexString(String text) {
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + text);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + text);
            }
            // For example, "a5" gives a high digit of 10 and a low digit of 5, which combine to
            // 0xa5 and cast to the byte -91.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
