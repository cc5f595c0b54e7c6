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
}
