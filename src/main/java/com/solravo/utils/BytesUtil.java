/*
 * Upper-case hex text of byte arrays, with or without spaces, both built by one private routine;
 * null and empty input give an empty string.
 */
package com.solravo.utils;

/**
 * Hex text of bytes.
 */
public class BytesUtil {

    private BytesUtil() {
    }

    /**
     * Upper-case hex of each byte, separated by spaces, for logs: "AB\r\n" gives "41 42 0D 0A".
     * Null or empty gives "".
     */
    public static String bytesToHexString(byte[] bytes) {
        return toHex(bytes, " ");
    }

    /**
     * Upper-case hex of each byte with no separator: {0x03} gives "03".
     */
    public static String bytesToHexStringWithOutSpace(byte[] bytes) {
        return toHex(bytes, "");
    }

    private static String toHex(byte[] bytes, String separator) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                hex.append(separator);
            }
            // & 0xFF turns a negative byte into 0..255: (byte) 0xAB is -85, becomes 171, and is
            // written AB.
            hex.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return hex.toString();
    }
}
