/*
 * Converts between byte arrays and hex text, two digits per byte.
 */
package br.com.talrezo.gpos720;

public final class HexUtils {
    private HexUtils() {
    }

    /** Upper-case hex of the bytes. */
    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    public static byte[] fromHex(String hex) {
        // An odd trailing digit is ignored.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Pairs above 7F wrap, so "FF" gives -1.
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
