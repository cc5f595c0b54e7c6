package app.util;

public class HexUtils {

    public final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Gives two uppercase hex digits per byte, high nibble first. For example, {0x0F, -1} gives
     * "0FFF".
     */
    public static String toHex(final byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int val = bytes[i] & 0x00FF; // get unsigned byte value
            chars[2 * i] = HEX_DIGITS[val >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[val & 15];
        }
        return new String(chars);
    }

    /**
     * Reverses toHex: two hex digits per byte, either case, high nibble first. An odd length or a
     * non-hex digit throws IllegalArgumentException.
     */
    public static byte[] decodeHex(final String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
